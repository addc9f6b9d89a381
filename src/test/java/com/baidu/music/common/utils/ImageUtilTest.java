/*
 * Checks ImageUtil.revise's three sizing modes on a 200x100 bitmap, along with its pass-through
 * and recycled cases, copy and clear. It also checks that BitmapUtil.fastblur returns a new bitmap
 * of the same size and leaves the source unrecycled.
 */
package com.baidu.music.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void reviseFillsFitsOrStretches() {
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

        // With the first flag set, the 200x100 source is cut to fill 50x50 exactly.
        Bitmap cut = ImageUtil.revise(src, 50, 50, 5, true, false, true);
        assertEquals(50, cut.getWidth());
        assertEquals(50, cut.getHeight());

        // Fitting keeps the 2:1 ratio: 200x100 into 50x50 gives width 50 and height 100 * 50 / 200
        // = 25.
        Bitmap fit = ImageUtil.revise(src, 50, 50, 0, false, true, false);
        assertEquals(50, fit.getWidth());
        assertEquals(25, fit.getHeight());

        // The six-argument form with both flags false stretches to 40x60 regardless of the ratio.
        Bitmap stretched = ImageUtil.revise(src, 40, 60, 5, false, false);
        assertEquals(40, stretched.getWidth());
        assertEquals(60, stretched.getHeight());

        // Nothing to change gives the source itself, which Image then copies.
        assertSame(src, ImageUtil.revise(src, 200, 100, 0, false, false));
        assertNotSame(src, ImageUtil.copy(src));

        ImageUtil.clear(src);
        assertTrue(src.isRecycled());
        // A recycled source gives null instead of a bitmap.
        assertNull(ImageUtil.revise(src, 50, 50, 5, false, false));
    }

    @Test
    public void blurKeepsTheSizeAndLeavesTheSource() {
        Bitmap src = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BitmapUtil.fastblur(src, 20);
        assertNotSame(src, blurred);
        assertEquals(30, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        assertTrue(!src.isRecycled());
    }
}
