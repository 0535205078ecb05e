package com.jaltevo.scamera.storage;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, newest first, by comparing the second file's time to the
 * first's.
 */
final class LastModifiedComparator implements Comparator<File>
{
    @Override
    public final int compare(final File first, final File second) {
        return Long.valueOf(second.lastModified()).compareTo(first.lastModified());
    }
}
