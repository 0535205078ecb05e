/*
 * PanoramasActivity forwards its managed-dialog callbacks, by dialog id, to whichever fragment it
 * is showing through these two methods.
 */
package com.jaltevo.scamera.ui.actions;

import android.app.Dialog;

/**
 * A fragment of PanoramasActivity whose managed dialogs the host creates and prepares through it.
 */
public interface FragmentDialogInterface {
	Dialog onCreateDialog(int id);

	void onPrepareDialog(int id, Dialog dialog);
}
