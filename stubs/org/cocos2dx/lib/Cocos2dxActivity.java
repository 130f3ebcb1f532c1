/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine and its GL renderer are not
 * available here). It keeps the engine's start-up order: onCreate sets the designed orientation,
 * then calls init(), which a game activity overrides to build its views with onCreateView().
 * There is no GL thread: runOnGLThread posts to the main looper.
 */
package org.cocos2dx.lib;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

public class Cocos2dxActivity extends FragmentActivity implements Cocos2dxHelper.Cocos2dxHelperListener {

    public enum DesignedOrientation { Portrait, Landscape }

    public Handler mHandler;
    public Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getDesignedOrientation() == DesignedOrientation.Landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        mHandler = new Handler(Looper.getMainLooper());
        init();
    }

    public DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Portrait;
    }

    public JSONObject getEnvJson() {
        return new JSONObject();
    }

    /**
     * Unlike the engine's init, this sets no renderer or edit text on the view, so the view's
     * renderer and editText fields stay null.
     */
    public void init() {
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}
