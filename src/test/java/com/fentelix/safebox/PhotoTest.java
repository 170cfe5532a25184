/*
 * Exercises album photos end to end under Robolectric with native graphics. Test JPEGs are written
 * and registered as media, picked through the Matisse picker and stored in the album folder as
 * .dat files with .db thumbnails and .idb info files. Most tests go through importInto, which
 * opens the default album, ticks every registered file and waits for the rows. twoWithOneLost
 * builds on it to set up a partial failure for export and move. Stored bytes are checked by
 * decoding them with Util.getKeys through TestSupport.xor, and pixels are compared channel by
 * channel with a tolerance.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zhihu.matisse.ui.MatisseActivity;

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
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoView;

/** Photos in an album: import (J18), view (J19), export (J20), delete (J21), move (J22). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.grantStorage();
        app = RuntimeEnvironment.getApplication();
        TestSupport.register(TestSupport.newEmail(), "abcde");
        Util.setConfig(app, "animation_skip", "1");
    }

    @Test
    public void importStoresTheTwoTickedPhotosEncrypted() throws Exception {
        // Three different sizes let each stored file be matched back to its original. Only the
        // first and third are ticked later.
        File[] originals = {TestSupport.jpeg("a.jpg", 800, 700), TestSupport.jpeg("b.jpg", 640, 480),
                TestSupport.jpeg("c.jpg", 900, 600)};
        for (File f : originals) TestSupport.addMedia(false, f, "image/jpeg", 0, 0, 0);
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        GridView albumGrid = TestSupport.firstOf(albums.findViewById(R.id.album_pager), GridView.class);
        // The album grid fills in later; the default album is its only cell.
        TestSupport.waitFor("default photo album", () -> albumGrid.getChildCount() == 1);
        // Tapping the cell starts PhotoActivity for a result, and its intent carries the album id.
        albumGrid.performItemClick(albumGrid.getChildAt(0), 0, 0);
        IntentForResult opened = shadowOf(albums).getNextStartedActivityForResult();
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, opened.intent).setup().get();

        shadowOf(photos).clickMenuItem(R.id.MenuAddPhoto);
        IntentForResult picking = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), picking.intent.getComponent().getClassName());
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, picking.intent).setup().get();
        GridView offered = TestSupport.firstOf(picker.getWindow().getDecorView(), GridView.class);
        // The picker offers all three files, and ticking positions 0 and 2 leaves b.jpg out.
        assertEquals(3, offered.getCount());
        offered.performItemClick(offered.getChildAt(0), 0, 0);
        offered.performItemClick(offered.getChildAt(2), 2, 2);
        TestSupport.findByText(picker.getWindow().getDecorView(), "确定").performClick();
        // The picker's own result code and intent are handed back to PhotoActivity, which then
        // starts the import.
        shadowOf(photos).receiveResult(picking.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The album folder is the base directory plus the album id.
        File album = new File(Util.getAbsoluteBaseDir(app) + opened.intent.getStringExtra("id"));
        // Polls the folder for up to 400×20 ms, or 8 s, until two .idb files exist. It then waits
        // 200 ms more, so the background file work is done while the main looper has still not
        // run.
        for (int i = 0; i < 400 && album.list((dir, name) -> name.endsWith(".idb")).length < 2; i++) Thread.sleep(20);
        Thread.sleep(200);
        GridView grid = photos.findViewById(R.id.list_photo);
        assertEquals("the grid's rows change only on the main thread", 0, grid.getAdapter().getCount());
        waitImported(photos, 2);

        // The check below compares each original with its .dat decoded by TestSupport.xor with
        // argument 1024. The .db thumbnail is decoded with 0 in that place.
        String key = Util.getKeys(app);
        Set<String> names = new HashSet<>();
        for (File dat : album.listFiles((dir, name) -> name.endsWith(".dat"))) {
            String name = Util.readFileInfo(dat + ".idb").getName();
            names.add(name);
            File original = new File(originals[0].getParent(), name);
            assertTrue(original.length() > 2048);
            assertArrayEquals(name, Files.readAllBytes(original.toPath()), TestSupport.xor(read(dat), key, 1024));
            byte[] thumbnail = TestSupport.xor(read(new File(dat + ".db")), key, 0);
            Bitmap shown = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            Bitmap full = BitmapFactory.decodeFile(original.getPath());
            // Traced: 800x700 halves to 400x350 and 900x600 to 450x300. Both fit 600x600 and the
            // full sizes do not, so exactly one halving is expected.
            assertEquals(full.getWidth() / 2, shown.getWidth());    // the largest power-of-2 step to fit 600x600
            assertEquals(full.getHeight() / 2, shown.getHeight());
            // The colour at three quarters across and down must match within tolerance, showing
            // that the thumbnail holds the picture.
            assertSameColour(full.getPixel(full.getWidth() * 3 / 4, full.getHeight() * 3 / 4),
                    shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() * 3 / 4));
        }
        assertEquals(Set.of("a.jpg", "c.jpg"), names);

        // back on the albums screen the album's count shows the two photos
        shadowOf(albums).receiveResult(opened.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        idle();
        assertEquals("2", text(albumGrid.getChildAt(0), R.id.item_album_photo_num));
    }

    @Test
    public void pickerRefusesAGifOverFiveMegabytes() throws Exception {
        // 6 << 20 gives a zero-filled file of 6,291,456 bytes, which is over the 5MB limit for
        // GIFs; the second GIF is 4096 bytes.
        TestSupport.addMedia(false, sparse("big.gif", 6 << 20), "image/gif", 400, 400, 0);
        TestSupport.addMedia(false, sparse("small.gif", 4096), "image/gif", 400, 400, 0);
        PhotoActivity photos = TestSupport.openAlbum(PhotoActivity.class, "我的图片", 0);
        shadowOf(photos).clickMenuItem(R.id.MenuAddPhoto);
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class,
                shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
        GridView offered = TestSupport.firstOf(picker.getWindow().getDecorView(), GridView.class);

        offered.performItemClick(offered.getChildAt(0), 0, 0);
        // Ticking the big GIF is refused with a toast that names the limit. The small one is
        // accepted, so the confirm label reads (1/50).
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("5MB"));
        offered.performItemClick(offered.getChildAt(1), 1, 1);
        assertEquals("确定(1/50)", TestSupport.findByText(picker.getWindow().getDecorView(), "确定").getText());
    }

    @Test
    public void tappedPhotoIsShownDecryptedWithItsNameAndDate() throws Exception {
        File original = TestSupport.jpeg("beach.jpg", 300, 200);
        PhotoActivity photos = importInto(original);
        GridView grid = photos.findViewById(R.id.list_photo);
        // Tapping the imported cell opens PhotoViewActivity for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();

        PhotoView page = TestSupport.firstOf(viewer.findViewById(R.id.photo_view_pager), PhotoView.class);
        // The picture loads off the main thread. The loop idles the looper 20 ms and sleeps 20 ms,
        // up to 200 times, until the page has a drawable.
        for (int i = 0; i < 200 && page.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        Bitmap full = BitmapFactory.decodeFile(original.getPath());
        // The shown bitmap keeps the 3:2 shape of 300x200: three times the height equals two times
        // the width, give or take 3.
        assertEquals(3 * shown.getHeight(), 2 * shown.getWidth(), 3);
        // (225, 150) is three quarters across and down the 300x200 original, matched against the
        // same relative point on screen.
        assertSameColour(full.getPixel(225, 150), shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() * 3 / 4));

        // A tap brings up the info bar, which shows the stored name and date.
        tap(page);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pv_bar).getVisibility());
        assertEquals("beach.jpg", text(viewer.getWindow().getDecorView(), R.id.pv_bar_name));
        // The expected date is the original file's modification time, so the import must keep that
        // time rather than the moment of import.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(original.lastModified()));
        assertEquals(date, text(viewer.getWindow().getDecorView(), R.id.pv_bar_date));
    }

    @Test
    public void exportWritesTheOriginalBytesToTheChosenFolder() throws Exception {
        File original = TestSupport.jpeg("export.jpg", 640, 480);
        PhotoActivity photos = importInto(original);
        // A long press turns on select mode with this photo ticked, ready for export.
        select(photos, 0);
        photos.findViewById(R.id.photo_btn_exp).performClick();
        TestSupport.chooseExportFolder(photos);
        TestSupport.waitFor("export toast", () -> "文件已导出".equals(ShadowToast.getTextOfLatestToast()));

        File exported = new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/export.jpg");
        // The exported file in EXPORT_DIR must be byte-identical to the original.
        assertArrayEquals(read(original), read(exported));
    }

    @Test
    public void deleteAllAlsoRemovesRowsNeverScrolledIntoView() throws Exception {
        // One real import plus 39 copies of its .dat give 40 rows once the album is reopened.
        PhotoActivity first = importInto(TestSupport.jpeg("one.jpg", 64, 64));
        File album = new File(Util.getAbsoluteBaseDir(app) + first.getIntent().getStringExtra("id"));
        TestSupport.copies(album.listFiles((dir, name) -> name.endsWith(".dat"))[0], 39);
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, first.getIntent()).setup().get();
        GridView grid = photos.findViewById(R.id.list_photo);
        assertEquals(40, grid.getCount());
        // The last row's image path still ends in .tmp because it has not been shown; deletion
        // must still cover it.
        assertTrue("some rows not yet shown", image(grid, 39).endsWith(".tmp"));

        select(photos, 0);
        // Select-all after the long press ticks all 40 photos, and the confirm dialog counts them.
        TestSupport.findByText(photos.getWindow().getDecorView(), "全选").performClick();
        photos.findViewById(R.id.photo_btn_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要删除40个选中的图片?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deletion empties the grid and removes the files of all 40 rows, including the rows that
        // were never shown.
        assertEquals(0, grid.getCount());
        assertEquals(1, album.list().length);    // only album.adb is left
    }

    @Test
    public void moveTakesThePhotoToTheChosenAlbum() throws Exception {
        PhotoActivity photos = importInto(TestSupport.jpeg("trip.jpg", 320, 240));
        String base = Util.getAbsoluteBaseDir(app);
        File source = new File(base + photos.getIntent().getStringExtra("id"));
        // A second album created with Util.addAlbum is the target. The stored .dat bytes are kept
        // to compare after the move.
        String target = Util.addAlbum(app, "旅行", 0, 0);
        File dat = source.listFiles((dir, name) -> name.endsWith(".dat"))[0];
        byte[] stored = read(dat);

        select(photos, 0);
        photos.findViewById(R.id.photo_btn_move).performClick();
        TestSupport.chooseAlbum(photos, target);
        TestSupport.waitFor("move toast", () -> "文件已移动".equals(ShadowToast.getTextOfLatestToast()));

        // The move keeps the stored bytes as they are. The source .dat is gone, the target holds
        // identical bytes and a thumbnail, and its info file carries the new album id and name
        // with the original file name.
        assertFalse(dat.exists());
        File moved = new File(base + target, dat.getName());
        assertArrayEquals(stored, read(moved));
        assertTrue(new File(moved + ".db").exists());
        MyFileInfo info = Util.readFileInfo(moved + ".idb");
        assertEquals(target, info.getAlbumId());
        assertEquals("旅行", info.getAlbum());
        assertEquals("trip.jpg", info.getName());
    }

    @Test
    public void exportWithDeleteKeepsTheRowThatFailed() throws Exception {
        // With export_del at 1, the exported photos also leave the album, so only the row whose
        // export failed may remain.
        Util.setConfig(app, "export_del", "1");
        PhotoActivity photos = twoWithOneLost();
        // Row 0 is the photo whose .dat twoWithOneLost deleted.
        String lost = image(photos.findViewById(R.id.list_photo), 0);
        photos.findViewById(R.id.photo_btn_exp).performClick();
        TestSupport.chooseExportFolder(photos);
        TestSupport.waitFor("export toast", () -> "文件已导出".equals(ShadowToast.getTextOfLatestToast()));

        // The intact photo is still exported under its name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/kept.jpg").exists());
        assertRows(photos, lost);
    }

    @Test
    public void moveKeepsTheRowThatFailed() throws Exception {
        PhotoActivity photos = twoWithOneLost();
        // The move likewise leaves only the failing row in the grid.
        String lost = image(photos.findViewById(R.id.list_photo), 0);
        String target = Util.addAlbum(app, "旅行", 0, 0);
        photos.findViewById(R.id.photo_btn_move).performClick();
        TestSupport.chooseAlbum(photos, target);
        TestSupport.waitFor("move toast", () -> "文件已移动".equals(ShadowToast.getTextOfLatestToast()));

        assertRows(photos, lost);
    }

    @Test
    public void exportFolderThatCannotBeListedShowsEmpty() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // A one-byte file at the export folder's path means that path can't be listed as a folder.
        Files.write(new File(root, Util.EXPORT_DIR).toPath(), new byte[1]);    // a file where the folder goes
        SelectFolderActivity folders = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
        ListView list = folders.findViewById(R.id.folder_list);
        // Only the parent entry is listed, and tapping it shows the storage root as the current
        // path.
        assertEquals(1, list.getCount());    // only the parent entry
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(root.getAbsolutePath(), text(folders.getWindow().getDecorView(), R.id.tv_path_select));
    }

    /** Two stored photos, all selected; the newer one's encrypted file is gone. */
    private PhotoActivity twoWithOneLost() throws Exception {
        PhotoActivity first = importInto(TestSupport.jpeg("kept.jpg", 64, 64));
        File album = new File(Util.getAbsoluteBaseDir(app) + first.getIntent().getStringExtra("id"));
        File dat = album.listFiles((dir, name) -> name.endsWith(".dat"))[0];
        // One copy of the stored photo gives two rows.
        TestSupport.copies(dat, 1);
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, first.getIntent()).setup().get();
        GridView grid = photos.findViewById(R.id.list_photo);
        // Row 0's image path without a trailing .db or .db.tmp is its .dat file. Deleting it makes
        // that row fail on export or move.
        assertTrue(new File(image(grid, 0).replaceAll("\\.db(\\.tmp)?$", "")).delete());
        // Long press and then select-all, so both rows are selected when the caller acts.
        select(photos, 0);
        TestSupport.findByText(photos.getWindow().getDecorView(), "全选").performClick();
        return photos;
    }

    /** The grid shows only the row with that image. */
    private static void assertRows(PhotoActivity photos, String image) {
        GridView grid = photos.findViewById(R.id.list_photo);
        // The adapter count, not only the visible children, must be one, so only the failed row
        // remains.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(image, image(grid, 0));
    }

    /** Opens 我的图片 and imports the files through the picker, all of them ticked. */
    private PhotoActivity importInto(File... originals) throws Exception {
        // Positions 0 to n-1 make the picker tick every file registered here.
        int[] rows = new int[originals.length];
        for (int i = 0; i < originals.length; i++) {
            TestSupport.addMedia(false, originals[i], "image/jpeg", 0, 0, 0);
            rows[i] = i;
        }
        PhotoActivity photos = TestSupport.openAlbum(PhotoActivity.class, "我的图片", 0);
        shadowOf(photos).clickMenuItem(R.id.MenuAddPhoto);
        TestSupport.pick(photos, rows);
        waitImported(photos, originals.length);
        return photos;
    }

    /** Waits until the import thread has added the rows and closed its progress dialog. */
    private static void waitImported(PhotoActivity photos, int rows) throws InterruptedException {
        GridView grid = photos.findViewById(R.id.list_photo);
        // The rows appear first and the progress dialog may close later, so both are awaited
        // before the looper is idled.
        TestSupport.waitFor("imported rows", () -> grid.getCount() == rows);
        TestSupport.waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
    }

    /** Long-presses a cell, which turns on select mode with that cell checked. */
    private static void select(PhotoActivity photos, int position) {
        GridView grid = photos.findViewById(R.id.list_photo);
        // Calls the long-click listener directly with the cell view and position, then idles so
        // the selection UI updates.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        idle();
    }

    private static void tap(View view) {
        // A DOWN and an UP 50 ms apart at the view's centre make a tap. Idling one second lets
        // delayed tap handling run.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void idle() {
        // Runs the main-thread tasks that fall due within 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String image(GridView grid, int position) {
        // Grid items are maps. The value under the image key is a path ending in .db or .db.tmp,
        // and String.valueOf turns a missing value into "null".
        return String.valueOf(((Map<?, ?>) grid.getItemAtPosition(position)).get("image"));
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Fails at once if the id is not in the given view tree.
        assertNotNull(view);
        return view.getText().toString();
    }

    private static void assertSameColour(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red and skip alpha. Each channel may differ
        // by at most 23, which allows for JPEG and scaling loss.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = expected >> shift & 0xff, a = actual >> shift & 0xff;
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.abs(e - a) < 24);
        }
    }

    private static File sparse(String name, int length) throws Exception {
        // setLength on a new file gives a zero-filled file of that exact size, so the size limit
        // can be tested without writing real GIF data.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
