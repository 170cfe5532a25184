/*
 * Drives VideoActivity under Robolectric from start to finish. Each test registers a fresh
 * account, opens the video album, imports generated videos through the picker, then starts play,
 * export, delete or move from the menu and buttons. It then checks the album folder on disk, the
 * list rows, toasts and dialogs. The helpers at the end carry the shared flow: video() writes a
 * file and feeds the media shadows, importInto and waitImported push it through the picker and
 * wait for its row, select enters select mode, and stored lists the album's .dat files. Background
 * workers are awaited by polling, and then the main looper is idled so the UI work they posted
 * runs.
 */
package com.fentelix.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Videos in an album: import (J23) with auto-lock kept after a cancelled picker, play (J24), export (J25), delete (J26), move (J27);
 * the workers change the list's rows on the UI thread, rows not exported or moved stay, and without a key each job says so.
 * Robolectric decodes no video, so each test video gets what its MediaStore row, the thumbnail
 * (ShadowMediaMetadataRetriever: size, length and the frame at half its length) and MediaPlayer
 * (ShadowMediaPlayer: length) report for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * The Robolectric application, set in setUp and used for keys, strings, config and the album
     * base directory.
     */
    private Application app;

    /**
     * Each test runs as a newly registered account under a fresh email, with storage access
     * granted before any album is opened.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.grantStorage();
        app = RuntimeEnvironment.getApplication();
        TestSupport.register(TestSupport.newEmail(), "abcde");
    }

    @Test
    public void importStoresTheVideoEncryptedWithThumbnailAndLength() throws Exception {
        File original = video("clip.mp4");
        VideoActivity videos = TestSupport.openAlbum(VideoActivity.class, "我的视频", 1);
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        assertEquals(MatisseActivity.class.getName(),
                shadowOf(videos).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        TestSupport.pick(videos, 0);
        // Waits until the .dat file and its .idb info file both exist, then checks that the list's
        // rows still match its adapter.
        rowsChangeOnTheUiThread(videos, () -> stored(videos).length == 1 && new File(stored(videos)[0] + ".idb").exists());
        waitImported(videos, 1);

        File dat = stored(videos)[0];
        String key = Util.getKeys(app);
        // The stored .dat, passed back through TestSupport.xor with the account key, must equal
        // the original bytes exactly; the .db thumbnail beside it is unpacked the same way with a
        // different last argument.
        assertArrayEquals(read(original), TestSupport.xor(read(dat), key, 1024));
        byte[] thumbnail = TestSupport.xor(read(new File(dat + ".db")), key, 0);
        Bitmap frame = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        assertEquals(320, frame.getWidth());
        // (160, 120) is the centre of a 320x240 frame; video() registers a pure red frame, and
        // these bounds accept a near-red pixel rather than exactly Color.RED.
        int centre = frame.getPixel(160, 120);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 230 && Color.green(centre) < 25 && Color.blue(centre) < 25);
        MyFileInfo info = Util.readFileInfo(dat + ".idb");
        assertEquals("clip.mp4", info.getName());
        // 2000 ms is the length video() reports through both the retriever and the player; the row
        // below shows it as 00:02.
        assertEquals(2000, info.getDuration());
        ListView list = videos.findViewById(R.id.list_video);
        assertEquals("clip.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.iv_tv_title)).getText().toString());
        assertEquals("00:02", ((TextView) list.getChildAt(0).findViewById(R.id.iv_tv_duration)).getText().toString());

        // a file the media framework can't read gives no thumbnail: a message, and the app stays open
        File unreadable = new File(original.getParent(), "unreadable.mp4");
        // 100 zero bytes with a MediaStore row but no retriever metadata or frame registered for
        // its path, so no thumbnail can be made.
        Files.write(unreadable.toPath(), new byte[100]);
        TestSupport.addMedia(true, unreadable, "video/mp4", 320, 240, 2000);
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        TestSupport.pick(videos, 1);
        TestSupport.waitFor("thumbnail message", () -> "获取缩略图出错".equals(ShadowToast.getTextOfLatestToast()));
        // The thumbnail error must end in the message alone, not in the process being killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * After the keys are cleared, every job must stop at the key check and must also undo its job
     * state: no progress dialog left showing, and FLAG_KEEP_SCREEN_ON cleared from the window.
     */
    @Test
    public void withoutAKeyPlayImportAndExportSaySoAndLeaveNoProgressOpen() throws Exception {
        VideoActivity videos = importInto(video("nokey.mp4"));
        Util.setKeys(app, "");   // the key token is lost, as after a broken login
        ListView list = videos.findViewById(R.id.list_video);
        list.performItemClick(list.getChildAt(0), 0, 0);
        keyMessage();
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        TestSupport.pick(videos, 0);
        keyMessage();
        select(videos);
        videos.findViewById(R.id.video_btn_exp).performClick();
        TestSupport.chooseExportFolder(videos);
        keyMessage();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(videos.pd.isShowing());
        assertEquals(0, videos.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Waits for the missing-key message and closes it; the next one shows at once, as 30 s later. */
    private void keyMessage() throws Exception {
        String noKey = app.getString(R.string.msg_err_getKey);
        // The latest dialog is cast to AlertDialog to read its message, which must be the
        // msg_err_getKey string.
        TestSupport.waitFor("key message", () -> ShadowDialog.getLatestDialog().isShowing()
                && noKey.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ShadowDialog.getLatestDialog().dismiss();
        // msgCtx is a private static field of Util, so it is reached through reflection and set
        // with a null target.
        Field shown = Util.class.getDeclaredField("msgCtx");
        shown.setAccessible(true);
        shown.set(null, "");
    }

    /**
     * Starting the picker must not exempt the screen from auto-lock: after the cancelled result
     * comes back, pausing and stopping the activity must kill the process.
     */
    @Test
    public void leavingTheAppAfterCancellingThePickerLocksIt() {
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                TestSupport.albumIntent(VideoActivity.class, "我的视频", 1)).setup();
        Util.isLogin = true;   // as the albums screen leaves it
        VideoActivity videos = screen.get();
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        // getNextStartedActivityForResult consumes the picker's intent, which is answered with
        // RESULT_CANCELED and null data.
        shadowOf(videos).receiveResult(shadowOf(videos).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        screen.pause().stop();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tappingARowNotYetShownPlaysItsDecryptedCopy() throws Exception {
        File original = video("play.mp4");
        VideoActivity first = importInto(original);
        // Extra copies of the stored video give the album at least 15 rows; a second activity
        // built from the same intent loads them all.
        TestSupport.copies(stored(first)[0], 14);
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, first.getIntent()).setup().get();
        ListView list = videos.findViewById(R.id.list_video);
        String row = String.valueOf(((Map<?, ?>) list.getItemAtPosition(14)).get("image"));
        // An image entry still ending in .tmp shows that this row's thumbnail has not been
        // prepared, so playing must not depend on that step.
        assertTrue("row 14 not yet shown", row.endsWith(".tmp"));

        list.performItemClick(list.getChildAt(14), 14, 14);
        TestSupport.waitFor("player", () -> shadowOf(videos).peekNextStartedActivityForResult() != null);
        IntentForResult playing = shadowOf(videos).getNextStartedActivityForResult();
        assertEquals(VideoPlayActivity.class.getName(), playing.intent.getComponent().getClassName());
        File copy = new File(playing.intent.getStringExtra("path"));
        // The playback copy path comes from the row's path, for example X.dat.db.tmp becomes
        // X.dat.pdb, and the copy holds the decrypted original bytes.
        assertEquals(row.replace(".db.tmp", ".pdb"), copy.getPath());
        assertArrayEquals(read(original), read(copy));

        // Coming back from the player, even cancelled, must delete the plain copy.
        shadowOf(videos).receiveResult(playing.intent, Activity.RESULT_CANCELED, null);
        assertFalse("plain copy removed after playing", copy.exists());
    }

    @Test
    public void exportWritesTheOriginalBytesToTheChosenFolder() throws Exception {
        File original = video("export.mp4");
        VideoActivity videos = importInto(original);
        select(videos);
        videos.findViewById(R.id.video_btn_exp).performClick();
        TestSupport.chooseExportFolder(videos);
        TestSupport.waitFor("export toast", () -> "文件已导出".equals(ShadowToast.getTextOfLatestToast()));

        // The export is named after the original file and placed under EXPORT_DIR on external
        // storage.
        File exported = new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/export.mp4");
        assertArrayEquals(read(original), read(exported));
    }

    @Test
    public void deleteRemovesTheVideoWithItsPlaybackCopy() throws Exception {
        VideoActivity videos = importInto(video("gone.mp4"));
        File dat = stored(videos)[0];
        File leftover = new File(dat + ".pdb");
        // A leftover playback copy is written by hand so the delete has to remove .pdb files as
        // well.
        Files.write(leftover.toPath(), new byte[]{1, 2, 3});

        select(videos);
        videos.findViewById(R.id.video_btn_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message carries the count of selected videos, here 1.
        assertEquals("是否要删除1个选中的视频?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, ((ListView) videos.findViewById(R.id.list_video)).getCount());
        // The data file and its .db thumbnail, .idb info and .pdb playback copy must all be gone.
        for (String ext : new String[]{"", ".db", ".idb", ".pdb"}) {
            assertFalse(ext, new File(dat + ext).exists());
        }
    }

    @Test
    public void moveTakesTheVideoToTheChosenVideoAlbum() throws Exception {
        VideoActivity videos = importInto(video("trip.mp4"));
        String base = Util.getAbsoluteBaseDir(app);
        File dat = stored(videos)[0];
        byte[] stored = read(dat);
        // A photo album (third argument 0) and a video album (1) share the name 旅行; only the video
        // album may be offered as a target.
        Util.addAlbum(app, "旅行", 0, 0);
        String target = Util.addAlbum(app, "旅行", 1, 0);

        select(videos);
        videos.findViewById(R.id.video_btn_move).performClick();
        // this album and the video album 旅行 are offered, not the photo album
        assertEquals(2, TestSupport.chooseAlbum(videos, target));
        TestSupport.waitFor("move toast", () -> "文件已移动".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(dat.exists());
        File moved = new File(base + target, dat.getName());
        // The moved .dat keeps its stored bytes unchanged, and its info is rewritten with the
        // target album's id and name while the length is kept.
        assertArrayEquals(stored, read(moved));
        assertTrue(new File(moved + ".db").exists());
        MyFileInfo info = Util.readFileInfo(moved + ".idb");
        assertEquals(target, info.getAlbumId());
        assertEquals("旅行", info.getAlbum());
        assertEquals(2000, info.getDuration());
    }

    @Test
    public void exportWithDeleteDropsOnlyTheExportedRows() throws Exception {
        VideoActivity videos = importBothAndSelectAll();
        File one = storedAs(videos, "one.mp4"), two = storedAs(videos, "two.mp4");
        // a folder named two.mp4 in the export folder: that export fails
        new File(Environment.getExternalStorageDirectory(), Util.EXPORT_DIR + "/two.mp4").mkdirs();
        // export_del set to "1" makes a successful export delete the source, so only one.mp4's row
        // and file should go.
        Util.setConfig(app, "export_del", "1");
        videos.findViewById(R.id.video_btn_exp).performClick();
        TestSupport.chooseExportFolder(videos);
        rowsChangeOnTheUiThread(videos, () -> !one.exists());
        TestSupport.waitFor("export toast", () -> "文件已导出".equals(ShadowToast.getTextOfLatestToast()));
        onlyRowLeft(videos, "two.mp4");
        assertTrue(two.exists());
    }

    @Test
    public void aVideoThatCannotBeCopiedStaysWhenMoving() throws Exception {
        VideoActivity videos = importBothAndSelectAll();
        File one = storedAs(videos, "one.mp4"), two = storedAs(videos, "two.mp4");
        String target = Util.addAlbum(app, "旅行", 1, 0);
        // a folder of two's name in the target album: two's copy fails
        new File(Util.getAbsoluteBaseDir(app) + target, two.getName()).mkdirs();
        videos.findViewById(R.id.video_btn_move).performClick();
        TestSupport.chooseAlbum(videos, target);
        rowsChangeOnTheUiThread(videos, () -> !one.exists());
        TestSupport.waitFor("move toast", () -> "文件已移动".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("没有文件写入权限"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        onlyRowLeft(videos, "two.mp4");
        assertTrue(two.exists());
    }

    /** Imports one.mp4 and two.mp4 and selects both rows. */
    private VideoActivity importBothAndSelectAll() throws Exception {
        video("one.mp4");
        video("two.mp4");
        VideoActivity videos = TestSupport.openAlbum(VideoActivity.class, "我的视频", 1);
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        TestSupport.pick(videos, 0, 1);
        waitImported(videos, 2);
        select(videos);
        TestSupport.findByText(videos.getWindow().getDecorView(), "全选").performClick();
        idle();
        return videos;
    }

    /**
     * Finds a stored .dat by the name in its .idb info; it throws AssertionError so a missing
     * import fails the test clearly.
     */
    private File storedAs(VideoActivity videos, String name) {
        for (File dat : stored(videos)) {
            if (name.equals(Util.readFileInfo(dat + ".idb").getName())) return dat;
        }
        throw new AssertionError("not stored: " + name);
    }

    /**
     * Each row is a Map whose "name" entry holds the original file name.
     */
    private static void onlyRowLeft(VideoActivity videos, String name) {
        ListView list = videos.findViewById(R.id.list_video);
        assertEquals(1, list.getCount());
        assertEquals(name, ((Map<?, ?>) list.getItemAtPosition(0)).get("name"));
    }

    /**
     * Waits for a worker to reach done while the UI thread runs nothing: the list must still count
     * the rows its adapter has (rows changed off the UI thread make ListView throw).
     */
    private static void rowsChangeOnTheUiThread(VideoActivity videos, BooleanSupplier done) throws InterruptedException {
        // Polls done up to 200 times at 50 ms, about 10 s; if done never holds, the loop simply
        // ends and the count check still runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        // The extra 300 ms lets the worker finish changing the adapter before the counts are
        // compared.
        Thread.sleep(300);
        ListView list = videos.findViewById(R.id.list_video);
        assertEquals("rows changed off the UI thread", list.getAdapter().getCount(), list.getCount());
    }

    /**
     * A 5000-byte "video" in external Movies/ with its MediaStore row, and what the media framework
     * reports for it: 320x240, 2 s long, a red frame at 1 s.
     */
    private File video(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        // Seeding with the name's hash gives the same bytes for the same name, so the expected
        // content can be regenerated at any time.
        new Random(name.hashCode()).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Uri uri = TestSupport.addMedia(true, file, "video/mp4", 320, 240, 2000);
        String path = file.getAbsolutePath();
        // Retriever metadata and the frame are keyed by the absolute path, so the import has to
        // open the file by that path to see them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The frame time is in microseconds: 1,000,000 µs is 1 s, half of the 2000 ms length.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, frame);
        // The player's length is keyed by the content Uri from the MediaStore row, not by the
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return file;
    }

    /** Opens 我的视频 and imports the video through the picker. */
    private VideoActivity importInto(File original) throws Exception {
        VideoActivity videos = TestSupport.openAlbum(VideoActivity.class, "我的视频", 1);
        shadowOf(videos).clickMenuItem(R.id.MenuAddVideo);
        TestSupport.pick(videos, 0);
        waitImported(videos, 1);
        return videos;
    }

    /**
     * Waits for the row count to reach rows, then for the latest dialog (the progress dialog) to
     * close, then runs pending UI work.
     */
    private static void waitImported(VideoActivity videos, int rows) throws InterruptedException {
        ListView list = videos.findViewById(R.id.list_video);
        TestSupport.waitFor("imported rows", () -> list.getCount() == rows);
        TestSupport.waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
    }

    private File[] stored(VideoActivity videos) {
        // The album folder is the base directory plus the id extra; listFiles returns null if that
        // folder does not exist.
        File album = new File(Util.getAbsoluteBaseDir(app) + videos.getIntent().getStringExtra("id"));
        return album.listFiles((dir, name) -> name.endsWith(".dat"));
    }

    /** Long-presses the first row, which turns on select mode with that row checked. */
    private static void select(VideoActivity videos) {
        ListView list = videos.findViewById(R.id.list_video);
        // The long-click listener is called directly, with row 0's view and position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due within the next 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
