/*
 * Loads the web gallery list one page at a time, and also serves as that list's click,
 * context-menu and scroll listener. It shares state with its fragment: mRunningAsynch marks a
 * fetch in flight, mDestPos the page asked for, mCurrentPos the last page shown and mHasItems
 * whether that page had rows. The fetch runs off the UI thread. The steps before and after it run
 * on the UI thread and either build the adapter and list or append rows.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;

/**
 * Fetches one page of the web gallery, mRows rows from mDestPos, and shows it: the first page
 * builds the list, later ones are added to it. Scrolling to the end fetches the next page while
 * the last one brought rows.
 */
final class PopulateListTask extends AsyncTask<Integer, Integer, String[][]> implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, AbsListView.OnScrollListener {

	final LoadPhotoWebActivity fragment;

	PopulateListTask(LoadPhotoWebActivity fragment) {
		this.fragment = fragment;
	}

	@Override
	protected final void onPreExecute() {
		// The flag is set before the fetch starts, so onScroll cannot start a second fetch
		// meanwhile.
		fragment.mRunningAsynch = true;
		fragment.createLoadDialog(fragment.getString(R.string.creating_list));
	}

	@Override
	protected final String[][] doInBackground(Integer... params) {
		return FileStorage.fetchPanoramaList(fragment.mDestPos, fragment.mRows);
	}

	@Override
	protected final void onPostExecute(String[][] rows) {
		fragment.hideLoadDialog();
		// The flag is cleared before the detach check, so it never stays set after a finished
		// fetch.
		fragment.mRunningAsynch = false;
		// Detached meanwhile: nothing to show the rows in.
		if (fragment.mPanoramasActivity == null)
			return;
		// An empty page stops onScroll from asking for more.
		fragment.mHasItems = rows.length > 0;
		fragment.mCurrentPos = fragment.mDestPos;
		// Only the first page creates the adapter and wires this task's listeners onto the list;
		// later tasks just append their rows.
		if (fragment.mLazyAdapter == null) {
			fragment.mLazyAdapter = new LazyAdapterWeb(fragment.mPanoramasActivity, rows);
			ListView listView = fragment.setAlertFilesListView(fragment.mLazyAdapter);
			listView.setOnItemClickListener(this);
			listView.setOnCreateContextMenuListener(this);
			listView.setOnScrollListener(this);
		} else {
			fragment.mLazyAdapter.addMoreItems(rows);
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.viewPanorama(fragment.mLazyAdapter.mData, position);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(fragment.getString(R.string.title_save));
		menu.add(0, LoadPhotoWebActivity.CONTEXTMENU_VIEW, 0, fragment.getString(R.string.action_view));
		menu.add(0, LoadPhotoWebActivity.CONTEXTMENU_POST_FACEBOOK, 0, fragment.getString(R.string.action_post_facebook));
		menu.add(0, LoadPhotoWebActivity.CONTEXTMENU_SHARE, 0, fragment.getString(R.string.action_share));
		menu.add(0, LoadPhotoWebActivity.CONTEXTMENU_CANCEL, 0, fragment.getString(R.string.action_cancel));
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This fires once the last row is visible, for example rows 15 to 19 on screen out of 20.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& fragment.mHasItems && !fragment.mRunningAsynch) {
			// For example, with mRows at 20 and the page from 0 shown, the next fetch starts at
			// 20.
			fragment.mDestPos = fragment.mCurrentPos + fragment.mRows;
			fragment.populateListViewAsynch();
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
