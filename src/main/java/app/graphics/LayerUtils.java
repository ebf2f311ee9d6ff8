/*
 * Wraps Canvas.saveLayerAlpha to open a translucent offscreen layer over a rectangle.
 */
package app.graphics;

import android.graphics.Canvas;

public abstract class LayerUtils {
    public static int saveAlphaLayer(Canvas canvas, float l, float t, float r, float b, int alpha) {
        // Alpha runs 0 to 255; pass the returned count to restoreToCount.
        return canvas.saveLayerAlpha(l, t, r, b, alpha);
    }

}
