/*
 * Runs on the UI thread through mHandler after a new adapter is built, attaching it to the
 * ListView together with the long-press menu and the tap handler.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.widget.ListView;

final class ListSetupRunnable implements Runnable {
    final LoadPanoramaActivity activity;
    private final String[] names;

    ListSetupRunnable(LoadPanoramaActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    @Override
    public final void run() {
        ListView listView = activity.setAlertFilesListView(activity.m_LazyAdapter);
        listView.setOnCreateContextMenuListener(new ContextMenuCreator(this));
        listView.setOnItemClickListener(new ItemClickListener(this, names));
        // Restores the previous selection, clamped to the last row; for example m_LastPosition 5
        // with 3 rows becomes 2. A value of 0 or -1 leaves the list at the top.
        if ((listView != null) && (activity.m_LastPosition > 0)) {
            if (activity.m_LastPosition >= listView.getCount()) {
                activity.m_LastPosition = (listView.getCount() - 1);
            }

            listView.setSelection(activity.m_LastPosition);
        }
    }
}
