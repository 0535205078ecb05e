/*
 * Settings screen that loads preferences from a resource, labels each quality choice with its
 * stored camera resolution, wires the force-English checkbox and hosts the clear-cache and reset
 * buttons. Background tasks started from those buttons register in mCurrentTask and show a shared
 * spinner through createLoadDialog. The spinner's Cancel button calls cancelCurrentTask, and the
 * tasks call hideLoadDialog when done.
 */
package com.jaltevo.scamera.ui.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Button;

import com.jaltevo.scamera.R;

/**
 * Preference activity for photaf
 *
 */
public class Preferences extends PreferenceActivity {
	/**
	 * Task the load dialog stands for; null when none is running, in which case cancelling does
	 * nothing.
	 */
	AsyncTask mCurrentTask = null;
	
	ProgressDialog m_ProgressDialog = null;
	public final int DIALOG_LOAD = 1;
	private String m_LoadMessage = "";
	void cancelCurrentTask() {
		if( mCurrentTask != null ) {
			mCurrentTask.cancel(true);
		}
	}
	
	/**
	 * The message must be stored before showDialog, because onCreateDialog reads m_LoadMessage
	 * when it builds the dialog.
	 */
	public synchronized void createLoadDialog(String msg) {
		m_LoadMessage = msg;
		showDialog( DIALOG_LOAD );
	}
	
	public synchronized void hideLoadDialog() {
		// removeDialog discards the cached dialog, so the next createLoadDialog builds a fresh one
		// with the new message rather than reusing the old text.
		removeDialog( DIALOG_LOAD );
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        // Replacing the quality settings number with the appropriate resolution:
        addPreferencesFromResource(R.layout.settings);
        ListPreference qualitySetting = (ListPreference)findPreference("quality");
        CharSequence[] entries = qualitySetting.getEntries();
        CharSequence[] entryValues = qualitySetting.getEntryValues();
        PhotafSettings settings = new PhotafSettings(this);
        
        for (int i = 0; i < entries.length; i++) {
            int qualityNumber = Integer.parseInt(entryValues[i].toString());
            int maxResolutionWidth = settings.getCameraResWidth(qualityNumber);
            int maxResolutionHeight = settings.getCameraResHeight(qualityNumber);
            
            // Entries whose width or height was never stored (read as 0) keep their plain label;
            // for example, stored 2048 and 1536 turn an entry into its label plus " - 2048x1536".
            if (maxResolutionWidth > 0 && maxResolutionHeight > 0) {
            	entries[i] = entries[i] + " - " +  maxResolutionWidth + "x" + maxResolutionHeight;	
            }
        }
        
        qualitySetting.setEntries(entries);
 
        findPreference("shutterSound");
        findPreference("general_category");

        // If the checkbox is missing or of another type, the exception is printed and the rest of
        // setup still runs.
        try {
            ((CheckBoxPreference) findPreference("forceUseEnglish"))
                    .setOnPreferenceChangeListener(new ForceEnglishListener(this));
        } catch ( Exception e ) {
            e.printStackTrace();
        }
       
        setContentView( R.layout.settings_layout );
        Button clearCacheButton = (Button) findViewById( R.id.ClearCacheButton );
        clearCacheButton.setOnClickListener(new ClearCacheDialogListener(this));
        Button resetSettingsButton = (Button) findViewById( R.id.ResetSettings );
        resetSettingsButton.setOnClickListener(new ResetSettingsClickListener(this));
    }
       
    
	/**
	 * Creates the progress dialog that is shown as a "load" screen
	 * @return The dialog for the given id
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
	    case DIALOG_LOAD:
	        m_ProgressDialog = new ProgressDialog(this);
	        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        m_ProgressDialog.setMessage(m_LoadMessage);
	        // Back and outside touches cannot dismiss it, so the Cancel button, which cancels the
	        // running task, is the only way to leave it early.
	        m_ProgressDialog.setCancelable(false);
	        m_ProgressDialog.setButton( this.getString(R.string.Cancel), new CancelTaskClickListener(this) );
	        m_ProgressDialog.show();
	        dialog = m_ProgressDialog;
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	    }

	    return dialog;
	}
	
	public synchronized void setLoadDialogProgress( int progress ) {
	    // Progress calls made before the dialog is first created are ignored.
	    if( m_ProgressDialog != null ) {
	    	m_ProgressDialog.setProgress(progress);
	    }
	}
}
