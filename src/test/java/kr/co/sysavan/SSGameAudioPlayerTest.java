/*
 * Drives the static SSGameAudioPlayer, which keeps one player in mMediaPlayer, against
 * Robolectric's ShadowMediaPlayer. setUp makes every data source report an 83500 ms duration, so
 * the timing reads are predictable. tearDown releases the player, so the next test starts with
 * none.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SSGameAudioPlayerTest {

    @Before
    public void setUp() {
        // Every source reports a length of 83500 ms, and getTotalPlayTime converts that to
        // seconds: 83500 / 1000 = 83.5.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(83500, 0));
    }

    @After
    public void tearDown() {
        SSGameAudioPlayer.release();
    }

    @Test
    public void playsPausesResumesAndReleasesAFile() throws IOException {
        // The file must exist for the data source to open. Its three bytes are never decoded,
        // because the shadow supplies the media info.
        File track = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bgm.ogg");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[] {1, 2, 3});
        }

        SSGameAudioPlayer.playAudio(track.getPath(), true);
        // Reads the static player directly to inspect its shadow state after each call.
        ShadowMediaPlayer player = shadowOf(SSGameAudioPlayer.mMediaPlayer);
        assertEquals(State.STARTED, player.getState());
        assertTrue(SSGameAudioPlayer.mMediaPlayer.isLooping());
        assertEquals(83.5, SSGameAudioPlayer.getTotalPlayTime(), 0.001);

        SSGameAudioPlayer.setVolume(0.5);
        // setVolume(0.5) sets the left channel to 0.5f.
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        SSGameAudioPlayer.pause();
        assertEquals(State.PAUSED, player.getState());
        SSGameAudioPlayer.resume();
        assertEquals(State.STARTED, player.getState());

        SSGameAudioPlayer.release();
        assertNull(SSGameAudioPlayer.mMediaPlayer);
        // After release the field is null, and the current play time reads as 0 instead of
        // failing.
        assertEquals(0, SSGameAudioPlayer.getCurrentPlayTime(), 0);
    }

    @Test
    public void aMissingFileLeavesAnIdlePlayer() {
        // A path that does not exist leaves a player created but still IDLE. The field is not null
        // here, and playback never started.
        SSGameAudioPlayer.playAudio("/no/such/file.ogg", false);
        assertEquals(State.IDLE, shadowOf(SSGameAudioPlayer.mMediaPlayer).getState());
    }
}
