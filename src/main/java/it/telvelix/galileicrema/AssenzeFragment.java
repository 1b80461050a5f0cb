/*
 * Shows the absences fetched through the service held by the host GalileiCrema activity. Each
 * onResume switches to the loading state and starts a thread. That thread polls mBound every 100
 * ms and then calls mService.getAssenze with this fragment as the callback. onAssenzeOttenuti
 * builds an adapter and, on the UI thread, shows either the list or the error view. A null array
 * means failure. Rows whose code contains "*" are drawn in red, and tapping a row opens
 * AssenzeDetailsDialog with the date, code and definition.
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

import it.telvelix.mastercom.registroconnection.Assenza;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AssenzeFragment extends Fragment implements MastercomRegistroBridge.onAssenzeOttenutiInterface {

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
        View v = inflater.inflate(R.layout.fragment_assenze, container, false);

        listView = (ListView) v.findViewById(R.id.assenze_listView);
        progressBar = (ProgressBar) v.findViewById(R.id.assenze_progress);
        errorView = (TextView) v.findViewById(R.id.assenze_error);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the only adapter attached to this list is an
                // AssenzeAdapter holding Assenza items.
                Assenza assenza = (Assenza) parent.getItemAtPosition(position);

                AssenzeDetailsDialog assenzeDetailsDialog = new AssenzeDetailsDialog();
                Bundle arg = new Bundle();

                arg.putString(AssenzeDetailsDialog.COD_KEY, dateFormat.format(assenza.getData()));
                // The dialog body puts the raw code on the first line and its definition on the
                // second; a missing value is written as "null".
                arg.putString(AssenzeDetailsDialog.DESCR_KEY, assenza.getCodice() + "\n" + assenza.getDefinizione());

                assenzeDetailsDialog.setArguments(arg);

                assenzeDetailsDialog.show(getFragmentManager(), "assenzeDetailsDialog");
            }

        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

                    ((GalileiCrema)getActivity()).mService.getAssenze(AssenzeFragment.this);

                    super.run();
                } catch (InterruptedException e) {

                } catch (NullPointerException e) {

                }
            }
        };
        // A new thread and a new request are started on every resume, so returning to this screen
        // always refetches.
        t.start();
        super.onResume();
    }

    @Override
    public void onAssenzeOttenuti(final Assenza[] assenze) {
        Log.i("LOL", "Assneze ottenuti");
        // Results can arrive after the fragment has been detached; they are then discarded. Read
        // once, since the fragment may detach while this runs off the UI thread.
        final Activity activity = getActivity();
        if(activity == null)
            return;

        Log.i("LOL", "2Assneze ottenuti");
        // The ternary keeps null out of the ArrayAdapter constructor; on failure this adapter is
        // built but never attached.
        final AssenzeAdapter assenzeAdapter = new AssenzeAdapter(activity, android.R.id.text1, (assenze != null) ? assenze : new Assenza[0]);
        Log.i("LOL", "3Assneze ottenuti");
        // View changes must run on the UI thread, and the callback may arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("LOL", "4Assneze ottenuti");
                // A null array shows the error view; an empty array still shows the list, just
                // with no rows.
                if (assenze != null) {
                    listView.setAdapter(assenzeAdapter);

                    listView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.i("LOL", "5Assneze ottenuti");
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.i("LOL", "5Assneze ottenuti");
                }
            }
        });
    }

    /**
     * Inner, non-static class, so rows share the fragment's dateFormat. It inflates its own row
     * layout and ignores the text view id passed to the constructor.
     */
    private class AssenzeAdapter extends ArrayAdapter<Assenza> {

        public AssenzeAdapter(Context context, int textViewResourceId, Assenza[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so the text color below is set in both branches; otherwise
            // a red row could keep its color when reused.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.assenza_adapter, parent, false);

            TextView tTitolo = (TextView) convertView.findViewById(R.id.assenza_adapter_title);
            TextView tDescrizione = (TextView) convertView.findViewById(R.id.assenza_adapter_descr);

            tTitolo.setText(dateFormat.format(getItem(position).getData()));
            tDescrizione.setText(getItem(position).getDefinizione());

            // Any "*" anywhere in the code turns the definition red; every other code gets opaque
            // grey.
            if(getItem(position).getCodice().contains("*"))
                tDescrizione.setTextColor(0xFFFF0000); //Red color
            else
                tDescrizione.setTextColor(0xFF444444); //Grey color

            return convertView;
        }

    }

}
