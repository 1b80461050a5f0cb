/*
 * Lists the student's grades in a RecyclerView, fetching them from the service held by the host
 * GalileiCrema activity on resume, on swipe, or when the error text is tapped. Results arrive
 * through onVotiOttenuti, which can run off the main thread. It caches the array, restores each
 * grade's "fa media" flag from the local database, and then rebuilds the adapter on the UI thread.
 * Tapping a grade opens a DetailDialog. onVotoChanged updates the cached grade with a matching
 * hash and redraws the list. mService is used only after the activity's mBound is true.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.telvelix.galileicrema.db.VotiDatabaseAdapter;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;
import it.telvelix.mastercom.registroconnection.Voto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DettagliVotiFragment extends Fragment implements MastercomRegistroBridge.onVotiOttenutiInterface, OnSubVotoClick, DetailDialog.OnVotoChanged {

    private RecyclerView listView;
    private TextView errorView, lastUpdateView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from preferences in onCreateView and passed to every new adapter; it defaults to true.
     */
    private boolean votiRossi = true;

    /**
     * The last array received. The current adapter is built from this same array, so onVotoChanged
     * edits its items in place and only needs a redraw.
     */
    Voto[] cacheVoti;
    VotiSimpleAdapter adapter;

    public DettagliVotiFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dettagli_voti, container, false);

        listView = view.findViewById(R.id.dettaglivoti_list);
        errorView = view.findViewById(R.id.dettaglivoti_error);
        lastUpdateView = view.findViewById(R.id.dettaglivoti_lastupdate);
        swipeRefreshLayout = view.findViewById(R.id.dettagliovoti_refresh_layout);

        listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // adapter stays null until the first non-null result, and a new adapter starts
                // with its own state, so this is set again after any later scroll.
                if(adapter!=null)
                    adapter.setHasScrolled(true);
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner starts even when the service is not bound yet; in that case nothing
                // is requested and it keeps spinning until a result arrives.
                swipeRefreshLayout.setRefreshing(true);
                if(((GalileiCrema) getActivity()).mBound)
                    ((GalileiCrema) getActivity()).mService.getVoti(DettagliVotiFragment.this, true);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(((GalileiCrema) getActivity()).mBound)
                    ((GalileiCrema) getActivity()).mService.getVoti(DettagliVotiFragment.this, true);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.blue_normal, R.color.blue_dark);

        PreferenceManager preferenceManager = new PreferenceManager(view.getContext());
        votiRossi = preferenceManager.getBoolean(PreferenceManager.VOTIROSSI_KEY, true);


        return view;
    }

    @Override
    public void onResume() {
        // The spinner is shown before the background request and is cleared only in
        // onVotiOttenuti.
        swipeRefreshLayout.setRefreshing(true);
        // Polls mBound every 100 ms off the main thread, then requests with false. If the fragment
        // is detached meanwhile, getActivity returns null and the resulting NullPointerException
        // ends the thread silently, as an interrupt does.
        Thread tryOttieniVotiSelettivo = new Thread() {
            @Override
            public void run() {
                try {
                    while(!((GalileiCrema) getActivity()).mBound)
                        sleep(100);
                    ((GalileiCrema) getActivity()).mService.getVoti(DettagliVotiFragment.this, false);
                    super.run();
                } catch (InterruptedException | NullPointerException ex) {

                }
            }
        };

        tryOttieniVotiSelettivo.start();

        super.onResume();
    }

    @Override
    public void onVotiOttenuti(final Voto[] voti) {
        final Activity activity = getActivity();
        // A result that arrives after the fragment has been detached is dropped, and the cache is
        // left unchanged.
        if(activity==null)
            return;
        cacheVoti = voti;
        // Runs on the caller's thread before the UI work, so the flags are already set when the
        // adapter binds; a null array is passed through harmlessly.
        loadFamedia(activity, voti);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                if (voti != null) {
                    adapter = new VotiSimpleAdapter(voti, votiRossi);
                    adapter.setOnClickListener(DettagliVotiFragment.this);
                    listView.setAdapter(adapter);
                    Date lastUpVoti = ((GalileiCrema) activity).mService.getLastVotiDate();
                    String ultimoAggiornamento;
                    // A time of 0 means no update date is known and is shown as "?".
                    if (lastUpVoti.getTime() != 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
                        ultimoAggiornamento = sdf.format(lastUpVoti);
                    } else {
                        ultimoAggiornamento = "?";
                    }
                    lastUpdateView.setText("Ultimo aggiornamento: " + ultimoAggiornamento);
                    errorView.setVisibility(View.INVISIBLE);
                } else {
                    // On a null result, an empty adapter clears the old rows and the error text is
                    // shown for tap-to-retry; cacheVoti is now null too.
                    listView.setAdapter(new VotiSimpleAdapter(new Voto[0], votiRossi));
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets each grade's "fa media" flag from VotiDatabaseAdapter's table.
     */
    static void loadFamedia(Context context, Voto[] voti) {
        VotiDatabaseAdapter votiDatabaseAdapter = new VotiDatabaseAdapter(context);
        votiDatabaseAdapter.open();
        // A null or empty array changes nothing, though the database has already been opened.
        if(voti!=null&&voti.length>0) {
            for (int i = 0; i < voti.length; i++) {
               Cursor votoCursor = votiDatabaseAdapter.fetchVoto(voti[i].getHash());
                if(votoCursor.getCount()>0) {
                    votoCursor.moveToNext();

                    // Column 1 holds the flag as text; any value other than "true", ignoring case,
                    // counts as false.
                    if (votoCursor.getString(1).equalsIgnoreCase("true")) {
                        voti[i].setFamedia(true);
                    } else {
                        voti[i].setFamedia(false);
                    }
                }else{
                    // A hash not yet in the table is stored as "true", so a newly seen grade
                    // counts toward the average by default.
                    votiDatabaseAdapter.insertVoto(voti[i].getHash(), "true");
                    voti[i].setFamedia(true);
                }
                votoCursor.close();
            }
        }
    }

    @Override
    public void OnSubVotoClickListener(Voto subVoto) {
        // Opens the details for the tapped grade under a fixed tag.
        DetailDialog dialog = DetailDialog.getInstance(subVoto);
        dialog.show(getFragmentManager(), "dialogDetailsVotiGeneral");
    }

    @Override
    public void onVotoChanged(String md5String, boolean famedia) {
        if(cacheVoti!=null) {
            // Every entry with an equal hash is updated, not just the first; a hash that is not
            // present leaves the cache unchanged.
            for (int i = 0; i < cacheVoti.length; i++)
                if(cacheVoti[i].getHash().equals(md5String))
                    cacheVoti[i].setFamedia(famedia);
            adapter.notifyDataSetChanged();
        }
    }
}
