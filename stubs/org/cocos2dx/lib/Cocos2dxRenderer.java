/* Stand-in for the cocos2d-x engine's renderer (see Cocos2dxActivity): it keeps the environment the game starts with. */
package org.cocos2dx.lib;

import org.json.JSONObject;

public class Cocos2dxRenderer {
    public final JSONObject envJson;

    public Cocos2dxRenderer(JSONObject envJson) {
        this.envJson = envJson;
    }
}
