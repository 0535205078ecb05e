/*
 * Shows the progress of one panorama stitch run by StitchingService, then hands off to the viewer.
 * onCreate starts and binds the service, and the connection callback runs loadExtras, which queues
 * the intent's StitchConfiguration or reattaches to a running job. ElapsedTimeTask and
 * ProgressTimerTask run on two Timers and post their view work to elapsedHandler on the main
 * thread. When the job ends, showFinishedDialog leads to the rename dialog or straight to
 * openViewer.
 */
package com.jaltevo.scamera.ui.stitching;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.jaltevo.scamera.R;
import com.jaltevo.scamera.ui.menu.MainMenuActivity;
import com.jaltevo.scamera.ui.settings.PhotafSettings;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivity;
import com.jaltevo.scamera.ui.viewer.ViewPanoramaActivityMap;

import java.util.Timer;

public class StitchPanoramaActivity extends Activity
{

	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	StitchingService stitchingService;

	PhotafSettings settings;

	TextView percentText;

	TextView elapsedText;

	/**
	 * The two stacked labels cross-faded by TextAnimationTask; primaryText starts opaque and
	 * secondaryText transparent.
	 */
	AlphaTextView primaryText;

	AlphaTextView secondaryText;

	/**
	 * The label that shows the current state; StitchingService writes the finished angle into it.
	 */
	public TextView mCurrentLabelTextView;
	
	/**
	 * Current timer tasks, nulled once cancelled; a cancelled TimerTask cannot be scheduled again,
	 * so onResume creates new ones.
	 */
	ProgressTimerTask progressTask;
	
	ElapsedTimeTask elapsedTask;

	StitchConfiguration stitchConfig = new StitchConfiguration();

	Handler handler = new Handler();

	Timer elapsedTimer = new Timer();

	Timer progressTimer = new Timer();
	
	int animationStep = 0;

	boolean showFirst = true;

