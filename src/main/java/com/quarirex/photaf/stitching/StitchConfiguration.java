/*
 * Plain holder for one queued stitch job, with public mutable fields whose defaults mean nothing
 * stitched, an empty folder name, zero frames and no GPS. A background job sets m_BackgroundJob
 * and uses one mState per queued step, with mFileName naming the frame for BG_ADD.
 */
package com.quarirex.photaf.stitching;

/**
 * One stitch job as queued on StitchingService: the panorama folder, how many frames it holds and
 * how they were taken. A background session is queued as separate steps, one state each.
 */
public class StitchConfiguration {

	public enum BackgroundState {
		BG_START, BG_ADD, BG_FINISH, BG_CANCEL
	}

	public boolean m_IsStitched = false;
	public String m_FolderName = "";
	public int m_CurrentBitmapIndex = 0;
	public float m_PanoramaCoverage = 0;
	public float m_Angle = 0;
	public boolean m_HasGps = false;
	public double m_Latitude = 0;
	public double m_Longitude = 0;
	/** Notification id of the job, given by StitchingService.addToQueue. */
	public int m_Id = 0;
	public boolean m_BackgroundJob = false;
	public BackgroundState mState = BackgroundState.BG_START;
	/** The frame file of a BG_ADD step. */
	public String mFileName = "";
}
