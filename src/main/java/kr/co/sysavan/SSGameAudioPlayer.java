package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * One track at a time, held in static fields shared by every caller.
 */
public class SSGameAudioPlayer {
    public static MediaPlayer mMediaPlayer = null;
    public static int mLatestPos;
    public static FileInputStream mFileInputStream;
    

    
    /**
     * This overwrites mMediaPlayer and mFileInputStream, so call release() before playing another file. Any
     * failure is printed and swallowed, leaving mMediaPlayer set to an unstarted player.
     */
    public static void playAudio(String filePath, boolean isLoop) {
        
        mMediaPlayer = new MediaPlayer();
        try {
            mFileInputStream = new FileInputStream(filePath);
            mMediaPlayer.setDataSource(mFileInputStream.getFD());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(isLoop);
            // prepare() blocks until the file is ready, so seekTo and start act on a prepared
            // player.
            mMediaPlayer.prepare();
            mMediaPlayer.seekTo(0); 
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void release() {
        if (mMediaPlayer != null) {
            // The player is reset and released before the stream is closed, so it lets go of the
            // descriptor first. mFileInputStream is only closed while a player exists.
            mMediaPlayer.reset();
            mMediaPlayer.release(); 
            try {
                if (mFileInputStream != null)
                    mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        mMediaPlayer = null;
    }
    
    public static void setVolume(double volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume((float)volume, (float)volume);
        }
    }
    
    public static double getTotalPlayTime() {
        double duration = 0;
        
        if(mMediaPlayer != null) {
            // Milliseconds to seconds, e.g. 83500 gives 83.5. Returns 0 when there is no player.
            duration = mMediaPlayer.getDuration() / 1000.0f;
        }
        
        return duration;
    }
    
    public static double getCurrentPlayTime() {
        double duration = 0;
        
        if(mMediaPlayer != null) {
            duration = mMediaPlayer.getCurrentPosition() / 1000.0f;
        }
        
        return duration;
    }
    
    public static void pause() {
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }
    
    public static void resume() {
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }
}
