package com.jaltevo.scamera.storage;

/**
 * Lookup tables for the four rotation indices 0 to 3. Each entry builds output x from component
 * sourceIndexX times signX, and output y the same way. Indices 1 and 3 swap x and y.
 */
public final class TexCoordRotation {
    static TexCoordRotation[] INVERSE_ROTATIONS;
    static TexCoordRotation[] ROTATIONS;
    public float signX;
    public float signY;
    public int sourceIndexX;
    public int sourceIndexY;

    static {
        final TexCoordRotation[] rotations = new TexCoordRotation[4];
        rotations[0] = new TexCoordRotation(1.0f, -1.0f, 0, 1);
        rotations[1] = new TexCoordRotation(-1.0f, -1.0f, 1, 0);
        rotations[2] = new TexCoordRotation(-1.0f, 1.0f, 0, 1);
        rotations[3] = new TexCoordRotation(1.0f, 1.0f, 1, 0);
        TexCoordRotation.ROTATIONS = rotations;
        // Each inverse entry matches the forward entry of the same index except that the sign of y
        // is flipped.
        final TexCoordRotation[] inverseRotations = new TexCoordRotation[4];
        inverseRotations[0] = new TexCoordRotation(1.0f, 1.0f, 0, 1);
        inverseRotations[1] = new TexCoordRotation(-1.0f, 1.0f, 1, 0);
        inverseRotations[2] = new TexCoordRotation(-1.0f, -1.0f, 0, 1);
        inverseRotations[3] = new TexCoordRotation(1.0f, -1.0f, 1, 0);
        TexCoordRotation.INVERSE_ROTATIONS = inverseRotations;
    }

    private TexCoordRotation(final float signX, final float signY, final int sourceIndexX, final int sourceIndexY) {
        this.signX = signX;
        this.signY = signY;
        this.sourceIndexX = sourceIndexX;
        this.sourceIndexY = sourceIndexY;
    }

    // Swaps/negates the x and y components by the given rotation index; z is copied unchanged.
    public static void transformCoords(final int rotation, final float[] input, final float[] output) {
        // rotation must be 0 to 3. Both arrays need at least three elements. For rotation 1 or 3
        // the arrays must be distinct, since output[0] is written before input[0] is read.
        // Example: rotation=1 maps (2, 5, z) to (-5, 2, z).
        final TexCoordRotation entry = TexCoordRotation.INVERSE_ROTATIONS[rotation];
        output[0] = input[entry.sourceIndexX] * entry.signX;
        output[1] = input[entry.sourceIndexY] * entry.signY;
        output[2] = input[2];
    }
}
