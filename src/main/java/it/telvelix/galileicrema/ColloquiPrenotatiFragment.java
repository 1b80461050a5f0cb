package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import it.telvelix.mastercom.registroconnection.Colloquio;
import it.telvelix.mastercom.registroconnection.MastercomRegisterConnection;

/**
 * Fragment che mostra i colloqui prenotati
 * e permette di cancellare la prenotazione.
 */
public class ColloquiPrenotatiFragment extends Fragment {

    //Vista.
    private ListView listView;
    private ProgressBar progressBar;
    private TextView errorView;
    private TextView title;
    private FloatingActionButton fab;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_colloquiprenotati, container, false);

        listView = v.findViewById(R.id.colloquiprenotati_listView);
        progressBar = v.findViewById(R.id.colloquiprenotati_progress);
        errorView = v.findViewById(R.id.colloquiprenotati_error);
        title = v.findViewById(R.id.colloquiprenotati_title);
        fab = v.findViewById(R.id.colloquiprenotati_fab);


        // replace plus addToBackStack lets Back return here, which triggers onResume and a reload.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creo fragment per mostrare i colloqui prenotabili.
                ColloquiFragment frag = new ColloquiFragment();

                //Lo visualizzo.
                getFragmentManager().beginTransaction().replace(R.id.container, frag)
                        .addToBackStack("ColloquiPrenotaFragment").commit();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        //Ricarica cambia visualizzazzione ai valori di default e
        //scarica i dati.
        Log.i("Fragment", "Resumed");
        // This runs on every resume, including the return from ColloquiFragment through the back
        // stack, so bookings made there show up here.
        reload();
        super.onResume();
    }

    /**
     * Mostra un dialog di conferma che informa l'utente di stare per eliminare
     * una prenotazione.
     *
     * @param slot Lo slot prenotato da eliminare.
     */
    private void chiediEliminazionePrenotazione(final Colloquio.Slot slot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The name must contain SEPARATOR. split treats it as a regular expression, and with a
        // single part elem[1] throws ArrayIndexOutOfBoundsException.
        String[] elem = slot.getNome().split(MastercomRegisterConnection.SEPARATOR);

        builder.setTitle("Eliminare la prenotazione?")
                .setMessage(elem[0] + "\n" + elem[1])
                //Bottone positivo = sì. Cancella la prenotazione...
                .setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eliminaSlot(slot);
                    }
                })
                //Bottone negativo = no. Chiudi dialog.
                .setNegativeButton("No", null)
                .show();

    }

    /**
     * Elimina la prenotazione in modo asincrono. Al termine, lancia la reload dei dati.
     *
     * @param slot Lo slot prenotato da eliminare.
     */
    private void eliminaSlot(Colloquio.Slot slot) {
        new EliminaAsyncTask().execute(slot.getId());
    }

    public class EliminaAsyncTask extends AsyncTask<String, String, Boolean> {

        WaitDialog waitDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            waitDialog = new WaitDialog();
            // This runs on the UI thread before the background deletion starts.
            waitDialog.show(getFragmentManager(), "WaiterDialog");
        }

        @Override
        protected Boolean doInBackground(String... s) {
            //s[0] = id slot da eliminare.
            return ((GalileiCrema) getActivity()).mService.prenotaColloquio(s[0], MastercomRegisterConnection.ColloquioAction.ELIMINA);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            //Mostra snackbar di conferma/errore.
            if (success)
                Snackbar.make(listView, "Prenotazione eliminata con successo",
                        Snackbar.LENGTH_LONG).show();
            else
                Snackbar.make(listView, "Errore durante l'eliminazione!", Snackbar.LENGTH_LONG).show();

            // The list is reloaded whether or not the deletion succeeded.
            reload();

            waitDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Ritorna la visualizzazione allo stato di default e lancia il
     * download dei dati.
     */
    private void reload() {
        //Resetto ListView.
        listView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        title.setVisibility(View.INVISIBLE);

        //Recupero i dati dal sito.
        new ScaricaDatiAsyncTask().execute();
    }

    private class ScaricaDatiAsyncTask extends AsyncTask<String, String, Colloquio.Slot[]> {

        @Override
        protected Colloquio.Slot[] doInBackground(String... strings) {
            //Aspettiamo che il servizio sia connesso.
            GalileiCrema activity;
            while ((activity = (GalileiCrema) getActivity()) != null && !activity.mBound) {
                // An interrupt is only logged, and the loop keeps waiting for the binding.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A null result means the download failed, or the fragment was detached while it
            // waited, and onPostExecute shows the error view.
            if (activity == null)
                return null;
            return activity.mService.getColloquiPrenotati();
        }

        @Override
        protected void onPostExecute(Colloquio.Slot[] s) {
            // An empty array counts as success and shows "Colloqui prenotati: 0".
            if (s != null) {
                //Visualizzo i colloqui nella listview.
                ColloquiAdapter ca = new ColloquiAdapter(listView.getContext(), android.R.id.text1, s);
                listView.setAdapter(ca);

                listView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                title.setVisibility(View.VISIBLE);
                title.setText("Colloqui prenotati: " + s.length);
            } else {
                listView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                title.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ColloquiAdapter extends ArrayAdapter<Colloquio.Slot> {

        public ColloquiAdapter(Context context, int resource, Colloquio.Slot[] colloqui) {
            super(context, resource, colloqui);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the state of the previous item, so every text and the delete
            // icon's visibility are set again below.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.colloquiprenotati_adapter, parent, false);

            // The name is split by SEPARATOR: part 1 is the title and part 0 is the description,
            // the same as in the confirmation dialog.
            TextView title = convertView.findViewById(R.id.colloquiprenotati_adapter_title);
            TextView descr = convertView.findViewById(R.id.colloquiprenotati_adapter_descr);
            ImageView deleteImage = convertView.findViewById(R.id.colloquiprenotati_adapter_delete_image);

            //Nome prenotazione.
            title.setText(getItem(position).getNome().split(MastercomRegisterConnection.SEPARATOR)[1]);
            //Descrizione prenotazione.
            descr.setText(getItem(position).getNome().split(MastercomRegisterConnection.SEPARATOR)[0]);

            //Imposto la callback di cancellazione della prenotazione.
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, and the listener is replaced at every bind, so it always
                    // refers to this row's item.
                    chiediEliminazionePrenotazione(getItem(position));
                }
            });

            //Se la prenotazione è solo visualizzata,
            if (getItem(position).getId().equals(MastercomRegisterConnection.VECCHIO_COLLOQUIO)) {
                //Rendi invisibile la cestina.
                deleteImage.setVisibility(View.INVISIBLE);
                //Aggiungi testo per far capire all'utente che non è eliminabile.
                descr.setText(descr.getText() + " (non eliminabile)");
            } else
                deleteImage.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

}
