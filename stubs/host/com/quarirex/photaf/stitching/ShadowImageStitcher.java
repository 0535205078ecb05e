package com.quarirex.photaf.stitching;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native panorama stitcher (library fastPhotaf), which is the maker's and not to
 * be had. Registered for every run in robolectric.properties. It does plain, real work: the frames
 * are read from their files and joined side by side, in the order given, into one JPEG at the
 * output path, with progress reported as each frame is placed. It does no blending or alignment.
 */
@Implements(ImageStitcher.class)
public class ShadowImageStitcher {

	private static List<BufferedImage> sessionFrames = null;
	private static ImageStitcher.ProgressUpdate sessionProgress = null;

	@Resetter
	public static void reset() {
		sessionFrames = null;
		sessionProgress = null;
	}

	@Implementation
	public static void readHardwareInfo(ImageStitcher.HardwareInfo hardwareInfo) {
		// The core count comes from the host JVM and the total memory from the host machine, and
		// isNvidia is always false.
		hardwareInfo.numberOfCores = Runtime.getRuntime().availableProcessors();
		hardwareInfo.totalMemory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getTotalMemorySize();
		hardwareInfo.isNvidia = false;
	}

	@Implementation
	public static void stitchImagesPath(String[] imageFilePathArr, String outputFileName, int imageCount,
			float panoramaCoverage, boolean horizontal_compensations, float maxBlendWindow, int numberOfThreads,
			boolean adjustBrightness, boolean deVignetting, boolean limitResolution,
			ImageStitcher.ProgressUpdate progressInterface) throws IOException {
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		for (int i = 0; i < imageCount; i++) {
			frames.add(ImageIO.read(new File(imageFilePathArr[i])));
			// Loading the frames covers progress 0 to 50. With imageCount 4, the first frame
			// reports (12, 25) and the last reports (50, 62).
			progressInterface.progressCallback(50 * (i + 1) / imageCount, 50 * (i + 2) / imageCount);
		}
		join(frames, outputFileName, progressInterface);
	}

	@Implementation
	public static void stitchImagesStart(boolean horizontal_compensations, float maxBlendWindow, int numberOfThreads,
			boolean adjustBrightness, boolean deVignetting, boolean limitResolution,
			ImageStitcher.ProgressUpdate progressInterface) {
		sessionFrames = new ArrayList<BufferedImage>();
		sessionProgress = progressInterface;
	}

	@Implementation
	public static void stitchImagesAddImage(String imageFilePath) throws IOException {
		sessionFrames.add(ImageIO.read(new File(imageFilePath)));
	}

	/**
	 * With cancel the session's frames are dropped and nothing is written.
	 */
	@Implementation
	public static void stitchImagesEnd(float panoramaCoverage, String outputFileName, boolean cancel)
			throws IOException {
		List<BufferedImage> frames = sessionFrames;
		ImageStitcher.ProgressUpdate progress = sessionProgress;
		reset();
		if (!cancel && frames != null)
			join(frames, outputFileName, progress);
	}

	/**
	 * Frames are scaled to the first frame's height and placed left to right; progress runs from
	 * 50 to 100 as they are placed.
	 */
	private static void join(List<BufferedImage> frames, String outputFileName,
			ImageStitcher.ProgressUpdate progress) throws IOException {
		if (frames.isEmpty() || frames.get(0) == null)
			throw new IOException("no frames to stitch");
		int height = frames.get(0).getHeight();
		int width = 0;
		for (BufferedImage frame : frames)
			width += frame.getWidth() * height / frame.getHeight();
		BufferedImage panorama = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D graphics = panorama.createGraphics();
		int x = 0;
		for (int i = 0; i < frames.size(); i++) {
			BufferedImage frame = frames.get(i);
			int frameWidth = frame.getWidth() * height / frame.getHeight();
			graphics.drawImage(frame, x, 0, frameWidth, height, null);
			x += frameWidth;
			progress.progressCallback(50 + 50 * (i + 1) / frames.size(),
					Math.min(100, 50 + 50 * (i + 2) / frames.size()));
		}
		graphics.dispose();
		ImageIO.write(panorama, "jpg", new File(outputFileName));
		progress.progressCallback(100, 100);
	}
}
