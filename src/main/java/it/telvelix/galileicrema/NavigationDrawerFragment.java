/*
 * Builds the drawer's view in code: an avatar image above a list of ENTRIES. A tap closes the
 * drawer, once setUp has linked one, and passes the row position to the host, which onAttach casts
 * to NavigationDrawerCallbacks. setUp, called by the host after its layout exists, wires the
 * DrawerLayout and the toolbar toggle. The avatar's tint follows GIRL_KEY: onResume reapplies the
 * stored value, and genderChanged lets the host change it at once.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The navigation drawer: a header avatar and the app's entries, listed in the positions that
 * GalileiCrema.onNavigationDrawerItemSelected handles. It selects nothing by itself.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Order matters, because the list index is the position passed on: 0 is Home and 11 is
     * Colloqui. Inserting a name shifts every later position.
     */
    private static final String[] ENTRIES = {"Home", "Voti", "Medie", "Compiti", "Circolari", "Info",
            "Cambia studente", "Logout", "Impostazioni", "Assenze", "Annotazioni", "Colloqui"};

    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ImageView avatar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This throws ClassCastException if the host does not implement the interface, so the
        // mismatch shows at attach time rather than on the first tap.
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        avatar = new ImageView(layout.getContext());
        avatar.setImageResource(R.drawable.generic_user);
        avatar.setPadding(0, 32, 0, 32);
        layout.addView(avatar);

        ListView list = new ListView(layout.getContext());
        list.setAdapter(new ArrayAdapter<>(layout.getContext(), android.R.layout.simple_list_item_1, ENTRIES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // drawerLayout is null until setUp runs; after that, the drawer closes before the
                // selection is handled.
                if (drawerLayout != null)
                    drawerLayout.closeDrawer(fragmentContainerView);
                callbacks.onNavigationDrawerItemSelected(position);
            }
        });
        layout.addView(list);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        genderChanged(new PreferenceManager(getActivity()).getBoolean(PreferenceManager.GIRL_KEY, false));
    }

    /**
     * Joins the drawer to its DrawerLayout and to the toolbar's drawer toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // fragmentId is the view holding this fragment in the activity layout. closeDrawer and
        // isDrawerOpen use it to pick which drawer to act on.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        Toolbar toolbar = getActivity().findViewById(R.id.my_awesome_toolbar);
        // 0: no content description is announced for the toggle.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        // syncState is posted so it runs after the DrawerLayout has laid out and restored its
        // state, making the toggle icon match the drawer.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                toggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * @param girl true shows the girl's avatar, false the boy's.
     */
    public void genderChanged(boolean girl) {
        // A call made before onCreateView has built the avatar is dropped, and onResume applies
        // the stored value later.
        if (avatar == null)
            return;
        // SRC_ATOP paints the pink only over the image's own opaque pixels and leaves its
        // transparent background untouched.
        if (girl)
            avatar.setColorFilter(Color.rgb(236, 64, 122), PorterDuff.Mode.SRC_ATOP);
        else
            avatar.clearColorFilter();
    }
}
