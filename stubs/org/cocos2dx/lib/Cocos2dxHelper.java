/* Stand-in for the cocos2d-x engine's Cocos2dxHelper (see Cocos2dxActivity). */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void runOnGLThread(Runnable runnable);
    }
}
