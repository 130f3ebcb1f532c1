/* Stand-in for the cocos2d-x engine's text input view (see Cocos2dxActivity). */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
    public Cocos2dxEditText(Context context) {
        super(context);
    }
}
