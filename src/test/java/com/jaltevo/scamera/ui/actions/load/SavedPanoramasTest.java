/*
 * Drives the saved-panorama list through the main menu under Robolectric, using folders created in
 * FileStorage. setUp makes two folders with HD images and backdates the older one so the list
 * order is fixed, then waits for the list adapter. Each test then opens, shares, rename, deletes
 * or uploads entries through the context-menu and dialog helpers, and checks files on disk and
 * started intents. The upload test runs a local GalleryServer and reads what it stored.
 */
package com.jaltevo.scamera.ui.actions.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.GalleryServer;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.menu.MainMenuActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewerTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedPanoramasTest {

	/**
	 * The activity that holds the tabs; saved is the fragment shown in its content area.
	 */
	PanoramasActivity host;
	LoadPanoramaActivity saved;

	/** Two stitched panoramas, "old" made before "new", and the saved list opened from the menu. */
	@Before
	public void setUp() throws Exception {
		Device.prepare();
		for (String name : new String[] { "old", "new" }) {
			FileStorage.createFolder(name);
			ViewerTest.writeImage(FileStorage.getHdPicPath(name));
		}
		// The list is expected newest first. Backdating the parent folder of the HD image of "old"
		// by a minute fixes that order.
		new File(FileStorage.getHdPicPath("old")).getParentFile().setLastModified(System.currentTimeMillis() - 60000);
		open();
		// The list fills asynchronously, so tests start only once it has an adapter.
		Device.waitFor(() -> saved.mListView.getAdapter() != null);
	}

	void open() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_saved_panoramas).performClick();
		// The click starts the panoramas screen; the saved-tab fragment is then taken from its
		// content area.
		host = (PanoramasActivity) Device.follow(menu);
		saved = (LoadPanoramaActivity) host.getSupportFragmentManager().findFragmentById(R.id.panoramas_content);
	}

	void select(int item, int position) {
		Device.selectContextItem(saved, item, position);
	}

	static void answer(String text, int button) {
		// A null text leaves the name field alone, for confirmations that have no field.
		if (text != null)
			((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.nameEditText)).setText(text);
		Device.answerDialog(button);
	}

	String row(int position) {
		// Builds the row view fresh from the adapter to read its text, without needing it on
		// screen.
		return ((TextView) saved.mListView.getAdapter().getView(position, null, saved.mListView).findViewById(R.id.textId)).getText().toString();
	}

	@Test
	public void listsNewestFirstWithThumbnailsAndOpensTheTappedOne() throws Exception {
		assertEquals(2, saved.mListView.getCount());
		assertEquals("new", row(0));
		assertEquals("old", row(1));
		ImageView thumbnail = (ImageView) saved.mListView.getAdapter().getView(1, null, saved.mListView).findViewById(R.id.imageId);
		// Thumbnails load in the background; the row is ready once its drawable is a bitmap.
		Device.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		ContextMenuBuilder menu = new ContextMenuBuilder(host);
		saved.mListView.createContextMenu(menu);
		// Seven context-menu items are expected, among them upload and post.
		assertEquals(7, menu.size());
		assertNotNull(menu.findItem(LoadPanoramaActivity.CONTEXTMENU_UPLOAD));
		assertNotNull(menu.findItem(LoadPanoramaActivity.CONTEXTMENU_POST_FACEBOOK));
		// Tapping position 1, the older panorama, must open the viewer with that folder name and
		// Action 2.
		saved.mListView.performItemClick(null, 1, 1);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("Action", 0));
		assertEquals("old", intent.getStringExtra("FileName"));
	}

	@Test
	public void shareAndPostHandTheImageOnAndTheTabsSwitch() throws Exception {
		// Share goes through a chooser, so the wrapped intent is read from EXTRA_INTENT. The
		// shared stream is a copy as long as the HD image.
		select(LoadPanoramaActivity.CONTEXTMENU_SHARE, 0);
		Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File copy = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(FileStorage.getHdPicPath("new")).length(), copy.length());
		// Posting names a fixed app package and passes the HD file itself rather than a copy.
		select(LoadPanoramaActivity.CONTEXTMENU_POST_FACEBOOK, 0);
		Intent post = shadowOf(host).getNextStartedActivity();
		assertEquals("com.facebook.katana", post.getPackage());
		assertEquals(new File(FileStorage.getHdPicPath("new")), new File(((android.net.Uri) post.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

		// Switching to the web tab and back builds a new saved fragment, which must load both rows
		// again.
		host.findViewById(R.id.tab_web).performClick();
		Device.idle();
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.panoramas_content)
				instanceof com.jaltevo.scamera.ui.actions.webgallery.LoadPhotoWebActivity);
		host.findViewById(R.id.tab_saved).performClick();
		Device.idle();
		LoadPanoramaActivity again = (LoadPanoramaActivity) host.getSupportFragmentManager().findFragmentById(R.id.panoramas_content);
		Device.waitFor(() -> again.mListView.getAdapter() != null && again.mListView.getCount() == 2);
	}

	@Test
	public void withNoneSavedADialogOffersTheWebGalleryOrCloses() throws Exception {
		FileStorage.deleteFolder("old");
		FileStorage.deleteFolder("new");
		// With no folders left, each pass reopens the screen and waits for the no-photos dialog,
		// whose positive button leads to the web tab.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			open();
			Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& host.getString(R.string.no_photos).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			assertEquals(host.getString(R.string.tab_web), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			Device.answerDialog(button);
			// The positive button shows the web gallery fragment; the negative button finishes the
			// host.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, host.getSupportFragmentManager().findFragmentById(R.id.panoramas_content)
					instanceof com.jaltevo.scamera.ui.actions.webgallery.LoadPhotoWebActivity);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, host.isFinishing());
		}
	}

	@Test
	public void renameMovesTheFolderAndRowAndRefusesATakenName() throws Exception {
		// Renaming row 1 moves the folder on disk and updates the row in place.
		select(LoadPanoramaActivity.CONTEXTMENU_RENAME, 1);
		answer("older", DialogInterface.BUTTON_POSITIVE);
		assertTrue(FileStorage.folderExists("older"));
		assertFalse(FileStorage.folderExists("old"));
		assertEquals("older", row(1));
		select(LoadPanoramaActivity.CONTEXTMENU_RENAME, 1);
		// A name already used by another folder brings up a dialog titled nametitle and leaves the
		// folder as it was.
		answer("new", DialogInterface.BUTTON_POSITIVE);
		Dialog invalid = ShadowDialog.getLatestDialog();
		assertEquals(host.getString(R.string.nametitle), shadowOf(invalid).getTitle());
		assertTrue(FileStorage.folderExists("older"));
	}

	@Test
	public void deleteAfterConfirmingRemovesTheFolderAndReloads() throws Exception {
		// Deleting row 0, the newest, asks first; after yes the list reloads with one row.
		select(LoadPanoramaActivity.CONTEXTMENU_DELETE, 0);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		Device.waitFor(() -> saved.mListView.getCount() == 1);
		assertFalse(FileStorage.folderExists("new"));
		assertEquals("old", row(0));
	}

	@Test
	public void uploadSendsTheImageWithItsCaptionToTheGallery() throws Exception {
		// The server stores uploads in the cache dir, numbered from 1, with a .txt caption beside
		// each .jpg.
		File store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
		GalleryServer gallery = new GalleryServer(store).start();
		try {
			select(LoadPanoramaActivity.CONTEXTMENU_UPLOAD, 1);
			// The first dialog takes the caption; the second is confirmed with no text.
			answer("Old harbour", DialogInterface.BUTTON_POSITIVE);
			answer(null, DialogInterface.BUTTON_POSITIVE);
			Device.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
					.equals(host.getString(R.string.dialog_upload_success_title)));
			assertEquals("Old harbour", new String(Files.readAllBytes(new File(store, "1.txt").toPath())));
			assertTrue(new File(store, "1.jpg").length() > 0);
			// A panorama without an image is not sent.
			FileStorage.createFolder("blank");
			// Pointing row 1 at an empty folder leaves the upload no image, so it must end in the
			// error dialog and store no second file.
			saved.mLoadFileNames[1] = "blank";
			select(LoadPanoramaActivity.CONTEXTMENU_UPLOAD, 1);
			answer("Nothing", DialogInterface.BUTTON_POSITIVE);
			assertEquals(host.getString(R.string.dialog_upload_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertFalse(new File(store, "2.jpg").exists());
		} finally {
			// Stopped even when an assertion fails, so the server never outlives the test.
			gallery.stop();
		}
	}
}
