package com.tnkfactory.ad;

import android.os.Parcel;

/**
 * One list row's style. Title, Subtitle and Tag point to the item, and the item points to its
 * container.
 */
public class TnkStyle$ItemStyle extends TnkStyle {

	public TnkStyle Title = null;

	public TnkStyle Subtitle = null;
	
	public TnkStyle$TagStyle Tag = null;
	
	public int badgeNewDrawable = 0;
	
	public int badgeBestDrawable = 0;
	
	public int backgroundStripe = 0;
	
	public int backgroundColorStripe;

	public TnkStyle$ItemStyle() {
		super();
		
		this.height = 79;
		this.backgroundColor = 0xFFFFFFFF;

		this.Title = new TnkStyle();
		this.Title.parent = this;
		this.Title.textSize = 14;
		this.Title.textColor = 0xFF010101;

		this.Subtitle = new TnkStyle();
		this.Subtitle.parent = this;
		this.Subtitle.textSize = 10;
		this.Subtitle.textColor = 0xFF868686;
		
		this.Tag = new TnkStyle$TagStyle();
		this.Tag.parent = this;
		// This size applies to Tag itself only. Free, Paid, Web and Confirm each set 12, so they
		// never fall back to it.
		this.Tag.textSize = 10;

		this.badgeNewDrawable = 0; 
		this.badgeBestDrawable = 0; 
		
		this.backgroundStripe = 0;
		this.backgroundColorStripe = 0;
	}

	/**
	 * Reads the base ints, then Title, Subtitle and Tag, then the two badge ints and the two
	 * stripe ints. This must stay in step with writeToParcel.
	 */
	public TnkStyle$ItemStyle(Parcel in) {
		super(in);
		this.Title = new TnkStyle(in);
		this.Title.parent = this;

		this.Subtitle = new TnkStyle(in);
		this.Subtitle.parent = this;

		this.Tag = new TnkStyle$TagStyle(in);
		this.Tag.parent = this;
		
		this.badgeNewDrawable = in.readInt();
		this.badgeBestDrawable = in.readInt();
		
		this.backgroundStripe = in.readInt();
		this.backgroundColorStripe = in.readInt();
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, 0);
		this.Title.writeToParcel(out, 0);
		this.Subtitle.writeToParcel(out, 0);
		this.Tag.writeToParcel(out, 0);
		
		out.writeInt(this.badgeNewDrawable);
		out.writeInt(this.badgeBestDrawable);
		
		out.writeInt(this.backgroundStripe);
		out.writeInt(this.backgroundColorStripe);
	}

}
