package com.jaltevo.scamera.storage;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

public final class PictureSizeSelector {
    /**
     * Sorts the caller's list in place, largest area first, and returns 640x480 if nothing
     * qualifies. Modes 1 and 2 accept widths 1024 to 1600; other modes accept 640 to 1024.
     * Priority is a mode-2 match, then the smallest in-range 4:3 size, then the smallest in-range
     * size.
     */
    public static IntSize choosePictureSize(final List<Camera.Size> list, final int n) {
        Collections.sort(list, new AreaComparator());
        final boolean b = n == 1;
        final boolean b2 = n == 2;
        int width = 640;
        int height = 480;
        if (list != null) {
            boolean b3 = false;
            Camera.Size size = null;
            Camera.Size size2 = null;
            Camera.Size size3 = null;
            for (final Camera.Size size4 : list) {
                int n2;
                int n3;
                if (b || b2) {
                    n2 = 1024;
                    n3 = 1600;
                }
                else {
                    n2 = 640;
                    n3 = 1024;
                }
                if (size4.width >= n2 && size4.width <= n3) {
                    b3 = true;
                    width = size4.width;
                    height = size4.height;
                    if (size4.width * 3 == size4.height * 4) {
                        size3 = size4;
                    }
                }
                // In mode 2 every entry sets b3, so the fallback below is never used. A width of
                // 1600 to 2048 with aspect between about 1.03 and 1.63, such as 2048x1536, wins
                // over all others.
                if (b2) {
                    b3 = true;
                    if (size4.width >= 1600 && size4.width <= 2048) {
                        final float n4 = (float) size4.width / size4.height;
                        if (n4 < 1.6333334f && n4 > 1.0333333f) {
                            size2 = size4;
                        }
                    }
                }
                // Fallback starts at the first, largest entry, even one 400 or narrower.
                // Afterwards it moves only to narrower entries wider than 400.
                if (size != null) {
                    if (size4.width >= size.width || size4.width <= 400) {
                        continue;
                    }
                    size = size4;
                }
                else {
                    size = size4;
                }
            }
            if (b3 && size3 != null) {
                width = size3.width;
                height = size3.height;
            }
            if (b3 && size2 != null) {
                width = size2.width;
                height = size2.height;
            }
            if (!b3 && size != null) {
                width = size.width;
                height = size.height;
            }
        }
        return new IntSize(width, height);
    }
}
