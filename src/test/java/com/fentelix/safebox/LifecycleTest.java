/*
 * Covers three app-wide behaviours: locking when the app leaves the foreground, crash reporting
 * from an uncaught exception on a worker thread, and shutting out an account that the test server
 * marks as locked. setUp registers an account and sets animation_skip before each test. The crash
 * and lock tests work with files under TestServer.DATA: one reads the error log written there, the
 * other writes the server's properties file and removes it again in a finally block.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Auto-lock on leaving the app (J40), crash reports (J41) and the locked-account lock-out (J42). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        TestSupport.register(TestSupport.newEmail(), "pass12345");
        Util.setConfig(app, "animation_skip", "1");
    }

    @Test
    public void leavingTheAppLocksItButRotatingDoesNot() {
        ActivityController<AlbumsActivity> c = Robolectric.buildActivity(AlbumsActivity.class).setup();
        // Building the albums screen for a registered account leaves the user logged in.
        assertTrue(Util.isLogin);

        // A rotation recreates the activity but must not count as leaving the app, so the process
        // lives on and the new instance stays open.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        AlbumsActivity albums = c.get();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(albums.isFinishing());

        // Pausing and stopping the only visible screen must kill the process and finish the
        // activity.
        c.pause().stop();   // Home: no screen of the app is visible any more
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void crashIsReportedAndTheAppExits() throws Exception {
        // A unique marker tells this run's report apart from earlier entries in the shared log.
        String marker = "crash-" + System.nanoTime();
        // The exception is thrown on a separate thread, so the app's handling of uncaught
        // exceptions deals with it, not the test thread.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        worker.start();
        worker.join();

        File log = new File(TestServer.DATA, "errors/safe_err.log");
        // The report shows up in the log some time after the thread ends, so the test polls for
        // the marker.
        TestSupport.waitFor("the crash report", () -> read(log).contains(marker));
        String report = read(log);
        // The report must name the SAFE_BOX type and carry the exception class and message.
        assertTrue(report.contains("type: SAFE_BOX"));
        assertTrue(report.contains("java.lang.IllegalStateException: " + marker));
        // After reporting, the app kills its own process.
        TestSupport.waitFor("the exit", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lockedAccountIsShutOut() throws Exception {
        File conf = new File(TestServer.DATA, "server.properties");
        // Writing locked= with this account's email into the server's properties marks the account
        // as locked. The finally block deletes the file so later tests are unaffected.
        Files.write(conf.toPath(), ("locked=" + Util.getUserEmail(app) + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
            TestSupport.waitFor("the lock dialog", () -> TestSupport.dialogShows("账号已锁定"));
            // Util.locking must be true once the lock dialog is up; confirming it finishes the
            // screen and kills the process.
            assertTrue(Util.locking);
            TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(albums.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));

            // Afterwards even a direct intent to an album's PhotoActivity finishes at once.
            Intent album = new Intent(app, PhotoActivity.class).putExtra("id", "a0").putExtra("position", 0)
                    .putExtra("name", "我的图片");
            assertTrue(Robolectric.buildActivity(PhotoActivity.class, album).setup().get().isFinishing());
        } finally {
            conf.delete();
        }
    }

    private static String read(File f) {
        // Returns an empty string for a missing file or any read error, so waitFor can poll before
        // the log exists.
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
