/*
 * Turns an array of saved folder names into two-column rows for the web list adapter, and swaps in
 * a loader that reads thumbnails from local storage. The constructor builds the rows and then
 * replaces the inherited image loader, so every row's image is fetched by
 * FolderImageLoader.getBitmap with the folder name as its key. A rename updates both the adapter's
 * rows and the caller's names array.
 */
package com.jaltevo.scamera.ui.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.webgallery.ImageLoaderWeb;
import com.jaltevo.scamera.ui.actions.webgallery.LazyAdapterWeb;

import java.io.File;

/**
 * Rows of saved panorama folders: the folder name and a thumbnail of its panorama, loaded off the
 * UI thread. Each row is its folder name twice, as key and caption.
 */
public class LazyAdapter extends LazyAdapterWeb {

	/** Thumbnails are decoded at about this width or more. */
	static final int THUMBNAIL_WIDTH = 240;

	/**
	 * This is the caller's array itself, not a copy, and updateText writes into it.
	 */
	private final String[] mFolderNames;

	public LazyAdapter(Context context, String[] folderNames) {
		super(context, rows(folderNames));
		mFolderNames = folderNames;
		mImageLoader = new FolderImageLoader(context);
	}

	/**
	 * Each row repeats the name, so {"A"} becomes {{"A", "A"}}.
	 */
	private static String[][] rows(String[] folderNames) {
		String[][] rows = new String[folderNames.length][];
		for (int i = 0; i < folderNames.length; i++)
			rows[i] = new String[] { folderNames[i], folderNames[i] };
		return rows;
	}

	/**
	 * The names array is the caller's, so a renamed row is also found under its new name there.
	 */
	@Override
	public void updateText(int index, String text) {
		super.updateText(index, text);
		// An out-of-range index leaves the names array untouched, whatever the superclass did with
		// it.
		if (index >= 0 && index < mFolderNames.length)
			mFolderNames[index] = text;
	}

	/**
	 * Loads a folder's HD panorama, or its standard one, scaled down for the row.
	 */
	static final class FolderImageLoader extends ImageLoaderWeb {

		FolderImageLoader(Context context) {
			super(context);
		}

		@Override
		protected Bitmap getBitmap(String folderName) {
			// The path getters make a missing folder, so one renamed or deleted since is skipped.
			if (!FileStorage.folderExists(folderName))
				return null;
			String path = FileStorage.getHdPicPath(folderName);
			if (!new File(path).exists())
				path = FileStorage.getPanoramaPicPath(folderName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so the scale can be chosen before any
			// pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			// For example, a 1000-pixel-wide panorama gives 1000 / 240 = 4 and decodes about 250
			// wide. Anything under 480 wide gives 1, which is full size.
			options.inSampleSize = Math.max(1, options.outWidth / THUMBNAIL_WIDTH);
			return BitmapFactory.decodeFile(path, options);
		}
	}
}
