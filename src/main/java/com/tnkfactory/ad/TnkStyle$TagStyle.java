package com.tnkfactory.ad;

import android.os.Parcel;

public class TnkStyle$TagStyle extends TnkStyle {
    
    /**
     * 무료(free)
     */
	public TnkStyle Free = null;
    /**
     * 유료(paid)
     */
	public TnkStyle Paid = null;
    
	public TnkStyle Web = null;
	    
	public TnkStyle Confirm = null;
	
	public int width = -2;

    /**
     * 포인트 포맷
     */
	public String pointLabelFormat = null;
	
	public String confirmLabelFormat = null;

	/**
	 * The ColorPalette indexes 0 to 3 follow the same Free, Paid, Web, Confirm order that
	 * getStyleByIndex uses.
	 */
	public TnkStyle$TagStyle() {
		super();
		this.Free = new TnkStyle();
		this.Free.parent = this;
		this.Free.textColor = ColorPalette.getColor(0);
		this.Free.textSize = 12;
		this.Paid = new TnkStyle();
		this.Paid.parent = this;
		this.Paid.textColor = ColorPalette.getColor(1);
		this.Paid.textSize = 12;
		this.Web = new TnkStyle();
		this.Web.parent = this;
		this.Web.textColor = ColorPalette.getColor(2);
		this.Web.textSize = 12;
		this.Confirm = new TnkStyle();
		this.Confirm.parent = this;
		this.Confirm.textColor = ColorPalette.getColor(3);
		this.Confirm.textSize = 12;
		this.width = 46;
		this.height = 46;
		
		this.pointLabelFormat = null;
		this.confirmLabelFormat = null;
	}

	/**
	 * Height arrives with the base ints. Width and the two format strings come after the four
	 * sub-styles, and either string may be null.
	 */
	public TnkStyle$TagStyle(Parcel in) {
		super(in);
		this.Free = new TnkStyle(in);
		this.Free.parent = this;

		this.Paid = new TnkStyle(in);
		this.Paid.parent = this;

		this.Web = new TnkStyle(in);
		this.Web.parent = this;
		
		this.Confirm = new TnkStyle(in);
		this.Confirm.parent = this;
		
		this.width = in.readInt();
		this.pointLabelFormat = in.readString();
		this.confirmLabelFormat = in.readString();
	}

	/**
	 * Indexes 0 to 3 map to Free, Paid, Web and Confirm. Any other index returns null.
	 */
	public final TnkStyle getStyleByIndex(int index) {
		TnkStyle ret = null;
		switch (index) {
			case 0 :
				ret = Free;
				break;
			case 1 :
				ret = Paid;
				break;
			case 2 :
				ret = Web;
				break;
			case 3 :
				ret = Confirm;
				break;
		}
		return ret;
	}

	/**
	 * The order must match the Parcel constructor, with width last before the strings.
	 */
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, 0);
		this.Free.writeToParcel(out, 0);
		this.Paid.writeToParcel(out, 0);
		this.Web.writeToParcel(out, 0);
		this.Confirm.writeToParcel(out, 0);
		
		out.writeInt(this.width);
		out.writeString(this.pointLabelFormat);
		out.writeString(this.confirmLabelFormat);
	}

}
