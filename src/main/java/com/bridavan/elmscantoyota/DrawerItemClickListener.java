/*
 * Passes the position of a tapped drawer row to the navigation drawer fragment's selectItem, which
 * acts on that row.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final NavigationDrawerFragment owner;

    DrawerItemClickListener(NavigationDrawerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.selectItem(position);
    }
}
