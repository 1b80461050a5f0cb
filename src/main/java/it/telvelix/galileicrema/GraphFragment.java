/*
 * Shows the grades of one term. onResume shows the spinner and starts a thread that waits for the
 * bound service and requests the grades. onVotiOttenuti splits them at a term boundary derived
 * from the earliest grade and gives the selected half to a VotiDetailsAdapter, then the UI thread
 * shows the expandable list with the overall average. Tapping a grade opens its DetailDialog. The
 * term is read from the ARG_QUADRIMESTRE argument, so the fragment must be created with an
 * arguments bundle.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;
import it.telvelix.mastercom.registroconnection.Voto;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This fragment is used to create the graph view of the grades, based on the selected term
 */
public class GraphFragment extends Fragment implements MastercomRegistroBridge.onVotiOttenutiInterface {

    /**
     * Value 0 selects grades up to the boundary; any other value selects grades after it.
     */
    public static final String ARG_QUADRIMESTRE = "arg_quadrimestre";
    private ExpandableListView expandableListView;
    private TextView errorMessage;
    private ProgressBar progressBar;
    private TextView mediaTotale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the fragment
        View fragView = inflater.inflate(R.layout.fragment_graph, container, false);

        //Get components
        expandableListView = (ExpandableListView) fragView.findViewById(R.id.graph_expandable_listView);
        errorMessage = (TextView) fragView.findViewById(R.id.graph_error);
        progressBar = (ProgressBar) fragView.findViewById(R.id.graph_progress);
        mediaTotale = (TextView) fragView.findViewById(R.id.graph_media_totale);

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {

                // The adapter's child items are Voto objects, which DetailDialog takes directly.
                DetailDialog dialog = DetailDialog.getInstance((Voto) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
                dialog.show(getFragmentManager(), "votoDialoDetailGraph");
                return true;
            }
        });

        return fragView;
    }

    @Override
    public void onResume() {

        // Reset to the loading state on each resume, because the grades are fetched again every
        // time.
        expandableListView.setVisibility(View.INVISIBLE);
        errorMessage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        //Fetch data from the server
        new Thread() {
            @Override
            public void run() {
                try {

                    // Polls every 100 ms until the activity's service is connected; a detached
                    // fragment makes getActivity() null, and the caught NullPointerException ends
                    // the thread.
                    while (!((GalileiCrema) getActivity()).mBound) {
                        sleep(100);
                    }

                    ((GalileiCrema) getActivity()).mService.getVoti(GraphFragment.this, false);

                    super.run();
                } catch (InterruptedException e) {
                } catch (NullPointerException e) {
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    public void onVotiOttenuti(final Voto[] voti) {

        final Activity activity = getActivity();
        if (activity == null)
            return;

        //Separate quadrimesters
        ArrayList<Voto> votiBuffer = new ArrayList<>();

        //Determine the first day of school
        Date beginningOfSchool;
        // Boundary: take the earliest grade date, move it one year forward, then set it to January
        // 31 while keeping its time of day. Example: an earliest grade in September of year Y
        // gives January 31 of Y+1, and an earliest grade in January of Y also gives January 31 of
        // Y+1.
        if (voti != null && voti.length > 0) {
            beginningOfSchool = voti[0].getData();
            for (Voto voto : voti) {
                if (voto.getData().before(beginningOfSchool))
                    beginningOfSchool = voto.getData();
            }
            GregorianCalendar endOfQuadrimester = new GregorianCalendar();
            endOfQuadrimester.setTime(beginningOfSchool);
            endOfQuadrimester.add(GregorianCalendar.YEAR, 1);
            endOfQuadrimester.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
            endOfQuadrimester.set(GregorianCalendar.DAY_OF_MONTH, 31);

            int arg = getArguments().getInt(ARG_QUADRIMESTRE);
            if (arg == 0) {
                for (Voto voto : voti) {
                    // A grade exactly at the boundary instant counts for term 0, and the other
                    // branch uses after(), so each grade falls into exactly one term.
                    if (voto.getData().before(endOfQuadrimester.getTime()) || voto.getData().equals(endOfQuadrimester.getTime()))
                        votiBuffer.add(voto);
                }
            } else {
                for (Voto voto : voti) {
                    if (voto.getData().after(endOfQuadrimester.getTime()))
                        votiBuffer.add(voto);
                }
            }
        } else {
            // With null or empty grades, votiBuffer stays empty.
            Log.e("", "VOTI NULL!");
        }

        // The adapter is built on the calling thread; only the view changes are posted to the UI
        // thread.
        final VotiDetailsAdapter adapter = new VotiDetailsAdapter(getActivity(), votiBuffer.toArray(new Voto[0]));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty but non-null array still shows the list along with the average computed
                // by an empty adapter.
                if (voti != null) {
                    expandableListView.setAdapter(adapter);
                    expandableListView.setVisibility(View.VISIBLE);
                    mediaTotale.setVisibility(View.VISIBLE);
                    // %.2f follows the default locale, so the decimal separator matches the
                    // device, e.g. "7,25" on an Italian device.
                    mediaTotale.setText("Media totale: " + String.format("%.2f", adapter.getMediaTotale()));
                    errorMessage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    expandableListView.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    mediaTotale.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
