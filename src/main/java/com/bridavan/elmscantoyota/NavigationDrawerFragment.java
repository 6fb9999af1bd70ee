/*
 * Hosts the navigation drawer list and forwards item choices to the activity through
 * ActivityCallbacks.showScreen. onAttach must bind the activity first, onCreate restores the
 * chosen position and reads whether the user has already seen the drawer, and onCreateView
 * inflates and fills the list. setUp, called by the activity once its layout exists, wires the
 * DrawerLayout and an NavigationDrawerToggle that records the learned flag and refreshes the menu.
 * The position survives recreation through the saved bundle.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridavan.elmscandemo.R;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached reach no screen.
     */
    private ActivityCallbacks callbacks;
    ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View drawerView;
    /**
     * Index into the R.array.actions list; 0 on first creation, or the saved value after
     * recreation.
     */
    private int currentPosition = 0;
    /**
     * Read from the navigation_drawer_learned preference; NavigationDrawerToggle sets it true the
     * first time the drawer opens.
     */
    boolean drawerLearned;
    /**
     * True when onCreate received a saved bundle, which stops setUp from opening the drawer again
     * after recreation.
     */
    private boolean restoredFromState;

    private ActionBar getSupportActionBar() {
        // Assumes the host is an AppCompatActivity; any other activity type makes this cast throw.
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void setActionBarTitle() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(R.string.app_name);
    }

    public void selectItem(int position) {
        // Choosing the current item only closes the drawer and does not call showScreen again.
        if (currentPosition == position) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            return;
        }

        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        // callbacks is null before onAttach and after onDetach, and then the screen change is
        // dropped.
        if (callbacks != null) {
            callbacks.showScreen(position);
        }
    }

    /**
     * Must run after the activity's layout exists; drawerViewId is the id of the drawer view inside
     * drawerLayout.
     */
    public void setUp(int drawerViewId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(drawerViewId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new NavigationDrawerToggle(this, getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer opens automatically only until the user has opened it once and only on a
        // fresh start, not after recreation.
        if (!drawerLearned && !restoredFromState)
            drawerLayout.openDrawer(drawerView);
        // Posted so DrawerToggleSync runs on drawerLayout's message queue after setUp returns.
        drawerLayout.post(new DrawerToggleSync(this));
        // Registers the toggle so open and close events reach NavigationDrawerToggle.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    public boolean isDrawerOpen() {
        // Reports false before setUp, when drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void populateDrawerList() {
        // Items come from the R.array.actions string array, laid out with the action bar's themed
        // context; drawerList must already be inflated, so this needs onCreateView to have run.
        ListAdapter listadapter = new ArrayAdapter(getSupportActionBar().getThemedContext(), R.layout.navigation_drawer_item, android.R.id.text1, getResources().getStringArray(R.array.actions));
        drawerList.setAdapter(listadapter);
        // Re-checks the saved or current position so the highlight survives recreation.
        drawerList.setItemChecked(currentPosition, true);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (ActivityCallbacks)activity;
        } catch(ClassCastException classcastexception) {
            // The original cast failure is replaced by this message.
            throw new ClassCastException("Activity must implement activityCallbacks.");
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // drawerToggle exists only after setUp, so a configuration change before then would fail
        // here.
        drawerToggle.onConfigurationChanged(configuration);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The default false means a first launch opens the drawer in setUp.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (bundle != null) {
            // Reads the same key onSaveInstanceState writes.
            currentPosition = bundle.getInt("selected_navigation_drawer_position");
            restoredFromState = true;
        }
        selectItem(currentPosition);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        // Keeps the app name as the title while the drawer is open; NavigationDrawerToggle's
        // invalidateOptionsMenu calls make this run again on each open and close.
        if (drawerLayout != null && isDrawerOpen())
            setActionBarTitle();
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        drawerList = (ListView)layoutinflater.inflate(R.layout.fragment_navigation_drawer, viewgroup, false);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        populateDrawerList();
        return drawerList;
    }

    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // The toggle consumes the home button tap to open or close the drawer; other items go to
        // the fragment's default handling.
        return drawerToggle.onOptionsItemSelected(menuitem) || super.onOptionsItemSelected(menuitem);
    }

    public void onSaveInstanceState(Bundle bundle ) {
        super.onSaveInstanceState(bundle);
        // Saved so onCreate can restore the position and set restoredFromState.
        bundle.putInt("selected_navigation_drawer_position", currentPosition);
    }

}
