package com.jaltevo.scamera.storage;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

public final class PictureSizeSelector {
    /**
     * Sorts the caller's list in place, largest area first, and returns 640x480 if nothing
     * qualifies. Qualities 1 and 2 accept widths 1024 to 1600; other qualities accept 640 to 1024.
     * Priority is a quality-2 match, then the smallest in-range 4:3 size, then the smallest in-range
     * size.
     */
    public static IntSize choosePictureSize(final List<Camera.Size> sizes, final int quality) {
        Collections.sort(sizes, new AreaComparator());
        final boolean highQuality = quality == 1;
        final boolean maxQuality = quality == 2;
        int width = 640;
        int height = 480;
        if (sizes != null) {
            boolean found = false;
            Camera.Size sizeMin = null;
            Camera.Size sizeBest = null;
            Camera.Size size43 = null;
            for (final Camera.Size size : sizes) {
                int minWidth;
                int maxWidth;
                if (highQuality || maxQuality) {
                    minWidth = 1024;
                    maxWidth = 1600;
                }
                else {
                    minWidth = 640;
                    maxWidth = 1024;
                }
                if (size.width >= minWidth && size.width <= maxWidth) {
                    found = true;
                    width = size.width;
                    height = size.height;
                    if (size.width * 3 == size.height * 4) {
                        size43 = size;
                    }
                }
                // At quality 2 every entry sets found, so the fallback below is never used. A width of
                // 1600 to 2048 with aspect between about 1.03 and 1.63, such as 2048x1536, wins
                // over all others.
                if (maxQuality) {
                    found = true;
                    if (size.width >= 1600 && size.width <= 2048) {
                        final float ratio = (float) size.width / size.height;
                        if (ratio < 1.6333334f && ratio > 1.0333333f) {
                            sizeBest = size;
                        }
                    }
                }
                // Fallback starts at the first, largest entry, even one 400 or narrower.
                // Afterwards it moves only to narrower entries wider than 400.
                if (sizeMin != null) {
                    if (size.width >= sizeMin.width || size.width <= 400) {
                        continue;
                    }
                    sizeMin = size;
                }
                else {
                    sizeMin = size;
                }
            }
            if (found && size43 != null) {
                width = size43.width;
                height = size43.height;
            }
            if (found && sizeBest != null) {
                width = sizeBest.width;
                height = sizeBest.height;
            }
            if (!found && sizeMin != null) {
                width = sizeMin.width;
                height = sizeMin.height;
            }
        }
        return new IntSize(width, height);
    }
}
