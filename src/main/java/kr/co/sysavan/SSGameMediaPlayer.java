/*
 * Plays a movie in a SurfaceView laid over a parent FrameLayout and reports play and stop events
 * to native code. Public calls store their inputs in static fields and post a PlayerCommand to
 * mHandler, whose thread does the view and player work in the matching Internal method. Events are
 * handed to mQueueMessage, which runs the native callback. setLayoutParent, setActivity and
 * setQueueMessage must be called before initPlayer, and initPlayer before playMovie, since
 * playMovieInternal uses the player that initPlayerInternal creates.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

public class SSGameMediaPlayer {
	public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage { }
	public static View mLayoutParent;
	public static Activity mActivity;
	public static SurfaceView mSvMovie;
	public static SSMoviePlayer mMoviePlayer;
	public static CommonGLQueueMessage mQueueMessage;
	public static AssetFileDescriptor mAfd;
	public static String mUrl = "";
	public static boolean mFromAsset;

	public static native void onSSGameMediaPlayerPlayState(final int state);

	public static void setLayoutParent(final View layout) {
		mLayoutParent = layout;
	}

	public static void setActivity(final Activity act) {
		mActivity = act;
	}

	public static enum PlayerCommand {InitPlayer, PlayMovie, ReleasePlayer };
	public static boolean mBGMode;
	/**
	 * Built with no Looper argument, so it binds to the thread that first loads this class;
	 * msg.what must be a PlayerCommand ordinal or the lookup throws.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final PlayerCommand action = PlayerCommand.values()[msg.what];
			switch (action) {
				case InitPlayer: {
					initPlayerInternal();
				} break;

				case PlayMovie: {
					playMovieInternal();
				} break;

				case ReleasePlayer: {
					releasePlayerInternal();
				} break;
			}
		}
	};

	public static void setQueueMessage(final CommonGLQueueMessage queue) {
		mQueueMessage = queue;
	}

	public static void initPlayer(final boolean bVideo) {
		// Without a parent or activity the command is dropped silently, so the setters must run
		// first.
		if (mLayoutParent == null) return;
		if (mActivity == null) return;

		mBGMode = bVideo;
		mHandler.sendEmptyMessage(PlayerCommand.InitPlayer.ordinal());
	}

	public static void initPlayerInternal() {
		// Releasing first lets initPlayer be called again without leaving an older surface or
		// player attached.
		releasePlayerInternal();

		// The parent must be a FrameLayout or the cast throws ClassCastException; the new surface
		// fills it and is added after its existing children, so it draws on top.
		final FrameLayout layoutParent = (FrameLayout)mLayoutParent;
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		mSvMovie = new SurfaceView(mActivity);
		mSvMovie.setLayoutParams(params);
		layoutParent.addView(mSvMovie);
		mMoviePlayer = new SSMoviePlayer(mActivity, mSvMovie);
	}

	public static void playMovie(String url, boolean fromAsset) {
		// Both values are read later on the handler thread, so a second call before the first is
		// handled makes both queued messages play the latest movie.
		mUrl = url;
		mFromAsset = fromAsset;
		mHandler.sendEmptyMessage(PlayerCommand.PlayMovie.ordinal());
	}

	public static void playMovieInternal() {
		// play states are reported to native code as ordinal + 1
		if (mFromAsset) {
			try {
			// The player keeps its own copy of the descriptor, so the one of an earlier movie is
			// closed here.
			if (mAfd != null) mAfd.close();
			mAfd = mActivity.getResources().getAssets().openFd(mUrl);
			mMoviePlayer.play(mAfd);
			mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {	
							onSSGameMediaPlayerPlayState(SSGameMediaPlayer.EventState.EventStatePlay.ordinal()+1);				
						}
					});
				}
			});
			} catch (Exception e) {
				// A missing asset or player is reported as a stop.
				Log.e("SSGameMediaPlayer", "", e);
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						onSSGameMediaPlayerPlayState(SSGameMediaPlayer.EventState.EventStateStop.ordinal()+1);
					}
				});
			}
		} else {
			// Streamed movies report Play on every buffering update, so native code can receive it
			// many times for one movie.
			mMoviePlayer.play(mUrl);
			mMoviePlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer paramMediaPlayer, int paramInt) {
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {	
							onSSGameMediaPlayerPlayState(SSGameMediaPlayer.EventState.EventStatePlay.ordinal()+1);				
						}
					});
				}
			});
		}
		// The completion listener reports Stop when a movie ends, whether it came from an asset or
		// a URL.
		if (mMoviePlayer != null) {
			mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {	
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {	
							onSSGameMediaPlayerPlayState(SSGameMediaPlayer.EventState.EventStateStop.ordinal()+1);				
						}
					});
				}
			});
		}
	}

	public static void releasePlayer() {
		mHandler.sendEmptyMessage(PlayerCommand.ReleasePlayer.ordinal());
	}

	public static void releasePlayerInternal() {

		// Each resource is closed or released and its field set to null, so a repeated call finds
		// nothing left to do.
		if (mAfd != null) {
			try {
				mAfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAfd = null;
		}

		if (mSvMovie != null) {
			final FrameLayout mainLayout = (FrameLayout)mLayoutParent;
			mainLayout.removeView(mSvMovie);
			mSvMovie = null;
		}

		if (mMoviePlayer != null) {
			mMoviePlayer.release();
			mMoviePlayer = null;
		}
	}

	/**
	 * Sent to native code as ordinal + 1: Play is 1, Pause 2, Resume 3, Stop 4; this class sends
	 * only Play and Stop.
	 */
	public static enum EventState {EventStatePlay, EventStatePause, EventStateResume, EventStateStop,};
}
