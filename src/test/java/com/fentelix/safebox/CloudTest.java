/*
 * Exercises cloud backup end to end: each test registers a fresh account, then drives
 * CloudActivity, AlbumsActivity, PhotoActivity or CloudService under Robolectric while their
 * background work talks to the test server, and checks the outcome both on screen and in the
 * server's data folder through CloudSupport. The helpers at the end perform the user's steps: open
 * the albums screen, open the first photo album, import pictures through the picker's result,
 * choose a context-menu item and wait for a titled alert. Util's static url_upload, size_limit and
 * notSyncCover are shared by the app and the tests, so tests set them explicitly where an earlier
 * step changed them. albumOpened carries the album intent from openPhotoAlbum to where its result
 * is handed back.
 */
package com.fentelix.safebox;

import static com.fentelix.safebox.CloudSupport.account;
import static com.fentelix.safebox.CloudSupport.backupOf;
import static com.fentelix.safebox.CloudSupport.backups;
import static com.fentelix.safebox.CloudSupport.files;
import static com.fentelix.safebox.CloudSupport.putPhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zhihu.matisse.Matisse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Cloud backup: status and options (J29), manual backup (J30), restore (J31), auto-backup on
 * import (J32), album-list sync and cover upload (J33), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private String email;
    /**
     * Set by openPhotoAlbum; a later receiveResult needs this same intent for the result to reach
     * AlbumsActivity.
     */
    private ShadowActivity.IntentForResult albumOpened;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        email = TestSupport.newEmail();
        TestSupport.register(email, "abcde");
        Util.setConfig(ctx, "animation_skip", "1");
    }

    @Test
    public void cloudScreenShowsTheServersFiguresAndSendsTheOptions() throws Exception {
        CloudSupport.loginInfo();
        File dat = putPhoto(CloudSupport.photoAlbum(), "a.jpg", 3 * 1024);
        // Puts 3 KB of photo on the server before the cloud screen asks for its figures.
        assertNull(Util.uploadBackupFile(email, Util.getLocalPassword(ctx), dat, Util.url_upload, 100, 0, "", null));
        // Cleared so that the wait in openAlbums below only passes once the albums screen has
        // fetched an upload address itself.
        Util.url_upload = "";

        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        TestSupport.waitFor("the backup figures", () -> text(cloud, R.id.cloud_tv_img).equals("1"));
        assertEquals("0", text(cloud, R.id.cloud_tv_video));
        // 3 * 1024 bytes show as 3KB used out of the 100MB allowance.
        assertEquals("3KB/100MB", text(cloud, R.id.cloud_tv_size));
        assertEquals("赠送空间100MB，有效期至：永久", text(cloud, R.id.cloud_tv_date2));
        assertEquals("单个文件尺寸不能超过100MB.", text(cloud, R.id.cloud_size_limit));
        assertEquals(View.GONE, cloud.findViewById(R.id.cloud_tv_date).getVisibility());

        Switch auto = cloud.findViewById(R.id.cloud_switch);
        Switch noCover = cloud.findViewById(R.id.cloud_switch2);
        // Both options start off for a new account.
        assertFalse(auto.isChecked() || noCover.isChecked());
        auto.performClick();
        noCover.performClick();
        // Each switch sends its option at once; the server's account record turns each to 1.
        TestSupport.waitFor("the options on the server", () -> "1".equals(account(email).getProperty("auto_backup"))
                && "1".equals(account(email).getProperty("not_sync_cover")));

        // The next start of the albums screen takes both back from getLoginInfo.
        Util.setAutoBackup(ctx, false, false);
        // Reset locally so the checks below only pass if the albums screen takes the values from
        // the server.
        Util.notSyncCover = false;
        openAlbums();
        assertTrue(Util.isAutoBackup(ctx));
        assertTrue(Util.notSyncCover);
    }

    @Test
    public void manualBackupUploadsTheAlbumsPhotos() throws Exception {
        AlbumsActivity albums = openAlbums();
        PhotoActivity photo = openPhotoAlbum(albums);
        importPhotos(photo, jpeg("a.jpg"), jpeg("b.jpg"));
        // Opened from the albums screen's cloud button, as a user would reach it.
        CloudActivity cloud = openCloud(albums);

        AlertDialog done = backUp(cloud);

        assertEquals("所有图片上传完毕.", shadowOf(done).getMessage().toString());
        // The progress bar had work to do and reached its end.
        assertTrue(cloud.pd.getMax() > 0);
        assertEquals(cloud.pd.getMax(), cloud.pd.getProgress());
        List<File> local = files(new File(photo.basePath), ".dat");
        // One .dat per imported picture.
        assertEquals(2, local.size());
        for (File dat : local) {
            File stored = backupOf(email, dat.getName());
            assertNotNull(dat.getName(), stored);
            // The server keeps file.dat and file.db as the exact encoded bytes stored on the
            // device.
            assertArrayEquals(bytes(dat), bytes(new File(stored, "file.dat")));
            assertArrayEquals(bytes(new File(dat + ".db")), bytes(new File(stored, "file.db")));
        }
    }

    @Test
    public void restoreBringsBackTheAlbumsFiles() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        File a = putPhoto(album, "a.jpg", 5000);
        putPhoto(album, "b.jpg", 7000);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // The first backup puts both photos on the server; the positive button closes its final
        // dialog.
        press(backUp(cloud), DialogInterface.BUTTON_POSITIVE);
        Map<String, byte[]> saved = new HashMap<>();
        for (File f : album.listFiles()) {
            // The .dat and .dat.db bytes are kept for comparison; every file but album.adb is then
            // deleted, so the restore must rebuild the album's contents.
            if (f.getName().endsWith(".dat") || f.getName().endsWith(".dat.db")) saved.put(f.getName(), bytes(f));
            if (!f.getName().equals("album.adb")) assertTrue(f.delete());
        }

        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_re), "恢复图片");
        AlertDialog done = waitForAlert("恢复完成");

        assertEquals("所有图片恢复完毕.", shadowOf(done).getMessage().toString());
        // Two photos, each with a .dat and a .dat.db.
        assertEquals(4, saved.size());
        for (Map.Entry<String, byte[]> e : saved.entrySet()) {
            assertArrayEquals(e.getKey(), e.getValue(), bytes(new File(album, e.getKey())));
        }
        MyFileInfo info = Util.readFileInfo(a + ".idb");
        assertEquals("a.jpg", info.getName());
        assertEquals(album.getName(), info.getAlbumId());
        // putPhoto recorded 5000 bytes, but the restored info gives 5120, so the size comes back
        // in whole kilobytes, here rounded up.
        assertEquals(5 * 1024, info.getSize());
        // A restore sets CloudActivity's result to RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cloud).getResultCode());
    }

    @Test
    public void importWithAutoBackupOnUploadsTheNewPhoto() throws Exception {
        Util.setAutoBackup(ctx, true, true);
        // Waits until the server's account record shows the option as on.
        TestSupport.waitFor("the setting on the server", () -> "1".equals(account(email).getProperty("auto_backup")));
        PhotoActivity photo = openPhotoAlbum(openAlbums());

        importPhotos(photo, jpeg("auto.jpg"));

        File dat = files(new File(photo.basePath), ".dat").get(0);
        // Waits for file.db too, not just the backup folder, before the bytes are compared.
        TestSupport.waitFor("the background upload", () -> backupOf(email, dat.getName()) != null
                && new File(backupOf(email, dat.getName()), "file.db").exists());
        File stored = backupOf(email, dat.getName());
        assertArrayEquals(bytes(dat), bytes(new File(stored, "file.dat")));
        assertArrayEquals(bytes(new File(dat + ".db")), bytes(new File(stored, "file.db")));
    }

    /** Two files queued at once, before a pass has started: each is sent once. */
    @Test
    public void filesQueuedTogetherAreEachSentOnce() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        File a = putPhoto(album, "a.jpg", 2048);
        File b = putPhoto(album, "b.jpg", 2048);
        CloudService service = Robolectric.buildService(CloudService.class).create().get();
        // init comes before addFile: it gives the service the upload address, account, password
        // hash and size limit.
        service.init(Util.url_upload, email, Util.getLocalPassword(ctx), Util.size_limit);
        service.addFile(a, 0, "");
        service.addFile(b, 0, "");
        TestSupport.waitFor("both uploads", () -> backupOf(email, a.getName()) != null && backupOf(email, b.getName()) != null);
        // Extra time so that a second send of either file would show up in the log count.
        Thread.sleep(1000);
        assertEquals(4, ShadowLog.getLogsForTag("上传").size());   // per file: its start and its result
    }

    @Test
    public void albumListAndAlbumCoverReachTheServer() throws Exception {
        AlbumsActivity albums = openAlbums();
        // After the albums screen opens, the server's albums property should hold a JSON array
        // with both default albums.
        TestSupport.waitFor("the album list on the server", () -> account(email).getProperty("albums").contains("我的视频")
                && account(email).getProperty("albums").contains("我的图片"));
        JSONArray list = new JSONArray(account(email).getProperty("albums"));
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            int type = o.getString("name").equals("我的视频") ? 1 : 0;
            // Each album ID is the MD5 of its name plus the type digit, 0 for photos and 1 for
            // video, the same rule CloudSupport.photoAlbum uses for its folder.
            assertEquals(Util.stringToMD5(o.getString("name")) + type, o.getString("aid"));
            assertEquals(type, o.getInt("type"));
        }

        PhotoActivity photo = openPhotoAlbum(albums);
        importPhotos(photo, jpeg("cover.jpg"));
        photo.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // The album's result goes back to the albums screen through the intent it was opened with;
        // the cover upload is then awaited.
        shadowOf(albums).receiveResult(albumOpened.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        // The album's ID is its folder name.
        String aid = new File(photo.basePath).getName();
        File covers = new File(TestServer.DATA, "covers/" + account(email).getProperty("uid"));
        TestSupport.waitFor("the cover upload", () -> new File(covers, "covers.properties").exists());
        File thumb = files(new File(photo.basePath), ".dat.db").get(0);
        // The cover is the album's one thumbnail, stored under its album ID, and covers.properties
        // maps that ID to 1.
        assertArrayEquals(bytes(thumb), bytes(new File(covers, aid + ".db")));
        assertEquals("1", CloudSupport.props(new File(covers, "covers.properties")).getProperty(aid));
    }

    @Test
    public void backupSendsOnlyFilesTheServerDoesNotHave() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        File a = putPhoto(album, "a.jpg", 4000);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        press(backUp(cloud), DialogInterface.BUTTON_POSITIVE);
        File metaA = new File(backupOf(email, a.getName()), "meta.properties");
        // a's metadata time, to show later that a was not sent again.
        long storedAt = metaA.lastModified();
        File b = putPhoto(album, "b.jpg", 4000);

        AlertDialog done = backUp(cloud);

        assertEquals("所有图片上传完毕.", shadowOf(done).getMessage().toString());
        // file_total of 1: only b was counted for the second backup.
        assertEquals(1, cloud.file_total);
        assertNotNull(backupOf(email, b.getName()));
        // An unchanged time means a's backup was not rewritten.
        assertEquals(storedAt, metaA.lastModified());
        assertEquals(2, backups(email).size());
    }

    @Test
    public void restoreSkipsLocalFilesAndLeavesNoPartOfAFailedDownload() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        putPhoto(album, "a.jpg", 3000);
        File b = putPhoto(album, "b.jpg", 3000);
        File c = putPhoto(album, "c.jpg", 3000);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // All three photos are backed up before the local files are changed.
        press(backUp(cloud), DialogInterface.BUTTON_POSITIVE);
        byte[] bBytes = bytes(b);
        for (File f : new File[]{b, c}) {
            // b and c lose their .dat, .db and .idb; a stays, so the restore must skip it.
            for (String ext : new String[]{"", ".db", ".idb"}) assertTrue(new File(f + ext).delete());
        }
        // The server has lost c's file, so its URL answers 404.
        assertTrue(new File(backupOf(email, c.getName()), "file.dat").delete());

        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_re), "恢复图片");
        AlertDialog done = waitForAlert("恢复完成");

        // One failed file turns the summary into the error message.
        assertEquals("恢复过程中出现错误，请查看错误详情.", shadowOf(done).getMessage().toString());
        assertArrayEquals(bBytes, bytes(b));
        assertTrue(new File(b + ".idb").exists());
        // c's failed download leaves no .dat, no .part and no thumbnail behind.
        assertFalse(c.exists());
        assertFalse(new File(c + ".part").exists());
        assertFalse(new File(c + ".db").exists());
        // The negative button shows the error details in cloud_tv_err.
        press(done, DialogInterface.BUTTON_NEGATIVE);
        String errors = text(cloud, R.id.cloud_tv_err);
        // Only c is reported; a was skipped as already present, not failed.
        assertTrue(errors, errors.contains("c.jpg") && errors.contains("下载文件失败") && !errors.contains("a.jpg"));
    }

    @Test
    public void backupRefusalsAreShown() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();

        // No upload address yet (the albums screen has not had its login info): a notice.
        Util.url_upload = "";
        // With no upload address the backup stops with a notice; loginInfo then sets it again for
        // the next steps.
        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_back), "备份图片");
        TestSupport.waitFor("the notice", () -> "获取上传接口失败.".equals(ShadowToast.getTextOfLatestToast()));
        CloudSupport.loginInfo();

        // A stored password hash the server does not accept: the backup list is refused.
        String hash = Util.getLocalPassword(ctx);
        // A hash of a different password is stored; the original is put back once the refusal has
        // been seen.
        Util.setLocalPassword(ctx, Util.encodePassword(ctx, "wrong"));
        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_back), "备份图片");
        AlertDialog refused = waitForAlert("错误");
        assertEquals("账号验证失败，请重新登录", shadowOf(refused).getMessage().toString());
        press(refused, DialogInterface.BUTTON_POSITIVE);
        Util.setLocalPassword(ctx, hash);

        // A file over the server's per-file limit (size_limit MB) is not sent.
        Util.size_limit = 1;
        // One byte over the 1 MB limit: 1,048,577 bytes.
        File big = putPhoto(album, "big.jpg", 1024 * 1024 + 1);
        AlertDialog done = backUp(cloud);
        assertEquals("备份过程中出现错误，请查看错误详情.", shadowOf(done).getMessage().toString());
        press(done, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(text(cloud, R.id.cloud_tv_err).contains("超过上传尺寸限制1MB"));
        // The big file never reaches the server.
        assertNull(backupOf(email, big.getName()));

        // More than the free space (set to 64 KB on the server): it answers 8904 and the app offers more space.
        Util.size_limit = 100;
        File conf = new File(TestServer.DATA, "server.properties");
        // Writing server.properties sets the server's free space; it is deleted again once the
        // refusal dialog is up.
        Files.write(conf.toPath(), "free_cloud_kb=64\n".getBytes(StandardCharsets.UTF_8));
        putPhoto(album, "x.jpg", 40 * 1024);
        // Two photos of 40 KB each: together 80 KB, more than the 64 KB allowed.
        putPhoto(album, "y.jpg", 40 * 1024);
        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_back), "备份图片");
        AlertDialog full = waitForAlert("错误");
        conf.delete();
        assertEquals("云存储剩余空间不足", shadowOf(full).getMessage().toString());
        // Not every photo got through before the refusal.
        assertTrue(backups(email).size() < 3);
        press(full, DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens Util.URL_PAY with ACTION_VIEW.
        Intent browser = shadowOf(cloud).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Util.URL_PAY, browser.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the albums screen and waits for getLoginInfo (url_upload) and the default albums. */
    private AlbumsActivity openAlbums() throws InterruptedException {
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // url_upload is filled from the screen's getLoginInfo reply, and both grids need at least
        // one album.
        TestSupport.waitFor("login info and default albums", () -> !Util.url_upload.isEmpty()
                && albums.grid_photo.getAdapter().getCount() > 0 && albums.grid_video.getAdapter().getCount() > 0);
        return albums;
    }

    /** Taps the first photo album on the albums screen. */
    private PhotoActivity openPhotoAlbum(AlbumsActivity albums) {
        // Position 0 with no row view: the first photo album.
        albums.grid_photo.performItemClick(null, 0, 0);
        albumOpened = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), albumOpened.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoActivity.class, albumOpened.intent).setup().get();
    }

    private CloudActivity openCloud(AlbumsActivity albums) {
        albums.findViewById(R.id.album_btn_cloud).performClick();
        Intent started = shadowOf(albums).getNextStartedActivity();
        assertEquals(CloudActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CloudActivity.class, started).setup().get();
    }

    /** The album's "add" menu, then the given MediaStore rows picked in the picker it opens. */
    private void importPhotos(PhotoActivity photo, Uri... uris) throws InterruptedException {
        // Counting .dat.idb info files before and after tells when this import's files are all
        // written.
        int before = files(new File(photo.basePath), ".dat.idb").size();
        shadowOf(photo).clickMenuItem(R.id.MenuAddPhoto);
        ShadowActivity.IntentForResult picker = shadowOf(photo).getNextStartedActivityForResult();
        // The picker is not run; its reply is built here with the selection extra holding the
        // given URIs.
        Intent picked = new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION,
                new ArrayList<>(Arrays.asList(uris)));
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The import is done when the progress dialog is closed and one info file per URI has
        // appeared.
        TestSupport.waitFor("the import", () -> !photo.pd.isShowing()
                && files(new File(photo.basePath), ".dat.idb").size() == before + uris.length);
    }

    /** A real JPEG of noise (so its thumbnail is several KB) in the device's DCIM folder. */
    private Uri jpeg(String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        int w = 640, h = 480;
        int[] pixels = new int[w * h];
        // Seeded by the name, so the same name always yields the same pixels.
        Random rnd = new Random(name.hashCode());
        // Opaque alpha over random RGB; noise keeps the JPEG, and so its thumbnail, from
        // compressing small.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | rnd.nextInt(0x1000000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = TestSupport.addMedia(false, file, "image/jpeg", w, h, 0);
        // Served as a plain file stream: closing the provider's ParcelFileDescriptor stream throws
        // under JDK 17 without --add-opens java.base/java.io (see the report).
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    /** "备份到云端" → "备份图片", then the final dialog. */
    private static AlertDialog backUp(CloudActivity cloud) throws InterruptedException {
        chooseFromContextMenu(cloud.findViewById(R.id.cloud_btn_back), "备份图片");
        return waitForAlert("备份完成");
    }

    /** Opens an anchor's context menu and taps the item with that title. */
    private static void chooseFromContextMenu(View anchor, String title) {
        anchor.performClick();
        // Lets the click's posted work open the menu dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by title; the position passed to performItemClick is also used as
            // the row ID.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no item has that title.
        throw new AssertionError("no menu item " + title);
    }

    /** Waits until the newest dialog is showing with that title. */
    private static AlertDialog waitForAlert(String title) throws InterruptedException {
        TestSupport.waitFor("the dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title into text, so the comparison cannot throw.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        // Fetched again after the wait; the condition above held for this dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog runs its listener and dismisses itself through the looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The listener and the dismissal run only when the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }
}
