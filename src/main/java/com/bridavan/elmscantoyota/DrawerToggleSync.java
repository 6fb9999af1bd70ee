/*
 * Runnable that, when run, calls syncState() on the owning NavigationDrawerFragment's
 * drawerToggle.
 */
package com.bridavan.elmscantoyota;

class DrawerToggleSync implements Runnable {
    final NavigationDrawerFragment owner;

    DrawerToggleSync(NavigationDrawerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drawerToggle.syncState();
    }
}
