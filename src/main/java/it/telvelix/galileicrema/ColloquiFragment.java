package it.telvelix.galileicrema;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import it.telvelix.mastercom.registroconnection.Colloquio;
import it.telvelix.mastercom.registroconnection.MastercomRegisterConnection;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;

/**
 * Fragment che mostra i colloqui con i
 * professori e permette di prenotarli.
 */
public class ColloquiFragment extends Fragment implements MastercomRegistroBridge.onColloquiOttenutiInterface,
        OnSubColloquioClick, ColloquioDialog.ColloquioDialogInterface {

    //Vista
    private RecyclerView colloquiList;
    /**
     * Buttons start hidden and are shown only after a successful load.
     */
    private FloatingActionButton indietro;
    private FloatingActionButton avanti;
    private FloatingActionButton oggi;
    private TextView colloquiError;
    private ProgressBar colloquiLoading;

    private String lastDate; //Data dell'ultima ricerca colloqui.
    private Colloquio[] colloquiOttenuti; //Ultimi colloqui ottenuti.

    //Adapter con i colloqui prenotabili.
    CardColloquiAdapter adapter = null;

    /**
     * Si inizializzano le viste.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colloqui, container, false);

        //Inizializzazione viste.
        colloquiList = view.findViewById(R.id.colloqui_list);
        colloquiError = view.findViewById(R.id.colloqui_error);
        colloquiLoading = view.findViewById(R.id.colloqui_loading);
        indietro = view.findViewById(R.id.colloqui_fab_back);
        oggi = view.findViewById(R.id.colloqui_fab_today);
        avanti = view.findViewById(R.id.colloqui_fab_next);


        //Configurazione linear layout manager.
        colloquiList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        colloquiList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // adapter stays null until the first successful load.
                if (adapter != null)
                    adapter.setHasScrolled(true);
            }
        });

        //Rendo invisibile la lista e visibile il caricamento.
        colloquiList.setVisibility(View.INVISIBLE);
        colloquiError.setVisibility(View.INVISIBLE);
        colloquiLoading.setVisibility(View.VISIBLE);
        indietro.setVisibility(View.INVISIBLE);
        avanti.setVisibility(View.INVISIBLE);
        oggi.setVisibility(View.INVISIBLE);

        //Imposto on click FAB.
        View.OnClickListener onClickFab = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null date makes the search start from today.
                String data = null;
                if (v == indietro) {
                    // With zero or one result, data stays null, so back and forward behave like
                    // the today button.
                    if (colloquiOttenuti != null && colloquiOttenuti.length > 1)
                        //In posizione 1 perché così si ha il valore corretto.
                        data = colloquiOttenuti[1].getPrevData();
                } else if (v == oggi) {
                    //Mando null così il metodo di ricerca comincia da oggi.
                    data = null;
                } else if (v == avanti) {
                    if (colloquiOttenuti != null && colloquiOttenuti.length > 1)
                        //In posizione 1 perché così si ha il valore corretto.
                        data = colloquiOttenuti[1].getNextData();
                } else
                    throw new IllegalArgumentException("Non so chi mi ha chiamato...");

                reload(data);
            }
        };


        indietro.setOnClickListener(onClickFab);
        avanti.setOnClickListener(onClickFab);
        oggi.setOnClickListener(onClickFab);

        return view;
    }

    @Override
    public void onResume() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Polls every 100 ms until the activity's service is bound. Once the fragment
                    // is detached, getActivity() returns null and the field access throws
                    // NullPointerException, which the catch below treats as the end of the thread.
                    while (!((GalileiCrema) getActivity()).mBound) {
                        Thread.sleep(100);
                    }

                    // A null date loads from today. lastDate is left unchanged here.
                    Colloquio[] colloqui = ((GalileiCrema) getActivity()).mService.getColloqui(null);
                    onColloquiOttenuti(colloqui);

                    super.run();
                } catch (InterruptedException | NullPointerException e) {
                    //Thread interrotto o activity non più disponibile.
                }
            }
        };
        t.start();
        super.onResume();
    }

    @Override
    public void onColloquiOttenuti(final Colloquio[] colloqui) {
        Activity a = getActivity();
        if (a == null)
            return; //L'activity non è più attiva.

        // This is stored even when null, so after a failed load the back and forward buttons fall
        // back to today.
        colloquiOttenuti = colloqui;

        // This method is called from background threads, so every view change is posted to the UI
        // thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Se l'array ha colloqui, stampa i colloqui.
                if (colloqui != null) {
                    // Only null counts as an error. An empty array still shows the list and the
                    // navigation buttons.
                    colloquiList.setVisibility(View.VISIBLE);
                    colloquiError.setVisibility(View.INVISIBLE);
                    colloquiLoading.setVisibility(View.INVISIBLE);

                    adapter = new CardColloquiAdapter(colloqui);
                    colloquiList.setAdapter(adapter);
                    adapter.setOnClickListener(ColloquiFragment.this);

                    indietro.setVisibility(View.VISIBLE);
                    avanti.setVisibility(View.VISIBLE);
                    oggi.setVisibility(View.VISIBLE);
                } else {
                    colloquiList.setVisibility(View.INVISIBLE);
                    colloquiError.setVisibility(View.VISIBLE);
                    colloquiLoading.setVisibility(View.INVISIBLE);

                    indietro.setVisibility(View.INVISIBLE);
                    avanti.setVisibility(View.INVISIBLE);
                    oggi.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Viene eseguito quando viene cliccato un colloquio.
     *
     * @param slot Slot cliccato.
     */
    @Override
    public void OnSubColloquioClickListener(Colloquio.Slot slot) {
        // There is no default branch, so any other state does nothing.
        switch (slot.getStatoSlot()) {
            case VERDE: //Slot disponibile.
                // The slot reaches the dialog through a setter, not through the arguments Bundle.
                getColloquioDialogInstance(slot).show(getFragmentManager(), "ColloquioDialog");
                break;
            case ROSSO: //Slot prenotabile solo da altri (già occupato).
                //Snackbar con errore.
                Snackbar.make(colloquiList, "Slot non disponibile.", Snackbar.LENGTH_LONG).show();
                break;
            case GRIGIO: //Slot non prenotabile.
                //Snackbar con errore.
                Snackbar.make(colloquiList, "Slot non disponibile.", Snackbar.LENGTH_LONG).show();
                break;
            case PRENOTATOME: //Slot prenotato da me. visualizza snackbar con errore.
                //Snackbar con errore.
                Snackbar.make(colloquiList, "Hai già prenotato questo slot.", Snackbar.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Ottiene l'istanza di ColloquioDialog. La istanzia e la configura.
     *
     * @param slot Lo slot da usare per l'istanziazione.
     * @return L'istanza di ColloquioDialog.
     */
    private ColloquioDialog getColloquioDialogInstance(Colloquio.Slot slot) {
        //Creo argomenti dialogo.
        Bundle args = new Bundle();
        args.putString(ColloquioDialog.TEXT_KEY, slot.getNome());
        args.putString(ColloquioDialog.DATE_KEY, slot.getPadre().getGiorno());
        args.putString(ColloquioDialog.PROF_KEY, slot.getPadre().getProf());
        args.putString(ColloquioDialog.HOUR_KEY, slot.getPadre().getIntervalloOra());

        //Creo istanza dialogo.
        ColloquioDialog dialog = new ColloquioDialog();
        //Imposto argomenti.
        dialog.setArguments(args);
        //Forniamo lo slot per prenotarlo dopo.
        dialog.setSlot(slot);
        //Imposto l'interfaccia. Lavoriamo sempre in questo fragment.
        dialog.setColloquioDialogInterface(this);

        return dialog;
    }

    /**
     * Chiamata quando viene pressato il pulsante prenota nel
     * ColloquioDialog.
     *
     * @param slot Lo slot da prenotare.
     */
    @Override
    public void onPrenota(Colloquio.Slot slot) {
        // Any action string other than "elimina" books the slot.
        new PrenotaAsyncTask().execute(slot.getId(), "prenota");
    }

    /**
     * Ricarica i colloqui impostando la data in base al parametro.
     *
     * @param date Data di partenza della ricerca (null per oggi).
     */
    private void reload(String date) {
        //Rendo invisibile la lista e visibile il caricamento.
        colloquiList.setVisibility(View.INVISIBLE);
        colloquiError.setVisibility(View.INVISIBLE);
        colloquiLoading.setVisibility(View.VISIBLE);

        // This is kept so that the refresh after a booking shows the same period again.
        lastDate = date;

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while (!((GalileiCrema) getActivity()).mBound) {
                        Thread.sleep(100);
                    }

                    Colloquio[] colloqui = ((GalileiCrema) getActivity()).mService.getColloqui(date);
                    onColloquiOttenuti(colloqui);

                    super.run();
                } catch (InterruptedException | NullPointerException e) {
                    //Thread interrotto o activity non più disponibile.
                }
            }
        };
        t.start();
    }

    public class PrenotaAsyncTask extends AsyncTask<String, String, Boolean> {

        WaitDialog waitDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            waitDialog = new WaitDialog();
            // This runs on the UI thread before doInBackground, so the wait dialog is up before
            // the request starts.
            waitDialog.show(getFragmentManager(), "WaiterDialog");
        }

        @Override
        protected Boolean doInBackground(String... s) {

            // s[0] is the slot id and s[1] is the action. Only "elimina" deletes.
            if (s[1].equals("elimina"))
                return ((GalileiCrema) getActivity()).mService.prenotaColloquio(s[0], MastercomRegisterConnection.ColloquioAction.ELIMINA);
            else
                return ((GalileiCrema) getActivity()).mService.prenotaColloquio(s[0], MastercomRegisterConnection.ColloquioAction.PRENOTA);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            //Ricarico i colloqui.
            reload(lastDate);

            //Mostra snackbar di conferma/errore.
            if (success)
                Snackbar.make(colloquiList, "Prenotato con successo.", Snackbar.LENGTH_LONG).show();
            else
                Snackbar.make(colloquiList, "Errore durante la prenotazione!", Snackbar.LENGTH_LONG).show();

            // Allowing state loss keeps the dismiss from throwing if the fragment state has
            // already been saved.
            waitDialog.dismissAllowingStateLoss();
        }
    }
}
