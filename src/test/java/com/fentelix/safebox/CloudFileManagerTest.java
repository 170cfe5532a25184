/*
 * Checks the cloud file manager screen against the test server. Each test registers a fresh
 * account, stores photos locally with CloudSupport.putPhoto and uploads them with
 * Util.uploadBackupFile, then opens CloudFileManagerActivity and reads its list, thumbnail
 * downloads and deletions both on screen and in the server's data folder. The first test also
 * hands the manager's result back to CloudActivity to see its figures refresh; the second makes
 * the thumbnail folder impossible to create and checks the screen recovers.
 */
package com.fentelix.safebox;

import static com.fentelix.safebox.CloudSupport.backupOf;
import static com.fentelix.safebox.CloudSupport.putPhoto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Cloud file manager: list the backups, download their thumbnails, delete cloud files (J34). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudFileManagerTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // A new address per test keeps each test's server records apart.
        email = TestSupport.newEmail();
        TestSupport.register(email, "abcde");
    }

    @Test
    public void listsBackupsFetchesThumbnailsAndDeletesOnTheServer() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        File a = putPhoto(album, "a.jpg", 2048);
        File b = putPhoto(album, "b.jpg", 5120);
        for (File f : new File[]{a, b}) {
            // A null return is what counts as a successful upload here.
            assertNull(Util.uploadBackupFile(email, Util.getLocalPassword(ctx), f, Util.url_upload, 100, 0, "", null));
        }
        // The server folder's name is the backup's ID, which the downloaded thumbnail files below
        // are named after.
        String idA = backupOf(email, a.getName()).getName();
        String idB = backupOf(email, b.getName()).getName();
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        TestSupport.clickText(cloud, "备份文件管理");
        // The manager is built from the intent CloudActivity started for result, so its result can
        // be handed back to CloudActivity at the end.
        ShadowActivity.IntentForResult opened = shadowOf(cloud).getNextStartedActivityForResult();
        CloudFileManagerActivity fm = Robolectric.buildActivity(CloudFileManagerActivity.class, opened.intent).setup().get();
        ListView list = fm.findViewById(R.id.cf_list_photo);
        Thread.sleep(2000);   // the reply is in, the UI thread has not run: the list it lays out is unchanged
        assertEquals(0, list.getAdapter().getCount());

        // The count in the photo button's label is the sign that the list reply has been applied.
        TestSupport.waitFor("the backup list", () -> fm.btn_photo.getText().toString().equals("图片 (2)"));
        shadowOf(list).populateItems();
        // Rows follow upload order; sizes show bytes over 1024 with two decimals: 2048 gives
        // 2.00KB, 5120 gives 5.00KB.
        assertRow(list.getChildAt(0), "a.jpg", "2.00KB");
        assertRow(list.getChildAt(1), "b.jpg", "5.00KB");

        TestSupport.clickText(fm, "下载缩略图");
        // Thumbnails land in a cloud folder beside the album, one file_<ID>.db per backup.
        File cloudDir = new File(album.getParentFile(), "cloud");
        TestSupport.waitFor("the thumbnails", () -> !fm.pdThumbnail.isShowing()
                && new File(cloudDir, "file_" + idA + ".db").exists() && new File(cloudDir, "file_" + idB + ".db").exists());
        // The downloaded thumbnail equals the stored, still encoded .dat.db byte for byte.
        assertArrayEquals(bytes(new File(a + ".db")), bytes(new File(cloudDir, "file_" + idA + ".db")));
        assertArrayEquals(bytes(new File(b + ".db")), bytes(new File(cloudDir, "file_" + idB + ".db")));

        // A long press on the first row, a.jpg, selects it and brings up the tool bar.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, fm.findViewById(R.id.cf_tool).getVisibility());
        fm.findViewById(R.id.cf_btn_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion goes ahead on the negative button, as the server checks below show.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("the list after deleting", () -> fm.btn_photo.getText().toString().equals("图片 (1)"));

        assertFalse(new File(TestServer.DATA, "backups/" + idA).exists());
        assertTrue(new File(TestServer.DATA, "backups/" + idB).exists());
        shadowOf(list).populateItems();
        assertRow(list.getChildAt(0), "b.jpg", "5.00KB");
        // The manager reports RESULT_OK after a deletion; passing it to CloudActivity makes it
        // reload its image count.
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        shadowOf(cloud).receiveResult(opened.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor("the refreshed figures", () ->
                ((TextView) cloud.findViewById(R.id.cloud_tv_img)).getText().toString().equals("1"));
    }

    /** A thumbnail folder that cannot be made ends the download with a notice and frees the screen. */
    @Test
    public void thumbnailFolderThatCannotBeMadeClosesTheProgress() throws Exception {
        CloudSupport.loginInfo();
        File album = CloudSupport.photoAlbum();
        assertNull(Util.uploadBackupFile(email, Util.getLocalPassword(ctx), putPhoto(album, "a.jpg", 2048),
                Util.url_upload, 100, 0, "", null));
        // The account's folder is replaced by an empty file, so no folder can be made under it.
        TestServer.deleteTree(album.getParentFile());
        Files.write(album.getParentFile().toPath(), new byte[0]);   // a file where the account's folder was
        CloudFileManagerActivity fm = Robolectric.buildActivity(CloudFileManagerActivity.class).setup().get();
        TestSupport.waitFor("the backup list", () -> fm.btn_photo.getText().toString().equals("图片 (1)"));

        TestSupport.clickText(fm, "下载缩略图");
        TestSupport.waitFor("the notice", () -> "创建目录失败".equals(ShadowToast.getTextOfLatestToast()));
        // Runs the dismissal and window changes posted to the main thread before they are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(fm.pdThumbnail.isShowing());
        // The keep-screen-on bit must be cleared once the download ends in failure.
        assertEquals(0, fm.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void assertRow(View row, String name, String size) {
        assertEquals(name, ((TextView) row.findViewById(R.id.cf_tv_title)).getText().toString());
        assertEquals(size, ((TextView) row.findViewById(R.id.cf_tv_size)).getText().toString());
        assertEquals("我的图片", ((TextView) row.findViewById(R.id.cf_tv_album)).getText().toString());
        // Only the label at the start is fixed; the upload time after it varies.
        assertTrue(((TextView) row.findViewById(R.id.cf_tv_added_on)).getText().toString().startsWith("上传时间："));
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }
}
