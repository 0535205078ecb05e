/*
 * Shows the saved panorama folders as a list in a fragment and runs per-item actions on them:
 * view, rename, upload, post, share and delete. onResume shows a progress dialog and starts a
 * thread running PopulateRunnable to list folders; its result returns through mHandler to
 * PopulateDoneRunnable, which builds a LazyAdapter and posts ListSetupRunnable to wire the
 * ListView. Long presses open the menu from ContextMenuCreator, and onContextItemSelected starts
 * dialogs whose listener classes read and write this fragment's package-visible fields. Dialogs by
 * id go through the host activity's showDialog, and their message fields must be set before that
 * call.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.FragmentDialogInterface;
import com.jaltevo.scamera.ui.actions.LazyAdapter;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivityMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class LoadPanoramaActivity extends Fragment implements FragmentDialogInterface 
{
	/**
	 * Set in onCreateView; setAlertFilesListView relies on it being non-null.
	 */
	ListView 				mListView = null;
	/**
	 * Rebuilt by populateAdapter; onPause stops its image loader thread and drops it, so code
	 * running after a pause must check for null.
	 */
	LazyAdapter 			m_LazyAdapter = null;
	/**
	 * Row to select after the list is rebuilt; -1 or 0 selects nothing. Set by viewPanorama and by
	 * the delete action.
	 */
	int	m_LastPosition		  = -1;
	
	/**
	 * Name captured from the context menu for showRenameDialog and read again by
	 * RenameConfirmListener when OK is pressed.
	 */
	String					m_FileNameToRename = "";
	PanoramasActivity		mPanoramasActivity = null;
	
    /**
     * Read by onCreateDialog, so createLoadDialog and createUploadDialog store the text before
     * asking the host to show the dialog.
     */
    private String			m_LoadMessage = "";
    private String			m_UploadMessage = "";
    
	ProgressDialog			m_ProgressDialog = null;
	ProgressDialog			m_ProgressUploadDialog = null;
	
	/**
	 * Dialog ids passed to the host activity's showDialog and matched in onCreateDialog.
	 */
	public final int 		DIALOG_LOAD = 0;
	public final int 		DIALOG_INVALID_NAME = 1;
	public final int 		DIALOG_NO_SAVED_FILES = 2;
	public final int 		DIALOG_UPLOAD_ERROR = 3;
	public final int 		DIALOG_UPLOAD_SUCCESS = 4;
	public final int 		DIALOG_UPLOAD = 5;
	
	 // creating a Handler, which will allow to go back to the UI thread
	// from inside the background thread
	Handler 				mHandler = new Handler();
	/**
	 * Listing thread started by populateListViewAsynch; onPause joins it before dropping the
	 * adapter.
	 */
	Thread 					mPopulateListViewThread;
	Toast 					mLongPressToast = null;
	/**
	 * Folder names in list order; context menu positions index into this array.
	 */
	String[] 				mLoadFileNames = null;

	/**
	 * Menu item ids used by ContextMenuCreator and matched in onContextItemSelected; each must
	 * stay distinct.
	 */
	static final int 		CONTEXTMENU_VIEW	= 0;
	static final int 		CONTEXTMENU_RENAME 	= 1;
	static final int 		CONTEXTMENU_UPLOAD 	= 2;
	static final int 		CONTEXTMENU_POST_FACEBOOK = 3;
	static final int 		CONTEXTMENU_SHARE = 4;
	static final int 		CONTEXTMENU_DELETE = 5;
	static final int 		CONTEXTMENU_CANCEL = 6;
	
    final void checkIfNoSavedFiles()
    {
    }
    
	/**
	 * Both static builders make non-cancelable dialogs, so they close only through the Ok button.
	 */
	public static AlertDialog.Builder createUploadErrorDialogBuilder(Context baseContext) 
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(baseContext);
		dlg	.setMessage(R.string.dialog_upload_error_body)
				.setCancelable(false)
				.setTitle(baseContext.getString(R.string.dialog_upload_error_title))
				.setIcon(R.drawable.ic_launcher_photoscan)
				.setPositiveButton("Ok", new OkListener());
		
		return dlg;
	}
	
	public static AlertDialog.Builder createUploadSuccessDialogBuilder(Context baseContext) 
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(baseContext);
		dlg	.setMessage(R.string.dialog_upload_success_body)
				.setCancelable(false)
				.setTitle(baseContext.getString(R.string.dialog_upload_success_title))
				.setIcon(R.drawable.ic_launcher_photoscan)
				.setPositiveButton("Ok", new NoOpListener());
		
		return dlg;
	}
	
    /**
     * Reads the whole config file into one string, joining lines with no separator, and parses it
     * as JSON. m_Angle and m_PanoramaCoverage are required: if either is missing, the outer catch
     * ends the method and the location is not read.
     */
    final void loadFromJsonObject(String filePath)
    {
    	try 
		{
			FileReader in = new FileReader(new File(filePath));
			BufferedReader inReader = new BufferedReader(in);
			
			String jsonText = "";
			
			String nextLine = inReader.readLine();
			while(nextLine != null)
			{
				jsonText += nextLine;
				nextLine = inReader.readLine();
			}
		
			inReader.close();
			
			JSONObject jsonObject = new JSONObject(jsonText);
		
			m_AngleTaken = (float) jsonObject.getDouble("m_Angle");
			m_PanoramaCoverage = (float) jsonObject.getDouble("m_PanoramaCoverage");

			
			// Location is optional; m_HasGeoPoint is set only after both coordinates parse.
			try
			{
				m_Latitude = jsonObject.getDouble("m_Latitude");
				m_Longitude = jsonObject.getDouble("m_Longitude");
				m_HasGeoPoint = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    	
    	
    }

    /**
     * Row and image path set by the rename and upload flows for their listener classes to read.
     */
    int 				m_RenamePosition;
    String 				m_UploadFilePath;

    /**
     * Needs onCreateView to have run so mListView is set; styles the divider as a one-pixel dark
     * gray line and attaches the adapter.
     */
    final ListView setAlertFilesListView(LazyAdapter aLazyAdapter)
	{
		ColorDrawable divider = new ColorDrawable(Color.DKGRAY); 
		mListView.setDivider(divider);
		mListView.setDividerHeight(1);
		
		mListView.setAdapter(aLazyAdapter);
		return mListView;
	}
	
	 /**
	  * Android keeps a created dialog per id; because hideLoadDialog removes it rather than
	  * dismissing it, the next show builds a fresh one with the new message. Without a host
	  * activity nothing is shown.
	  */
	 public synchronized void createLoadDialog(String aCusText)
	 {
		 m_LoadMessage = aCusText;
		 FragmentActivity baseFragmentActivity = getActivity();
		
		 if (baseFragmentActivity != null)
		 {
			baseFragmentActivity.showDialog(DIALOG_LOAD);
		 }
	 }
	 
	 public synchronized void createUploadDialog(String aCusText)
	 {
		 m_UploadMessage = aCusText;
		 FragmentActivity baseFragmentActivity = getActivity();
		
		 if (baseFragmentActivity != null)
		 {
			baseFragmentActivity.showDialog(DIALOG_UPLOAD);
		 }
	 }
	 
	 /**
	  * Shows a yes/no prompt for the folder and returns true once it is shown; the deletion itself
	  * runs from DeleteConfirmListener. The No button has a null listener, so it only closes the
	  * prompt.
	  */
	 public boolean deleteFileName(String aPath)
		{
			boolean ret = false;
			
			if (aPath != "")
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				String deleteTxt = getString(R.string.delete);
				final String toDelete = aPath;

				builder	.setMessage(deleteTxt + ": " + toDelete +"?")
				       .setCancelable(false)
				       .setTitle(deleteTxt)
				       .setIcon(R.drawable.ic_launcher_hdscan)
				       .setPositiveButton(getActivity().getApplicationContext().getString(R.string.yes), 
				    		   new DeleteConfirmListener(this, toDelete))
				       .setNegativeButton(getActivity().getApplicationContext().getString(R.string.no), null);
			
				AlertDialog alert = builder.create();
				alert.show();
				ret = true;
			}
			
			return ret;
		}
	    
		/**
		 * Any exception, including one from a null activity, is printed and ignored.
		 */
		protected void hideKeyboard()
		{
			try
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() != null)
				{
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	    
	
	 public synchronized void hideLoadDialog()
	 {
		 FragmentActivity baseFragmentActivity = getActivity();
		
		 if (baseFragmentActivity != null)
		 {
		 	 baseFragmentActivity.removeDialog(DIALOG_LOAD);
		 }
	 }
	 
	 public synchronized void hideUploadDialog()
	 {
		 FragmentActivity baseFragmentActivity = getActivity();
		
		 if (baseFragmentActivity != null)
		 {
		 	 baseFragmentActivity.removeDialog(DIALOG_UPLOAD);
		 }
	 }
	 
	 @Override
	 public void onAttach(Activity activity) 
	 {
		 super.onAttach(activity);
		 // The host must be a PanoramasActivity or this cast throws; onDetach clears the field and
		 // PopulateDoneRunnable checks for that.
		 mPanoramasActivity = (PanoramasActivity)activity;

	 }

	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// position is the long-pressed row, which indexes mLoadFileNames in the same order as the
		// adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int aPosition = info.position;
		
		boolean ret = false;
		
		switch (item.getItemId()) 
		{
		case CONTEXTMENU_VIEW:
			viewPanorama(mLoadFileNames, aPosition);
			ret = true;
			break;
		
		case CONTEXTMENU_RENAME:
			if (aPosition >= 0)
			{
				m_RenamePosition = aPosition;
				m_FileNameToRename = mLoadFileNames[aPosition];
				showRenameDialog();
			}
			ret = true;
			break;
			
		case CONTEXTMENU_DELETE:
			// Selection moves to the row above the deleted one, kept at 0 or more; for example
			// deleting row 3 selects row 2 after the list reloads.
			m_LastPosition = aPosition-1;
			if (m_LastPosition<0)
				m_LastPosition = 0;
				
			deleteFileName(mLoadFileNames[aPosition]);
			ret = true;
			break;
		
		case CONTEXTMENU_UPLOAD:
			if (aPosition >= 0)
			{
				// Reuses the seek_bar_dialog layout's text field to collect a caption, prefilled
				// with the folder name and fully selected so typing replaces it.
				final String aPath = mLoadFileNames[aPosition];

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(getString(R.string.upload_to_medium));

				LayoutInflater factory = (LayoutInflater)getActivity().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout layout = (LinearLayout)factory.
						inflate(R.layout.seek_bar_dialog, null);

				final EditText renameTextEdit = (EditText) layout.findViewById(R.id.nameEditText);

				builder.setIcon(R.drawable.ic_launcher_upload);

				builder.setView(layout);
				renameTextEdit.setText(aPath);

				renameTextEdit.selectAll();
				
				builder.setPositiveButton(getString(R.string.ok), 
						new UploadConfirmListener(this, renameTextEdit, aPath));

				builder.setNegativeButton(getString(R.string.cancel), new CancelListener(this));

				builder.show();
			}
			else
			{
				getActivity().showDialog(DIALOG_UPLOAD_ERROR);
			}
			
			ret = true;
			break;
			
			case CONTEXTMENU_POST_FACEBOOK:
				if (aPosition >= 0)
				{
					String aPath = mLoadFileNames[aPosition];
					ViewPanoramaActivity.postToFacebook(getActivity(), aPath, false, "");		
				}
				
				ret = true;
				
				break;
				
			case CONTEXTMENU_SHARE:
				if (aPosition >= 0)
				{
					String aPath = mLoadFileNames[aPosition];
					FileStorage.shareImage(getActivity(), aPath);
				}
				
				ret = true;
				
				break;
			// Cancel only closes the menu but still counts as handled.
			case CONTEXTMENU_CANCEL:
				ret = true;
				break;
		}
		
		// Returning false for unknown ids lets other handlers process the item.
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * Every dialog is shown here before being returned.
	 */
	@Override
	public Dialog onCreateDialog(int id) 
	{
		// Ids outside the six listed cases return null.
		Dialog dialog = null;
		
		switch (id) 
		{
		case DIALOG_LOAD:
            m_ProgressDialog = new ProgressDialog(getActivity());
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_ProgressDialog.setMessage(m_LoadMessage);
            // Not cancelable, so the user waits until hideLoadDialog removes it.
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
            
            dialog = m_ProgressDialog;
			break;
				
		case DIALOG_UPLOAD:
			m_ProgressUploadDialog = new ProgressDialog(getActivity());
			m_ProgressUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressUploadDialog.setMessage(m_UploadMessage);
			m_ProgressUploadDialog.setCancelable(false);
			m_ProgressUploadDialog.show();
            
			dialog = m_ProgressUploadDialog;
			break;	
				
		case DIALOG_INVALID_NAME:
			AlertDialog.Builder warningBuilder = new AlertDialog.Builder(getActivity());
			warningBuilder.setTitle(getString(R.string.nametitle));
			warningBuilder.setMessage(getString(R.string.namemessage));
			warningBuilder.setPositiveButton(getString(R.string.ok), new DismissClickListener(this));
			
			dialog = warningBuilder.show();
			break;
		
		case DIALOG_NO_SAVED_FILES:
			AlertDialog.Builder emptyBuilder = new AlertDialog.Builder(getActivity());
			emptyBuilder.setTitle(getString(R.string.nameapp));
			emptyBuilder.setMessage(getString(R.string.no_photos));
			// Non-cancelable, so the user must pick one of the two buttons.
			emptyBuilder.setCancelable(false);
			emptyBuilder.setPositiveButton(getString(R.string.tab_web), new NoSavedFilesClickListener(this));
			emptyBuilder.setNegativeButton(getString(R.string.cancel), new FinishClickListener(this));

			dialog = emptyBuilder.show();
			break;
		
		case DIALOG_UPLOAD_ERROR:
			dialog = createUploadErrorDialogBuilder(getActivity()).show();
			break;
			
		case DIALOG_UPLOAD_SUCCESS:
			dialog = createUploadSuccessDialogBuilder(getActivity()).show();
			break;
		}
			
		return dialog;
	}
	 
	
	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.load_panorama, container, false);
		
		// Only the list view is kept here; it is filled later once folder names have been read.
		mListView = (ListView) rootView.findViewById(R.id.customListView);
		return rootView;
		
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
	}
	

	@Override
	public void onDetach() 
	{
		super.onDetach();
		mPanoramasActivity = null;
	}

	
	@Override
	public void onPause() 
	{
		super.onPause();

		if( mLongPressToast != null )
		{
			mLongPressToast.cancel();
			mLongPressToast = null;
		}

		// Blocks until a listing still in progress finishes before the adapter is torn down.
		if( mPopulateListViewThread != null )
		{
			try 
			{
				mPopulateListViewThread.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			mPopulateListViewThread = null;
		}

		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.mImageLoader.stopThread();
			m_LazyAdapter = null;
		}
    }

	@Override
	public void onPrepareDialog(int id, Dialog dialog) 
	{
	
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The list is re-read on every resume, since onPause drops the adapter.
		populateListViewAsynch();
	}
	   
	/**
	 * Stops the old adapter's image loader before replacing it, then defers the ListView wiring to
	 * the handler so it runs on the UI thread.
	 */
	protected void populateAdapter(String[] loadFileNames)
	{
		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.mImageLoader.stopThread();
			m_LazyAdapter = null;
		}
		
		// Needs an attached host, since mPanoramasActivity is null after onDetach.
		m_LazyAdapter = new LazyAdapter(mPanoramasActivity.getApplicationContext(), loadFileNames);
		mHandler.post(new ListSetupRunnable(this, loadFileNames));
	}
	
    void				populateListView()
	{
		// Reads the folder list on the calling thread; DeleteFileTask calls this from
		// onPostExecute.
		mLoadFileNames = FileStorage.listFolderNames();
		populateAdapter(mLoadFileNames);

	}
	
	void populateListViewAsynch()
	{
		// The dialog is opened before the thread starts, so PopulateDoneRunnable has a dialog to
		// close.
		createLoadDialog(getString(R.string.creating_list));
		mPopulateListViewThread = new Thread(new PopulateRunnable(this));
		mPopulateListViewThread.start();
	}
		
	public synchronized void setLoadDialogProgress(int nProgress)
	{
		// Null until the load dialog has been created once.
		if (m_ProgressDialog != null)
		{
			m_ProgressDialog.setProgress(nProgress);
		}
	}
	
	protected void showRenameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.rename));

		LayoutInflater factory = (LayoutInflater)getActivity().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)factory.inflate(R.layout.rename_dialog, null);

		final EditText renameTextEdit = (EditText) layout.findViewById(R.id.nameEditText);

		builder.setIcon(R.drawable.rename);

		builder.setView(layout);
		renameTextEdit.setText(m_FileNameToRename);

		renameTextEdit.selectAll();
		
		builder.setPositiveButton(getString(R.string.ok), 
				 new RenameConfirmListener(this, renameTextEdit));

		builder.setNegativeButton(getString(R.string.cancel), new CancelRenameListener(this));
		builder.show();
	}
	
	/**
	 * Negative positions are ignored. The map viewer is chosen when the maps library class loads,
	 * otherwise the plain viewer opens; both receive Action 2 and the folder name, with request
	 * code 2.
	 */
	protected void viewPanorama(final String[] aNames, int aPosition) 
	{
		if( aPosition >= 0 )
		{
			m_LastPosition = aPosition; 
			boolean mapsExist = false;
			
			try 
			{
				Class.forName("com.google.android.maps.MapActivity");
				mapsExist = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				mapsExist = false;
				
			}
			
			Intent intent;
			
			if (mapsExist)
				intent = new Intent(getActivity(), ViewPanoramaActivityMap.class);
			else
				intent = new Intent(getActivity(), ViewPanoramaActivity.class);

			Bundle mBundle = new Bundle();
			
			mBundle.putInt("Action", 2);
			mBundle.putString("FileName", aNames[aPosition]);
			intent.putExtras(mBundle);
			
			startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * Metadata filled by loadFromJsonObject and the caption set by UploadConfirmListener; the
	 * caption's initial value is replaced once a caption is confirmed.
	 */
	double 					m_AngleTaken;
	double 					m_PanoramaCoverage;
	double					m_Latitude;
	double					m_Longitude;
	String					m_Caption = "testa";
	boolean					m_HasGeoPoint = false;
}
