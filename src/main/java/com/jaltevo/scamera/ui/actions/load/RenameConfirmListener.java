/*
 * OK-button handler for the rename dialog: renames the folder chosen in the context menu to the
 * typed text, then relabels that row in place.
 */
package com.jaltevo.scamera.ui.actions.load;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltevo.scamera.storage.FileStorage;

final class RenameConfirmListener implements DialogInterface.OnClickListener {
    final LoadPanoramaActivity activity;
    private final EditText text;

    RenameConfirmListener(LoadPanoramaActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String newName = text.getText().toString();
        // Nothing happens when the name is unchanged, when the stored old name is empty, or when
        // FileStorage.isValidPath rejects the old name.
        if (!newName.equals(activity.m_FileNameToRename) &&
                !activity.m_FileNameToRename.equals("") &&
                FileStorage.isValidPath(activity.m_FileNameToRename)) {
            // Verify if file name exists
            if (!FileStorage.folderExists(newName)) {
                // Rename and reload listview
                boolean fileRenamed = FileStorage.renameFolder(
                        activity.m_FileNameToRename, newName, activity.getActivity());

                // On success only the row at m_RenamePosition is relabelled, with no re-listing; a
                // failed rename, or an adapter dropped by onPause, shows the invalid-name dialog.
                if (fileRenamed && activity.m_LazyAdapter != null) {
                    activity.m_LazyAdapter.updateText(activity.m_RenamePosition, newName);
                    activity.m_LazyAdapter.notifyDataSetChanged();
                } else {
                    activity.getActivity().showDialog(activity.DIALOG_INVALID_NAME);
                }
            } else {
                activity.getActivity().showDialog(activity.DIALOG_INVALID_NAME);
            }
        }
    }
}
