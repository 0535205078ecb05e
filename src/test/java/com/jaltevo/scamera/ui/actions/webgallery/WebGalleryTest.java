/*
 * Runs the web gallery tab and FileStorage's gallery calls against a local GalleryServer that
 * starts before each test and stops after it. Panoramas are put on the server through
 * PanoramaUploader. The tests then check list paging, the view and share intents, an empty list
 * when the server is down, list order and offsets, and the age limit of the thumbnail cache.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.jaltevo.scamera.R;
import com.jaltevo.scamera.host.Device;
import com.jaltevo.scamera.host.GalleryServer;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.actions.PanoramasActivity;
import com.jaltevo.scamera.ui.actions.upload.PanoramaUploader;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewerTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebGalleryTest {

	GalleryServer gallery;
	/**
	 * Thumbnails are cached here by panorama id, for example 12.jpg for id 12.
	 */
	File cache = RuntimeEnvironment.getApplication().getCacheDir();

	/** The gallery holds panoramas uploaded by the app itself, captions "Pano 1" to "Pano n". */
	void uploaded(int count) throws Exception {
		// Every upload sends the same HD image and only the caption differs, so the ids run from 1
		// to count.
		FileStorage.createFolder("up");
		ViewerTest.writeImage(FileStorage.getHdPicPath("up"));
		for (int i = 1; i <= count; i++)
			assertTrue(new PanoramaUploader().uploadFile(FileStorage.getHdPicPath("up"), "Pano " + i, false, 0, 0,
					RuntimeEnvironment.getApplication(), null));
	}

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		gallery = new GalleryServer(new File(cache, "gallery")).start();
	}

	@After
	public void tearDown() {
		gallery.stop();
	}

	LoadPhotoWebActivity openWebTab() throws Exception {
		PanoramasActivity host = Robolectric.buildActivity(PanoramasActivity.class).setup().get();
		host.findViewById(R.id.tab_web).performClick();
		Device.idle();
		LoadPhotoWebActivity web = (LoadPhotoWebActivity) host.getSupportFragmentManager().findFragmentById(R.id.panoramas_content);
		// The tab is ready once its adapter exists and no background fetch is running.
		Device.waitFor(() -> web.mLazyAdapter != null && !web.mRunningAsynch);
		return web;
	}

	@Test
	public void listsTheGalleryPagesThumbnailsAndOpensOrSharesAPanorama() throws Exception {
		uploaded(12);
		LoadPhotoWebActivity web = openWebTab();
		// Only the first page of ten is listed, newest first, so row 0 is Pano 12.
		assertEquals(10, web.mListView.getCount());
		assertEquals("Pano 12", ((TextView) web.mListView.getAdapter().getView(0, null, web.mListView)
				.findViewById(R.id.textId)).getText().toString());
		Device.waitFor(() -> new File(cache, "12.jpg").exists());
		// Selecting the last loaded row fetches the next page, bringing the count to 12.
		web.mListView.setSelection(9);
		Device.waitFor(() -> web.mListView.getCount() == 12 && !web.mRunningAsynch);

		// Row 11 is the oldest, id 1; viewing it passes its id and caption with Action 3.
		Device.selectContextItem(web, LoadPhotoWebActivity.CONTEXTMENU_VIEW, 11);
		Intent view = shadowOf(web.getActivity()).getNextStartedActivity();
		assertEquals(ViewPanoramaActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(3, view.getIntExtra("Action", 0));
		assertEquals("1", view.getStringExtra("FileName"));
		assertEquals("Pano 1", view.getStringExtra("Caption"));
		Device.selectContextItem(web, LoadPhotoWebActivity.CONTEXTMENU_SHARE, 11);
		Intent share = shadowOf(web.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is a link ending in the gallery page for id 1.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("index.php?PanoramaId=1"));
	}

	@Test
	public void stoppedServerGivesAnEmptyList() throws Exception {
		// With the server down, both the raw fetch and the tab give zero rows. The server is
		// started again so tearDown can stop it.
		gallery.stop();
		assertEquals(0, FileStorage.fetchPanoramaList(0, 10).length);
		LoadPhotoWebActivity web = openWebTab();
		assertEquals(0, web.mListView.getCount());
		gallery.start();
	}

	@Test
	public void malformedThumbnailAddressGivesNoBitmap() {
		// An address with no scheme gives null rather than an exception.
		assertNull(FileStorage.loadBitmapFromUrl("gallery/1.jpg", null));
	}

	@Test
	public void listRowsComeNewestFirstFromTheAskedPosition() throws Exception {
		uploaded(3);
		// fetchPanoramaList(start, count) returns rows of id and caption, newest first, so start 2
		// with count 2 gets only the one row left.
		String[][] first = FileStorage.fetchPanoramaList(0, 2);
		assertArrayEquals(new String[] { "3", "Pano 3" }, first[0]);
		assertArrayEquals(new String[] { "2", "Pano 2" }, first[1]);
		assertEquals(2, first.length);
		String[][] rest = FileStorage.fetchPanoramaList(2, 2);
		assertEquals(1, rest.length);
		assertArrayEquals(new String[] { "1", "Pano 1" }, rest[0]);
	}

	@Test
	public void cachedThumbnailIsUsedForUnderTwoDaysThenFetchedAgain() throws Exception {
		uploaded(1);
		File cached = new File(cache, "1.jpg");
		// A red 40x20 image written to the cache tells a cache hit, width 40, apart from a fresh
		// fetch.
		Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(cached)) {
			red.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ImageLoaderWeb loader = new ImageLoaderWeb(RuntimeEnvironment.getApplication());
		// A file 47 hours old is still used. At 48 hours the loader fetches from the server and
		// rewrites the file, so its time becomes recent.
		cached.setLastModified(System.currentTimeMillis() - 47 * 3600 * 1000L);
		assertEquals(40, loader.getBitmap("1").getWidth());
		cached.setLastModified(System.currentTimeMillis() - 48 * 3600 * 1000L);
		Bitmap fetched = loader.getBitmap("1");
		// The gallery's blue 800x200 image at height 160, decoded at half size.
		assertEquals(80, fetched.getHeight());
		assertFalse(cached.lastModified() < System.currentTimeMillis() - 3600 * 1000L);
	}
}
