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
        final TexCoordRotation[] array = new TexCoordRotation[4];
        array[0] = new TexCoordRotation(1.0f, -1.0f, 0, 1);
        array[1] = new TexCoordRotation(-1.0f, -1.0f, 1, 0);
        array[2] = new TexCoordRotation(-1.0f, 1.0f, 0, 1);
        array[3] = new TexCoordRotation(1.0f, 1.0f, 1, 0);
        TexCoordRotation.ROTATIONS = array;
        // Each inverse entry matches the forward entry of the same index except that the sign of y
        // is flipped.
        final TexCoordRotation[] inverse_ROTATIONS = new TexCoordRotation[4];
        inverse_ROTATIONS[0] = new TexCoordRotation(1.0f, 1.0f, 0, 1);
        inverse_ROTATIONS[1] = new TexCoordRotation(-1.0f, 1.0f, 1, 0);
        inverse_ROTATIONS[2] = new TexCoordRotation(-1.0f, -1.0f, 0, 1);
        inverse_ROTATIONS[3] = new TexCoordRotation(1.0f, -1.0f, 1, 0);
        TexCoordRotation.INVERSE_ROTATIONS = inverse_ROTATIONS;
    }

    private TexCoordRotation(final float signX, final float signY, final int sourceIndexX, final int sourceIndexY) {
        this.signX = signX;
        this.signY = signY;
        this.sourceIndexX = sourceIndexX;
        this.sourceIndexY = sourceIndexY;
    }

    // Swaps/negates the x and y components by the given rotation index; z is copied unchanged.
    public static void transformCoords(final int n, final float[] array, final float[] array2) {
        // n must be 0 to 3. Both arrays need at least three elements. For n 1 or 3 the arrays must
        // be distinct, since out[0] is written before in[0] is read. Example: n=1 maps (2, 5, z)
        // to (-5, 2, z).
        final TexCoordRotation texCoordRotation = TexCoordRotation.INVERSE_ROTATIONS[n];
        array2[0] = array[texCoordRotation.sourceIndexX] * texCoordRotation.signX;
        array2[1] = array[texCoordRotation.sourceIndexY] * texCoordRotation.signY;
        array2[2] = array[2];
    }
}
