/*
 * The order is fixed: the local server starts first, on an empty temporary directory, and the push
 * and web-log addresses point at it before the activity exists. The window is printed and drawn
 * only after two things: setup() has taken GameActivity through create, start and resume, and the
 * main looper has run one simulated second. The server stops in finally even when a step throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import app.files.WebLog;
import app.push.SsPushSubscribeTask;
import kr.co.sysavan.jellyking.base.GameActivity;
import kr.co.sysavan.jellyking.googlemarket.JellyKingApplication;
import server.LocalGameServer;
import testutil.TestSupport;

/**
 * Starts the program as Android would, with Robolectric as the device: the manifest's Application,
 * then the launcher GameActivity, with the game's server stand-in running on loopback. It prints
 * what the screen holds and writes a picture of it to target/screen.png. Not part of the test
 * suite; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JellyKingApplication.class, qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    @Test
    public void start() throws Exception {
        LocalGameServer server = new LocalGameServer(Files.createTempDirectory("cdn").toFile()).start();
        try {
            // Both addresses are set before buildActivity, so requests made while the activity
            // starts reach the local server.
            SsPushSubscribeTask.PUSH_SERVER_URL = server.url("/push");
            WebLog.inst().setServerUrl(server.url("/weblog"));
            TestSupport.signPackage();
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Advances the paused main looper's clock by one second and runs every task due in
            // that time, including delayed posts from startup.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getName() + " (" + screen.getWidth() + "x" + screen.getHeight() + "):");
            print(screen, "  ");

            // The bitmap takes the decor view's laid-out size, and createBitmap throws if either
            // side is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Under the NATIVE graphics mode set on the class, draw paints real pixels into the
            // bitmap.
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist there.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png.getAbsolutePath());
            System.out.println("Push subscriptions the server received: " + server.received("/push/YOUR_CMS_ID/subscribe/").size());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first, with each level indented two more spaces. For
     * example, a visible TextView with id title at 0,0, 800 by 40, showing Hi, prints as TextView
     * #title [0,0 800x40] "Hi".
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id that names no resource, such as one from
                // View.generateViewId, so the raw number is printed instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
