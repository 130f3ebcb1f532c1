/*
 * Plays a video on a SurfaceView with MediaPlayer, taking a raw resource, a file descriptor, an
 * asset descriptor or a URL. Each play call waits for the surface by reposting itself on a
 * handler, then builds a fresh player in playInternal and prepares it synchronously. Playback
 * starts when the video size becomes known. The wrapper forwards prepared, buffering, completion
 * and error events to the listeners stored in its fields, and polls the playback position to
 * report the first rendered frame once. release tears down the player and any play call still
 * waiting.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SSMoviePlayer implements SurfaceHolder.Callback {
    public Context mContext = null;
    public MediaPlayer mMediaPlayer = null;
    public SurfaceView mSv = null;
    public SurfaceHolder mSh = null;
    /**
     * Set and cleared only by the surface callbacks, and every play variant checks it first.
     */
    public Boolean mIsSurfaceCreated = false;
    /**
     * Created on the constructing thread, so that thread needs a Looper. It carries only the
     * retried play calls, which lets release drop them all at once.
     */
    public Handler mPlayHandler = new Handler();
    public OnCompletionListener mOnCompletionListener = null;
    public OnPreparedListener mOnPreparedListener = null;
    public OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    public OnErrorListener mOnErrorListener = null;

    /**
     * 동영상 재생 시작 후, 비디오 영상이 처음 발생되는 시간을 넘겨주기 위한 콜백
     */
    public interface OnRenderStartAtFirst {
        void onRenderStartFromFirst();
    }

    public OnRenderStartAtFirst mOnRenderStartAtFirst = null;
    /**
     * 동영상 재생 시작 후, 비디오 영상이 처음 발생되는 시간을 넘겨주기 위한 콜백 핸들러
     */
    public Handler mHandler = null;

    /**
     * 비디오 렌더링 첫 시작을 체크하기 위한 함수
     */
    public Runnable mCheckerRenderStart = new Runnable(){
        // Polls every 100 ms until the playback position passes 0, then fires the first-render
        // callback once and stops. It also stops once the player has been released and set to
        // null.
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.getCurrentPosition() > 0) {
                    if (mOnRenderStartAtFirst != null)
                        mOnRenderStartAtFirst.onRenderStartFromFirst();
                } else {
                    mHandler.postDelayed(mCheckerRenderStart, 100);
                }
            }
        }
    };

    public SSMoviePlayer(Context context, SurfaceView surface) {
        mContext = context;
        mSv = surface;
        mSh = mSv.getHolder();
        // Registering here lets surfaceCreated and surfaceDestroyed decide when playback may
        // begin.
        mSh.addCallback(this);
        mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHandler = new Handler();
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnRenderStartAtFirst(OnRenderStartAtFirst listener) {
        mOnRenderStartAtFirst = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }


    /**
     * Returns false while the surface is missing and retries every 50 ms, so playback can still
     * follow a false result. True means the source was set and prepared, with start left to the
     * video-size callback.
     */
    public Boolean play(int resId) {
        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(resId);
                }
            }, 50);
            return false;
        }
        playInternal();
        try {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
            try {
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),  afd.getLength());
            } finally {
                // The player keeps its own copy of the descriptor.
                afd.close();
            }
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Waits and prepares the same way as the resource variant, but does not close the descriptor,
     * so it stays with the caller.
     */
    public Boolean play(FileDescriptor fd) {
        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(fd);
                }
            }, 50);
            return false;
        }

        playInternal();
        try {
            mMediaPlayer.setDataSource(fd);
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike the resource variant, this one leaves the descriptor open for the caller.
     */
    public Boolean play(AssetFileDescriptor afd) {
        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(afd);
                }
            }, 50);
            return false;
        }

        playInternal();
        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),  afd.getLength());
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * prepare runs synchronously, so a network URL blocks the calling thread until enough data is
     * buffered.
     */
    public Boolean play(String url) {
        if (!mIsSurfaceCreated) {
            mPlayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(url);
                }
            }, 50);
            return false;
        }

        playInternal();
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each play releases the old player and builds a new one, so the display and listeners are
     * attached again every time. The render checker is removed before it is posted, so only one
     * polling loop runs.
     */
    private void playInternal() {
        if (mMediaPlayer != null) {
            release();
        }

        AudioManager manager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setDisplay(mSh);

        mHandler.removeCallbacks(mCheckerRenderStart);
        mHandler.post(mCheckerRenderStart);

        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mCheckerRenderStart);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });

        mMediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Playback begins here, once the video dimensions are known, rather than right
                // after prepare.
                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mHandler.removeCallbacks(mCheckerRenderStart);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mp, what, extra);
                }
                // Returning false makes MediaPlayer go on to call the completion listener.
                return false;
            }
        });
    }


    /**
     * Returns true only when the player was playing and has now been paused.
     */
    public Boolean pause() {
        Boolean isAlreadyPlaying = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isAlreadyPlaying = true;
        }
        return isAlreadyPlaying;
    }

    /**
     * Returns true when an existing player that was not playing was started; with no player it
     * does nothing.
     */
    public Boolean resume() {
        Boolean isResume = false;
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            isResume = true;
        }
        return isResume;
    }

    public void release() {
        // A play still waiting for the surface is dropped too.
        mPlayHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            // Silences the player before stopping it. Setting mMediaPlayer to null also ends the
            // render checker at its next run.
            mMediaPlayer.setVolume(0, 0);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Later play calls go back to waiting until a new surface is created.
        mIsSurfaceCreated = false;
    }
}
