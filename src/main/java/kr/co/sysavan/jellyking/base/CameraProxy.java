/*
 * Acts as a static bridge between native game code and a single CameraHelper that shows a camera
 * preview inside a placeholder view. Calls from native code are posted to a main-thread handler,
 * where the helper is created, used and released. Results travel back through queueMessage, whose
 * runnables call the native notify methods. setPlaceHolder and setQueueMessage must run before
 * initCamera and before any result arrives. After that, capture, switchFace and the relay methods
 * act on the helper until endCamera clears it.
 */
package kr.co.sysavan.jellyking.base;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CameraProxy {
	public static final String TAG = "CameraProxy";
	
	/**
	 * State codes that notifyState hands unchanged to nativeNotifyOnCameraProxyState.
	 */
	public static final int STATE_PREVIEW = 1;
	public static final int STATE_CAPTURING = 2;
	public static final int STATE_SWITCHED = 3;
	public static final int STATE_CLOSED = 4;
	public static final int STATE_ERROR = 5;
	
	/**
	 * registerToPhotoAlbum reports STATUS_SUCCESS when the media scanner returns a Uri, and
	 * STATUS_FAILURE when it does not.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_FAILURE = 2;
	
	/**
	 * Held weakly, so get() can return null once the view is gone. initCamera dereferences it
	 * without a check.
	 */
	public static WeakReference<ViewGroup> placeHolder = new WeakReference<ViewGroup>(null);
	public static CommonGLQueueMessage queueMessage = null;
	/**
	 * Bound to the main looper, so every posted runnable in this class runs on the UI thread,
	 * whichever thread called.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper());
	public static Context appContext = null;
	public static CameraHelper cameraHelper;
	
	public static RectF previewRect;
	
	/**
	 * Written by initCamera before it posts, so the posted runnable reads the value that call
	 * passed in.
	 */
	public static boolean mirrored = false;
	
    public static native void nativeNotifyOnCameraProxyCaptureComplete(String fileName, boolean succeeded, String sparts);
    public static native void nativeNotifyOnCameraProxyState(int state); 
    public static native void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(String fileName, int status); 
	
	public static CameraHelper getCameraHelper() {
		return cameraHelper;
	}
	public static CameraHelper setCameraHelper(CameraHelper cameraHelper) {
		CameraProxy.cameraHelper = cameraHelper;
		return cameraHelper;
	}

	/**
	 * Throws if setQueueMessage has not been called, because queueMessage is used without a null
	 * check.
	 */
	public static void notifyState(final int state) {
		queueMessage.run(new Runnable() {
			
			@Override
			public void run() {
				nativeNotifyOnCameraProxyState(state);
			}
		});
		
	}
	public static WeakReference<ViewGroup> getPlaceHolder() {
		return placeHolder;
	}
	public static CommonGLQueueMessage getQueueMessage() {
		return queueMessage;
	}
	/**
	 * Does nothing when no helper is set. The capture itself runs later, on the main thread, and is
	 * skipped if endCamera has cleared the helper by then.
	 */
	public static void capture(final String fileName) {
		if(cameraHelper != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					if(getCameraHelper() != null)
						getCameraHelper().capture(fileName);
				}
			});
		}
	}
	
	/**
	 * The surface format is set back to opaque even when no helper exists. Teardown order matters:
	 * the preview stops before release, and the helper is cleared before the placeholder's views
	 * are removed.
	 */
	public static void endCamera() {
    	handler.post(new Runnable() {				
			@Override
			public void run() {
				Cocos2dxGLSurfaceView.setFormatOpaque();
				if(getCameraHelper() != null) {
					getCameraHelper().stopPreview();
					getCameraHelper().release();
					setCameraHelper(null);
					ViewGroup vg = getPlaceHolder().get();
					if(vg != null) {
						vg.removeAllViews();
					}
				}
				
			}
		});   	
	}

	/**
	 * Returns the absolute path of the shared public DCIM directory.
	 */
	public static String getWritablePath() {
		File f = Environment.getExternalStoragePublicDirectory(
            		Environment.DIRECTORY_DCIM);
		return f.getAbsolutePath();
	}

	/**
	 * x, y, w and h are fractions of the placeholder's size. On an 800x600 placeholder, x=0.25 and
	 * w=0.5 give left 200 and right 600. The placeholder must be set and still alive. A mirrored
	 * camera is the front one. The preview starts on the main thread.
	 */
	public static void initCamera(float x, float y, float w, float h,
			boolean mirrored) {
		// Read on the calling thread, so the view must already be laid out. With a width or height
		// of 0, the preview rectangle is empty.
		final ViewGroup leftView = placeHolder.get();
		previewRect = new RectF(x * leftView.getWidth(), y * leftView.getHeight(), (x + w) * leftView.getWidth(), 
				(y + h) * leftView.getHeight());
		CameraProxy.mirrored = mirrored;
		handler.post(new Runnable() {
			@Override
			public void run() {
				CameraHelper helper = new CameraHelper();
				// The helper's capture callback is forwarded as-is: tag, success flag and file
				// path go to native code through queueMessage.
				helper.init(leftView, previewRect, CameraProxy.mirrored, new CameraHelper.OnCameraHelperListener() {
					@Override
					public void onCaptureComplete(final String tag, final boolean success, final String filepath) {
						queueMessage.run(new Runnable() {
							@Override
							public void run() {
								nativeNotifyOnCameraProxyCaptureComplete(tag, success, filepath);
							}
						});
					}
				});
				setCameraHelper(helper);
				// Called after setCameraHelper so the null check in relayOnResume passes. The
				// surface turns translucent and the helper resumes.
				relayOnResume();
			}
		});
	}
	/**
	 * Scans one file so the system media store picks it up. The path reported to native code is
	 * the one the scanner gives back, and success means the scanner returned a non-null Uri.
	 */
	public static void registerToPhotoAlbum(final String fileName) {
		handler.post(new Runnable() {				
			@Override
			public void run() {
				MediaScannerConnection.scanFile(appContext, new String[]{fileName},
	                    null, new MediaScannerConnection.OnScanCompletedListener() {
	                       
						@Override
						public void onScanCompleted(final String path, Uri uri) {
				       final boolean success = (uri != null);
			       	   queueMessage.run(new Runnable() {
			        		   
			        		   @Override
			        		   public void run() {
			        			   nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path, success ? STATUS_SUCCESS : STATUS_FAILURE);
			        		   }
			        	   });					
						}
	                                                
	                });				

			}
		});
	}
	/**
	 * Runs on the caller's thread, unlike the posted methods, and does nothing while no helper is
	 * set.
	 */
	public static void relayOnPause() {
		
		if(cameraHelper != null) {
				cameraHelper.relayOnPause();
		}    	
		
	}
	
	public static void relayOnResume() {
		if(cameraHelper != null) {
				// Paired with setFormatOpaque in endCamera: the translucent format is applied only
				// when a helper exists to resume.
				Cocos2dxGLSurfaceView.setFormatTranslucent();
				cameraHelper.relayOnResume();
		}    	
	}

	/**
	 * Passing null clears the reference but keeps the previous appContext.
	 */
	public static void setPlaceHolder(ViewGroup placeHolder) {
		CameraProxy.placeHolder = new WeakReference<ViewGroup>(placeHolder);
		if(placeHolder != null) {
			appContext = placeHolder.getContext().getApplicationContext();
		}
	}


	public static void setQueueMessage(CommonGLQueueMessage queueMessageObj) {
		CameraProxy.queueMessage = queueMessageObj;
	}


	/**
	 * The null check runs before posting. The posted runnable calls getCameraHelper() again
	 * without checking it.
	 */
	public static void switchFace() {
		if(cameraHelper != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					getCameraHelper().switchCamera();
				}
			});
		}		
	}
}
