/*
 * Checks how vault data is laid out and encrypted on external storage: the key that replaces a
 * login token, the per-account and per-album folder names, the album and file info files, and the
 * error path when the key is emptied. Before each test, storage access is granted and the
 * animation is skipped. Each test then registers or sets an account, drives AlbumsActivity or
 * PhotoActivity, and inspects the files on disk. importOne and export chain a fake media pick and
 * a folder chooser, so a photo moves into and out of the vault through the same screens a user
 * would touch.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The storage rules the album jobs rest on (jobs.md §4): the key, the folder names, the info
 * files, and what happens when the key is missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.grantStorage();
        app = RuntimeEnvironment.getApplication();
        // Stores the value that the settings animation switch writes when the animation is turned
        // off.
        Util.setConfig(app, "animation_skip", "1");
    }

    @Test
    public void workedExampleGivesTheDocumentedKeyAndFolders() throws Exception {
        // A fixed token, email and password make the expected key and folder names below fixed
        // values.
        Util.setKeys(app, "TOKEN123");
        Util.setUserEmail(app, "user@example.com");
        Util.setLocalPassword(app, Util.encodePassword(app, "abcde"));
        long before = System.currentTimeMillis();
        // Opening the albums screen creates the default albums in the background, which is why the
        // check below uses waitFor.
        Robolectric.buildActivity(AlbumsActivity.class).setup();

        File root = new File(Environment.getExternalStorageDirectory(), ".FenteLix_bsb");
        // The expected per-account folder name for these inputs.
        File base = new File(root, "b5999662fb129943");
        File photos = new File(base, "e757d0506b90f9e73352cd168e7716c80/album.adb");    // md5(我的图片) + 0
        File videos = new File(base, "7180234f6a5376091d62a9d756704b841/album.adb");    // md5(我的视频) + 1
        TestSupport.waitFor("default albums", () -> photos.exists() && videos.exists());
        // After the albums screen runs, the stored key is no longer the raw token but this
        // 10-character hex value.
        assertEquals("edbb907a0d", Util.getKeys(app));

        MyFileInfo photoAlbum = Util.readFileInfo(photos.getPath());
        assertEquals("我的图片", photoAlbum.getAlbum());
        // The album id stored in the info file equals the name of the folder that holds the file.
        assertEquals(photos.getParentFile().getName(), photoAlbum.getAlbumId());
        assertEquals(0, photoAlbum.getMode());
        assertEquals(0, photoAlbum.getStatus());
        // The creation date is at or after the time taken just before the screen opened.
        assertTrue(photoAlbum.getDate() >= before);
        // The mode separates the video album (1) from the photo album (0).
        assertEquals(1, Util.readFileInfo(videos.getPath()).getMode());
        String note = app.getString(R.string.dir_txt);
        // The root gets a non-empty .nomedia file and a text note; the dir_txt string is both the
        // note's name and its content.
        TestSupport.waitFor("folder notes", () -> new File(root, ".nomedia").length() > 0);
        assertEquals(note, new String(Files.readAllBytes(new File(root, note + ".txt").toPath()), StandardCharsets.UTF_8));
    }

    /** The folder follows the stored account: asked before any login, and after a logout and another login. */
    @Test
    public void baseDirFollowsTheStoredAccount() throws Exception {
        // Read before any account exists; it must differ from the value after registering.
        String none = Util.getAbsoluteBaseDir(app);
        TestSupport.register(TestSupport.newEmail(), "abcde");
        String first = Util.getAbsoluteBaseDir(app);
        // Logging out and registering another email must move the vault to a different folder.
        Util.logout(app);
        TestSupport.register(TestSupport.newEmail(), "abcde");
        String second = Util.getAbsoluteBaseDir(app);

        assertTrue(first, first.matches(".*/\\.FenteLix_bsb/[0-9a-f]{16}/"));
        assertNotEquals(none, first);
        assertNotEquals(first, second);
    }

    @Test
    public void originalNameWithEqualsSignSurvivesTheInfoFile() throws Exception {
        TestSupport.register(TestSupport.newEmail(), "abcde");
        // The name holds an equals sign and a space, to check that the info line keeps everything
        // after the first = as the value.
        File original = TestSupport.jpeg("a=b c.jpg", 200, 100);
        PhotoActivity photos = importOne(original);
        File dat = stored(photos);
        // The info file sits beside the encrypted .dat, with .idb appended to its name.
        List<String> lines = Files.readAllLines(new File(dat + ".idb").toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.contains("name=a=b c.jpg"));
        assertTrue(lines.toString(), lines.contains("size=" + original.length()));
        assertTrue(lines.toString(), lines.contains("date=" + original.lastModified()));

        export(photos);
        TestSupport.waitFor("export toast", () -> "文件已导出".equals(ShadowToast.getTextOfLatestToast()));
        File exported = new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/a=b c.jpg");
        // Exporting restores the original name and byte-for-byte content.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(exported.toPath()));
    }

    @Test
    public void withoutTheKeyNothingIsDecrypted() throws Exception {
        TestSupport.register(TestSupport.newEmail(), "abcde");
        PhotoActivity photos = importOne(TestSupport.jpeg("keep.jpg", 200, 100));
        Util.setKeys(app, "");    // the key token is lost, as after a broken login

        export(photos);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the key empty, export shows the getKey error dialog instead of decrypting.
        assertEquals(app.getString(R.string.msg_err_getKey), shadowOf(error).getMessage().toString());
        // Runs a second of queued work, so a delayed export would already have written its file
        // before the absence check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/keep.jpg").exists());
    }

    @Test
    public void withoutTheKeyNothingIsImported() throws Exception {
        TestSupport.register(TestSupport.newEmail(), "abcde");
        TestSupport.addMedia(false, TestSupport.jpeg("new.jpg", 200, 100), "image/jpeg", 0, 0, 0);
        PhotoActivity photos = TestSupport.openAlbum(PhotoActivity.class, "我的图片", 0);
        Util.setKeys(app, "");
        shadowOf(photos).clickMenuItem(R.id.MenuAddPhoto);
        TestSupport.pick(photos, 0);
        // The sleep plus a second of main-looper time gives the background import a chance to fail
        // and report back.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse("progress dialog left open", photos.pd.isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_err_getKey), shadowOf(error).getMessage().toString());
        // The failed import must add nothing to the grid.
        assertEquals(0, ((GridView) photos.findViewById(R.id.list_photo)).getAdapter().getCount());
    }

    /**
     * Adds one JPEG to the fake media store, opens the default photo album and picks the JPEG
     * through the add menu. It then waits until the grid holds one item and the latest dialog has
     * closed.
     */
    private PhotoActivity importOne(File original) throws Exception {
        TestSupport.addMedia(false, original, "image/jpeg", 0, 0, 0);
        PhotoActivity photos = TestSupport.openAlbum(PhotoActivity.class, "我的图片", 0);
        shadowOf(photos).clickMenuItem(R.id.MenuAddPhoto);
        TestSupport.pick(photos, 0);
        GridView grid = photos.findViewById(R.id.list_photo);
        TestSupport.waitFor("imported", () -> grid.getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // A further 100 ms of main-looper time lets follow-up work queued after the dialog closes
        // finish.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return photos;
    }

    /** Selects the first photo and exports it to the folder the chooser starts in. */
    private static void export(PhotoActivity photos) {
        GridView grid = photos.findViewById(R.id.list_photo);
        // A long press on the first cell selects that photo before the export button is pressed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        photos.findViewById(R.id.photo_btn_exp).performClick();
        IntentForResult choosing = shadowOf(photos).getNextStartedActivityForResult();
        SelectFolderActivity folders = Robolectric.buildActivity(SelectFolderActivity.class, choosing.intent).setup().get();
        folders.findViewById(R.id.btn_folder_confirm).performClick();
        // Hands the chooser's own result code and intent back to the photo screen as if the
        // chooser had returned.
        shadowOf(photos).receiveResult(choosing.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
    }

    private File stored(PhotoActivity photos) {
        // The album folder is the base dir plus the id extra the photo screen was opened with;
        // after importOne it holds a single .dat, the imported photo.
        File album = new File(Util.getAbsoluteBaseDir(app) + photos.getIntent().getStringExtra("id"));
        return album.listFiles((dir, name) -> name.endsWith(".dat"))[0];
    }
}
