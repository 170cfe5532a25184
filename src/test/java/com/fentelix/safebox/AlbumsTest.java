/*
 * Robolectric tests that drive the albums screen and the activities it starts for results, then
 * check the visible grids, the album files under the app's base folder and the album list the test
 * server stored for the registered account. Each test registers a fresh account, and most open the
 * screen through open(), which waits for the login-info answer and for both album tabs to be
 * filled. A child activity is built from the intent the screen started, and its result is passed
 * back with receiveResult before the looper is idled. Sync is checked by polling serverAlbums()
 * until the expected names and statuses appear.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The albums screen: intro and tabs (J13), create (J14), rename and hide (J15), delete (J16),
 * show hidden albums (J17) and the memo page (J28).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    private Application app;
    private String email;

    /**
     * Runs before each test: the shared test setup and storage grant come first, then a new
     * account is registered with the password "abcde", which the unlock test types on the login
     * screen.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.grantStorage();
        app = RuntimeEnvironment.getApplication();
        email = TestSupport.newEmail();
        TestSupport.register(email, "abcde");
    }

    @Test
    public void introThenDefaultAlbumsAndThreeTabs() throws Exception {
        // Built without open(), so the intro runs: the album lists stay hidden behind the progress
        // bar until two seconds of main-looper time have passed.
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        View lists = albums.findViewById(R.id.album_layout_list);
        assertEquals(View.GONE, lists.getVisibility());
        assertEquals(View.VISIBLE, albums.findViewById(R.id.boerProgressBar).getVisibility());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, lists.getVisibility());
        assertEquals(View.GONE, albums.findViewById(R.id.boerProgressBar).getVisibility());
        GridView photos = grid(albums, 0), videos = grid(albums, 1);
        // Each tab starts with one default album, which the app makes on its own, so the test
        // polls until both grids have a child.
        TestSupport.waitFor("default albums", () -> photos.getChildCount() == 1 && videos.getChildCount() == 1);
        assertEquals("我的图片", name(photos, 0));
        assertEquals("我的视频", name(videos, 0));

        ViewPager pager = albums.findViewById(R.id.album_pager);
        albums.findViewById(R.id.rb_video).performClick();
        assertEquals(1, pager.getCurrentItem());
        albums.findViewById(R.id.rb_text).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The add button is hidden only on the memo tab (page 2) and comes back when the photo tab
        // is chosen.
        assertEquals(View.INVISIBLE, albums.findViewById(R.id.btn_add).getVisibility());
        albums.findViewById(R.id.rb_photo).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, albums.findViewById(R.id.btn_add).getVisibility());
    }

    @Test
    public void addAlbumCreatesTheFolderAndSyncsIt() throws Exception {
        AlbumsActivity albums = open();
        albums.findViewById(R.id.btn_add).performClick();
        IntentForResult adding = shadowOf(albums).getNextStartedActivityForResult();
        AddAlbumActivity add = Robolectric.buildActivity(AddAlbumActivity.class, adding.intent).setup().get();
        // Typed one character at a time, so the field's filtering runs per character and drops the
        // '#', giving the name asserted next.
        type(add.findViewById(R.id.dialog_add_name), "旅行#2024");
        assertEquals("旅行2024", ((EditText) add.findViewById(R.id.dialog_add_name)).getText().toString());
        TestSupport.findByText(add.getWindow().getDecorView(), "保存").performClick();
        assertTrue(add.isFinishing());

        // The new album folder is named from Util.stringToMD5 of the cleaned name with a trailing
        // 0, and its album.adb holds the name.
        MyFileInfo info = Util.readFileInfo(Util.getAbsoluteBaseDir(app) + Util.stringToMD5("旅行2024") + "0/album.adb");
        assertEquals("旅行2024", info.getAlbum());
        // Hands the add screen's result back to the albums screen, which must then show the new
        // album next to the default one in the photo grid.
        shadowOf(albums).receiveResult(adding.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        assertEquals(2, grid(albums, 0).getChildCount());
        TestSupport.waitFor("synced", () -> serverAlbums().containsKey("旅行2024"));
    }

    @Test
    public void albumNameMustBeGivenAndNew() throws Exception {
        AlbumsActivity albums = open();
        albums.findViewById(R.id.btn_add).performClick();
        AddAlbumActivity add = Robolectric.buildActivity(AddAlbumActivity.class,
                shadowOf(albums).getNextStartedActivityForResult().intent).setup().get();
        TextView save = TestSupport.findByText(add.getWindow().getDecorView(), "保存");

        // Saving with an empty name is refused, and so is reusing a default album's name; in both
        // cases a toast is shown and the add screen stays open.
        save.performClick();
        assertEquals("相册名称无效", ShadowToast.getTextOfLatestToast());
        type(add.findViewById(R.id.dialog_add_name), "我的图片");
        save.performClick();
        assertEquals("添加失败，已存在同名相册", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void renameAndHideWithHiddenAlbumsOwned() throws Exception {
        // Owning hidden albums first makes the hide switch usable instead of sending the user to
        // the purchase screen.
        ownHiddenAlbums();
        Util.addAlbum(app, "我的图片", 0, 0);
        String id = Util.addAlbum(app, "旧名", 0, 0);
        AlbumsActivity albums = open();
        GridView photos = grid(albums, 0);
        menu(albums, photos, position(photos, "旧名"), R.id.menu_album_rename);
        IntentForResult editing = shadowOf(albums).getNextStartedActivityForResult();
        AddAlbumActivity edit = Robolectric.buildActivity(AddAlbumActivity.class, editing.intent).setup().get();
        EditText name = edit.findViewById(R.id.dialog_add_name);
        assertEquals("旧名", name.getText().toString());
        // The edit screen opens with the old name filled in, so it is cleared before the new one
        // is typed.
        name.setText("");
        type(name, "新名");
        Switch hide = edit.findViewById(R.id.album_add_switch_hide);
        assertEquals("隐藏相册", hide.getText().toString());
        hide.performClick();
        TestSupport.findByText(edit.getWindow().getDecorView(), "保存").performClick();

        MyFileInfo info = Util.readFileInfo(Util.getAbsoluteBaseDir(app) + id + "/album.adb");
        assertEquals("新名", info.getAlbum());
        // Status 1 in album.adb is what turning the hide switch on writes; the server copy is
        // expected to carry the same status.
        assertEquals(1, info.getStatus());
        shadowOf(albums).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals(-1, position(photos, "新名"));    // hidden now
        TestSupport.waitFor("synced", () -> Integer.valueOf(1).equals(serverAlbums().get("新名")));
    }

    @Test
    public void hideSwitchWithoutHiddenAlbumsOpensThePurchase() throws Exception {
        AlbumsActivity albums = open();
        menu(albums, grid(albums, 0), 0, R.id.menu_album_rename);
        AddAlbumActivity edit = Robolectric.buildActivity(AddAlbumActivity.class,
                shadowOf(albums).getNextStartedActivityForResult().intent).setup().get();
        Switch hide = edit.findViewById(R.id.album_add_switch_hide);
        // Without the hidden-albums mode the switch label carries the price, and clicking it
        // leaves the switch off and starts VipActivity with a "default" extra.
        assertEquals("隐藏相册（38元解锁）", hide.getText().toString());

        hide.performClick();
        assertFalse(hide.isChecked());
        IntentForResult buying = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(VipActivity.class.getName(), buying.intent.getComponent().getClassName());
        assertEquals("XC-MF1", buying.intent.getStringExtra("default"));
    }

    @Test
    public void deleteAlbumRemovesItsFolderAndSyncsTheRest() throws Exception {
        // The two default albums are added up front, so after the deletion the server list should
        // hold exactly those two names.
        Util.addAlbum(app, "我的图片", 0, 0);
        Util.addAlbum(app, "我的视频", 1, 0);
        String id = Util.addAlbum(app, "旧照片", 0, 0);
        AlbumsActivity albums = open();
        GridView photos = grid(albums, 0);
        menu(albums, photos, position(photos, "旧照片"), R.id.menu_album_del);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("是否要删除选中的相册?"));
        // Only the confirm dialog's positive button deletes: the album's folder is removed and the
        // photo grid drops back to one album.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(Util.getAbsoluteBaseDir(app) + id).exists());
        assertEquals(1, photos.getChildCount());
        TestSupport.waitFor("synced", () -> serverAlbums().keySet().equals(Set.of("我的图片", "我的视频")));
    }

    @Test
    public void passwordUnlockShowsHiddenAlbums() throws Exception {
        ownHiddenAlbums();
        Util.addAlbum(app, "我的图片", 0, 0);
        Util.addAlbum(app, "秘密", 0, 1);
        AlbumsActivity albums = open();
        GridView photos = grid(albums, 0);
        // A hidden album is left out of the grid until the password check succeeds.
        assertEquals(-1, position(photos, "秘密"));

        // Pulling the top logo down reveals the password logo; tapping it starts the login screen
        // for a result.
        View passwordLogo = pullLogoDown(albums);
        tap(passwordLogo);
        IntentForResult checking = shadowOf(albums).getNextStartedActivityForResult();
        UserLoginActivity check = Robolectric.buildActivity(UserLoginActivity.class, checking.intent).setup().get();
        ((EditText) check.findViewById(R.id.login_et_pwd)).setText("abcde");
        check.findViewById(R.id.login_btn_ok).performClick();
        TestSupport.waitFor("password checked", check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // The OK result from the login screen is passed back, after which the hidden album is
        // listed with its hide marker visible.
        shadowOf(albums).receiveResult(checking.intent, Activity.RESULT_OK, shadowOf(check).getResultIntent());
        idle();

        int row = position(photos, "秘密");
        assertTrue("hidden album shown", row >= 0);
        assertEquals(View.VISIBLE, photos.getChildAt(row).findViewById(R.id.item_album_hide).getVisibility());
    }

    @Test
    public void logoUnlocksNothingWithoutHiddenAlbums() throws Exception {
        Util.addAlbum(app, "我的图片", 0, 0);
        Util.addAlbum(app, "秘密", 0, 1);
        AlbumsActivity albums = open();
        // Bounds are recorded before the tap so the test can show that a plain tap does not move
        // the logo.
        View logo = albums.findViewById(R.id.album_top_logo);
        int[] bounds = {logo.getLeft(), logo.getTop(), logo.getRight(), logo.getBottom()};
        tap(logo);    // the other logo not touched yet
        assertArrayEquals(bounds, new int[]{logo.getLeft(), logo.getTop(), logo.getRight(), logo.getBottom()});
        tap(pullLogoDown(albums));
        // Without the hidden-albums mode, tapping the password logo starts no activity and the
        // hidden album stays out of the grid.
        assertNull(shadowOf(albums).getNextStartedActivity());
        assertEquals(-1, position(grid(albums, 0), "秘密"));
    }

    @Test
    public void memoIsSavedEncryptedAndLoadedAgain() throws Exception {
        AlbumsActivity albums = open();
        albums.findViewById(R.id.rb_text).performClick();
        EditText memo = albums.findViewById(R.id.text_edit);
        type(memo, "卡号 6222");

        File file = new File(Util.getAbsoluteBaseDir(app) + "勿删DoNotDeleteT1.adb");
        // The memo file is read raw and XORed with the keys from Util.getKeys to recover the typed
        // text, so it is stored in that form rather than as plain text.
        String stored = new String(TestSupport.xor(Files.readAllBytes(file.toPath()), Util.getKeys(app), 0),
                StandardCharsets.UTF_8);
        assertEquals("卡号 6222", stored);

        // A second screen instance loads the memo from the file and shows it on the memo tab.
        AlbumsActivity again = open();
        again.findViewById(R.id.rb_text).performClick();
        assertEquals("卡号 6222", ((EditText) again.findViewById(R.id.text_edit)).getText().toString());

        // Without the key the memo page opens empty and leaves the stored memo as it was.
        byte[] kept = Files.readAllBytes(file.toPath());
        Util.setKeys(app, "");
        AlbumsActivity keyless = open();
        keyless.findViewById(R.id.rb_text).performClick();
        assertEquals("", ((EditText) keyless.findViewById(R.id.text_edit)).getText().toString());
        assertArrayEquals(kept, Files.readAllBytes(file.toPath()));
    }

    /**
     * The albums screen without its intro, once its login-info request has been answered and both
     * tabs list an album (so no default album is still being made and synced).
     */
    private AlbumsActivity open() throws InterruptedException {
        // Skipping the animation avoids the two-second intro; url_upload is cleared so the wait
        // can see the login-info answer set it again.
        Util.setConfig(app, "animation_skip", "1");
        Util.url_upload = "";
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        TestSupport.waitFor("login info and albums", () -> !Util.url_upload.isEmpty()
                && grid(albums, 0).getChildCount() > 0 && grid(albums, 1).getChildCount() > 0);
        idle();
        return albums;
    }

    /** Hidden albums (F1) owned, as the login info of a buyer would say. */
    private static void ownHiddenAlbums() {
        // Sets the owned-mode list to F1 alone; checkModes is then called so the app's derived
        // mode state follows the new list.
        Util.mode_hasList = new String[]{"F1"};
        Util.checkModes();
    }

    /** Drags the logo down past the switch point; the password logo takes its place. */
    private static View pullLogoDown(AlbumsActivity albums) {
        View logo = albums.findViewById(R.id.album_top_logo);
        // All events share one down time; only the y coordinate changes between them.
        long t = SystemClock.uptimeMillis();
        float y = 100;
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Each move lowers the finger by 20 px, stopping once the logo's top passes 430 or after
        // 40 steps, so y ends at 900 at the most (100 + 40 × 20).
        for (int step = 0; step < 40 && logo.getTop() <= 430; step++) {
            y += 20;
            logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y, 0));
        idle();
        View passwordLogo = albums.findViewById(R.id.album_top_logo2);
        // The password logo must be visible after the release, otherwise the pull did not reach
        // the switch point.
        assertEquals(View.VISIBLE, passwordLogo.getVisibility());
        return passwordLogo;
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart make a tap; the looper is idled afterwards
        // so any click handling has run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Long-presses an album and picks an entry of its popup menu. */
    private static void menu(AlbumsActivity albums, GridView grid, int position, int item) {
        // Calls the grid's long-click listener directly, with the position also used as the item
        // id, then answers the popup that the press opened.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Types text one character at a time, as the keyboard does. */
    private static void type(EditText field, String text) {
        // Appending each character separately lets the field's filters and watchers handle every
        // keystroke, as they would with the keyboard.
        for (int i = 0; i < text.length(); i++) field.append(text.substring(i, i + 1));
    }

    private static GridView grid(AlbumsActivity albums, int page) {
        ViewPager pager = albums.findViewById(R.id.album_pager);
        // Page 0 is the photo tab and page 1 the video tab; each page holds its own layout_list
        // grid.
        return (GridView) pager.getChildAt(page).findViewById(R.id.layout_list);
    }

    private static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.item_album_photo_text)).getText().toString();
    }

    /**
     * Returns -1 when no child shows the name; the tests use that to show an album is hidden or
     * gone.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(name(grid, i))) return i;
        }
        return -1;
    }

    /** The album list the server got by sync: name to status. */
    private Map<String, Integer> serverAlbums() {
        Map<String, Integer> albums = new HashMap<>();
        // Each account on the test server is a properties file; only the file whose email matches
        // this test's account is read.
        File[] accounts = new File(TestServer.DATA, "accounts").listFiles((d, n) -> n.endsWith(".properties"));
        try {
            for (File f : accounts) {
                Properties p = new Properties();
                try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                    p.load(in);
                }
                if (!email.equals(p.getProperty("email"))) continue;
                // The albums property is a JSON array of objects with name and status, and an
                // account without it counts as having no albums.
                JSONArray list = new JSONArray(p.getProperty("albums", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    albums.put(a.getString("name"), a.getInt("status"));
                }
            }
        } catch (Exception e) {
            // Any read or parse error, including a missing accounts folder, returns what was read
            // so far; callers poll through waitFor, so a later call reads the files again.
            return albums;    // a file being replaced: read again on the next try
        }
        return albums;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms, enough for posted UI updates
        // after a click or a result.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
