/*
 * Hosts the app's navigation: the drawer fragment reports a position, and
 * onNavigationDrawerItemSelected either swaps the matching screen into R.id.container or opens a
 * dialog. The activity also answers the callbacks of the logout, user-change, rating, license and
 * detail dialogs. ConnectionService is bound in onStart and unbound in onStop. mService and mBound
 * are public because child fragments poll mBound from their own threads and then call mService.
 * Counters and flags read from PreferenceManager in onCreate decide which prompts onResume shows,
 * and the dialog callbacks write them back to both the fields and the preferences.
 */
package it.telvelix.galileicrema;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.telvelix.galileicrema.db.VotiDatabaseAdapter;

/**
 * The main activity of the app
 */
public class GalileiCrema extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, LogoutWarningDialog.OnLogoutConfirm, ChangeUserDialog.OnUserChanged, FiveStarDialog.OnFiveStarDismiss, LicenseDialog.OnLicenseAccept, DetailDialog.OnVotoChanged, CompitiDetailsDialog.OnCompitoChanged {

    /**
     * Intent extra read in onResume: value 1 opens the grade details screen (position 1) and value
     * 2 opens the communications screen (position 4); any other value is only removed.
     */
    public static final String NOTIFICATION_CLICKED_KEY = "notificationclickkey";

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Set true in onServiceConnected and false on disconnect or in onStop; fragments loop on it
     * every 100 ms before touching mService, so mService is meant to be used only while this is
     * true.
     */
    public boolean mBound = false;
    public ConnectionService mService;

