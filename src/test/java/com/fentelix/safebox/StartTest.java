/*
 * Exercises the start screen chain under Robolectric: the agreement dialog and its two policy
 * pages, the fingerprint offer after login, unlocking by password or biometric prompt, and an
 * opening image that either continues to albums or exits depending on where it is touched. Each
 * test builds MainActivity and reads, through shadows, which activity it started or started for
 * result. Where needed, the test builds that activity from the captured intent and feeds its
 * result back, following the same order the real screens use. Fingerprint tests first call
 * enableFingerprintHardware so the shadows report usable hardware.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;

/** The start screen: agreement (J1), fingerprint opt-in (J6), unlock by password (J7) and fingerprint (J8), opening image (J10). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Used both to register accounts on the test server and to type into the unlock screen.
     */
    private static final String PASSWORD = "pass12345";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void agreementOpensPoliciesAndAcceptingShowsLoginChoices() {
        // With no agreement stored, the first start shows the agreement dialog; declining finishes
        // the activity.
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.clickDialog(DialogInterface.BUTTON_NEGATIVE);   // 暂不使用
        assertTrue(declined.isFinishing());
        // The "0" default means an absent key also passes; what matters is that declining never
        // wrote 1.
        assertEquals("0", Util.getConfig(app, "app_dialog_agree", "0"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.dialogTexts().contains("我同意"));
        // Both policy links are clicked while the agreement dialog stays open, because accepting
        // it comes afterwards.
        assertPolicyPage(main, "《隐私政策》", "/safe_app_yszc.php?t=");
        assertPolicyPage(main, "《用户协议》", "/safe_app_syxy.php?t=");

        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);  // 我同意
        assertEquals("1", Util.getConfig(app, "app_dialog_agree", "0"));
        assertTrue(main.findViewById(R.id.main_btn_start).isShown());
        assertTrue(main.findViewById(R.id.main_btn_anon).isShown());
        assertFalse(main.isFinishing());
    }

    /**
     * Clicks a link in the agreement dialog and checks that UseAgreementActivity is started. It
     * builds that activity from the intent and checks that its WebView loaded the home URL plus
     * the page path and a t= query. It then closes the activity with its confirm button.
     */
    private void assertPolicyPage(MainActivity main, String link, String page) {
        TestSupport.clickText(TestSupport.dialog().getWindow().getDecorView(), link);
        Intent it = shadowOf(main).getNextStartedActivity();
        // Clears any other queued starts so that the next policy link's intent is the one read
        // next.
        shadowOf(main).clearNextStartedActivities();
        assertEquals(UseAgreementActivity.class.getName(), it.getComponent().getClassName());
        UseAgreementActivity ua = Robolectric.buildActivity(UseAgreementActivity.class, it).setup().get();
        WebView web = ua.findViewById(R.id.ua_webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Util.URL_HOME + page));
        TestSupport.clickText(ua, "确定");
        assertTrue(ua.isFinishing());
    }

    @Test
    public void fingerprintIsOfferedAfterLogin() {
        enableFingerprintHardware();
        // Marks the agreement as accepted, so MainActivity shows the start button instead of the
        // dialog.
        Util.setConfig(app, "app_dialog_agree", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_start).performClick();
        // The start button launches the login screen for result; the test supplies that screen's
        // result itself instead of building the screen.
        IntentForResult login = TestSupport.startedForResult(main, UserLoginActivity.class);

        // What the login screen stores and returns on success.
        String email = TestSupport.newEmail();
        // Registering creates a real account on the test server; its returned keys and the email
        // form the result that a login would send back.
        String keys = TestSupport.register(email, PASSWORD);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("keys", keys).putExtra("email", email));

        assertTrue(TestSupport.dialogTexts().contains(main.getString(R.string.msg_info_isFingerprint)));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer stores the fingerprint preference, opens albums and finishes the
        // start screen.
        assertTrue(Util.getIsFingerprints(app));
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startupPasswordUnlocksAlbums() {
        TestSupport.register(TestSupport.newEmail(), PASSWORD);
        // With an account registered, the start screen opens the password check for result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult check = TestSupport.startedForResult(main, CheckDefaultActivity.class);
        CheckDefaultActivity cd = Robolectric.buildActivity(CheckDefaultActivity.class, check.intent).setup().get();
        EditText et = cd.findViewById(R.id.check_et_pwd);

        et.setText("wrong-password");
        TestSupport.clickText(cd, "确定");
        // A wrong password sets an error on the field and keeps the check screen open.
        assertEquals("密码错误，请重试", String.valueOf(et.getError()));
        assertFalse(cd.isFinishing());

        et.setText(PASSWORD);
        TestSupport.clickText(cd, "确定");
        assertTrue(cd.isFinishing());
        // Passes the check screen's result back to MainActivity, which then opens albums and
        // finishes.
        TestSupport.returnResult(main, check, cd);
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void fingerprintUnlocksAlbums() {
        enableFingerprintHardware();
        TestSupport.register(TestSupport.newEmail(), PASSWORD);
        Util.setIsFingerprints(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the fingerprint preference on, the fingerprint layout is shown and a prompt session
        // starts for the shadow to complete.
        assertTrue(main.findViewById(R.id.main_layout3).isShown());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs pending main-looper work so the prompt's callback has been handled before the
        // started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(main));
        assertTrue(main.isFinishing());
    }

    /** Cancel, an error or "use password" fall back to the password screen, which opens only once. */
    @Test
    public void fingerprintFallsBackToPasswordOnce() {
        enableFingerprintHardware();
        TestSupport.register(TestSupport.newEmail(), PASSWORD);
        Util.setIsFingerprints(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowBiometricPrompt.cancelCurrentSession();
        ShadowLooper.idleMainLooper();
        // A cancelled prompt starts the password check for result.
        TestSupport.startedForResult(main, CheckDefaultActivity.class);

        // Tapping the fingerprint hint opens a new prompt session.
        TestSupport.clickText(main, "点击使用指纹解锁");
        // After an error on this session, the start screen must not start the password check a
        // second time, and it stays open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "too many attempts");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingImageRegionOpensAlbumsAndOtherTouchExits() throws Exception {
        TestSupport.register(TestSupport.newEmail(), PASSWORD);
        // A nanoTime suffix keeps the album name unique; the returned id is the album's folder
        // name under the base dir, as the path below shows.
        String album = Util.addAlbum(app, "开屏" + System.nanoTime(), 0, 0);
        File jpg = new File(app.getCacheDir(), "opening.jpg");
        // A small solid-colour JPEG gives the image view real content; native graphics mode lets
        // Bitmap.compress write an actual file.
        Bitmap bmp = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(jpg)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        String dat = Util.getAbsoluteBaseDir(app) + album + "/opening.dat";
        // Encrypts the JPEG with the account's keys into the album folder.
        assertTrue(Util.encodeToFile(jpg.getPath(), dat, Util.getKeys(app)));
        // app_opening points at the encrypted image, and app_opening_touch names the grid cell
        // that counts as the right touch.
        Util.setUserConfig(app, "app_opening", dat);
        Util.setUserConfig(app, "app_opening_touch", "5");   // the middle of a 3x3 grid

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult check = TestSupport.startedForResult(main, CheckDefaultActivity.class);
        CheckDefaultActivity cd = Robolectric.buildActivity(CheckDefaultActivity.class, check.intent).setup().get();
        ((EditText) cd.findViewById(R.id.check_et_pwd)).setText(PASSWORD);
        TestSupport.clickText(cd, "确定");
        TestSupport.returnResult(main, check, cd);
        // After a successful password check, the start screen opens the opening image screen
        // instead of albums.
        Intent opening = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        assertEquals(OpeningActivity.class.getName(), opening.getComponent().getClassName());

        OpeningActivity right = Robolectric.buildActivity(OpeningActivity.class, opening).setup().get();
        ImageView iv = right.findViewById(R.id.opening_img);
        ShadowLooper.idleMainLooper();
        // Once decryption and loading have been drained, the screen must be waiting for a touch,
        // not moving on by itself.
        assertNull(TestSupport.nextStarted(right));   // the image decrypted, so it waits for a touch
        // A touch at the view's centre falls in cell 5, so albums open and the process is not
        // killed.
        touch(iv, iv.getWidth() / 2f, iv.getHeight() / 2f);
        assertEquals(AlbumsActivity.class.getName(), TestSupport.nextStarted(right));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        OpeningActivity wrong = Robolectric.buildActivity(OpeningActivity.class, opening).setup().get();
        ImageView iv2 = wrong.findViewById(R.id.opening_img);
        ShadowLooper.idleMainLooper();
        // A touch at (2, 2) lands in the top-left cell; the screen starts nothing and kills the
        // app process, which ShadowProcess records.
        touch(iv2, 2, 2);
        assertNull(TestSupport.nextStarted(wrong));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Sends a lone ACTION_DOWN, so the screen must react on touch down; the event is recycled
     * after dispatch and the queued work is drained.
     */
    private static void touch(ImageView v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(down);
        down.recycle();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Makes the shadows report fingerprint hardware, one enrolled fingerprint and a secure
     * keyguard before the app checks whether fingerprint unlock is available.
     */
    private static void enableFingerprintHardware() {
        Application ctx = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fm = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }
}
