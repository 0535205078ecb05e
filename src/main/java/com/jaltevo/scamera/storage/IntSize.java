package com.jaltevo.scamera.storage;

/**
 * Mutable pair of integer width and height, with width passed first.
 */
public final class IntSize
{
    public int height;
    public int width;

    public IntSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
