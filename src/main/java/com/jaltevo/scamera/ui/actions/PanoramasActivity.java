/*
 * Keeps exactly one fragment in its content area and remembers it as the target for managed
 * dialogs. Each button press builds a fresh fragment. show replaces the current fragment and
 * updates mShownFragment, which onCreateDialog and onPrepareDialog read. The saved list can hand
 * over to the web gallery through noSavedFiles.
 */
package com.jaltevo.scamera.ui.actions;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.ui.actions.load.LoadPanoramaActivity;
import com.jaltevo.scamera.ui.actions.webgallery.LoadPhotoWebActivity;

/**
 * Hosts the saved panoramas and the web gallery, one at a time, with a button for each. Managed
 * dialogs belong to the fragment shown.
 */
public class PanoramasActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * show sets this at once, before the fragment is attached, because the replace is committed
	 * later. Every fragment passed to show must implement FragmentDialogInterface, or the cast
	 * fails.
	 */
	FragmentDialogInterface mShownFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panoramas);
		findViewById(R.id.tab_saved).setOnClickListener(this);
		findViewById(R.id.tab_web).setOnClickListener(this);
		show(new LoadPanoramaActivity());
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tab_web)
			show(new LoadPhotoWebActivity());
		else
			show(new LoadPanoramaActivity());
	}

	/**
	 * Nothing is saved on this device yet: the web gallery is shown instead.
	 */
	public void noSavedFiles() {
		show(new LoadPhotoWebActivity());
	}

	private void show(Fragment fragment) {
		mShownFragment = (FragmentDialogInterface) fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.panoramas_content, fragment).commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return mShownFragment.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The base class runs first, then the fragment fills in the dialog for this id.
		super.onPrepareDialog(id, dialog);
		mShownFragment.onPrepareDialog(id, dialog);
	}
}
