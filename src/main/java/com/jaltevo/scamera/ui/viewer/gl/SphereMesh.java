/*
 * Builds and draws one vertical wedge of a band around a unit sphere, as textured triangle strips
 * for OpenGL ES 1.x. The constructor derives the slice and stack counts from the number of
 * divisions, then calls buildBuffers once. buildBuffers fills one direct float buffer of positions
 * and one of texture coordinates for each slice, and normals stay off. draw then binds each
 * slice's buffers in turn and draws one strip per slice. Covering the whole circle takes one
 * instance for each sliceOffset from 0 to divisions-1.
 */
package com.jaltevo.scamera.ui.viewer.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Geometry for one segment of a band around a sphere.
 */
public final class SphereMesh {

    /**
     * Each array holds one buffer per slice, indexed by slice number; the normal and texture
     * arrays stay null while their flag is false.
     */
    private FloatBuffer[] vertexBuffers;
    private FloatBuffer[] normalBuffers;
    private FloatBuffer[] texCoordBuffers;
    int divisions;
    int sliceOffset;
    private int sliceCount;
    private int stackCount;
    private float radius;
    private boolean hasNormals;
    private boolean hasTexCoords;

    /**
     * Construct a segment of radius 1, centered at the origin.
     *
     * @param sliceOffset index of the segment around the circle
     * @param divisions number of segments the full circle is split into
     */
    public SphereMesh(int sliceOffset, int divisions) {
        this.sliceOffset = sliceOffset;
        this.divisions = divisions;

        // Integer division splits 32 columns and 8 rows among the divisions; for example,
        // divisions=4 gives 8 slices of PI/16 each and 2 stacks.
        int slices = 32 / divisions;
        int stacks = 8 / divisions;

        radius = 1.0f;
        stackCount = stacks;
        sliceCount = slices;
        hasNormals = false;
        hasTexCoords = true;
        buildBuffers();
    }

    /**
     * Copies the floats into a direct buffer in native byte order at 4 bytes each, because GL
     * reads client arrays from outside the Java heap; the position is reset to 0 so drawing starts
     * at the first float.
     */
    private static FloatBuffer toFloatBuffer(float[] a) {
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        fb.position(0);
        return fb;
    }

    private void buildBuffers() {
        vertexBuffers = new FloatBuffer[sliceCount];
        if (hasNormals)
            normalBuffers = new FloatBuffer[sliceCount];
        if (hasTexCoords)
            texCoordBuffers = new FloatBuffer[sliceCount];
        for (int s = 0; s < sliceCount; s++) {
            // Each latitude row i adds two vertices, so a slice holds (stackCount+1)*2 vertices;
            // with 2 stacks that is 6 vertices, 18 position floats and 12 texture floats.
            float vcoords[] = new float[(stackCount + 1) * 2 * 3];
            float ncoords[] = new float[(stackCount + 1) * 2 * 3];
            float tcoords[] = new float[(stackCount + 1) * 2 * 2];
            // The segment spans 2*PI/divisions radians, shared evenly by the slices, and the next
            // lines shift it by sliceOffset whole segments; so divisions=4, sliceOffset=1, s=0
            // starts at PI/2.
            double rot0 = s * (2 * Math.PI / divisions) / sliceCount;
            double rot1 = (s + 1) * (2 * Math.PI / divisions) / sliceCount;

            rot0 = rot0 + sliceOffset * (2 * Math.PI / divisions);
            rot1 = rot1 + sliceOffset * (2 * Math.PI / divisions);

            float cos0 = (float) Math.cos(rot0);
            float sin0 = (float) Math.sin(rot0);
            float cos1 = (float) Math.cos(rot1);
            float sin1 = (float) Math.sin(rot1);
            for (int i = 0; i <= stackCount; i++) {
                // Latitude runs from -PI/8 to +PI/8.
                double phi = i * Math.PI / 4 / stackCount - Math.PI / 8;

                // cosPhi is the ring radius at this latitude, and sinPhi the height on y.
                float cosPhi = (float) Math.cos(phi);
                float sinPhi = (float) Math.sin(phi);
                // Each row writes the rot1 edge before the rot0 edge, so consecutive vertices
                // alternate between the two edges as GL_TRIANGLE_STRIP in draw needs.
                setVertex3(vcoords, i * 6, radius * cosPhi * cos1, radius *
                                sinPhi,
                        radius * cosPhi * sin1);
                setVertex3(vcoords, i * 6 + 3, radius * cosPhi * cos0, radius *
                        sinPhi, radius * cosPhi * sin0);

                if (hasNormals) {
                    setVertex3(ncoords, i * 6, cosPhi * cos1, sinPhi, cosPhi * sin1);
                    setVertex3(ncoords, i * 6 + 3, cosPhi * cos0, sinPhi, cosPhi *
                            sin0);
                }
                if (hasTexCoords) {
                    // u runs from (s+1)/sliceCount on the rot1 edge down to s/sliceCount on the
                    // rot0 edge, and v runs from 1 at the lowest row to 0 at the top, so the
                    // slices together span the texture once across the segment.
                    setVertex2(tcoords, i * 4,
                            (float) (s + 1) / sliceCount,
                            (float) (stackCount - i) / stackCount);
                    setVertex2(tcoords, i * 4 + 2,
                            (float) s / sliceCount,
                            (float) (stackCount - i) / stackCount);
                }
            }
            vertexBuffers[s] = toFloatBuffer(vcoords);
            if (hasNormals)
                normalBuffers[s] = toFloatBuffer(ncoords);
            if (hasTexCoords)
                texCoordBuffers[s] = toFloatBuffer(tcoords);
        }
    }

    private static void setVertex2(float[] dest, int offset, float x, float y) {
        dest[offset] = x;
        dest[offset + 1] = y;
    }

    private static void setVertex3(float[] dest, int offset, float x, float y,
                                   float z) {
        dest[offset] = x;
        dest[offset + 1] = y;
        dest[offset + 2] = z;
    }

    /**
     * Render the segment.
     */
    public final void draw(GL10 gl) {
        // Only the normal array state is switched here; the vertex and texture-coordinate arrays
        // must already be enabled by the caller, and whatever texture is bound gets used.
        if (hasNormals)
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        for (int s = 0; s < sliceCount; s++) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[s]);
            if (hasNormals)
                gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffers[s]);
            if (hasTexCoords)
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[s]);
            // This count matches the (stackCount+1)*2 vertices built for each slice.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (stackCount + 1) * 2);
        }
        if (hasNormals)
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
}
