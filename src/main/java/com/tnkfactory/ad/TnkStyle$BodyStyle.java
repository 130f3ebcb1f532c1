package com.tnkfactory.ad;

import android.os.Parcel;

public class TnkStyle$BodyStyle extends TnkStyle {

	public TnkStyle$TagStyle Tag = null;

	public TnkStyle$BodyStyle() {
		super();

		this.height = 79;

		this.textSize = 13;
		this.textColor = 0xFF010101;

		this.Tag = new TnkStyle$TagStyle();
		this.Tag.parent = this;
		this.Tag.textSize = 12;
	}

	/**
	 * Reads the base ints and then Tag, matching writeToParcel.
	 */
	public TnkStyle$BodyStyle(Parcel in) {
		super(in);
		this.Tag = new TnkStyle$TagStyle(in);
		this.Tag.parent = this;
	}

	/**
	 * The order must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, 0);
		this.Tag.writeToParcel(out, 0);
	}

}
