package com.tnkfactory.ad;

import android.os.Parcel;

public class TnkStyle$FooterStyle extends TnkStyle {
	
	public TnkStyle ConfirmButton = null;
	
	public TnkStyle CancelButton = null;

	public TnkStyle$FooterStyle() {
		super();
		
		// Light text on ConfirmButton and dark text on CancelButton. Both use size 14, so neither
		// falls back to the footer.
		this.ConfirmButton = new TnkStyle();
		this.ConfirmButton.parent = this;
		this.ConfirmButton.textColor = 0xFFFCFCFC;
		this.ConfirmButton.textSize = 14;

		this.CancelButton = new TnkStyle();
		this.CancelButton.parent = this;
		this.CancelButton.textColor = 0xFF030303;
		this.CancelButton.textSize = 14;
	}

	/**
	 * Reads the base ints, then ConfirmButton and CancelButton, the same order writeToParcel uses.
	 */
	public TnkStyle$FooterStyle(Parcel in) {
		super(in);
		this.ConfirmButton = new TnkStyle(in);
		this.ConfirmButton.parent = this;

		this.CancelButton = new TnkStyle(in);
		this.CancelButton.parent = this;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, 0);
		this.ConfirmButton.writeToParcel(dest, 0);
		this.CancelButton.writeToParcel(dest, 0);
	}

}
