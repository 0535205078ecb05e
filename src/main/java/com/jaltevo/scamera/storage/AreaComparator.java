/*
 * Orders camera sizes by pixel area, largest first, by subtracting the first area from the second.
 */
package com.jaltevo.scamera.storage;

import android.hardware.Camera;

import java.util.Comparator;

final class AreaComparator implements Comparator<Camera.Size>
{
    @Override
    public final int compare(final Camera.Size first, final Camera.Size second) {
        return second.width * second.height - first.width * first.height;
    }
}
