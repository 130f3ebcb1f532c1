/*
 * Builds a transparent popup layout that stretches a bitmap to fill it and sizes itself to fit the
 * screen at 95%. The constructor computes the fit scale before building the view, because
 * setupView and addClickArea both multiply by it. addClickArea places invisible clickable views
 * over regions given in bitmap pixels, so those regions match the drawn image.
 */
package app.ui.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.files.DebugLog;

@SuppressLint("ViewConstructor")
public class ImagePopupView extends RelativeLayout {
    public final static String TAG = "DefaultImagePopupView";

    public final static float SCALE_FACTOR = 0.95f;
    public float scale;

    public ImagePopupView(Context context, Bitmap image) {
        super(context);
        scale = computeScale(image);

        setupView(image);
    }

    /**
     * The smaller of the width and height ratios makes the whole bitmap fit, e.g. a 1080x1920
     * screen and a 600x800 bitmap give 1.8 and 2.4, so 1.8. If anything throws, the error is
     * logged and the scale stays 1.0.
     */
    private float computeScale(Bitmap image) {
        float scale = 1.0f;
        try {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point sizePoint = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                display.getSize(sizePoint);
            else {
                sizePoint.x = display.getWidth();
                sizePoint.y = display.getHeight();
            }

            float scaleX = (float)sizePoint.x / image.getWidth();
            float scaleY = (float)sizePoint.y / image.getHeight();
            scale = Math.min(scaleX, scaleY);
        } catch (Exception e) {
            DebugLog.error(TAG, e.toString());
        }

        return scale;
    }

    private void setupView(Bitmap image) {
        setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(image);
        // FIT_XY stretches the bitmap to whatever size this layout gets, so the size set below
        // decides how the image is drawn.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, layoutParams);

        // With scale 1.8 the 600x800 bitmap gets 600*1.8*0.95 = 1026 by 1368 px, with the int
        // casts truncating any fraction.
        LayoutParams imageViewLayoutParams = new LayoutParams(
                (int)(image.getWidth() * scale * SCALE_FACTOR),
                (int)(image.getHeight() * scale * SCALE_FACTOR));
        setLayoutParams(imageViewLayoutParams);
    }

    /**
     * The added view has no background, so it is invisible and only catches clicks over its
     * region.
     */
    public void addClickArea(Rect area, OnClickListener onClickListener) {
        View clickArea = new View(getContext());
        clickArea.setOnClickListener(onClickListener);

        // Converts bitmap coordinates to view pixels in place, so the caller's Rect is changed.
        // The image is drawn at scale times SCALE_FACTOR, and the int fields truncate, so left
        // 101 at 1.6 becomes 153.
        area.left *= scale * SCALE_FACTOR;
        area.top *= scale * SCALE_FACTOR;
        area.right *= scale * SCALE_FACTOR;
        area.bottom *= scale * SCALE_FACTOR;
        // Width and height come from the scaled edges, e.g. left 101 and right 201 at 1.6 become
        // 153 and 321, a width of 168; reusing the same Rect for another call scales it a second
        // time.
        final LayoutParams layoutParams = new LayoutParams(area.width(), area.height());
        layoutParams.leftMargin = area.left;
        layoutParams.topMargin = area.top;

        addView(clickArea, layoutParams);
    }
}
