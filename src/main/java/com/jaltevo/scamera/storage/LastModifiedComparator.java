package com.jaltevo.scamera.storage;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, newest first.
 */
final class LastModifiedComparator implements Comparator<File>
{
    @Override
    public final int compare(final File file, final File file2) {
        return Long.valueOf(file2.lastModified()).compareTo(file.lastModified());
    }
}
