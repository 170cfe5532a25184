/*
 * Drives the settings screen under Robolectric for an account registered fresh before each test.
 * The tests check that each switch and the video spinner write a config key, and that a newly
 * built screen reads the key back. They also check the text shown by the storage row and by the
 * update check, and that the no-screenshots flag sets FLAG_SECURE on new windows. Separate
 * activity instances share state through Util's stored config and the test server's data folder;
 * the update test edits that folder and then deletes its file in a finally block.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings (J36: switches, storage folder, update check, user line) and the no-screenshots setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Toast text the albums screen is expected to show while the no-screenshots setting is in
     * force; the last test checks that it appears on the first albums screen and not on a second.
     */
    private static final String SCR_NOTICE = "已开启禁止截屏、录屏功能";
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // A new email for each test keeps registrations apart; the first test compares it with the
        // user line on the settings screen.
        email = TestSupport.newEmail();
        TestSupport.register(email, "secret1");
    }

    @Test
    public void switchesAndSpinnerStoreTheirSettings() {
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(email, ((TextView) set.findViewById(R.id.set_tv_user)).getText().toString());
        Switch anim = set.findViewById(R.id.set_switch1);
        Switch importDel = set.findViewById(R.id.set_switch2);
        Switch exportDel = set.findViewById(R.id.set_switch3);
        Switch noScr = set.findViewById(R.id.set_switch_scr);
        // Defaults before any value is stored: animation on, both delete switches off,
        // no-screenshots on.
        assertTrue(anim.isChecked());
        assertFalse(importDel.isChecked());
        assertFalse(exportDel.isChecked());
        assertTrue(noScr.isChecked());

        // One click each flips every switch away from its default, so each stored value below is
        // the inverse of the state asserted above.
        anim.performClick();
        importDel.performClick();
        exportDel.performClick();
        noScr.performClick();
        ((Spinner) set.findViewById(R.id.set_sp_video)).setSelection(2);
        // Drains queued main-looper work so the spinner's selection listener has run before the
        // config is read.
        ShadowLooper.idleMainLooper();

        assertEquals("1", Util.getConfig(app, "animation_skip", ""));   // switch off = skip the animation
        assertEquals("1", Util.getConfig(app, "import_del", ""));
        assertEquals("1", Util.getConfig(app, "export_del", ""));
        // no_screenshots is stored as on or off, so switching it off gives 0, while the two delete
        // switches store 1 once turned on.
        assertEquals("0", Util.getConfig(app, "no_screenshots", ""));
        assertEquals("2", Util.getConfig(app, "video_played", ""));

        // A second settings screen reads the stored config when it is created, so these checks
        // show the values outlast the first instance's widgets.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.set_switch1)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.set_switch2)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.set_switch3)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.set_switch_scr)).isChecked());
        // The spinner stores the index ("2") but shows this label at that position.
        assertEquals("播放下一个", ((Spinner) again.findViewById(R.id.set_sp_video)).getSelectedItem());
    }

    @Test
    public void storageRowShowsTheVaultFolder() {
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.clickText(set, "存储位置");
        String shown = TestSupport.dialogTexts();
        // The path must be followed by a newline in the dialog text, so it ends its own line.
        assertTrue(shown, shown.contains("加密数据存储于：" + Util.getBaseDir(app) + "\n"));
        // The base dir ends in a 16-digit lowercase hex folder name and a trailing slash.
        assertTrue(shown, Util.getBaseDir(app).matches(".+/[0-9a-f]{16}/"));
    }

    @Test
    public void updateCheckTellsANewerVersionFromUpToDate() throws Exception {
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.clickText(set, "检查更新");
        // Before the properties file is written, the server answers that the app is current;
        // waitFor polls because the answer arrives asynchronously.
        TestSupport.waitFor("the update answer", () -> TestSupport.dialogShows("您当前所用的就是最新版本"));
        TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Writing server.properties into the test server's data folder makes it advertise version
        // code 99, along with a name, a change note and a download url.
        File conf = new File(TestServer.DATA, "server.properties");
        Files.write(conf.toPath(), "ver_code=99\nver=9.9\nspec=修复问题\nurl=http://app.example/new\n"
                .getBytes(StandardCharsets.UTF_8));
        try {
            TestSupport.clickText(set, "检查更新");
            TestSupport.waitFor("the new version", () -> TestSupport.dialogShows("发现新版本 9.9"));
            assertTrue(TestSupport.dialogTexts().contains("修复问题"));
            TestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Accepting the new-version dialog starts an activity whose data string is the url
            // from the file.
            assertEquals("http://app.example/new", Shadows.shadowOf(set).getNextStartedActivity().getDataString());
        } finally {
            // Deleting the file in finally means later tests get the up-to-date answer even if an
            // assertion above fails.
            conf.delete();
        }
    }

    @Test
    public void noScreenshotsIsOnByDefaultUntilSwitchedOff() {
        // Stores the same value the animation switch writes when it is turned off.
        Util.setConfig(app, "animation_skip", "1");
        Activity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        assertTrue(secure(albums));
        // With no no_screenshots value stored, the setting counts as on: the window is secure and
        // the notice toast appears.
        assertTrue(ShadowToast.showedToast(SCR_NOTICE));
        ShadowToast.reset();
        Robolectric.buildActivity(AlbumsActivity.class).setup();
        // Once the notice has been shown, a second albums screen must not repeat it.
        assertFalse("the notice shows once", ShadowToast.showedToast(SCR_NOTICE));

        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(secure(set));
        ((Switch) set.findViewById(R.id.set_switch_scr)).performClick();
        // After the switch is turned off, newly built settings and albums screens both lack
        // FLAG_SECURE.
        assertFalse(secure(Robolectric.buildActivity(SettingActivity.class).setup().get()));
        assertFalse(secure(Robolectric.buildActivity(AlbumsActivity.class).setup().get()));
    }

    private static boolean secure(Activity a) {
        // Tests the FLAG_SECURE bit in the window's layout flags; Android blocks screenshots and
        // screen recording of a window while this bit is set.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
