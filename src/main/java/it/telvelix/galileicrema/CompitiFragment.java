/*
 * Shows the homework list in a RecyclerView and keeps each item's done flag in the local database,
 * keyed by the item's hash. Each onResume starts a thread that waits for the activity's service
 * binding and asks the service for the items. The service answers through onCompitiOttenuti, which
 * merges stored flags, builds a CardCompitiAdapter and switches the list, error and progress views
 * on the UI thread. lastList holds the received array, so the menu's mark-all action and the
 * detail dialog's callback can change flags in memory and in the database and then refresh the
 * adapter.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.telvelix.galileicrema.db.CompitiDatabaseAdapter;
import it.telvelix.mastercom.registroconnection.Compito;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CompitiFragment extends Fragment implements MastercomRegistroBridge.onCompitiOttenutiInterface, CompitiDetailsDialog.OnCompitoChanged, OnSubCompitoClick {

    /**
     * The array last received from the service; it is null before the first result or when the
     * service returned none.
     */
    private Compito[] lastList;
    private ProgressBar progressBar;
    private RecyclerView expandableListView;
    private TextView errorView;
    private CardCompitiAdapter exAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compiti, container, false);

        expandableListView = (RecyclerView) view.findViewById(R.id.fragment_compiti_listView);

        expandableListView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        expandableListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change marks the current adapter as scrolled. Scrolls before
                // the first result change nothing, since exAdapter is still null.
                if (exAdapter != null) exAdapter.setHasScrolled(true);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.fragment_compiti_loadingbar);
        errorView = (TextView) view.findViewById(R.id.fragment_compiti_error);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        // Only the progress bar stays visible until the service answers.
        expandableListView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Wait until the activity is bound to the service
                    while (!((GalileiCrema) getActivity()).mBound) {
                        sleep(100);
                    }
                    ((GalileiCrema) getActivity()).mService.getCompiti(CompitiFragment.this);
                    super.run();
                } catch (InterruptedException | NullPointerException ex) {
                    return;
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    public void onCompitiOttenuti(final Compito[] compiti) {
        Activity parentActivity = getActivity();
        if (parentActivity == null) return;

        CompitiDatabaseAdapter db = new CompitiDatabaseAdapter(parentActivity);
        db.open();

        if (compiti != null) {
            if (compiti.length > 0) {
                // A stored row with a case-insensitive "true" in column 1 marks the item done, and
                // any other stored value clears it. An item seen for the first time is inserted as
                // "false", so later updateCompito calls find a row.
                for (int i = 0; i < compiti.length; i++) {
                    Cursor dbcursor = db.fetchCompito(compiti[i].getHash());
                    if (dbcursor.getCount() > 0) {
                        dbcursor.moveToNext();

                        String letto = dbcursor.getString(1);

                        if (letto.equalsIgnoreCase("true")) {
                            compiti[i].setDone(true);
                        } else {
                            compiti[i].setDone(false);
                        }

                    } else {
                        db.insertCompito(compiti[i].getHash(), "false");
                        compiti[i].setDone(false);
                    }
                    dbcursor.close();
                }
            }
        }

        lastList = compiti;

        // The adapter is created even when compiti is null but is attached only in the non-null
        // branch. A null result shows the error view, while an empty array still shows an empty
        // list.
        exAdapter = new CardCompitiAdapter(compiti);
        exAdapter.setOnClickListener(this);

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (compiti != null) {

                    expandableListView.setAdapter(exAdapter);

                    expandableListView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {

                    expandableListView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_compiti, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.compiti_action_all) {
            setAllRead();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks every item of lastList done, both in memory and through updateCompito in the database,
     * off the UI thread; onPostExecute then refreshes the adapter on the UI thread. The database
     * step relies on the rows inserted by onCompitiOttenuti.
     */
    private void setAllRead() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) return;

        final CompitiDatabaseAdapter db = new CompitiDatabaseAdapter(parentActivity);
        db.open();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (lastList != null) {
                    for (int i = 0; i < lastList.length; i++) {

                        lastList[i].setDone(true);
                        db.updateCompito(lastList[i].getHash(), "true");

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (exAdapter != null)
                    exAdapter.notifyDataSetChanged();
            }
        }.execute((Void) null);
    }

    @Override
    public void onCompitoChanged(final String MD5String, final boolean isChecked) {
        final CompitiDatabaseAdapter adapter = new CompitiDatabaseAdapter(getActivity());
        adapter.open();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                adapter.updateCompito(MD5String, isChecked ? "true" : "false");

                if (lastList != null) {
                    for (int i = 0; i < lastList.length; i++) {
                        if (lastList[i].getHash().equalsIgnoreCase(MD5String)) {
                            lastList[i].setDone(isChecked);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                exAdapter.notifyDataSetChanged();
            }
        }.execute((Void) null);
    }

    @Override
    public void OnSubCompitoClick(Compito compito) {
        Bundle bundle = new Bundle();
        bundle.putString(CompitiDetailsDialog.DESCR_KEY, compito.getDescrizione());
        bundle.putString(CompitiDetailsDialog.MATER_KEY, compito.getMateria());
        bundle.putString(CompitiDetailsDialog.DATE_KEY, (new SimpleDateFormat("dd-MM-yyyy", Locale.ITALY)).format(compito.getData()));
        bundle.putString(CompitiDetailsDialog.MD5_KEY, compito.getHash());
        DialogFragment newFragment = new CompitiDetailsDialog();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "dialogDetailsCompitoGeneral");
    }
}
