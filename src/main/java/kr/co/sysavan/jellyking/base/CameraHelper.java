/*
 * Drives an android.hardware.Camera preview inside a container view and turns a capture request
 * into a cropped, rotated image file. init picks the camera and a temp folder, startPreview opens
 * the camera and builds a CameraPreviewView, and orientationChecker polls the display rotation and
 * restarts the preview when it changes. capture moves state from Previewing to TakingPicture and
 * calls takePicture, whose JPEG callback decodes the frame on an AsyncTask, crops it to the
 * on-screen preview rectangle, saves it and reports through OnCameraHelperListener. The state
 * field gates capture, startPreview and switchCamera; after a capture it stays at
 * DoneTakingPicture until a caller sets Previewing again.
 */
package kr.co.sysavan.jellyking.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraHelper {
    public static final String TAG = "CameraHelper";
    public ViewGroup           container           = null;
    public Camera              camera              = null;
    public int                 cameraId;
    public CameraInfo          cameraInfo          = null;
    public ProgressDialog      progressDialog      = null;
    public OnCameraHelperListener listener              = null;
    public File                tempDir;
    public int                 cameraCount;
    public CameraPreviewView   previewView;
    public RectF               previewRect;
    /**
     * Surface rotation constant from the last updateDisplayOrientation; -1 means none computed
     * yet. orientationChecker restarts the preview when the live rotation differs from it.
     */
    public int                 lastRotation        = -1;
    /**
     * Degrees (0, 90, 180 or 270) last passed to setDisplayOrientation; takePicture reuses it to
     * swap crop axes and rotate the captured bitmap, so it must belong to the camera that took the
     * picture.
     */
    public int                 displayOrientation  = 0;
    public State               state               = State.Previewing;
    
    public static enum State { Previewing, TakingPicture, DoneTakingPicture, SavingPicture };
    
    public interface OnCameraHelperListener {
        public void onCaptureComplete(String tag, boolean success, String filepath);
    }
    
    /**
     * Encodes bm to path as PNG when the path ends in "png" and as JPEG at quality 85 otherwise.
     * It returns true only when compress ran without throwing and the stream closed cleanly; any
     * failure deletes the file so no partial image is left at path.
     */
    public static boolean writeBitmapFile(Bitmap bm, String path) {
        Log.d(TAG, "saveBitmapFile :" + path);
        OutputStream os = null;
        boolean result = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(path));
            boolean savePng = path.endsWith("png");
            bm.compress(savePng ? CompressFormat.PNG : CompressFormat.JPEG, 85, os);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (os != null) {
                // A close failure also counts as failure, since closing the buffered stream is
                // what flushes its last bytes to the file.
                try { os.close(); } catch (IOException e) { result = false; }
            }
        }
        Log.d(TAG, "saveBitmapFile finish");
        if (result == false) {
            new File(path).delete();
        }
        return result;
    }
    
    public static boolean saveBitmap(Bitmap bm, String path) {
        return writeBitmapFile(bm, path);
    }
    
    /**
     * Decodes filepath from the app's assets, through the container's Context so init must have
     * run, or from the file system; a null path or an IOException gives null. On OutOfMemoryError
     * it retries with inSampleSize raised by one (1, 2, 3 and so on), so each retry decodes a
     * smaller image, and the loop ends only on a decode result or an IOException.
     */
    public Bitmap loadBitmap(boolean isFromAssets, String filepath) {
        Bitmap bm = null;
        if (filepath != null) {
            int ratio = 1;
            for (;;) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = ratio;
                InputStream is = null;
                try {
                    if (isFromAssets) {
                        is = container.getContext().getAssets().open(filepath);
                    } else {
                        is = new FileInputStream(filepath);
                    }
                    bm = BitmapFactory.decodeStream(is, null, options);
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    break;
                } catch (OutOfMemoryError e) {
                    ratio++;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {}
                    }
                }
            }
        }
        return bm;

    }
    
    /**
     * Combines the sensor mounting angle with the current display rotation, applies the result to
     * the open camera and stores it with the rotation it came from; does nothing when no camera is
     * open. cameraInfo must describe the open camera, which startPreview fills just before calling
     * this.
     */
    public void updateDisplayOrientation() {
        if (this.camera != null) {
            WindowManager wm = (WindowManager)CameraProxy.appContext.getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            int result = 0;
            // Front camera: add the angles, then negate to undo the mirrored preview; e.g. sensor
            // 270 with display at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
            if (this.cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360; 
            } else {
                // Back camera: subtract the display angle, adding 360 so the operand stays
                // non-negative; e.g. sensor 90 with display at 270 gives (90-270+360)%360 = 180.
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            
            this.camera.setDisplayOrientation(result);
            this.lastRotation = rotation;
            this.displayOrientation = result;
        }
    }
    
    /**
     * Requests a JPEG from the open camera. retTag names a file in tempDir that is deleted first
     * and is handed back unchanged to the listener, while the image itself goes to a timestamped
     * file. It calls camera.takePicture directly, so the preview must be live; capture is the
     * state-guarded entry point.
     */
    public void takePicture(final String retTag) {
        final String filename = retTag;
        final File pictureFile = new File(this.tempDir, filename);
        pictureFile.delete();
        this.camera.takePicture(new ShutterCallback() {
            @Override
            public void onShutter() {
                // Reports state code 5 to CameraProxy at the shutter moment; the raw callback is
                // null, so only the JPEG callback below delivers image data.
                CameraProxy.notifyState(5);
            }
        }, null, new PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera1) {
                // Decoding, cropping and saving run in doInBackground; onPostExecute then updates
                // state and calls the listener.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    public String doInBackground(Void... params) {
                        if (data != null)
                            Log.d(TAG, "onPictureTaken datalen=" + data.length);
                        // Fractions of the scaled preview child that the visible preview rectangle
                        // covers, written by CameraPreviewView.onLayout.
                        RectF capture = new RectF(previewView.getCaptureRateRt());
                        float cropWidth = capture.width();
                        float cropHeight = capture.height();
                        // The JPEG is in sensor orientation, so at 90 or 270 degrees the on-screen
                        // width fraction applies to the picture's height and the height fraction
                        // to its width.
                        boolean switch_dimension = (CameraHelper.this.displayOrientation == 90 || CameraHelper.this.displayOrientation == 270);
                        if (switch_dimension) {
                            float temp = cropWidth; cropWidth = cropHeight; cropHeight = temp;
                        }
                        Bitmap pic_bm = null;
                        Bitmap crop_bm = null;
                        if (data != null) {
                            int ratio = 1;
    
                            // Starting sample size is ceil(smaller cropped side / 1024). E.g. a
                            // 4000x3000 JPEG with crop fractions 0.75 by 1.0 gives a 3000x3000
                            // crop, and (3000+1023)/1024 = 3, so inSampleSize starts at 3.
                            int reqPow = 1024;
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bounds-only decode reads the size without allocating pixels; any
                                // exception leaves ratio at 1.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                if (options.outWidth > 0) {
                                    int cropped_width = (int)(options.outWidth * cropWidth);
                                    int cropped_height = (int)(options.outHeight * cropHeight);
                                    ratio = Math.min(cropped_width, cropped_height);
                                    int pow2 = (ratio + reqPow -1) / reqPow; 
                                    ratio = Math.max(1, pow2);
                                }
                            } catch (Exception e) {}
                            
                            
                            // Decodes and allocates the output, raising inSampleSize by one and
                            // freeing what was allocated after each OutOfMemoryError. Any other
                            // exception, such as a null decode result reaching getWidth, ends the
                            // loop with crop_bm null, so no file is saved.
                            for (;;) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = ratio;
                                options.inPurgeable = false;
                                pic_bm = null;
                                crop_bm = null;
                                try {
                                    System.gc();
                                    pic_bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                    int dim_x;
                                    int dim_y;
                                    int crop_x;
                                    int crop_y;
                                    
                                    // Output size is the crop fraction of the decoded picture;
                                    // with switched dimensions the bitmap is created
                                    // height-by-width so it matches the upright on-screen crop.
                                    dim_x = (int)(pic_bm.getWidth() * cropWidth);
                                    dim_y = (int)(pic_bm.getHeight() * cropHeight);
                                    if (switch_dimension)
                                        crop_bm = Bitmap.createBitmap(dim_y, dim_x, Bitmap.Config.ARGB_8888);
                                    else
                                        crop_bm = Bitmap.createBitmap(dim_x, dim_y, Bitmap.Config.ARGB_8888);
                                    
                                    crop_x = dim_x;
                                    crop_y = dim_y;
                                    Log.d(TAG, String.format("crop = %d %d", crop_x, crop_y));
                                    break;
                                } catch (OutOfMemoryError e) {
                                    ratio++;
                                    if (crop_bm != null) crop_bm.recycle();
                                    if (pic_bm != null) pic_bm.recycle();
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }
                        
                        // The full decoded frame becomes the frozen preview image and the camera
                        // is released, both on CameraProxy.handler. previewView keeps pic_bm and
                        // recycles it when replaced, so it is not recycled in this method.
                        final Bitmap previewBitmap = pic_bm;
                        CameraProxy.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                previewView.setImagePreview(previewBitmap);
                                stopPreview();
                            }
                        });
                        
                        if (crop_bm != null && pic_bm != null) {
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                            
                            Canvas canvas = new Canvas(crop_bm);
                            
                            // dim_x and dim_y are the picture's size after rotation, the frame in
                            // which the capture fractions are expressed.
                            int dim_x = pic_bm.getWidth();
                            int dim_y = pic_bm.getHeight();
                            if (switch_dimension) {
                                int temp = dim_y; dim_y = dim_x; dim_x = temp;
                            }
                            int crop_x = (int)(dim_x * capture.left);
                            int crop_y = (int)(dim_y * capture.top);
                            RectF r1 = new RectF(crop_x, crop_y, dim_x * capture.right, dim_y * capture.bottom);
                            RectF r2 = new RectF(0, 0, crop_bm.getWidth(), crop_bm.getHeight());
                            
                            // Each pre- call applies before those already set, so a point is first
                            // mirrored (front camera), then shifted to put the picture centre at
                            // the origin, rotated by displayOrientation, shifted to the centre of
                            // the rotated dim_x by dim_y frame, and finally the crop rectangle r1
                            // is stretched onto the whole output r2.
                            Matrix transform = new Matrix();
                            transform.setRectToRect(r1, r2, Matrix.ScaleToFit.FILL);
                            
                            transform.preTranslate(dim_x /2, dim_y /2);
                            transform.preRotate(CameraHelper.this.displayOrientation);
                            transform.preTranslate(-pic_bm.getWidth() /2, -pic_bm.getHeight() /2);
                            
                            if (CameraHelper.this.cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                                // Mirrors about the picture's vertical centre line so the saved
                                // front-camera image matches the mirrored preview.
                                transform.preScale(-1, 1, pic_bm.getWidth() / 2.0f, 0);
                            }
                            canvas.drawBitmap(pic_bm, transform, paint);
                        }
                        // tempFile becomes null when there is no cropped bitmap or the write
                        // fails, which onPostExecute reports as failure with an empty path.
                        String tempFile = String.format("aniphoto_%d.jpg", System.currentTimeMillis());
                        tempFile = new File(CameraHelper.this.tempDir, tempFile).getAbsolutePath();
                        if (!(crop_bm != null 
                                && CameraHelper.saveBitmap(crop_bm, tempFile))) {
                            tempFile = null;
                        }
                        // Only crop_bm is recycled here; pic_bm is now held by previewView.
                        if (crop_bm != null) crop_bm.recycle();
                        System.gc();
                        return tempFile;
                    }
                    @Override
                    public void onPostExecute(String result) {
                        boolean success = false;
                        // The state is set even without a listener, so capture and startPreview
                        // stay blocked until a caller sets Previewing.
                        setState(State.DoneTakingPicture);
                        if (listener != null) {
                            success = (result != null);
                            listener.onCaptureComplete(retTag,
                                    success,
                                    success? result: "");
                        }
                    }
                }.execute();
            }
        });
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Ignored unless previewing, which blocks a second capture while one is in flight. A null or
     * empty tag becomes "tempSavedCamera.jpg".
     */
    public void capture(String retTag) {
        if (this.state != State.Previewing)
            return;
        
        CameraProxy.notifyState(4);
        setState(State.TakingPicture);
        if (TextUtils.isEmpty(retTag)) {
            retTag = "tempSavedCamera.jpg";
        }
        takePicture(retTag);
    }

    /**
     * Only acts in Previewing state and needs init first. It replaces any previous preview view,
     * dropping its frozen image, opens the chosen camera, sets the display orientation and hands
     * the camera to the view, whose surface callbacks start the frames. Posting orientationChecker
     * starts rotation polling.
     */
    public void startPreview() {
        if (this.state == State.Previewing) {
            if (this.previewView != null)
                this.previewView.setImagePreview(null);
            this.previewView = new CameraPreviewView(CameraProxy.appContext, this.previewRect);
            this.container.removeAllViews();
            this.container.addView(this.previewView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            CameraProxy.notifyState(2);
            this.camera = Camera.open(cameraId);
            
            this.cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            updateDisplayOrientation();
            this.previewView.setCamera(camera, this.displayOrientation);
            CameraProxy.notifyState(3);
            CameraProxy.handler.post(this.orientationChecker);
        }
    }
    
    /**
     * Detaches the camera from the view before stopping and releasing it, and clears the field so
     * later calls skip the release; the state code is reported even when no camera is open.
     */
    public void stopPreview() {
        CameraProxy.notifyState(1);
        if (this.camera != null) {
            this.previewView.setCamera(null, 0);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }
    
    /**
     * Cycles to the next camera id by a full stop and start, e.g. with 2 cameras id 1 becomes
     * (1+1)%2 = 0. It does nothing with a single camera or outside Previewing.
     */
    public void switchCamera() {
        if (this.cameraCount == 1) return;
        if (this.state == State.Previewing) {
            stopPreview();
            this.cameraId = (this.cameraId+1) % this.cameraCount;
            startPreview();
        }
    }
    
    /**
     * Must run before startPreview. It picks the first front camera when isPrimary is true and the
     * first back camera otherwise, keeping id 0 when none matches, and creates a temp_camera
     * folder under the app's files dir for captures.
     */
    public void init(ViewGroup container, RectF preview_rect, boolean isPrimary, OnCameraHelperListener listener) {
        this.container = container;
        this.listener = listener;
        this.previewRect = new RectF(preview_rect);
        this.cameraCount = Camera.getNumberOfCameras();
        this.cameraId = 0;
        for (int i = 0; i < this.cameraCount; ++i) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if ((cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT && isPrimary)
                    ||
                (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK && !isPrimary)) {
                this.cameraId = i;
                break;
            }
        }
        this.setState(State.Previewing);
        this.tempDir = new File(this.container.getContext().getFilesDir(), "temp_camera");
        this.tempDir.mkdirs();
    }
    
    public void relayOnPause() {
        stopPreview();
    }
    
    public void relayOnResume() {
        Log.i(TAG, "onResume()");
        startPreview();
    }

    /**
     * Clears and recycles the frozen image; the camera is left to stopPreview.
     */
    public void release() {
        if (this.previewView != null)
            this.previewView.setImagePreview(null);
    }

    /**
     * Polls every 300 ms while previewing with an open camera. On a rotation change it restarts
     * the preview instead of rescheduling, since startPreview posts this checker again; once the
     * state leaves Previewing or the camera is released, polling stops until the next
     * startPreview.
     */
    public Runnable                orientationChecker  = new Runnable() {
        @Override
        public void run() {
            if (CameraHelper.this.state == State.Previewing && CameraHelper.this.camera != null) {
                WindowManager wm = (WindowManager)CameraProxy.appContext.getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();
                if (rotation != CameraHelper.this.lastRotation) {
                    CameraHelper.this.stopPreview();
                    CameraHelper.this.startPreview();
                } else {
                    CameraProxy.handler.postDelayed(this, 300);
                }
            }
        }
    };
}
