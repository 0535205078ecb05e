/*
 * Opens the tapped panorama: the list position indexes the names array captured when the list was
 * set up, so that array must match the adapter's order.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final ListSetupRunnable setup;
    private final String[] names;

    ItemClickListener(ListSetupRunnable setup, String[] names) {
        this.setup = setup;
        this.names = names;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setup.activity.viewPanorama(names, position);
    }
}
