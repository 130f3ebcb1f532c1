/*
 * Stand-in for the cocos2d-x engine's GL view (see Cocos2dxActivity): the surface the native
 * renderer would draw on. No GL thread is started. Its pixel format can be switched between
 * opaque and translucent, which lets a camera preview behind it show through.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

/**
 * This extends a plain SurfaceView, where the engine's view is a GLSurfaceView, so nothing is ever
 * rendered on it.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {
    private static Cocos2dxGLSurfaceView instance;

    public Cocos2dxRenderer renderer;
    public Cocos2dxEditText editText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        instance = this;
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        this.renderer = renderer;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        this.editText = editText;
    }

    public static void setFormatOpaque() {
        if (instance != null) {
            instance.getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }

    public static void setFormatTranslucent() {
        if (instance != null) {
            instance.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }
}
