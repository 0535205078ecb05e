/*
 * Fragment that lists panoramas from the web gallery and acts on them through a context menu that
 * can view, post or share an item. onResume starts a PopulateListTask whenever mCurrentPos differs
 * from mDestPos. onPause stops the image loader, cancels that task and drops the adapter,
 * resetting the positions so the next resume loads again. A progress dialog is shown and hidden
 * through the host activity using the DIALOG_LOAD id.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.ui.actions.FragmentDialogInterface;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivityMap;

import java.util.ArrayList;

public class LoadPhotoWebActivity extends Fragment implements
		FragmentDialogInterface {

	/**
	 * Set in onAttach and cleared in onDetach, which is why the dialog helpers check it for null.
	 */
	PanoramasActivity mPanoramasActivity;
	ListView mListView;
	LazyAdapterWeb mLazyAdapter = null;
	int mLastPosition = -1;
	int mLastTopY = -1;
	Handler mHandler = new Handler();
	/**
	 * Volatile because it is read and written from more than one thread.
	 */
	volatile boolean mRunningAsynch = false;
	PopulateListTask mCurrentTask;
	/**
	 * Starts differing from mCurrentPos (0 versus -1), so the first onResume populates the list.
	 */
	int mDestPos = 0;
	int mRows = 10;
	int mCurrentPos = -1;
	boolean mHasItems = true;

	/**
	 * Context menu item ids; onContextItemSelected returns true for these four and false for any
	 * other id.
	 */
	static final int CONTEXTMENU_VIEW = 0;
	static final int CONTEXTMENU_POST_FACEBOOK = 1;
	static final int CONTEXTMENU_SHARE = 2;
	static final int CONTEXTMENU_CANCEL = 3;

	public final int DIALOG_LOAD = 100;

	private String m_LoadMessage = "";
	ProgressDialog m_ProgressDialog = null;

	final ListView setAlertFilesListView(final LazyAdapterWeb adapter) {
		ColorDrawable divider = new ColorDrawable(Color.DKGRAY);
		mListView.setDivider(divider);
		mListView.setDividerHeight(1);
		mListView.setAdapter(adapter);

		return mListView;
	}

	/**
	 * The message is stored before showDialog because onCreateDialog reads m_LoadMessage when it
	 * builds the dialog.
	 */
	public synchronized void createLoadDialog(String loadMessage) {
		m_LoadMessage = loadMessage;
		mPanoramasActivity.showDialog(DIALOG_LOAD);
	}

	/**
	 * removeDialog discards the managed dialog, so the next showDialog builds a new one carrying
	 * the current message.
	 */
	public synchronized void hideLoadDialog() {
		if (mPanoramasActivity != null)
			mPanoramasActivity.removeDialog(DIALOG_LOAD);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPanoramasActivity = (PanoramasActivity) activity;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		int pos = info.position;

		int item_id = item.getItemId();
		switch (item_id) {
		case CONTEXTMENU_VIEW: {
			if (mLazyAdapter != null && mLazyAdapter.mData != null)
				viewPanorama(mLazyAdapter.mData, pos);
			break;
		}
		case CONTEXTMENU_POST_FACEBOOK: {
			// Negative positions are ignored here; the view case leaves that check to
			// viewPanorama.
			if (pos >= 0) {
				if (mLazyAdapter != null && mLazyAdapter.mData != null) {
					String fileName = ((String[]) mLazyAdapter.mData.get(pos))[0]; // in getView we are using filename as Tag
					ViewPanoramaActivity.postToFacebook(mPanoramasActivity, fileName, true,
							((String[]) mLazyAdapter.mData.get(pos))[1]);
				}
			}
			break;
		}
		// The shared text is a panorama link built from the row's id in index 0, with the caption
		// in the subject.
		case CONTEXTMENU_SHARE: {
			if (pos >= 0) {
				if (mLazyAdapter != null && mLazyAdapter.mData != null) {
					String panoramaID = ((String[]) mLazyAdapter.mData.get(pos))[0]; // in getView we are using filename as Tag
					String panoramaUrl = "https://play.google.com/store/apps/details?id=com.jaltevo.camera/index.php?PanoramaId=" + panoramaID;					
					String caption = ((String[]) mLazyAdapter.mData.get(pos))[1];

					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(
							Intent.EXTRA_SUBJECT,
							"Checkout this panorama on https://play.google.com/store/apps/details?id=com.jaltevo.camera: "
									+ caption);
					share.putExtra(Intent.EXTRA_TEXT, panoramaUrl);
					startActivity(Intent.createChooser(share,
							"Share Panorama from https://play.google.com/store/apps/details?id=com.jaltevo.camera"));
				}
			}
			break;
		}
		case CONTEXTMENU_CANCEL: {
			break;
		}
		default:
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a non-cancelable spinner for DIALOG_LOAD and keeps it in m_ProgressDialog so
	 * setLoadDialogProgress can update it. Any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog alert = null;

		switch (id) {
		case DIALOG_LOAD:
			m_ProgressDialog = new ProgressDialog(mPanoramasActivity);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDialog.setMessage(m_LoadMessage);

			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();

			alert = m_ProgressDialog;
			break;

		default:
			alert = null;
		}

		return alert;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_web, container,
				false);
		mListView = ((ListView) view.findViewById(R.id.ListView));
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mPanoramasActivity = null;
	}

	/**
	 * Pausing tears everything down: it stops the loader thread and clears its caches, cancels the
	 * running task, and resets the positions to -1 and 0 so onResume reloads.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideLoadDialog();
		if (mLazyAdapter != null) {
			mLazyAdapter.mImageLoader.stopThread();
			if (mCurrentTask != null) {
				mCurrentTask.cancel(true);
				mCurrentTask = null;
				mRunningAsynch = false;
			}
			mLazyAdapter = null;
			mCurrentPos = -1;
			mDestPos = 0;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LOAD:
			break;
		}
	}

	/**
	 * Does nothing when the positions already match.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mCurrentPos != mDestPos)
			populateListViewAsynch();
	}

	/**
	 * mHasItems is set back to true before each new population run.
	 */
	void populateListViewAsynch() {
		mHasItems = true;
		mCurrentTask = new PopulateListTask(this);
		mCurrentTask.execute();
	}

	/**
	 * Has no effect until a progress dialog has been created.
	 */
	public synchronized void setLoadDialogProgress(int progress) {
		if (m_ProgressDialog != null)
			m_ProgressDialog.setProgress(progress);
	}

	/**
	 * Negative positions are ignored. The map-capable viewer is used only when the maps class can
	 * be loaded; otherwise Class.forName throws and the plain viewer is used. The viewer receives
	 * action 3, the row's file name and caption, and is started with request code 3.
	 */
	protected void viewPanorama(ArrayList data, int pos) {
		if (pos >= 0) {
			mLastPosition = pos;
			mLastTopY = 0;

			boolean hasMaps = false;
			try {
				Class.forName("com.google.android.maps.MapActivity");
				hasMaps = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent;
			if (hasMaps)
				intent = new Intent(mPanoramasActivity,
						ViewPanoramaActivityMap.class);
			else
				intent = new Intent(mPanoramasActivity,
						ViewPanoramaActivity.class);

			Bundle extras = new Bundle();
			extras.putInt("Action", 3);

			extras.putString("FileName", ((String[]) data.get(pos))[0]);
			extras.putString("Caption", ((String[]) data.get(pos))[1]);

			intent.putExtras(extras);

			startActivityForResult(intent, 3);
		}
	}
}
