/*
 * Exercises SSGameContentProxy downloads against a LocalGameServer in a temporary folder: resuming
 * a partial file, replacing it when a range is ignored, checksum failure, cancellation and a
 * missing file. ShadowContentProxy records each state callback as "<state name> current/total",
 * and the tests poll for these strings because downloads finish on another thread. setUp gives the
 * application to both SSGamePatcher and SSGameContentProxy, runs queued tasks inline, and serves
 * 20000 known bytes at pack/stage1.bin.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.files.FileUtils;
import app.files.NetworkThreadExecutor;
import kr.co.sysavan.SSGameContentProxy.DownloadState;
import server.LocalGameServer;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameContentProxyTest.ShadowContentProxy.class)
public class SSGameContentProxyTest {
    /** Records what the native game would be told. */
    @Implements(SSGameContentProxy.class)
    public static class ShadowContentProxy {
        /**
         * A copy-on-write list, because the download thread adds to it while the test thread polls
         * it.
         */
        static final List<String> states = new CopyOnWriteArrayList<>();

        @Implementation
        public static void onSSGameContentProxyDownloadState(String url, long currentSize, long totalSize, int state) {
            // Turns the state ordinal back into its DownloadState name so the asserts read as
            // words.
            states.add(DownloadState.values()[state] + " " + currentSize + "/" + totalSize);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalGameServer server;
    /**
     * Filled with i cast to byte, which repeats every 256, so a resume at the wrong offset shows
     * up as wrong bytes.
     */
    private final byte[] content = new byte[20000];

    @Before
    public void setUp() throws Exception {
        Application app = TestSupport.reset();
        ShadowContentProxy.states.clear();
        SSGamePatcher.setApplication(app);
        SSGameContentProxy.setApplication(app);
        SSGameContentProxy.setQueueMessage(Runnable::run);
        server = new LocalGameServer(folder.newFolder("cdn")).start();
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        File file = new File(server.getRoot(), "pack/stage1.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean reported(String state) {
        return ShadowContentProxy.states.contains(state);
    }

    @Test
    public void downloadsResumesAndChecksAFile() throws Exception {
        String url = server.url("/pack/stage1.bin");
        // The MD5 comes from the server's copy, so a correct download must match it.
        String md5 = FileUtils.getMD5(new File(server.getRoot(), "pack/stage1.bin"));

        // Half the file is already on disk: the download resumes from there.
        File local = new File(SSGameContentProxy.getFilePathFromUrl(url));
        Files.write(local.toPath(), Arrays.copyOf(content, 10000));

        // download returns once the work is started; completion is seen only through the
        // callbacks, hence waitFor.
        assertTrue(SSGameContentProxy.download(url, md5, true));
        TestSupport.waitFor(() -> reported("DownloadStateFinished 20000/20000"));
        // The first progress report is 10000/20000, which proves the resume began at the existing
        // length.
        assertTrue(reported("DownloadStateDownloading 10000/20000"));
        assertEquals(20000, SSGameContentProxy.getContentSize(url));
        assertTrue(Arrays.equals(content, Files.readAllBytes(local.toPath())));

        SSGameContentProxy.download(url, md5, true);
        // Asking again for a file that is already complete and valid reports AlreadyFinished with
        // 1/1 instead of real sizes.
        assertTrue(reported("DownloadStateAlreadyFinished 1/1"));

        // A server that ignores the range sends the whole file, which replaces the part on disk.
        String text = "stage two data ".repeat(100);
        // This endpoint always returns the whole text, whatever Range header it receives.
        server.setEndpoint("/pack/stage2.txt", request -> text);
        String url2 = server.url("/pack/stage2.txt");
        File local2 = new File(SSGameContentProxy.getFilePathFromUrl(url2));
        Files.write(local2.toPath(), text.substring(0, 600).getBytes());
        SSGameContentProxy.download(url2, "", false);
        TestSupport.waitFor(() -> reported("DownloadStateFinished 1500/1500"));
        // The 600 bytes on disk are replaced, not added to: the result is the 1500-byte text, not
        // 600 + 1500 = 2100 bytes.
        assertEquals(text, new String(Files.readAllBytes(local2.toPath())));

        // deleteFile returns true when it removed the file, and false when nothing is left to
        // remove.
        assertTrue(SSGameContentProxy.deleteFile(url));
        assertFalse(local.exists());
        assertFalse(SSGameContentProxy.deleteFile(url));
    }

    @Test
    public void aWrongChecksumIsReportedAndTheFileDeleted() {
        String url = server.url("/pack/stage1.bin");
        // This checksum does not match the served bytes, so the proxy reports the full size with
        // an invalid-checksum state and removes the file.
        SSGameContentProxy.download(url, "00000000000000000000000000000000", true);
        TestSupport.waitFor(() -> reported("DownloadStateFinishedButInvalidChecksum 20000/20000"));
        assertFalse(new File(SSGameContentProxy.getFilePathFromUrl(url)).exists());
    }

    @Test
    public void aCancelledDownloadIsReportedAndAMissingFileIsAnError() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Keeps the network executor busy until the gate opens, so the download queued next is
        // still waiting when cancelAllDownloads runs.
        NetworkThreadExecutor.inst().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        String url = server.url("/pack/stage1.bin");
        SSGameContentProxy.download(url, "", false);
        SSGameContentProxy.cancelAllDownloads();
        gate.countDown();
        // A download cancelled before it started reports 0/0.
        TestSupport.waitFor(() -> reported("DownloadStateCanceled 0/0"));

        // The server has no such file, so the proxy reports an error with 0/0.
        SSGameContentProxy.download(server.url("/pack/missing.bin"), "", false);
        TestSupport.waitFor(() -> reported("DownloadStateError 0/0"));
    }
}
