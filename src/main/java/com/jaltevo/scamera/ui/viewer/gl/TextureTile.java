/*
 * Holds one tile's pixel bitmap and the OpenGL texture made from it. The bitmap is created lazily
 * at power-of-two texture size, and callers fill it through getBitmap. uploadTexture replaces any
 * earlier texture with a fresh one made from that bitmap, after which bindTexture selects it. A
 * textureId of -1 means no texture exists, and releaseBitmap and deleteTexture free the two sides
 * independently.
 */
package com.jaltevo.scamera.ui.viewer.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public final class TextureTile {

    private int textureWidth = 0;
    private int textureHeight = 0;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private int level = 0;
    private int scale = 0;
    private int textureId = -1;
    private Bitmap bitmap = null;


    public TextureTile(int tileWidth, int tileHeight) {
        this.level = 1;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // scale always evaluates to 1, so the texture size is each tile size rounded up to a power
        // of two; for example, 300 by 200 becomes 512 by 256.
        this.scale = (int)Math.ceil(Math.sqrt(1.0));
        this.textureWidth = nextPowerOfTwo(this.tileWidth * scale);
        this.textureHeight = nextPowerOfTwo(this.tileHeight * scale);
    }

    /**
     * Doubles from 1 until reaching at least a, so inputs of 1 or less give 1 and an exact power
     * of two comes back unchanged.
     */
    private static int nextPowerOfTwo(int a) {
        int b = 1;
        while (b < a) {
            b = b * 2;
        }
        return b;
    }

    private Bitmap ensureBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    public void releaseBitmap() {
        if (bitmap != null ) {
            Log.d("Panorama_Camera", "purgeBitmap..");

            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Must run on the thread that owns the GL context; if the bitmap was released, ensureBitmap
     * creates a new blank one and that is what gets uploaded.
     */
    public void uploadTexture(GL10 gl) {
        int[] tempTextures = new int[1];
        if ( textureId != -1 ) {
            tempTextures[0] = textureId;
            gl.glDeleteTextures(1, tempTextures, 0);
            textureId = -1;
        }
        gl.glGenTextures(tempTextures.length, tempTextures, 0);
        textureId = tempTextures[0];

        // Tell OpenGL to bind (ie "make active") the texture with the
        // given texture id
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // Linear filtering, no mipmaps.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        // Clamp texture coordinates to the edges.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ensureBitmap(), 0);
    }

    public Bitmap getBitmap() {
        return ensureBitmap();
    }

    public void bindTexture(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }


    public void deleteTexture(GL10 gl) {
        int[] textureToDelete = new int[1];
        if ( textureId != -1 ) {
            textureToDelete[0] = textureId;
            gl.glDeleteTextures(1, textureToDelete, 0);
            textureId = -1;
        }
    }

}
