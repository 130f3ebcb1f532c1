package com.tnkfactory.ad;

import android.os.Parcel;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Style node whose unset text values fall back along the parent chain. Child styles set their
 * parent when they are built and again after unparcelling, because parent is never written to a
 * Parcel.
 */
public class TnkStyle {

    public static CurrencyFormat FormatCurrency = null;
    /** 
     * 광고 타입이 CPI 인 경우, 광고 실행 후 Toast 메시지를 주려면 설정해주세요.<br>
     * <pre>
     * 예) TnkStyle.resIdToastMessageCPE = R.string.toast_message_cpe;
     *     TnkStyle.resIdToastMessageCPI = R.string.toast_message_cpi;
     * </pre>
     */
    public static int resIdToastMessageCPI = 0;
    
    /** 
     * 광고 타입이 CPE 인경우, 광고 실행 후 Toast 메시지를 주려면 설정해주세요.<br>
     * <pre>
     * 예) TnkStyle.resIdToastMessageCPE = R.string.toast_message_cpe;
     *     TnkStyle.resIdToastMessageCPI = R.string.toast_message_cpi;
     * </pre>
     */
    public static int resIdToastMessageCPE = 0;

    public static TnkStyle$AdWallStyle AdWall = new TnkStyle$AdWallStyle();

    public static TnkStyle$AdInterstitialStyle AdInterstitial = new TnkStyle$AdInterstitialStyle();

    /**
     * Replaces both shared styles with fresh defaults. Code still holding the old objects keeps
     * their values.
     */
    public static void clear() {
        AdWall = new TnkStyle$AdWallStyle();
        AdInterstitial = new TnkStyle$AdInterstitialStyle();
    }

    public TnkStyle parent = null;

    public TnkStyle() {
    }

    /**
     * Reads the five ints in the same order that writeToParcel writes them. The parent link is
     * left null for the caller to set.
     */
    public TnkStyle(Parcel in) {
        background = in.readInt();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        textSize = in.readInt();
        height = in.readInt();
    }

    public int background = 0;

    public int backgroundColor = 0;

    public int textColor = 0;

    public int textSize = 0;

    public int height = -2;
    
    // Unset values are inherited from the nearest parent style that defines them
    public final void applyTextStyle(TextView view) {
        TnkStyle w = this;
        // A color of 0 counts as unset, so fully transparent can't be chosen here. The chain stops
        // at the root, whose value is used even if it is 0.
        while (w.parent != null && w.textColor == 0)
            w = w.parent;
        view.setTextColor(w.textColor);
        
        w = this;
        // Any size of zero or below counts as unset.
        while (w.parent != null && w.textSize <= 0)
            w = w.parent;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, w.textSize);
    }

    /**
     * A resource wins over a color. There is no parent fallback, and false means neither is set.
     */
    public final boolean applyBackground(View view) {
        if (this.background != 0) {
            view.setBackgroundResource(this.background);
        } else if (this.backgroundColor != 0) {
            view.setBackgroundColor(this.backgroundColor);
        } else {
            view.getContext();
            return false;
        }
        return true;
    }

    /**
     * The order must match the Parcel constructor of this class and of every subclass.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(background);
        out.writeInt(backgroundColor);
        out.writeInt(textColor);
        out.writeInt(textSize);
        out.writeInt(height);
    }

}
