package com.tnkfactory.ad;

import android.os.Parcel;

/**
 * Dialog style. Sub-styles that leave text values unset resolve to this dialog's own values, which
 * stay 0 unless set, because the dialog has no parent by default.
 */
public class TnkStyle$DialogStyle extends TnkStyle {

    public TnkStyle$ItemStyle Header = null;
    
    public TnkStyle Body = null;
    
    public TnkStyle Button = null;
    
    public TnkStyle CancelButton = null;

    public TnkStyle Highlight = null;
    
    public TnkStyle Detail = null;
    
    public TnkStyle$DialogStyle() {
        super();
        this.backgroundColor = 0xffECECEC;
        this.Header = new TnkStyle$ItemStyle();
        this.Header.backgroundColor = 0xff000000;
        // Title and Subtitle already exist because the ItemStyle constructor creates them.
        this.Header.Title.textColor = 0xFFFFFFFF;
        this.Header.Subtitle.textColor = 0xffff871c;
        this.Header.parent = this;

        this.Body = new TnkStyle();
        this.Body.parent = this;

        this.Button = new TnkStyle();
        this.Button.parent = this;
        this.Button.textSize = 17;

        this.CancelButton= new TnkStyle();
        this.CancelButton.parent = this;
        this.CancelButton.textSize = 17;

        this.Highlight= new TnkStyle();
        this.Highlight.parent = this;
        this.Highlight.textSize = 17;
        this.Highlight.textColor = 0xff4C4E6C;

        this.Detail = new TnkStyle();
        this.Detail.parent = this;
        this.Detail.textSize = 14;
    }

    /**
     * Writes base, Header, Body, Button, CancelButton, Highlight and Detail. A reader must take
     * them in this order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, 0);
        this.Header.writeToParcel(out, 0);
        this.Body.writeToParcel(out, 0);
        this.Button.writeToParcel(out, 0);
        this.CancelButton.writeToParcel(out, 0);
        this.Highlight.writeToParcel(out, 0);
        this.Detail.writeToParcel(out, 0);
    }
    
}