    /**
     * Counts resumes while the rating has not been given; persisted under USED_TIMES_KEY.
     */
    private int usedTimes;
    /**
     * Becomes 1 once the user confirms the rating dialog; while it is 1, usedTimes stops counting
     * and the rating dialog is not shown again.
     */
    private int fiveStarsDone;
    /**
     * Keeps initializeLogin from opening the login dialog more than once; destroyUser resets it so
     * the dialog can appear again after logout or a user change.
     */
    private boolean loginQueried = false;
    private PreferenceManager preferenceManager;
    private boolean licenseAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galilei_crema);

        //Set toolbar as supported action bar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        myToolbar.setBackgroundResource(R.drawable.ab_solid_telvelix);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        // The drawer fragment is declared in the layout, so it exists right after setContentView;
        // setUp must run before initializeLogin, which may call the drawer's onResume.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        //Select first item ("Home Fragment")
        //If not available, ask login to user
        initializeLogin();

        //Load every useful parameter

        //Load used times
        preferenceManager = new PreferenceManager(this);
        // initializeLogin above used its own PreferenceManager because this one is created only
        // now; the service is not bound yet at this point (binding starts in onStart), so the home
        // screen opened there skips the forced data update.
        usedTimes = preferenceManager.getInt(PreferenceManager.USED_TIMES_KEY, 0);
        fiveStarsDone = preferenceManager.getInt(PreferenceManager.FIVE_STAR_DONE_KEY, 0);
        licenseAccepted = preferenceManager.getBoolean(PreferenceManager.LICENSE_AGREED_KEY, false);

    }

    /**
     * Logout (soft false) uses the full delete in the service, while a user change (soft true)
     * uses the soft delete; either way the data is refreshed, loginQueried is cleared, and
     * initializeLogin then opens home or asks for credentials again. Requires a connected service,
     * since mService is used without checking mBound.
     */
    public void destroyUser(boolean soft) {
        if (!soft) {
            mService.deleteUserData();
        } else {
            mService.softDeleteData();
        }
        mService.updateUserData();
        loginQueried = false;
        initializeLogin();
    }

    /**
     * Opens home (position 0) and resumes the drawer when both username and password are stored
     * and non-empty; otherwise it shows the login dialog at most once until loginQueried is reset.
     */
    public void initializeLogin() {

        //If user credentials are saved, add the home fragment
        //Else, ask login
        PreferenceManager pm = new PreferenceManager(this);
        if (pm.getString(PreferenceManager.USERNAME_KEY) != PreferenceManager.NOT_SET &&
                pm.getString(PreferenceManager.PASSWORD_KEY) != PreferenceManager.NOT_SET &&
                !pm.getString(PreferenceManager.USERNAME_KEY).equals("") &&
                !pm.getString(PreferenceManager.PASSWORD_KEY).equals("")) {

            //Force update of user data
            if (mBound)
                mService.updateUserData();

            // When the service is not bound yet, the update is skipped; the home fragment still
            // fetches its own data once its polling sees mBound become true.
            onNavigationDrawerItemSelected(0);
            mNavigationDrawerFragment.onResume();
        } else {
            if (!loginQueried) {
                //Ask login
                LoginDialog dialog = new LoginDialog();
                dialog.show(getSupportFragmentManager(), "login_form");
                loginQueried = true;
            }
        }
    }

    /**
     * Positions 0–5 and 8–11 clear the back stack and then replace the container with a new
     * screen, always under the tag "HOME". Positions 6 and 7 open dialogs and leave the container
     * alone, and values outside 0–11 do nothing. Example: position 9 pops every back-stack entry,
     * then shows AssenzeFragment.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (position) {
            case 0:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new GalileiCremaFragment(), "HOME")
                        .commit();
                break;
            case 1:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new DettagliVotiFragment(), "HOME")
                        .commit();
                break;
            case 2:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new GraphGeneralFragment(), "HOME")
                        .commit();
                break;
            case 3:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new CompitiFragment(), "HOME")
                        .commit();
                break;
            case 4:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new ComunicazioFragment(), "HOME")
                        .commit();
                break;
            case 5:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, InfoDialog.getInstance(GalileiCrema.this), "HOME")
                        .commit();
                break;
            // Switching user is offered only when CODICI_KEY holds a value; otherwise a toast says
            // no sibling is linked to the account. A confirmed switch comes back through
            // onUserChanged, which soft-deletes the data.
            case 6:
                if (new PreferenceManager(this).getString(PreferenceManager.CODICI_KEY).equals(PreferenceManager.NOT_SET))
                    Toast.makeText(this, "Spiacente, sembra che tu non abbia alcun fratello collegato all'account!", Toast.LENGTH_LONG).show();
                else {
                    ChangeUserDialog dialog = new ChangeUserDialog();
                    dialog.setUserChangedInterface(this);
                    dialog.show(getSupportFragmentManager(), "LogoutWarning");
                }
                break;
            // The confirmation comes back through onLogoutConfirm, which performs the full delete.
            case 7:
                LogoutWarningDialog dialog = new LogoutWarningDialog();
                dialog.setOnLogoutConfirm(this);
                dialog.show(getSupportFragmentManager(), "LogoutWarning");
                break;
            case 8:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new SettingsFragment(), "HOME")
                        .commit();
                break;
            case 9:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new AssenzeFragment(), "HOME")
                        .commit();
                break;
            case 10:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new AnnotazioniFragment(), "HOME")
                        .commit();
                break;
            case 11:
                clearBackStack();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, new ColloquiPrenotatiFragment(), "HOME")
                        .commit();
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }


    /**
     * Inflates this screen's menu only while the drawer is closed, so an open drawer keeps control
     * of the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.galilei_crema, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cast to LocalBinder relies on the service running in this process, so the service
     * instance is obtained directly from the binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ConnectionService, cast the IBinder and get the ConnectionService instance
            ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Binding here and unbinding in onStop ties mService to the visible lifecycle;
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to ConnectionService
        Intent intent = new Intent(this, ConnectionService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service, also when onStart's binding has not connected yet
        unbindService(mConnection);
        // onServiceDisconnected is not called on a normal unbind, so the flag is cleared by hand
        // to stop fragments from using the released service.
        mBound = false;
    }

    /**
     * Runs in order: the rating prompt or the usage count, then the license prompt, then
     * navigation requested by a notification.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Ask to rate five stars
        if (fiveStarsDone == 0 && usedTimes > 10) {
            // show throws IllegalStateException if the fragment manager can no longer accept the
            // transaction; the prompt is then skipped for this resume and only logged.
            try {
                FiveStarDialog dialog = new FiveStarDialog();
                dialog.setFiveStarsDone(this);
                dialog.show(getSupportFragmentManager(), "FiveStarDialog");
            } catch (IllegalStateException ex) {
                Log.e("GalileiCrema", "Impossibile mostrare il dialogo!");
            }
        } else if (fiveStarsDone == 0) {
            usedTimes++;
            preferenceManager.putInt(PreferenceManager.USED_TIMES_KEY, usedTimes);
        }

        //Ask for license
        if (!licenseAccepted) {
            // Not cancelable, so it stays open until the user accepts; it is shown again on every
            // resume until onLicenseAccept sets the flag.
            try {
                LicenseDialog dialog = new LicenseDialog();
                dialog.setLicenseAccept(this);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "LicenseDialog");
            } catch (IllegalStateException ex) {
                Log.e("GalileiCrema", "Impossibile mostrare il dialogo!");
            }
        }

        //Check if app is open from notification click
        if (getIntent().getIntExtra(NOTIFICATION_CLICKED_KEY, -1) != -1) {
            if (getIntent().getIntExtra(NOTIFICATION_CLICKED_KEY, -1) == 1) {
                onNavigationDrawerItemSelected(1);
            } else if (getIntent().getIntExtra(NOTIFICATION_CLICKED_KEY, -1) == 2) {
                onNavigationDrawerItemSelected(4);
            }

            // Removing the extra keeps later resumes with the same intent from navigating again.
            getIntent().removeExtra(NOTIFICATION_CLICKED_KEY);
        }
    }

    @Override
    public void onLogoutConfirm() {
        destroyUser(false);
    }

    @Override
    public void onUserChanged() {
        destroyUser(true);
    }

    /**
     * true marks the rating as done for good; false resets the usage count, so the prompt returns
     * once eleven more resumes have been counted.
     */
    @Override
    public void onFiveStarDismiss(boolean fiveStarsDone) {
        if (fiveStarsDone) {
            preferenceManager.putInt(PreferenceManager.FIVE_STAR_DONE_KEY, 1);
            this.fiveStarsDone = 1;
        } else {
            preferenceManager.putInt(PreferenceManager.USED_TIMES_KEY, 0);
            this.usedTimes = 0;
        }
    }

    @Override
    public void onLicenseAccept() {
        preferenceManager.putBoolean(PreferenceManager.LICENSE_AGREED_KEY, true);
        this.licenseAccepted = true;
    }

    /**
     * Stores the checked state as the string "true" or "false" for the grade identified by
     * MD5String on a background thread. Only after the write does it forward the change to every
     * attached fragment implementing OnVotoChanged, so open lists never show a state the database
     * lacks.
     */
    @Override
    public void onVotoChanged(final String MD5String, final boolean isVotoChecked) {

            VotiDatabaseAdapter adapter = new VotiDatabaseAdapter(this);
            adapter.open();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    adapter.updateVoto(MD5String, isVotoChecked ? "true" : "false");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    // onPostExecute runs on the main thread, so the receiving fragments can update
                    // their views directly.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if(fragment instanceof DetailDialog.OnVotoChanged){
                            ((DetailDialog.OnVotoChanged) fragment).onVotoChanged(MD5String, isVotoChecked);
                        }
                    }
                }
            }.execute();
    }


    public void genderChanged(boolean male) {
        mNavigationDrawerFragment.genderChanged(male);
    }

    /**
     * Unlike onVotoChanged, nothing is stored here; the change is only relayed synchronously to
     * the attached fragments that implement OnCompitoChanged.
     */
    @Override
    public void onCompitoChanged(String MD5String, boolean isCompitoChecked) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CompitiDetailsDialog.OnCompitoChanged) {
                ((CompitiDetailsDialog.OnCompitoChanged)fragment).onCompitoChanged(MD5String, isCompitoChecked);
            }
        }
    }

    /**
     * The count is read once, and popBackStackImmediate pops synchronously, so every entry is gone
     * before the caller commits its replace; with zero entries the loop does nothing.
     */
    private void clearBackStack() {

        //Clear back stack
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fm.popBackStackImmediate();
        }
    }
}
