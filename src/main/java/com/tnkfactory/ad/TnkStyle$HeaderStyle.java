package com.tnkfactory.ad;

import android.os.Parcel;

public class TnkStyle$HeaderStyle extends TnkStyle {

	public TnkStyle Title = null;

	public TnkStyle Subtitle = null;

	/**
	 * Title and Subtitle set their own size and color, so they never fall back to the header.
	 */
	public TnkStyle$HeaderStyle() {
		super();

		this.height = 79;

		this.Title = new TnkStyle();
		this.Title.parent = this;
		this.Title.textSize = 15;
		this.Title.textColor = 0xFF010101;

		this.Subtitle = new TnkStyle();
		this.Subtitle.parent = this;
		this.Subtitle.textSize = 12;
		this.Subtitle.textColor = 0xFF868686;

	}

	/**
	 * Reads the base ints, then Title and Subtitle, matching writeToParcel.
	 */
	public TnkStyle$HeaderStyle(Parcel in) {
		super(in);
		this.Title = new TnkStyle(in);
		this.Title.parent = this;

		this.Subtitle = new TnkStyle(in);
		this.Subtitle.parent = this;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, 0);
		this.Title.writeToParcel(out, 0);
		this.Subtitle.writeToParcel(out, 0);
	}

}
