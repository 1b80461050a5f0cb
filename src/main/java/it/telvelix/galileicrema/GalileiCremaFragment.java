/*
 * Home screen: the view starts with a spinner, and onResume starts a thread that waits until the
 * activity's service is bound, then asks it for the user's name and the event list. The two
 * callbacks fill the greeting and a RecyclerView of events dated today or later. Because the
 * callbacks may arrive off the main thread, each one posts its view changes through runOnUiThread.
 * Tapping an event opens an EventoDialog built from that event.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Evento;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Home fragment showing the user's name and the upcoming events.
 */
public class GalileiCremaFragment extends Fragment implements MastercomRegistroBridge.onNomeOttenutoInterface, MastercomRegistroBridge.onEventiOttenutiInterface, OnSubEventClick {

    private TextView usernameLabel;
    private RecyclerView eventiList;
    private TextView eventiError;
    private ProgressBar eventiLoading;
    /**
     * Replaced each time events arrive; until the first result it is null, and the scroll listener
     * then does nothing.
     */
    CardEventsAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the fragment
        View fragView = inflater.inflate(R.layout.fragment_galilei_crema, container, false);

        usernameLabel = (TextView) fragView.findViewById(R.id.login_username_label);
        eventiList = (RecyclerView) fragView.findViewById(R.id.galilei_event_list);
        eventiError = (TextView) fragView.findViewById(R.id.galilei_event_error);
        eventiLoading = (ProgressBar) fragView.findViewById(R.id.galilei_eventi_loading);

        //Init recycler view
        eventiList.setLayoutManager(new LinearLayoutManager(fragView.getContext()));
        // Any scroll state change, including a return to idle, marks the current adapter as
        // scrolled.
        eventiList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (adapter != null)
                    adapter.setHasScrolled(true);
            }
        });

        //Set visibilities
        eventiList.setVisibility(View.INVISIBLE);
        eventiError.setVisibility(View.INVISIBLE);
        // Loading state until onEventiOttenuti chooses between the list and the error text.
        eventiLoading.setVisibility(View.VISIBLE);

        return fragView;
    }

    /**
     * Data is fetched again on every resume. The thread polls mBound every 100 ms rather than
     * blocking the main thread; if the fragment loses its activity meanwhile, getActivity()
     * returns null and the caught NullPointerException ends the thread quietly.
     */
    @Override
    public void onResume() {

        //Fetch data from the server
        new Thread() {
            @Override
            public void run() {
                try {
                    while (!((GalileiCrema) getActivity()).mBound) {
                        sleep(100);
                    }
                    ((GalileiCrema) getActivity()).mService.getLoginName(GalileiCremaFragment.this, false);
                    ((GalileiCrema) getActivity()).mService.getEventi(GalileiCremaFragment.this);

                    super.run();
                } catch (InterruptedException e) {
                } catch (NullPointerException e) {
                }
            }
        }.start();
        super.onResume();
    }


    @Override
    public void onNomeOttenuto(final String nome) {

        final Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null name still produces a greeting, just without the name.
                if (nome != null)
                    usernameLabel.setText("Benvenuto " + nome);
                else
                    usernameLabel.setText("Benvenuto");
            }
        });
    }

    @Override
    public void onEventiOttenuti(final Evento[] eventi) {

        final Activity activity = getActivity();
        // Once the fragment is detached the result is dropped and no views are touched.
        if (activity == null)
            return;

        //Exclude events already done
        final ArrayList<Evento> eventiToShow = new ArrayList<>();
        if (eventi != null) {
            // The cutoff is today's midnight in the default time zone: an event at any hour today
            // is kept, while one from yesterday is dropped.
            GregorianCalendar date = ((GregorianCalendar) GregorianCalendar.getInstance());
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            final Date toSubtract = date.getTime();

            for (Evento evento : eventi) {
                if (!evento.getDate().before(toSubtract))
                    eventiToShow.add(evento);
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // null means the fetch failed and shows the error text; a non-null array shows the
                // list even when every event was filtered out, leaving it empty.
                if (eventi != null) {
                    eventiList.setVisibility(View.VISIBLE);
                    eventiError.setVisibility(View.INVISIBLE);
                    eventiLoading.setVisibility(View.INVISIBLE);
                    adapter = new CardEventsAdapter(eventiToShow.toArray(new Evento[0]));
                    eventiList.setAdapter(adapter);
                    adapter.setOnClickListener(GalileiCremaFragment.this);
                } else {
                    eventiList.setVisibility(View.INVISIBLE);
                    eventiError.setVisibility(View.VISIBLE);
                    eventiLoading.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Called by the adapter registered with setOnClickListener when each new adapter is created.
     */
    @Override
    public void OnSubEventClickListener(Evento eventoClicked) {
        EventoDialog dialog = getEventoDialogInstance(eventoClicked);
        dialog.show(getFragmentManager(), "EventoDialog");
    }

    /**
     * EventoDialog reads the keys TEXT_KEY and DATE_KEY; the date is the full Italian weekday
     * name followed by dd/MM/yyyy.
     */
    private EventoDialog getEventoDialogInstance(Evento eventoClicked) {
        Bundle args = new Bundle();
        args.putString(EventoDialog.TEXT_KEY, eventoClicked.getName());
        args.putString(EventoDialog.DATE_KEY, new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.ITALY).format(eventoClicked.getDate()));
        EventoDialog dialog = new EventoDialog();
        dialog.setArguments(args);
        return  dialog;
    }
}
