/*
 * Shows one term's grades as subject cards, with an overall average underneath. onCreateView wires
 * the list and a scroll listener, and onResume shows only the progress bar. The hosting code then
 * calls onVotiOttenuti, possibly off the UI thread, with every grade. That method keeps the grades
 * of the term picked by ARG_QUADRIMESTRE, builds a CardVotiAdapter on the calling thread, and
 * posts the view changes to the UI thread.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.mastercom.registroconnection.Voto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CardVotiFragment extends Fragment {

    /**
     * Read in onVotiOttenuti: 0 selects the first term and any other value the second. The
     * fragment's arguments must carry it, because getArguments() is called without a null check.
     */
    public static final String ARG_QUADRIMESTRE = "arg_quadrimestre";

    private RecyclerView listView;
    private TextView errorMessage;
    private ProgressBar progressBar;
    private TextView mediaTotale;

    private LinearLayoutManager mLayoutManager;
    /**
     * Replaced on every onVotiOttenuti call and also read by the scroll listener, which finds it
     * null until the first result arrives.
     */
    CardVotiAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cards, container, false);

        listView = (RecyclerView) view.findViewById(R.id.cards_listView);
        errorMessage = (TextView) view.findViewById(R.id.cards_error);
        progressBar = (ProgressBar) view.findViewById(R.id.cards_progress);
        mediaTotale = (TextView) view.findViewById(R.id.cards_media_totale);

        listView.setHasFixedSize(false);


        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(listView.getContext());

        listView.setLayoutManager(mLayoutManager);

        //Segnala all'adapter lo scroll per l'animazione
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any scroll state change, even the first drag, makes later card animations start
                // without their staggered per-position delay.
                if (adapter != null)
                    adapter.setHasScrolled(true);

            }

        });

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the list stays hidden behind the progress bar until
        // onVotiOttenuti posts a result.
        listView.setVisibility(View.INVISIBLE);
        errorMessage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        super.onResume();
    }


    public void onVotiOttenuti(final Voto[] voti) {
        //Esce se il fragment non è più collegato a un'activity

        // Read once: the fragment may detach while this runs off the UI thread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ArrayList<Voto> votiQuadrimestre = new ArrayList<>();

        // Null and empty input both leave votiQuadrimestre empty, but only null leads to the error
        // view below. An empty array shows an empty list and a total average of 0.00.
        if (voti != null && voti.length > 0) {

            //Trova la data del voto più vecchio
            Date oldest = voti[0].getData();
            for (Voto voto : voti) {
                if (voto.getData().before(oldest))
                    oldest = voto.getData();
            }

            // The limit keeps the time of day of the oldest grade, because only year, month and
            // day are overwritten. For example, an oldest grade in October gives a limit of 29
            // January of the following year at that same hour.
            GregorianCalendar limit = new GregorianCalendar();
            //PRIMO QUADRIMESTRE fino al 29/01

            limit.setTime(oldest);
            //il limite cade nell'anno solare successivo a quello del voto più vecchio
            limit.add(Calendar.YEAR, 1);
            limit.set(Calendar.MONTH, Calendar.JANUARY);
            limit.set(Calendar.DAY_OF_MONTH, 29);


            if (getArguments().getInt(ARG_QUADRIMESTRE) == 0) {
                for (Voto voto : voti) {
                    // Before-or-equal here and strictly after in the other branch put each grade
                    // into exactly one term.
                    if (voto.getData().before(limit.getTime()) || voto.getData().equals(limit.getTime()))
                        votiQuadrimestre.add(voto);
                }

            } else {
                for (Voto voto : voti) {
                    if (voto.getData().after(limit.getTime()))
                        votiQuadrimestre.add(voto);
                }
            }

        } else {
            Log.e("", "VOTI NULL!");

        }

        // Built before posting, so grouping by subject and computing the averages happen on the
        // calling thread rather than the UI thread.
        adapter = new CardVotiAdapter(activity, votiQuadrimestre.toArray(new Voto[0]));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voti != null) {

                    //Setta adapter
                    listView.setAdapter(adapter);
                    listView.invalidate();

                    listView.setVisibility(View.VISIBLE);

                    //Scrive la media nella casella apposita
                    mediaTotale.setVisibility(View.VISIBLE);
                    // "%.2f" formats with the default locale, so the decimal separator follows the
                    // device settings.
                    mediaTotale.setText("Media totale: " + String.format("%.2f", adapter.getMediaTotale()));

                    //Nasconde il messaggio di errore e la progress bar
                    errorMessage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);


                } else {
                    listView.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    //Nasconde la media totale
                    mediaTotale.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
