/*
 * Hosts the live camera SurfaceView with an ImageView stacked above it for a frozen captured
 * frame, both laid out to cover the preview rectangle. setCamera stores the camera's supported
 * sizes and requests layout; onMeasure picks a matching preview and picture size, surfaceCreated
 * attaches the surface, and surfaceChanged applies the sizes, sets focus and starts the preview.
 * onLayout scales the preview child to fill previewRect, centres it, and records captureRateRect,
 * the share of the child that previewRect shows, which the capture code uses to crop.
 */
package kr.co.sysavan.jellyking.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {
    public static final String             TAG             = "CameraProxy";
    public SurfaceHolder                   surfaceHolder;
    public SurfaceView                     surfaceView;
    public ImageView                       imagePreview;
    public AtomicBoolean                   flag            = new AtomicBoolean(false);
    public Bitmap                          imagePreviewBitmap = null;
    public Camera                          camera;
    public List<Size>                      supportedPreviewSizes;
    public List<Size>                      supportedPictureSizes;
    public Size                            previewSize;
    public Size                            pictureSize;
    public RectF                           previewRect;
    public RectF                           captureRateRect;
    public int                             cameraRotation  = 0;
    
    /**
     * The ImageView is added second, so it draws over the camera surface and onLayout finds the
     * two views at indices 0 and 1. previewRect is used as given, in this view's coordinates.
     */
    public CameraPreviewView(Context context, RectF previewRect) {
        super(context);
        
        this.surfaceView = new SurfaceView(context);
        addView(this.surfaceView);
        this.imagePreview = new ImageView(context);
        this.imagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.imagePreview.setScaleType(ScaleType.FIT_XY);
        addView(this.imagePreview);
        
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.previewRect = previewRect;
    }

    public RectF getCaptureRateRt() {
        return this.captureRateRect;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View childView = getChildAt(0);
            View imageView = getChildAt(1);
            
            int width = r - l;
            int height = b - t;
            
            int previewWidth = width;
            int previewHeight = height;
            // Camera preview sizes are in sensor orientation, so at 90 or 270 degrees they are
            // swapped to match the screen; before a size is chosen the view's own size stands in.
            if (this.previewSize != null) {
                previewWidth = this.previewSize.width;
                previewHeight = this.previewSize.height;
                if (this.cameraRotation == 90 || this.cameraRotation == 270) {
                    int temp = previewWidth;
                    previewWidth = previewHeight;
                    previewHeight = temp;
                }
            }
            // The larger scale makes the child cover previewRect in both directions, spilling over
            // on the other axis. E.g. preview 1280x720 at 90 degrees becomes 720x1280; a 1080x1440
            // previewRect gives sx 1.5 and sy 1.125, so both become 1.5 and the child is
            // 1080x1920.
            float sx = this.previewRect.width()/previewWidth;
            float sy = this.previewRect.height()/previewHeight;
            float s = Math.max(sx, sy);
            sx = s;
            sy = s;
            
            int scaledWidth = (int)(previewWidth * sx);
            int scaledHeight = (int)(previewHeight * sy);
            Log.i(TAG, "onLayout ori=" + previewWidth + " " + previewHeight + " -> " + scaledWidth +" " + scaledHeight);

            // Centres the scaled child on previewRect; in the example with previewRect at the
            // origin, wTop = 720 - 960 = -240, so the child extends 240 pixels above the view.
            int wLeft = (int)(this.previewRect.centerX() - scaledWidth/2);
            int wTop = (int)(this.previewRect.centerY() - scaledHeight/2);
            
            
            childView.layout(wLeft, wTop, wLeft + scaledWidth, wTop + scaledHeight);
            imageView.layout(wLeft, wTop, wLeft + scaledWidth, wTop + scaledHeight);
            
            // Records previewRect as fractions of the scaled child, used by capture cropping. In
            // the example: (0, 0.124, 1.0, 0.874). This stays null until the first layout, and
            // every layout redoes it, so a new camera's preview size is taken up.
            float capture_l = (this.previewRect.left - wLeft)/scaledWidth;
            float capture_t = (this.previewRect.top - wTop)/scaledHeight;
            float capture_r = this.previewRect.width()/scaledWidth;
            float capture_b = this.previewRect.height()/scaledHeight;
            this.captureRateRect = new RectF(capture_l,
                    capture_t,
                    capture_l + capture_r,
                    capture_t + capture_b);
        }
    }

    /**
     * Takes whatever size the parent allows and, once a camera has supplied its size lists, picks
     * the preview and picture sizes that surfaceChanged later applies to the camera.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec); 
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (this.supportedPreviewSizes != null) {
            Size[] sizes = this.chooseSizes(this.supportedPreviewSizes, this.supportedPictureSizes, width, height);
            this.previewSize = sizes[0];
            this.pictureSize = sizes[1];
            
            Log.i(TAG, "preview = " + widthMeasureSpec + " " + heightMeasureSpec + " " + this.previewSize.width + " " + this.previewSize.height);
            Log.i(TAG, "pic = " + this.pictureSize.width + " " + this.pictureSize.height);
        }
    }
    
    /**
     * Sorts both lists by area, smallest first, then tries every picture and preview pair, keeping
     * the pair whose aspect ratios differ least. A pair that only ties the best replaces it when
     * the picture's longer side is at most 1024. E.g. pictures 640x480 and 1280x960 with previews
     * 640x480 and 1280x960 all differ by 0: the 640x480 picture ends paired with preview 1280x960,
     * and the 1280x960 picture never wins.
     */
    private Size[] chooseSizes(List<Size> supportedPreviewSizes,
            List<Size> supportedPictureSizes,
            int surfaceWidth,
            int surfaceHeight) {
        if (supportedPreviewSizes == null)
            return null;
        Size[] sizes = new Size[2];
        // Starts far above any ratio difference so the first pair examined is always taken.
        float recommendRatio = 999999;
        ArrayList<Size> sortedPreviewSizeList = new ArrayList<Size>(supportedPreviewSizes); 
        ArrayList<Size> sortedPictureSizeList = new ArrayList<Size>(supportedPictureSizes); 
        // Orders by area, breaking equal areas by width, and returns 0 only for identical sizes;
        // e.g. 1600x900 and 1200x1200 both cover 1,440,000 pixels, and 1200x1200 sorts first.
        Comparator<Size> sort = new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                if (s1.width == s2.width && s1.height == s2.height)
                    return 0;
                
                if (s1.width * s1.height < s2.width * s2.height)
                    return -1;
                if (s1.width * s1.height > s2.width * s2.height)
                    return 1;
                
                if (s1.width < s2.width)
                    return -1;
                return 1;
            }
        };
        Collections.sort(sortedPreviewSizeList, sort);
        Collections.sort(sortedPictureSizeList, sort);
        for (Size pictureSize: sortedPictureSizeList) {
            float r = (float)pictureSize.width/ pictureSize.height;
            for (Size previewSize: sortedPreviewSizeList) {
                float r1 = (float)previewSize.width/previewSize.height;
                r1 = Math.abs(r - r1);
                if (r1 > recommendRatio)
                    continue;
                if (r1 == recommendRatio &&
                        Math.max(pictureSize.width, pictureSize.height) > 1024)
                    continue;
                recommendRatio = r1;
                sizes[0] = previewSize;
                sizes[1] = pictureSize;
            }
            
        }
        return sizes;
    }
    
    /**
     * A null camera only clears the field, keeping the old size lists and rotation. Otherwise it
     * reads the supported sizes and requests a layout, so onMeasure chooses sizes for this camera.
     */
    public void setCamera(Camera camera, int cameraRotation) {
        this.camera = camera;
        if (this.camera != null) {
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            supportedPictureSizes = this.camera.getParameters().getSupportedPictureSizes();
            this.cameraRotation  = cameraRotation;
            requestLayout();
        }
    }

    /**
     * The view holds the shown bitmap: the ImageView is cleared first so it never draws a recycled
     * bitmap, then the previous bitmap is recycled unless it is the same object or already
     * recycled. Passing null frees the current image.
     */
    public void setImagePreview(Bitmap bitmap) {
        this.imagePreview.setImageBitmap(null);
        if (this.imagePreviewBitmap != bitmap && this.imagePreviewBitmap != null
                && !this.imagePreviewBitmap.isRecycled()) {
            this.imagePreviewBitmap.recycle();
            this.imagePreviewBitmap = null;
            System.gc();
        }
        this.imagePreviewBitmap = bitmap;
        this.imagePreview.setImageBitmap(bitmap);
    }
    
    /**
     * Applies the sizes chosen in onMeasure, continuous-picture focus when the camera lists it,
     * and JPEG quality 80, then starts the preview. A rejected setParameters call is only logged,
     * and the preview is still started.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "surfaceChanged " + w + " " + h);
        if (this.camera != null) {
            Camera.Parameters param = this.camera.getParameters();
            
            param.setPreviewSize(this.previewSize.width, this.previewSize.height);
            param.setPictureSize(this.pictureSize.width, this.pictureSize.height);
            Set<String> focusModes = new HashSet<String>(param.getSupportedFocusModes());
            String focusMode = Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if (!TextUtils.isEmpty(focusMode) && focusModes.contains(focusMode)) {
                Log.d(TAG, "setFocusMode = " + focusMode); 
                param.setFocusMode(focusMode);
            }
            param.setJpegQuality(80);
            try {
                this.camera.setParameters(param);
            } catch (Exception e) {
                Log.e(TAG, "setParameters", e);
            }
            
            requestLayout();
            try {
                this.camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "startPreview", e);
            }
        }
    }

    /**
     * Binds the new surface to the camera so the later startPreview has a target; with no camera
     * yet nothing is bound.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }
    }

    /**
     * Stops frames when the surface goes away; the camera stays open until
     * CameraHelper.stopPreview releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }

    
}
