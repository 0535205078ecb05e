/*
 * Builds the long-press menu for the saved-panorama list, whose item ids are the CONTEXTMENU_
 * constants that LoadPanoramaActivity.onContextItemSelected switches on.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.view.ContextMenu;
import android.view.View;

import com.jaltevo.scamera.R;

final class ContextMenuCreator implements View.OnCreateContextMenuListener {
    final ListSetupRunnable setup;

    ContextMenuCreator(ListSetupRunnable setup) {
        this.setup = setup;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // All items go in group 0 with order 0, so they appear in the order they are added; the
        // header reuses the title_save string.
        menu.setHeaderTitle(setup.activity.getString(R.string.title_save));
        // Changing an id here without the matching case in onContextItemSelected leaves that item
        // doing nothing, because that switch has no default and returns false.
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_VIEW, 0, setup.activity.getString(R.string.action_view));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_RENAME, 0, setup.activity.getString(R.string.action_rename));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_UPLOAD, 0, setup.activity.getString(R.string.action_upload));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_POST_FACEBOOK, 0, setup.activity.getString(R.string.action_post_facebook));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_SHARE, 0, setup.activity.getString(R.string.action_share));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_DELETE, 0, setup.activity.getString(R.string.action_delete));
        menu.add(0, LoadPanoramaActivity.CONTEXTMENU_CANCEL, 0, setup.activity.getString(R.string.action_cancel));
    }
}
