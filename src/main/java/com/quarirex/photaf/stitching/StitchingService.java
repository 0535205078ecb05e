/*
 * Runs stitching jobs one at a time on a worker thread inside a started, bindable service. Clients
 * bind through LocalBinder and call addToQueue, which pairs each StitchConfiguration with a
 * notification and wakes the worker. run takes pairs off the queue and either stitches a whole
 * folder in one native call or drives a background session step by step: start, add images, then
 * finish or cancel. Native progress arrives in progressCallback, which updates the attached
 * StitchPanoramaActivity and the foreground notification. finishStitching then turns that
 * notification into a completion notice. The queue is only touched under the service's monitor.
 */
package com.quarirex.photaf.stitching;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.quarirex.photaf.stitching.StitchConfiguration.BackgroundState;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.storage.FileStorage;
import com.jaltevo.scamera.ui.settings.PhotafSettings;
import com.jaltevo.scamera.ui.stitching.StitchPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class StitchingService extends Service implements ImageStitcher.ProgressUpdate,
		Runnable {

	/**
	 * Hands the running service to clients that bind in this process.
	 */
	public static class LocalBinder extends Binder {
		private final StitchingService service;

		public LocalBinder(StitchingService service) {
			this.service = service;
		}

		public StitchingService getService() {
			return service;
		}
	}

	NotificationManager mNotificationManager;
	/**
	 * Foreground notification id for the next job; a job's completion notice is posted under its
	 * id plus one.
	 */
	int mNotificationId = 1;

	IBinder mBinder = new LocalBinder(this);
	boolean mAllowRebind = true; // indicates whether onRebind should be used

	StitchPanoramaActivity mStitchPanoramaActivity;

	PhotafSettings mSettings;

	/**
	 * Holds raw Pair entries of (StitchConfiguration, Notification), so the worker casts both
	 * halves.
	 */
	Queue mQueue = new LinkedList();
	Thread mStitchingThread;
	/**
	 * Cleared by stopQueue or by an interrupted wait in run; while it is false, addToQueue starts
	 * a new worker.
	 */
	boolean mRunning = true;

	Handler mHandler = new Handler();

	Notification mCurrentNotification;
	StitchConfiguration mCurrentStitchConfiguration;

	/**
	 * Highest percent reported for the current job; progressCallback never lowers it.
	 */
	float mProgress = 0;
	float mNextProgress = 0;
	/**
	 * Rate measured by progressCallback in percent per second; run seeds it from the image count
	 * before the first report.
	 */
	float m_Derivative = 1;
	float mLastProgress = 0; // percent
	long mLastTime = 0; // m sec
	Handler mProgressFakeHandler = new Handler();
	FakeProgressRunnable mFakeProgressRunnable = new FakeProgressRunnable(this);
	long mStartTime;

	String mLastFinishFolder = "";
	/**
	 * True only while the worker waits on an empty queue; addToQueue clears it at once, so isIdle
	 * is false from the moment a job is submitted.
	 */
	boolean mQueueIdle = true;

	@Override
	public void onCreate() {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mSettings = new PhotafSettings(this);

		// The worker starts at once and blocks in wait() until addToQueue notifies it.
		mStitchingThread = new Thread(this);
		mStitchingThread.start();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_STICKY; // run until explicitly stopped.
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind
		// again.
		return mAllowRebind;
	}

	/**
	 * Packs the job's resume fields into the intent that the ongoing notification opens, so
	 * tapping it reopens StitchPanoramaActivity on that job.
	 */
	private void fillExtra(Intent intent, StitchConfiguration stitchConfiguration) {
		intent.putExtra("resume", true);
		intent.putExtra("m_CurrentBitmapIndex",
				stitchConfiguration.m_CurrentBitmapIndex);
		intent.putExtra("m_FolderName", stitchConfiguration.m_FolderName);
		intent.putExtra("m_PanoramaCoverage",
				stitchConfiguration.m_PanoramaCoverage);
		intent.putExtra("m_Angle", stitchConfiguration.m_Angle);

	}

	/**
	 * Only one activity is attached at a time: the previous one is finished before it is replaced.
	 * A non-null activity gets the current percent at once while the worker runs, and only then is
	 * true returned. Passing null detaches.
	 */
	public synchronized boolean attachStitchPanoramaActivity(
			StitchPanoramaActivity stitchPanoramaActivity) {
		boolean retValue = false;
		if (mStitchPanoramaActivity != null)
			mStitchPanoramaActivity.finish();
		mStitchPanoramaActivity = stitchPanoramaActivity;
		if (mStitchPanoramaActivity != null) {
			if (mRunning)
				mStitchPanoramaActivity.updatePercent((int) mProgress);
			retValue = true;
		}
		return retValue;
	}

	@Override
	public void onDestroy() {

		stopQueue();
		stopForeground(true);
	}

	/**
	 * The interrupt ends a wait() in run. join waits at most two seconds, so a worker still inside
	 * native stitching can outlive this call. Clearing mStitchingThread makes that worker leave
	 * its loop after the job.
	 */
	public synchronized void stopQueue() {
		Log.d("Panorama_Camera", "stopQueue");
		mRunning = false;
		if (mStitchingThread != null) {
			mStitchingThread.interrupt();
			try {
				mStitchingThread.join(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopForeground(true);
		mStitchPanoramaActivity = null;
		mStitchingThread = null;
	}

	public synchronized void removeStitchPanoramaActivity(
			StitchPanoramaActivity stitchPanoramaActivity) {
		// Detaches only when the given activity is the attached one, so a stale activity cannot
		// detach its replacement.
		if (stitchPanoramaActivity == mStitchPanoramaActivity)
			mStitchPanoramaActivity = null;
	}

	/**
	 * Enqueues a job and wakes the worker, restarting it if it was stopped.
	 */
	public synchronized void addToQueue(StitchConfiguration stitchConfiguration, StitchPanoramaActivity stitchPanoramaActivity) {
		//Check if start of thread is running
		mQueueIdle = false;
        if (mRunning == false || mStitchingThread == null) {
        	// Recreate the queue thread (it exits on InterruptedException)
        	stopForeground(true);
        	Log.d("Panorama_Camera", "Recreathing queue Thread");
			mProgress = 0;
			mNextProgress = 0;
			m_Derivative = 1;
			mLastProgress = 0; // percent
			mLastTime = 0; // m sec
			mRunning = true;
        	mStitchingThread = new Thread(this);
        	mStitchingThread.start();
        }
		Log.d("Panorama_Camera", "Adding to queue, size is:" + mQueue.size());
		// A non-null activity becomes the attached one without the previous one being finished,
		// unlike attachStitchPanoramaActivity.
		if(null != stitchPanoramaActivity)
		{
			mStitchPanoramaActivity = stitchPanoramaActivity;
			mStitchPanoramaActivity.resetPercent();
		}
		
		// Normal jobs and background START and FINISH steps get a fresh foreground notification.
		// Background ADD and CANCEL reuse mCurrentNotification, the notification of the job the
		// worker holds at this moment, which may be null.
		if (stitchConfiguration.m_BackgroundJob == false || !(stitchConfiguration.mState == BackgroundState.BG_ADD || stitchConfiguration.mState == BackgroundState.BG_CANCEL)) {
			String normalStitchingTickerText = getString(R.string._notification_normalStitchingTickerText_) + stitchConfiguration.m_FolderName;
			Notification normalStitchingNotification = new Notification(R.drawable.stat_2, normalStitchingTickerText,System.currentTimeMillis());

			String normalStitchingNotifyTitle = getString(R.string._notification_normal_stitching_notification_title_)  + stitchConfiguration.m_FolderName + "...";
			String normalStitchingNotifyDescription = getString(R.string._notification_normal_stitching_notification_description_);
			Intent intent = new Intent(this, StitchPanoramaActivity.class);
			fillExtra(intent, stitchConfiguration);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every stitching notification share one
			// PendingIntent, whose extras are replaced by the latest job's.
			PendingIntent normalStitchingNotifyIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			normalStitchingNotification.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
			normalStitchingNotification.defaults = 0;
			normalStitchingNotification.setLatestEventInfo(this,normalStitchingNotifyTitle, normalStitchingNotifyDescription,normalStitchingNotifyIntent);
			
			// Posted at enqueue time, so a queued job's notification can show before the worker
			// reaches it.
			startForeground(mNotificationId, normalStitchingNotification);
	        // The notification id is kept so the notification can be updated and cancelled later.
			stitchConfiguration.m_Id = mNotificationId;
			mQueue.add(new Pair(stitchConfiguration, normalStitchingNotification));
		} else 
		{
			mQueue.add(new Pair(stitchConfiguration, mCurrentNotification));
		}
 
		// The id advances only after a normal job or a background FINISH/CANCEL. This way, every
		// step of one background session shares a single notification id. It advances by two,
		// leaving m_Id + 1 to the job's completion notification.
		if (stitchConfiguration.m_BackgroundJob == false || (stitchConfiguration.m_BackgroundJob && (stitchConfiguration.mState == BackgroundState.BG_FINISH || stitchConfiguration.mState == BackgroundState.BG_CANCEL))) {
			// Starting from 1, a normal job gets m_Id 1 and a completion notice id of 2, and the
			// next job gets 3.
			mNotificationId += 2;
		}
		Log.d("Panorama_Camera", "After Adding to queue, size is:" + mQueue.size());
		// we notify the run thread to check the list.
		notify();
	}

	@Override
	public void run() {
		Log.d("Panorama_Camera", "run Queue Started");
		// A worker that stopQueue gave up on ends here once its job is done; addToQueue has
		// started its replacement.
		while (mRunning && Thread.currentThread() == mStitchingThread) {
			try {
				StitchConfiguration stitchConfiguration = null;
				synchronized (this) {
					mCurrentNotification = null;
					// wait() releases the monitor so addToQueue can add and notify; the loop
					// re-checks emptiness because waking does not guarantee a job.
					while (mQueue.isEmpty()) {
						try {
							// Wait until there are commands in the queue
							synchronized (this) {
								mQueueIdle = true;
							}
							wait();
							Log.d("Panorama_Camera", "Queue Notify");
						} catch (InterruptedException e) {
							Log.d("Panorama_Camera","Queue InterruptedException");
							e.printStackTrace();
							// stopQueue's interrupt lands here if the worker is waiting. If it
							// comes during a job, the loop condition or the still-set interrupt
							// flag stops the worker afterwards.
							mRunning = false;
							return;
						}
					}
					// Checked again after waking because stopQueue or addToQueue may have replaced
					// the worker or cleared mRunning meanwhile.
					if (mQueue.size() > 0 && mRunning && Thread.currentThread() == mStitchingThread) {
						synchronized (this) {
							mQueueIdle = false;
						}
						Pair pair = (Pair) mQueue.poll();
						if (pair != null) {
							mProgress = 0;
							mNextProgress = 0;
							m_Derivative = 1;
							mLastProgress = 0; // percent
							mLastTime = 0; // m sec
							// The elapsed time on the stitching screen and in the completion
							// notification runs from here.
							mStartTime = System.currentTimeMillis();
							stitchConfiguration = (StitchConfiguration) pair.first;
							mCurrentStitchConfiguration = stitchConfiguration;
							mCurrentNotification = (Notification) pair.second;
						}
					} else {
						Log.d("Panorama_Camera", "Queue is Empty or Running = " + mRunning);
						continue;
					}
					if (stitchConfiguration != null) {
						// Seeds the rate from the image count: 9 images give 10 / (9 + 1) = 1.0,
						// and 0 images give 10.
						m_Derivative = 10.0f / (stitchConfiguration.m_CurrentBitmapIndex+1);
					} else {
						Log.d("Panorama_Camera", "stitchConfiguration == null");
						continue;
					}
				}
				// Native work runs outside the monitor, so addToQueue, attach calls and progress
				// updates are not blocked during a stitch.
				if (stitchConfiguration.m_BackgroundJob) {
					if (stitchConfiguration.mState == BackgroundState.BG_START) {
						// START opens the native session with the current settings. Later ADD jobs
						// pass one file each, and FINISH or CANCEL closes the session, all in
						// queue order.
						ImageStitcher.stitchImagesStart(
								(mSettings != null ? (mSettings
										.getDefyHack()) : false),
								mSettings.getMaxBlendWindow(),
								mSettings.getNumberOfThreads(),mSettings.getAdjustBrightness(),mSettings.getDeVignetting(),mSettings.getLimitResolution(), this);
					} else if (stitchConfiguration.mState == BackgroundState.BG_ADD) {
						ImageStitcher.stitchImagesAddImage(stitchConfiguration.mFileName);
					}
					else if (stitchConfiguration.mState == BackgroundState.BG_FINISH) {

						String hdPicPath = FileStorage
										.getHdPicPath(stitchConfiguration.m_FolderName);
						// Coverage goes to native code as a fraction of a full turn: 180 degrees
						// becomes 0.5.
						float realPanoramaCoverage = stitchConfiguration.m_PanoramaCoverage / 360.0f;
						String jsonPath = FileStorage.getConfigPath(stitchConfiguration.m_FolderName);
						// The config file is marked stitched before the native call, so it reads
						// stitched even if stitchImagesEnd throws.
						stitchConfiguration.m_IsStitched = true;
						saveToJsonObject(jsonPath, stitchConfiguration);
						
						
						try {
							ImageStitcher.stitchImagesEnd(realPanoramaCoverage, hdPicPath, false);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							Log.d("Panorama_Camera", "finishStitching");
							finishStitching();
						}
					}
					else if (stitchConfiguration.mState == BackgroundState.BG_CANCEL) {

						try {
							// Cancel passes no coverage or path and only drops the foreground
							// notification; no completion notice or folder scan follows.
							ImageStitcher.stitchImagesEnd(0, "", true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							Log.d("Panorama_Camera", "finishStitching");
							stopForeground(true);
						}
					}
				} else {
					try {
						stitchNormal(stitchConfiguration);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Log.d("Panorama_Camera", "finishStitching");
						finishStitching();
					}
				}
			} catch (Exception e) {
				// Any exception escaping a step above still ends the job through finishStitching.
				e.printStackTrace();
				Log.d("Panorama_Camera", "finishStitching2");
				finishStitching();
			}
		}
		return;
	}

	/**
	 * Overwrites the file with angle, coverage and the stitched flag, and adds latitude and
	 * longitude only when m_HasGps is set. Any failure is printed and swallowed.
	 */
	public static void saveToJsonObject(String filepath,
			StitchConfiguration stitchConfiguration) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("m_Angle", stitchConfiguration.m_Angle);
			jsonObject.put("m_PanoramaCoverage",
					stitchConfiguration.m_PanoramaCoverage);
			jsonObject.put("m_IsStitched", stitchConfiguration.m_IsStitched);
			if (stitchConfiguration.m_HasGps == true) {
				jsonObject.put("m_Latitude", stitchConfiguration.m_Latitude);
				jsonObject.put("m_Longitude", stitchConfiguration.m_Longitude);
			}
			// set the format to string
			String data = jsonObject.toString();

			File jsonFile = new File(filepath);
			FileWriter file = new FileWriter(jsonFile);
			BufferedWriter firstBufferWriter = new BufferedWriter(file);
			try {
				firstBufferWriter.write(data);
			} finally {
				// Closing in finally flushes the buffered data and closes the FileWriter beneath
				// it.
				firstBufferWriter.close();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Posts the completion notice and rescans the job's folder. It then hands the attached
	 * activity's label update and finished dialog to mHandler.
	 */
	private synchronized void finishStitching() {
		finishCurrentNotification();
		try {
			if (mCurrentStitchConfiguration != null) {
				FileStorage.scanFolder(mCurrentStitchConfiguration.m_FolderName, getApplicationContext());
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		// mHandler belongs to the thread that constructed the service, so this UI work runs there
		// and not on the worker.
		mHandler.post(new Runnable() {
			public void run() {
				if (mCurrentStitchConfiguration != null && mStitchPanoramaActivity != null)
					mStitchPanoramaActivity.mCurrentLabelTextView.setText(mCurrentStitchConfiguration.m_Angle + "˚");
				if (mStitchPanoramaActivity != null) {
					mStitchPanoramaActivity
							.showFinishedDialog();
				}
			}
		});
	}
	
	/**
	 * Turns the job's ongoing notification into a completion notice that shows seconds since
	 * mStartTime (12500 ms shows as 12.5). Tapping it opens ViewPanoramaActivity for the folder
	 * with Action set to 2.
	 */
	private synchronized void finishCurrentNotification(){
		if (mCurrentNotification != null && mCurrentStitchConfiguration != null) {
			
			long endTime = System.currentTimeMillis();
			
			long timeMs = endTime - getStartTime();
			Double timeSec = timeMs / 1000.0;
			String normalStitchingCompletedTitle = String.format(
					getString(R.string._notification_normal_stitching_completed_), timeSec);
			String normalStitchingFinishDescription = normalStitchingCompletedTitle + getString(R.string._notification_normal_stitching_file_name_)
					+ mCurrentStitchConfiguration.m_FolderName;

			Intent viewPanoramaIntent = new Intent(this,
					ViewPanoramaActivity.class);
			viewPanoramaIntent.putExtra("Action", 2);
			viewPanoramaIntent.putExtra("FileName",
					mCurrentStitchConfiguration.m_FolderName);
			PendingIntent viewAfterStitchingIntent = PendingIntent.getActivity(
					this, 2, viewPanoramaIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mCurrentNotification.setLatestEventInfo(
					this,
					"Stitching Completed", normalStitchingFinishDescription,
					viewAfterStitchingIntent);
			// Auto-cancel removes it when tapped, and no-clear keeps a clear-all from removing it.
			mCurrentNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
			mCurrentNotification.defaults = Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND;
			// Remove old notification running
			stopForeground(true);
			// Posted under m_Id + 1, so the notice is not tied to the foreground id that
			// stopForeground(true) just removed.
			mNotificationManager.notify(mCurrentStitchConfiguration.m_Id + 1,mCurrentNotification);

		}

	}
	
	public synchronized void cancelNotification(int id){
		try {
			Log.d("Panorama_Camera", "cancelNotification " + id);
			mNotificationManager.cancel(mCurrentStitchConfiguration.m_Id);
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels every notification this app posted, completion notices included.
	 */
	public void clearNotifications(){
		stopForeground(true);
		mNotificationManager.cancelAll();
	}
	
	public long getStartTime() {
		return mStartTime;
	}

	public synchronized boolean isIdle() {
		return mQueueIdle;
	}

	/**
	 * Pushes mProgress to the attached activity and rebuilds the ongoing notification.
	 * startForeground with the job's m_Id replaces the one posted by addToQueue instead of adding
	 * another. The title names the folder unless the name is empty.
	 */
	final void updateAllProgress() {
		synchronized (this) {
			if (mStitchPanoramaActivity != null)
				mStitchPanoramaActivity.updatePercent((int) mProgress);
			if (mCurrentNotification != null) {
			String normalStitchingDefaultTicker = getString(R.string._notification_normal_stitching_ticker_);
			String normalStitchingTicker;
			if (!mCurrentStitchConfiguration.m_FolderName.equals("")) {
				normalStitchingTicker = "Stitching " + mCurrentStitchConfiguration.m_FolderName +"..." ; 
			} else {
				normalStitchingTicker = normalStitchingDefaultTicker;
			}
			String normalStitchingMessage = getString(R.string._notification_normal_stitching_description_) + (int)mProgress + "%";
			Intent intent = new Intent(this,
					StitchPanoramaActivity.class);
			fillExtra(intent, mCurrentStitchConfiguration);
			PendingIntent normalStitchingNotifyIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mCurrentNotification.setLatestEventInfo(this, normalStitchingTicker,normalStitchingMessage, normalStitchingNotifyIntent);
			mCurrentNotification.defaults = 0;
			mCurrentNotification.flags = (Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR);
			// The notification id is kept so the notification can be updated and cancelled later.
			startForeground(mCurrentStitchConfiguration.m_Id, mCurrentNotification);
			Log.d("Panorama_Camera", "Notification "+ mCurrentStitchConfiguration.m_Id + " " + mProgress	);
			}
		}
	}

	@Override
	public void progressCallback(int percent, int nextPercent) {
		// The first nonzero report only records a baseline. After that the rate is percent gained
		// per second: 20 to 30 over 2000 ms gives 1000 * 10 / 2000 = 5.
		if (mLastProgress > 0)
			m_Derivative = 1000.0f * (percent - mLastProgress)
					/ (System.currentTimeMillis() - mLastTime);
		mLastProgress = percent;
		mLastTime = System.currentTimeMillis();
		// Cancels the pending FakeProgressRunnable before it is reposted below while under 100
		// percent.
		mProgressFakeHandler.removeCallbacks(mFakeProgressRunnable);

		// Keeps mProgress from going backwards when native code reports a lower percent.
		if (percent > mProgress)
			mProgress = percent;
		mNextProgress = nextPercent;
		if (mProgress < 100)
			mProgressFakeHandler.postDelayed(mFakeProgressRunnable, FakeProgressRunnable.PERIOD);
		updateAllProgress();

	}

	protected void stitchNormal(StitchConfiguration stitchConfiguration) {
		// Image paths use indexes 0 to count - 1, so a count of 3 passes the paths for 0, 1 and 2.
		String[] arr = new String[stitchConfiguration.m_CurrentBitmapIndex];
		for (int i = 0; i < stitchConfiguration.m_CurrentBitmapIndex; i++) {
			arr[i] = FileStorage.getPhotafPicPath(stitchConfiguration.m_FolderName, i);
		}

		String jsonPath = FileStorage.getConfigPath(stitchConfiguration.m_FolderName);
		stitchConfiguration.m_IsStitched = true;
		saveToJsonObject(jsonPath, stitchConfiguration);

		String hdPicPath = FileStorage.getHdPicPath(stitchConfiguration.m_FolderName);
		Log.d("Panorama_Camera", "Panorama coverage of:" +  stitchConfiguration.m_PanoramaCoverage);
		float realPanoramaCoverage = stitchConfiguration.m_PanoramaCoverage / 360.0f;
		
		Log.d("Panorama_Camera", "Stitching with coverage of:" + realPanoramaCoverage);
		// m_Angle is zeroed after the config file is written, so the file keeps the previous
		// angle.
		stitchConfiguration.m_Angle = 0;
		ImageStitcher.stitchImagesPath(arr, hdPicPath, stitchConfiguration.m_CurrentBitmapIndex, realPanoramaCoverage, (mSettings != null ? (mSettings
				.getDefyHack()) : false), mSettings.getMaxBlendWindow(),
				mSettings.getNumberOfThreads(),mSettings.getAdjustBrightness(),mSettings.getDeVignetting(),mSettings.getLimitResolution(), this);
		// The geotag is written only if the output file exists. Failures are printed, and the job
		// still ends normally.
		if (stitchConfiguration.m_HasGps) {
			try {
				File file = new File(hdPicPath);
				double latitude = stitchConfiguration.m_Latitude;
				double longitude = stitchConfiguration.m_Longitude;

				if (file.exists()) {
					ExifInterface exif = new ExifInterface(hdPicPath);
					updateExifGeoTag(latitude, longitude, exif);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Writes a non-negative coordinate as EXIF degree, minute and second rationals, truncating
	 * each part and keeping seconds in thousandths. For 10.25: 10, then 0.25 * 60 = 15, then 0,
	 * giving 10/1,15/1,0/1000.
	 */
	private static String formatLatLongString(double d) {
		StringBuilder b = new StringBuilder();
		b.append((int) d);
		b.append("/1,");
		d = (d - (int) d) * 60;
		b.append((int) d);
		b.append("/1,");
		d = (d - (int) d) * 60000;
		b.append((int) d);
		b.append("/1000");
		return b.toString();
	}

	/**
	 * The hemisphere goes into the REF tags and the value is made positive first, because
	 * formatLatLongString expects a non-negative number; -33.5 latitude becomes S with
	 * 33/1,30/1,0/1000. saveAttributes rewrites the file and may throw IOException to the caller.
	 */
	protected void updateExifGeoTag(double latitude, double longitude,
			ExifInterface exif) throws IOException {

		if (latitude < 0) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			latitude = -latitude;
		} else
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");

		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
				formatLatLongString(latitude));

		if (longitude < 0) {
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			longitude = -longitude;
		} else
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");

		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
				formatLatLongString(longitude));

		exif.saveAttributes();
	}

}
