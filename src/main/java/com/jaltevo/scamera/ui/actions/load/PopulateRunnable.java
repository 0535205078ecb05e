/*
 * Background half of the list load: reads the folder names off the UI thread, stores them for the
 * context menu, and posts PopulateDoneRunnable back through mHandler.
 */
package com.jaltevo.scamera.ui.actions.load;

import com.jaltevo.scamera.storage.FileStorage;

final class PopulateRunnable implements Runnable {
    final LoadPanoramaActivity activity;

    PopulateRunnable(LoadPanoramaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String[] names = FileStorage.listFolderNames();
        activity.mLoadFileNames = names;
        activity.mHandler.post(new PopulateDoneRunnable(this, names));
    }
}
