/*
 * Shows the annotations fetched through the service held by the host GalileiCrema activity. Each
 * onResume switches to the loading state and starts a thread. That thread polls the activity's
 * mBound flag every 100 ms and then asks mService.getAnnotazioni for the data, passing this
 * fragment as the callback. onAnnotazioniOttenuti builds an adapter and, on the UI thread, shows
 * either the list or the error view. A null array means failure. Tapping a row opens
 * AnnotazioniDetailsDialog with the date as the title and the subject, description and note as the
 * body.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.telvelix.mastercom.registroconnection.Annotazione;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AnnotazioniFragment extends Fragment implements MastercomRegistroBridge.onAnnotazioniOttenutiInterface {

    /**
     * Used both for row titles and for the dialog title, giving a two-digit day and month and a
     * four-digit year separated by slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);

    /**
     * These three views hold the loading, loaded and failed states; each state change makes
     * exactly one of them visible.
     */
    private ListView listView;
    private ProgressBar progressBar;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_annotazioni, container, false);

        listView = (ListView) v.findViewById(R.id.annotazioni_listView);
        progressBar = (ProgressBar) v.findViewById(R.id.annotazioni_progress);
        errorView = (TextView) v.findViewById(R.id.annotazioni_error);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the only adapter attached to this list is an
                // AnnotazioniAdapter holding Annotazione items.
                Annotazione annotazione = (Annotazione) parent.getItemAtPosition(position);

                // Title is the date; body is subject, description and note, one per line.
                AnnotazioniDetailsDialog annotazioniDetailsDialog = new AnnotazioniDetailsDialog();
                Bundle arg = new Bundle();

                arg.putString(AnnotazioniDetailsDialog.COD_KEY, dateFormat.format(annotazione.getData()));
                // String concatenation writes "null" for any missing field rather than failing.
                arg.putString(AnnotazioniDetailsDialog.DESCR_KEY, annotazione.getMateria() + "\n" + annotazione.getDescrizione() + "\n" + annotazione.getNote());

                annotazioniDetailsDialog.setArguments(arg);

                annotazioniDetailsDialog.show(getFragmentManager(), "annotazioneDetailsDialog");
            }

        });
        return v;
    }

    @Override
    public void onResume() {
        Log.i("Fragment", "Resumed");
        // Every resume resets to the loading state, so the progress bar stays up until the
        // callback arrives.
        listView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Waiting for the service binding happens off the UI thread so the 100 ms sleeps do not
        // block the screen.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // If the fragment is detached while waiting, getActivity() returns null and
                    // the resulting NullPointerException is caught. The thread then ends without
                    // requesting anything.
                    while(!((GalileiCrema)getActivity()).mBound)
                        Thread.sleep(100);

                    ((GalileiCrema)getActivity()).mService.getAnnotazioni(AnnotazioniFragment.this);

                    super.run();
                } catch (InterruptedException e) {

                } catch (NullPointerException e) {

                }
            }
        };
        // A new thread and a new request are started on every resume, including when returning
        // from the detail dialog or another screen.
        t.start();
        super.onResume();
    }

    @Override
    public void onAnnotazioniOttenuti(final Annotazione[] annotazioni) {

        // Results can arrive after the fragment has been detached; they are then discarded. Read
        // once, since the fragment may detach while this runs off the UI thread.
        final Activity activity = getActivity();
        if(activity == null)
            return;

        // The ternary keeps null out of the ArrayAdapter constructor; on failure this adapter is
        // built but never attached.
        final AnnotazioniAdapter annotazioniAdapter = new AnnotazioniAdapter(activity, android.R.id.text1, (annotazioni != null) ? annotazioni : new Annotazione[0]);
        // View changes must run on the UI thread, and the callback may arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null array shows the error view; an empty array still shows the list, just
                // with no rows.
                if (annotazioni != null) {
                    listView.setAdapter(annotazioniAdapter);

                    listView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Inner, non-static class, so rows share the fragment's dateFormat. It inflates its own row
     * layout and ignores the text view id passed to the constructor.
     */
    private class AnnotazioniAdapter extends ArrayAdapter<Annotazione> {

        public AnnotazioniAdapter(Context context, int textViewResourceId, Annotazione[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; both text fields are overwritten below, so no stale
            // content survives.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.annotazione_adapter, parent, false);

            TextView tTitolo = (TextView) convertView.findViewById(R.id.annotazione_adapter_title);
            TextView tDescrizione = (TextView) convertView.findViewById(R.id.annotazione_adapter_descr);

            tTitolo.setText(dateFormat.format(getItem(position).getData()));
            // The list row omits the note, which appears only in the detail dialog.
            tDescrizione.setText(getItem(position).getMateria() + "\n" + getItem(position).getDescrizione());
            return convertView;
        }

    }

}
