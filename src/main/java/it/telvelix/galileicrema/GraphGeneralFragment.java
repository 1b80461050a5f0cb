/*
 * Builds a two-page ViewPager of CardVotiFragment pages, one per term, and hands them the grades
 * fetched from the bound service. onResume starts a background thread that polls the activity
 * until its service is bound, then asks for the grades with this fragment as the callback.
 * onVotiOttenuti moves to the main thread, stores the array in voti, sets received, and pushes the
 * array to the pages already resumed. Pages that resume later get it from the lifecycle callback
 * registered in onCreateView. Each page gets the grades whether it resumed before or after they
 * arrived.
 */
package it.telvelix.galileicrema;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;
import it.telvelix.mastercom.registroconnection.Voto;

/**
 * The averages screen: two pages, first and second term, each a CardVotiFragment. The grades
 * asked of the service go to every page once it has resumed.
 */
public class GraphGeneralFragment extends Fragment implements MastercomRegistroBridge.onVotiOttenutiInterface {

    /**
     * The array length is the page count. The index is both the title index and the
     * ARG_QUADRIMESTRE value: 0 for the first term, 1 for the second.
     */
    private static final String[] TITLES = {"Primo quadrimestre", "Secondo quadrimestre"};

    /**
     * Touched only on the main thread; voti may arrive null (download failed).
     */
    private boolean received = false;
    private Voto[] voti;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(inflater.getContext());
        // A generated id is needed because FragmentPagerAdapter tags its pages with the
        // container's id, and a pager built in code has none.
        pager.setId(View.generateViewId());

        PagerTabStrip strip = new PagerTabStrip(pager.getContext());
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        // A PagerTabStrip added with ViewPager.LayoutParams becomes the pager's decor at the top
        // and shows getPageTitle for each page.
        pager.addView(strip, params);

        // Pages live in the child FragmentManager, the same one whose lifecycle callbacks and
        // fragment list are used below.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                CardVotiFragment page = new CardVotiFragment();
                Bundle args = new Bundle();
                args.putInt(CardVotiFragment.ARG_QUADRIMESTRE, position);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        // A page's onResume shows its progress bar, so the grades reach it after that.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // The check is on received, not on voti != null, because a failed download
                // delivers null and that null is still passed on. The false flag on registration
                // watches only these direct pages, not their children.
                if (received && f instanceof CardVotiFragment)
                    ((CardVotiFragment) f).onVotiOttenuti(voti);
            }
        }, false);
        return pager;
    }

    @Override
    public void onResume() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Polls every 100 ms. Once the fragment is detached, getActivity() is null and
                    // reading mBound throws the NullPointerException caught below.
                    while (!((GalileiCrema) getActivity()).mBound) {
                        sleep(100);
                    }
                    ((GalileiCrema) getActivity()).mService.getVoti(GraphGeneralFragment.this, false);
                } catch (InterruptedException | NullPointerException e) {
                    // Detached: nothing to show.
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    public void onVotiOttenuti(final Voto[] votiOttenuti) {
        final Activity activity = getActivity();
        // This may be called off the main thread. With no activity there is nowhere to post the
        // update, so the result is dropped.
        if (activity == null)
            return;
        // This runs on the calling thread, before the UI update is posted.
        DettagliVotiFragment.loadFamedia(activity, votiOttenuti);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because the fragment can be removed between
                // posting and running.
                if (!isAdded())
                    return;
                // Stored before the loop, so the lifecycle callback finds the grades for pages
                // that resume afterwards.
                voti = votiOttenuti;
                received = true;
                for (Fragment page : getChildFragmentManager().getFragments()) {
                    // Only resumed pages are fed here. The rest receive voti from
                    // onFragmentResumed, and both paths run on the main thread.
                    if (page instanceof CardVotiFragment && page.isResumed())
                        ((CardVotiFragment) page).onVotiOttenuti(votiOttenuti);
                }
            }
        });
    }
}
