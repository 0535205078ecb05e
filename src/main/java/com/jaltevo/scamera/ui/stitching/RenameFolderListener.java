/*
 * OK button of the rename dialog: renames the stitch folder to the typed name when allowed and
 * then always opens the viewer.
 */
package com.jaltevo.scamera.ui.stitching;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltevo.scamera.storage.FileStorage;

final class RenameFolderListener implements android.content.DialogInterface.OnClickListener
{

	final StitchPanoramaActivity activity;

	private final EditText editText;

	RenameFolderListener(StitchPanoramaActivity activity, EditText editText)
	{
		this.activity = activity;
		this.editText = editText;
	}

	public final void onClick(DialogInterface dialog, int whichButton)
	{
		String newFolderName = editText.getText().toString();
		// Tried only if the name changed, the current name is non-empty and the current, not the
		// new, name passes isValidPath.
		if(!newFolderName.equals(this.activity.stitchConfig.m_FolderName)
				&& !this.activity.stitchConfig.m_FolderName.equals("")
				&& FileStorage.isValidPath(this.activity.stitchConfig.m_FolderName))
		{
			if(!FileStorage.folderExists(newFolderName))
			{
				if(FileStorage.renameFolder(this.activity.stitchConfig.m_FolderName, newFolderName, this.activity.getApplicationContext()))
				{
					// Updated only on success, so openViewer passes the folder that now exists.
					this.activity.stitchConfig.m_FolderName = newFolderName;
				}
				else
					this.activity.showDialog(this.activity.DIALOG_RENAME_FAILED);
			}
			else
				this.activity.showDialog(this.activity.DIALOG_RENAME_FAILED);
		}
		this.activity.openViewer();
	}
}
