package com.tnkfactory.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Root style for the ad wall. Every sub-style points back to it, so it is the last fallback for
 * their text values.
 */
public class TnkStyle$AdWallStyle extends TnkStyle implements Parcelable {

	public TnkStyle Header = null;

	public TnkStyle Footer = null;

	public TnkStyle Section = null;

	public TnkStyle$ItemStyle Item = null;
	
	public TnkStyle$DetailStyle Detail = null;

	public TnkStyle CloseButton = null;

	public int dividerHeight;

	public int dividerColor;

	public boolean showFooter = true;

	public boolean showProgress = true;

	public TnkStyle$AdWallStyle() {
		this.Header = new TnkStyle();
		this.Header.parent = this;
		this.Header.textSize = 16;
		this.Header.textColor = 0xFF010101;
		this.Header.height = 40;
		
		this.Footer = new TnkStyle();
		this.Footer.parent = this;
		this.Footer.textSize = 12;
		this.Footer.textColor = 0xFF868686;
		this.Footer.height = 34;
		
		this.Section = new TnkStyle();
		this.Section.parent = this;
		this.Section.textSize = 12;
		this.Section.textColor = 0xFF010101;
		
		this.Item = new TnkStyle$ItemStyle();
		this.Item.parent = this;
		
		this.Detail = new TnkStyle$DetailStyle();
		this.Detail.parent = this;

		this.CloseButton = new TnkStyle();
		this.CloseButton.parent = this;

		this.dividerHeight = 1;
		this.dividerColor = 0xFFD0D0D0;
		
		// This gives sub-styles without their own color, such as Section and CloseButton, black
		// text. Header and Footer set their own color. Any size still unset resolves to the wall's
		// 0, because the wall has no parent.
		this.textColor = 0xFF000000;

		this.showFooter = true;
		this.showProgress = true;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. The base ints come first, then Header,
	 * Footer, Section, Item, Detail and CloseButton, then the divider values and the two flags.
	 * Each parent link is restored here.
	 */
	public TnkStyle$AdWallStyle(Parcel in) {
		super(in);
		this.Header = new TnkStyle(in);
		this.Header.parent = this;

		this.Footer = new TnkStyle(in);
		this.Footer.parent = this;

		this.Section = new TnkStyle(in);
		this.Section.parent = this;
		
		this.Item = new TnkStyle$ItemStyle(in);
		this.Item.parent = this;

		this.Detail = new TnkStyle$DetailStyle(in);
		this.Detail.parent = this;

		this.CloseButton = new TnkStyle(in);
		this.CloseButton.parent = this;
		
		this.dividerHeight = in.readInt();
		this.dividerColor = in.readInt();

		// Flags travel as ints, and any value other than 1 reads as false.
		this.showFooter = (in.readInt() == 1) ? true : false;
		this.showProgress = (in.readInt() == 1) ? true : false;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Any field added here must be read at the same point in the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, 0);
		this.Header.writeToParcel(out, 0);
		this.Footer.writeToParcel(out, 0);
		this.Section.writeToParcel(out, 0);
		this.Item.writeToParcel(out, 0);
		this.Detail.writeToParcel(out, 0);
		this.CloseButton.writeToParcel(out, 0);
		
		out.writeInt(this.dividerHeight);
		out.writeInt(this.dividerColor);

		out.writeInt(this.showFooter ? 1 : 0);
		out.writeInt(this.showProgress ? 1 : 0);
	}

	public static final Parcelable.Creator<TnkStyle$AdWallStyle> CREATOR = new Parcelable.Creator<TnkStyle$AdWallStyle>() {
		public TnkStyle$AdWallStyle createFromParcel(Parcel in) {
			return new TnkStyle$AdWallStyle(in);
		}
		public TnkStyle$AdWallStyle[] newArray(int paramInt) {
			return new TnkStyle$AdWallStyle[paramInt];
		}
	};
}