	final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);

	final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * From the restitch extra; when true, showFinishedDialog goes straight to the viewer without
	 * the rename dialog.
	 */
	boolean restitch = false;

	String elapsedFormat = "Elapsed Time: %d Seconds";

	ServiceConnection serviceConnection = new StitchServiceConnection(this);

	/**
	 * Guards unbindService in onDestroy, which throws if called while not bound.
	 */
	boolean serviceBound = false;

	/**
	 * Set before addToQueue, so a later loadExtras on the same activity cannot queue the
	 * configuration twice.
	 */
	boolean queued = false;

	Handler elapsedHandler = new Handler();

	long elapsedMillis = 0;

	Runnable elapsedUpdater = new ElapsedTimeUpdater(this);

	PowerManager.WakeLock wakeLock;

	boolean resumedOnce = false;

	final long progressPeriod = 4500;

	Runnable animationTask;

	/**
	 * Set when onPause detaches from the service, so onResume reattaches only an activity that was
	 * detached.
	 */
	boolean pausedAttached = false;

	/**
	 * Ids of the rename dialog and the rename-failed dialog.
	 */
	public final int DIALOG_RENAME = 1;

	public final int DIALOG_RENAME_FAILED = 2;

	/**
	 * Set once the rename dialog is shown; it keeps loadExtras from jumping to the main menu and
	 * the disconnect callback from finishing the activity.
	 */
	boolean dialogShown = false;

	public StitchPanoramaActivity()
	{
		this.animationTask = new TextAnimationTask(this);

	}

	/**
	 * Empty, so Back cannot leave the screen while stitching runs.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Panorama_Camera", "StitchPanoramaActivity onCreate");
		this.elapsedFormat = this.getString(R.string.stitch_elapsed_time);
		Intent stitchingServiceIntent = new Intent(this, StitchingService.class);
		// Starting the service before binding keeps it running after this activity unbinds.
		this.startService(stitchingServiceIntent);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if(pm != null)
			this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Panorama_Camera");
		this.settings = new PhotafSettings(this);

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stitchingscreen);

		this.primaryText = (AlphaTextView) this.findViewById(R.id.stitch_labelPrimary);
		this.secondaryText = (AlphaTextView) this.findViewById(R.id.stitch_labelSecondary);
		this.mCurrentLabelTextView = this.primaryText;
		this.primaryText.setAlpha(1.0f);
		this.secondaryText.setAlpha(0.0f);

		this.fadeOut.setFillAfter(true);
		this.fadeIn.setFillAfter(true);
		this.fadeOut.setDuration(1000);
		this.fadeIn.setDuration(1000);

		this.elapsedText = (TextView) this.findViewById(R.id.stitch_recording_time);
		this.percentText = (TextView) this.findViewById(R.id.stitch_progress_percent);

		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on the
		// main thread, where loadExtras runs.
		this.bindService(stitchingServiceIntent, this.serviceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
	}

	/**
	 * Can be called from any thread; the text change is posted to handler, which was created on
	 * the main thread.
	 */
	public final void updatePercent(int pct)
	{
		this.handler.post(new ProgressTextUpdater(this, pct));
	}

	public final void resetPercent()
	{
		this.percentText.setText("0%");
	}

	public final void showFinishedDialog()
	{
		// Stops the per-second ticker so elapsedMillis keeps its value from the end of the job.
		if(this.elapsedTask != null)
		{
			this.elapsedTask.cancel();
			this.elapsedTask = null;
		}
		new AlertDialog.Builder(this).setMessage(String.format(this.getString(R.string.stitch_dialog_finished_msg), this.elapsedMillis / 1000)).setIcon(R.drawable.app_icon).setCancelable(false).setTitle(this.getString(R.string.stitch_dialog_finished_title)).setPositiveButton(this.getString(R.string.button_ok), new OpenResultsListener(this));
		if(this.stitchingService != null)
			this.stitchingService.clearNotifications();
		// Restitching skips renaming; otherwise dialogShown is set before the rename dialog so no
		// callback closes the activity under it.
		if(this.restitch)
		{
			this.openViewer();
		}
		else
		{
			this.dialogShown = true;
			this.showDialog(this.DIALOG_RENAME);
		}
	}

	/**
	 * Copies each present extra into stitchConfig, leaving defaults for absent keys, then queues
	 * or resumes; it calls stitchingService without a null check.
	 */
	protected final void loadExtras()
	{
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			if(extras.containsKey("restitch"))
			{
				this.restitch = extras.getBoolean("restitch");
			}
			
			if(extras.containsKey("m_CurrentBitmapIndex"))
			{
				this.stitchConfig.m_CurrentBitmapIndex = extras.getInt("m_CurrentBitmapIndex");
			}
			
			if(extras.containsKey("m_FolderName"))
			{
				this.stitchConfig.m_FolderName = extras.getString("m_FolderName");				
			}
			
			if(extras.containsKey("m_PanoramaCoverage"))
			{
				this.stitchConfig.m_PanoramaCoverage = extras.getFloat("m_PanoramaCoverage");				
			}
			
			if(extras.containsKey("m_Angle"))
			{
				this.stitchConfig.m_Angle = extras.getFloat("m_Angle");
			}
			// GPS counts only when both keys exist; a latitude without a longitude leaves m_HasGps
			// false.
			if(!extras.containsKey("m_Latitude") || !extras.containsKey("m_Longitude"))
				this.stitchConfig.m_HasGps = false;
			else
			{
				this.stitchConfig.m_HasGps = true;
				this.stitchConfig.m_Latitude = extras.getDouble("m_Latitude");
				this.stitchConfig.m_Longitude = extras.getDouble("m_Longitude");
			}
			
			// For a resume intent, an idle service, or one that refuses the attach, sends the user
			// to the viewer; otherwise this activity stays attached to the running job.
			if(extras.getBoolean("resume", false))
			{
				if(this.stitchingService.isIdle())
				{
					this.stitchingService.clearNotifications();
					this.openViewer();
				}
				else if(this.stitchingService.attachStitchPanoramaActivity(this) == false)
				{
					this.openViewer();
				}
			}
			else if(!this.queued)
			{
				this.queued = true;
				this.stitchingService.addToQueue(this.stitchConfig, this);
			}

		}
		else
		{
			// Without extras there is nothing to stitch, so it returns to the main menu unless the
			// rename dialog is already up.
			if(!this.dialogShown)
			{
				this.startActivity(new Intent(this, MainMenuActivity.class));
				this.finish();
			}
		}

	}

	/**
	 * Called the first time each id is shown; later showDialog calls reuse the returned dialog and
	 * go through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		AlertDialog.Builder aBuilder;
		switch(id)
		{
		case DIALOG_RENAME:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setTitle(this.getString(R.string.stitch_rename_dialog_title));
			LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout renameLayout = (LinearLayout) li.inflate(R.layout.rename_dialog, null);
			EditText editText = (EditText) renameLayout.findViewById(R.id.nameEditText);
			aBuilder.setIcon(R.drawable.rename_icon);
			aBuilder.setView(renameLayout);
			aBuilder.setCancelable(false);
			editText.setText(this.stitchConfig.m_FolderName);
			editText.selectAll();
			aBuilder.setPositiveButton(this.getString(R.string.button_ok), new RenameFolderListener(this,editText));
			aBuilder.setNegativeButton(this.getString(R.string.button_cancel), new SkipRenameListener(this));
			dialog = aBuilder.show();
			break;
		case DIALOG_RENAME_FAILED:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setTitle(this.getString(R.string.stitch_rename_failed_title));
			aBuilder.setMessage(this.getString(R.string.stitch_rename_failed_msg));
			aBuilder.setPositiveButton(this.getString(R.string.button_ok), new NoOpClickListener(this));
			dialog = aBuilder.show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("Panorama_Camera", "StitchPanoramaActivity onDestroy");
		this.elapsedTimer.cancel();
		this.progressTimer.cancel();
		if(this.serviceBound)
		{
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(this.wakeLock != null)
			this.wakeLock.release();
		if(this.elapsedTask != null)
		{
			this.elapsedTask.cancel();
			this.elapsedTask = null;
		}
		if(this.progressTask != null)
		{
			this.progressTask.cancel();
			this.progressTask = null;
		}
		// The service is detached under this lock, which onServiceDisconnected also holds when
		// clearing the field.
		synchronized(this)
		{
			if(this.stitchingService != null)
			{
				this.stitchingService.removeStitchPanoramaActivity(this);
				this.pausedAttached = true;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case DIALOG_RENAME:
			EditText editText = (EditText) dialog.findViewById(R.id.nameEditText);
			editText.setText(this.stitchConfig.m_FolderName);
			editText.selectAll();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(this.wakeLock != null)
			this.wakeLock.acquire();
		// Schedules the elapsed ticker at once and every 1000 ms, and the label animation after
		// 4500 ms and every 4500 ms.
		if(!this.resumedOnce)
		{
			this.elapsedTask = new ElapsedTimeTask(this);
			this.elapsedTimer.scheduleAtFixedRate(this.elapsedTask, 0, 1000);
			this.progressTask = new ProgressTimerTask(this);
			this.progressTimer.scheduleAtFixedRate(this.progressTask, this.progressPeriod, this.progressPeriod);
		}

		synchronized(this)
		{
			if(this.stitchingService != null)
			{
				// An idle service on return means stitching ended while paused, so it goes to the
				// viewer.
				if(this.stitchingService.isIdle())
				{
					this.stitchingService.attachStitchPanoramaActivity(null);
					this.openViewer();
				}
				else if(this.pausedAttached)
				{
					this.stitchingService.attachStitchPanoramaActivity(this);
					this.pausedAttached = false;
				}
			}
		}

	}

	/**
	 * Picks the map viewer when MapActivity can be loaded, else the plain viewer, passing Action 2
	 * and the folder name, then finishes and cancels this job's notification.
	 */
	protected final void openViewer()
	{
		Intent intent;
		boolean foundGoogle = true;
		try
		{
			Class.forName("com.google.android.maps.MapActivity");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			foundGoogle = false;
		}
		if(foundGoogle)
		{
			intent = new Intent(this, ViewPanoramaActivityMap.class);
		}
		else
		{
			intent = new Intent(this, ViewPanoramaActivity.class);
		}
		Bundle bundle = new Bundle();

		bundle.putInt("Action", 2);
		bundle.putString("FileName", stitchConfig.m_FolderName);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2);
		this.finish();
		this.stitchingService.cancelNotification(this.stitchConfig.m_Id);
	}
}
