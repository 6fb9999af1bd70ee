package com.bridavan.elmscantoyota;

/**
 * Posted from setUp after drawerToggle is assigned there, so the field is not null when this runs.
 */
class DrawerListPopulator implements Runnable {
    final NavigationDrawerFragment fragment;

    DrawerListPopulator(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.drawerToggle.syncState();
    }
}
