/*
 * Holds the look of ad views as trees of style objects, where each node keeps a drawable id,
 * colors, text size and height, and child styles point back through parent to the container that
 * built them. applyTextStyle and applyBackground push one node onto Android views, and an unset
 * text color or size falls back up the parent chain. The static AdWall and AdInterstitial roots
 * hold the shared defaults, and clear() rebuilds them. An AdWallStyle tree travels as a
 * Parcelable: each writeToParcel writes its own fields and then its children in a fixed order, and
 * each Parcel constructor reads them back in exactly that order.
 */
package com.tnkfactory.ad;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TnkStyle {

    /**
     * Static and null until assigned; nothing in this class reads it.
     */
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

    /**
     * Shared, mutable root for ad wall styles; clear() replaces the object, so references taken
     * earlier keep the old settings.
     */
    public static AdWallStyle AdWall = new AdWallStyle();

    public static AdInterstitialStyle AdInterstitial = new AdInterstitialStyle();

    /**
     * Restores defaults by building new root objects rather than resetting fields, so
     * customisations made on the old objects vanish from the statics while holders of the old
     * references still see them.
     */
    public static void clear() {
        AdWall = new AdWallStyle();
        AdInterstitial = new AdInterstitialStyle();
    }

    /**
     * Containing style used as the fallback by applyTextStyle; null marks a root. It is never
     * written to a parcel, so each Parcel constructor here sets it again on the children it
     * builds.
     */
    public TnkStyle parent = null;

    public TnkStyle() {
    }

    /**
     * Reads exactly the five ints writeToParcel writes, in the same order; subclasses call this
     * first and then read their own data, so the base fields always lead each node's section of
     * the stream.
     */
    public TnkStyle(Parcel in) {
        background = in.readInt();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        textSize = in.readInt();
        height = in.readInt();
    }

    /**
     * Drawable resource id; a nonzero value wins over backgroundColor in applyBackground.
     */
    public int background = 0;

    /**
     * Color int where 0 counts as unset, so a fully transparent color cannot be applied through
     * applyBackground.
     */
    public int backgroundColor = 0;

    /**
     * 0 means unset and starts the parent lookup in applyTextStyle.
     */
    public int textColor = 0;

    /**
     * Size in dip; zero or negative means unset for applyTextStyle.
     */
    public int textSize = 0;

    public int height = -2;
    
    // Unset values are inherited from the nearest parent style that defines them
    public final void applyTextStyle(TextView view) {
        // Walks up until a nonzero color or the root is found, and the root's value is used even
        // when it is 0. Example: an AdWallStyle's CloseButton has textColor 0, so the walk stops
        // at that AdWallStyle and applies its textColor.
        TnkStyle w = this;
        while (w.parent != null && w.textColor == 0)
            w = w.parent;
        view.setTextColor(w.textColor);
        
        // Size uses its own walk, so color and size can come from different ancestors. For the
        // same CloseButton the AdWallStyle also has textSize 0 and no parent, so setTextSize
        // receives 0.
        w = this;
        while (w.parent != null && w.textSize <= 0)
            w = w.parent;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, w.textSize);
    }

    public final boolean applyBackground(View view) {
        // Does not consult parent: a drawable resource comes first, then a nonzero color.
        // Returning false tells the caller that nothing was applied, so it can keep or supply its
        // own background.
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
     * flags is ignored, and every subclass passes 0 upward; the field order must match the Parcel
     * constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(background);
        out.writeInt(backgroundColor);
        out.writeInt(textColor);
        out.writeInt(textSize);
        out.writeInt(height);
    }

    /**
     * Root of the ad wall style tree and the only class here that implements Parcelable, so a
     * whole wall style tree is sent as one parcel.
     */
    public static class AdWallStyle extends TnkStyle implements Parcelable {

        public TnkStyle Header = null;

        public TnkStyle Footer = null;

        public TnkStyle Section = null;

        public ItemStyle Item = null;

        public DetailStyle Detail = null;

        public TnkStyle CloseButton = null;

        public int dividerHeight;

        public int dividerColor;

        public boolean showFooter = true;

        public boolean showProgress = true;

        /**
         * Each child gets this object as its parent, so child text values left at 0, such as
         * CloseButton's color, fall back to the wall's own textColor set below.
         */
        public AdWallStyle() {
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

            this.Item = new ItemStyle();
            this.Item.parent = this;

            this.Detail = new DetailStyle();
            this.Detail.parent = this;

            this.CloseButton = new TnkStyle();
            this.CloseButton.parent = this;

            this.dividerHeight = 1;
            this.dividerColor = 0xFFD0D0D0;

            this.textColor = 0xFF000000;

            this.showFooter = true;
            this.showProgress = true;
        }

        /**
         * Reads the data in the order writeToParcel emits it: base fields, Header, Footer,
         * Section, Item, Detail, CloseButton, the divider values, then the two flags. Changing one
         * side without the other misaligns every later read.
         */
        public AdWallStyle(Parcel in) {
            super(in);
            this.Header = new TnkStyle(in);
            this.Header.parent = this;

            this.Footer = new TnkStyle(in);
            this.Footer.parent = this;

            this.Section = new TnkStyle(in);
            this.Section.parent = this;

            this.Item = new ItemStyle(in);
            this.Item.parent = this;

            this.Detail = new DetailStyle(in);
            this.Detail.parent = this;

            this.CloseButton = new TnkStyle(in);
            this.CloseButton.parent = this;

            this.dividerHeight = in.readInt();
            this.dividerColor = in.readInt();

            // Flags are stored as ints, and only 1 reads back as true.
            this.showFooter = (in.readInt() == 1) ? true : false;
            this.showProgress = (in.readInt() == 1) ? true : false;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Ignores flags and passes 0 to every child.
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

        /**
         * Lets Android rebuild an AdWallStyle from a parcel through the Parcel constructor.
         */
        public static final Parcelable.Creator<AdWallStyle> CREATOR = new Parcelable.Creator<AdWallStyle>() {
            public AdWallStyle createFromParcel(Parcel in) {
                return new AdWallStyle(in);
            }
            public AdWallStyle[] newArray(int size) {
                return new AdWallStyle[size];
            }
        };
    }

    public static class BodyStyle extends TnkStyle {

        public TagStyle Tag = null;

        public BodyStyle() {
            super();

            this.height = 79;

            this.textSize = 13;
            this.textColor = 0xFF010101;

            // The Tag gets a size but no text color, so applyTextStyle resolves its color from
            // this body's textColor.
            this.Tag = new TagStyle();
            this.Tag.parent = this;
            this.Tag.textSize = 12;
        }

        /**
         * Expects the parcel to hold the base fields immediately followed by a full TagStyle, as
         * writeToParcel writes them.
         */
        public BodyStyle(Parcel in) {
            super(in);
            this.Tag = new TagStyle(in);
            this.Tag.parent = this;
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, 0);
            this.Tag.writeToParcel(out, 0);
        }

    }

    public static class DialogStyle extends TnkStyle {

        public ItemStyle Header = null;

        public TnkStyle Body = null;

        public TnkStyle Button = null;

        public TnkStyle CancelButton = null;

        public TnkStyle Highlight = null;

        public TnkStyle Detail = null;

        /**
         * Header is an ItemStyle, so its Title and Subtitle already exist and only their colors
         * are overridden. Body sets no text values, so applyTextStyle takes them from this dialog,
         * whose color and size the constructor leaves at 0.
         */
        public DialogStyle() {
            super();
            this.backgroundColor = 0xffECECEC;
            this.Header = new ItemStyle();
            this.Header.backgroundColor = 0xff000000;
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
         * Writes Header in ItemStyle's longer layout, then the five plain children at five ints
         * each.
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

    public static class FooterStyle extends TnkStyle {

        public TnkStyle ConfirmButton = null;

        public TnkStyle CancelButton = null;

        /**
         * Both buttons carry an explicit color and a positive size, so applyTextStyle never falls
         * back to this footer for them.
         */
        public FooterStyle() {
            super();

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
         * Reads ConfirmButton before CancelButton, matching writeToParcel.
         */
        public FooterStyle(Parcel in) {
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

    public static class HeaderStyle extends TnkStyle {

        public TnkStyle Title = null;

        public TnkStyle Subtitle = null;

        /**
         * Title and Subtitle set both color and size, so their text never falls back to the
         * header.
         */
        public HeaderStyle() {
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

        public HeaderStyle(Parcel in) {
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

    public static class ItemStyle extends TnkStyle {

        public TnkStyle Title = null;

        public TnkStyle Subtitle = null;

        public TagStyle Tag = null;

        public int badgeNewDrawable = 0;

        public int badgeBestDrawable = 0;

        /**
         * The stripe values start at 0 and are carried through parcels after the two badge ids.
         */
        public int backgroundStripe = 0;

        public int backgroundColorStripe;

        public ItemStyle() {
            super();

            // Unlike the base style, a fresh item has a nonzero backgroundColor, so
            // applyBackground returns true for it.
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

            this.Tag = new TagStyle();
            this.Tag.parent = this;
            // The Tag has no text color of its own, and neither has this item. Inside an
            // AdWallStyle the lookup therefore goes Tag, then Item, then the wall's textColor.
            this.Tag.textSize = 10;

            this.badgeNewDrawable = 0; 
            this.badgeBestDrawable = 0; 

            this.backgroundStripe = 0;
            this.backgroundColorStripe = 0;
        }

        /**
         * Order: base fields, Title, Subtitle, Tag, the two badge ids, then the two stripe values.
         */
        public ItemStyle(Parcel in) {
            super(in);
            this.Title = new TnkStyle(in);
            this.Title.parent = this;

            this.Subtitle = new TnkStyle(in);
            this.Subtitle.parent = this;

            this.Tag = new TagStyle(in);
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

    public static class TagStyle extends TnkStyle {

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

        /**
         * Stored apart from the base fields, after the four child styles.
         */
        public int width = -2;

        /**
         * 포인트 포맷
         */
        public String pointLabelFormat = null;

        public String confirmLabelFormat = null;

        /**
         * Each child's color comes from ColorPalette at the same index that getStyleByIndex later
         * uses to return that child, so index 0 pairs Free with palette entry 0, and so on.
         */
        public TagStyle() {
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
            // Width and height both start at 46. Height travels with the base fields, while width
            // is stored after the children.
            this.width = 46;
            this.height = 46;

            this.pointLabelFormat = null;
            this.confirmLabelFormat = null;
        }

        /**
         * Width and then the two strings are read last, in the same order writeToParcel writes
         * them.
         */
        public TagStyle(Parcel in) {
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
         * Maps 0 to Free, 1 to Paid, 2 to Web and 3 to Confirm. Any other index, negatives
         * included, returns null, so callers must check the result.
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
         * Order must stay: base fields, Free, Paid, Web, Confirm, width, then the two format
         * strings, which may be null.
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
}
