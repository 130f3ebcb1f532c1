/* Stand-in for the TNK ad SDK's TnkAdListener (see TnkSession). */
package com.tnkfactory.ad;

public interface TnkAdListener {
    void onClose(int adType);

    void onFailure(int adType);

    void onLoad();

    void onShow();
}
