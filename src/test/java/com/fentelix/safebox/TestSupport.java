package com.fentelix.safebox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zhihu.matisse.ui.MatisseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the server stand-in, a clean app state per test, an account logged in
 * the way UserLoginActivity stores one, the CloudService binding that Robolectric does not make
 * by itself, and a MediaStore that lists files the test creates.
 */
final class TestSupport {
    private static int accounts;

    /** Starts the server and clears the app's static state that outlives a Robolectric test. */
    static void setUp() throws Exception {
        TestServer.start();
        for (String name : new String[]{"dirStr", "email", "keyStr", "msgCtx"}) {
            Field f = Util.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("dirStr") ? null : "");
        }
        Util.url_upload = "";
        Util.size_limit = 100;
        Util.locking = Util.isShowHide = Util.isLogin = Util.isVip = Util.notSyncCover = false;
        Util.wxLoginResult = "";
        Util.mode_hasList = null;
        Util.mode_server = null;
        for (int i = 1; i < Util.modes.length; i++) Util.modes[i].setEnable(false);
        Util.mode_fun[0].setEnable(false);
        Media.rows.clear();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CloudService.class),
                Robolectric.buildService(CloudService.class).create().get().onBind(null));
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Idles the main looper until cond holds; the app's worker threads run meanwhile. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "_" + (++accounts) + "@example.com";
    }

    /** Registers a new e-mail account on the server and stores it as UserLoginActivity does. */
    static String register(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("mode", "reg"));
        params.add(new NameValuePair("email", email));
        params.add(new NameValuePair("password", password));
        params.add(new NameValuePair("device", Util.getDeviceId(app)));
        params.add(new NameValuePair("ver", Util.getVersionCode(app) + ""));
        ResultData rd = new ResultData(Util.http_post(Util.URL_USER, params));
        if (rd.code != 1) throw new AssertionError("reg failed: " + rd.msg);
        Util.setKeys(app, rd.getData("keys"));
        Util.setUserEmail(app, rd.getData("email"));
        Util.setLocalPassword(app, rd.getData("password"));
        Util.setUserLoginMode(app, 0);
        Util.setConfig(app, "app_dialog_agree", "1");
        return rd.getData("keys");
    }

    /** A MediaStore row for a file the test made, as the picker and the importers read it. */
    static Uri addMedia(boolean video, File file, String mime, int width, int height, long durationMs) {
        Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long id = Media.rows.size() + 1;
        Uri uri = ContentUris.withAppendedId(base, id);
        Media.rows.add(new Object[]{uri, id, file.getAbsolutePath(), mime, file.length(), width, height,
                durationMs, file.lastModified() / 1000, file.getName()});
        return uri;
    }

    /** Taps the shown view whose text is exactly text (for buttons and rows that have no id). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no shown view with text \"" + text + "\" in:\n" + texts(root));
        // A row's label has no listener of its own: the tap reaches its nearest clickable parent.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** All texts shown under root, one a line: what the user reads on a screen or dialog. */
    static String texts(View root) {
        StringBuilder b = new StringBuilder();
        collect(root, b);
        return b.toString();
    }

    /** The dialog shown last, which must still be on screen. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog on screen");
        return d;
    }

    static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** True while the latest dialog is on screen and shows text (for waitFor). */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog, framework or appcompat. */
    static void clickDialog(int which) {
        Dialog d = dialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The class name of the activity started last (null if none), clearing the list of started ones. */
    static String nextStarted(Activity activity) {
        Intent it = Shadows.shadowOf(activity).getNextStartedActivity();
        Shadows.shadowOf(activity).clearNextStartedActivities();
        return it == null || it.getComponent() == null ? null : it.getComponent().getClassName();
    }

    /** The activity started last for a result, which must be of class cls; clears the list of started ones. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult it = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Shadows.shadowOf(activity).clearNextStartedActivities();
        if (it == null || it.requestCode < 0 || !cls.getName().equals(it.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started for a result, got "
                    + (it == null ? "nothing" : it.intent));
        }
        return it;
    }

    /** Hands the result child finished with back to parent, as the framework does. */
    static void returnResult(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        ShadowActivity c = Shadows.shadowOf(child);
        Shadows.shadowOf(parent).receiveResult(started.intent, c.getResultCode(), c.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    // ---- vault screens: shared by AlbumsTest, PhotoTest, VideoTest and StorageTest ----

    /** Grants the storage permissions the albums screen and the picker ask for. */
    static void grantStorage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the album with albumIntent. */
    static <T extends Activity> T openAlbum(Class<T> screen, String name, int type) {
        return Robolectric.buildActivity(screen, albumIntent(screen, name, type)).setup().get();
    }

    /** Creates the album; the intent opens it the way AlbumsActivity does (extras id, position, name). */
    static Intent albumIntent(Class<? extends Activity> screen, String name, int type) {
        Application app = RuntimeEnvironment.getApplication();
        String id = Util.addAlbum(app, name, type, 0);
        if (id.equals("-1")) id = Util.stringToMD5(name) + type;
        return new Intent(app, screen).putExtra("id", id).putExtra("position", 0).putExtra("name", name);
    }

    /**
     * Answers the picker that {@code from} has just opened: starts MatisseActivity with that intent,
     * ticks the given rows, confirms and hands its result back to {@code from}.
     */
    static void pick(Activity from, int... rows) {
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(from).getNextStartedActivityForResult();
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, opened.intent).setup().get();
        GridView grid = firstOf(picker.getWindow().getDecorView(), GridView.class);
        for (int row : rows) grid.performItemClick(grid.getChildAt(row), row, row);
        findByText(picker.getWindow().getDecorView(), "确定").performClick();
        ShadowActivity shadow = Shadows.shadowOf(picker);
        Shadows.shadowOf(from).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Answers the export screen's folder picker with the folder it opens in (BoerExport). */
    static void chooseExportFolder(Activity from) {
        ShadowActivity.IntentForResult choosing = Shadows.shadowOf(from).getNextStartedActivityForResult();
        SelectFolderActivity folders = Robolectric.buildActivity(SelectFolderActivity.class, choosing.intent).setup().get();
        folders.findViewById(R.id.btn_folder_confirm).performClick();
        Shadows.shadowOf(from).receiveResult(choosing.intent, Shadows.shadowOf(folders).getResultCode(),
                Shadows.shadowOf(folders).getResultIntent());
    }

    /** Answers the move screen's album picker with that album; returns how many albums it offered. */
    static int chooseAlbum(Activity from, String albumId) {
        ShadowActivity.IntentForResult choosing = Shadows.shadowOf(from).getNextStartedActivityForResult();
        SelectAlbumActivity chooser = Robolectric.buildActivity(SelectAlbumActivity.class, choosing.intent).setup().get();
        ListView albums = chooser.findViewById(R.id.sa_list);
        int row = 0;
        while (!albumId.equals(((Map<?, ?>) albums.getItemAtPosition(row)).get("id"))) row++;
        albums.performItemClick(albums.getChildAt(row), row, row);
        findByText(chooser.getWindow().getDecorView(), "确定").performClick();
        Shadows.shadowOf(from).receiveResult(choosing.intent, Shadows.shadowOf(chooser).getResultCode(),
                Shadows.shadowOf(chooser).getResultIntent());
        return albums.getCount();
    }

    /** The first view of that class under root, or null. */
    static <T extends View> T firstOf(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible TextView (or Button) under root whose text starts with prefix. */
    static TextView findByText(View root, String prefix) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A JPEG with a colour gradient (well above 1024 bytes for a few hundred pixels a side) in
     * external DCIM/. Needs {@code @GraphicsMode(NATIVE)} to be a real JPEG.
     */
    static File jpeg(String name, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = 0xff000040 | (x * 255 / width) << 16 | (y * 255 / height) << 8;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Stores the item (its .dat, .dat.db and .dat.idb) {@code copies} more times under later time
     * stamps, as that many more imports of the same file would; fills a list past one screen.
     */
    static void copies(File dat, int copies) throws IOException {
        String stamp = dat.getName().replaceAll("\\D", "");
        for (int i = 1; i <= copies; i++) {
            File copy = new File(dat.getParent(), dat.getName().replace(stamp, String.valueOf(Long.parseLong(stamp) + i)));
            for (String ext : new String[]{"", ".db", ".idb"}) {
                java.nio.file.Files.copy(new File(dat + ext).toPath(), new File(copy + ext).toPath());
            }
        }
    }

    /**
     * The stored XOR cipher (§4.2, §4.3): each byte XOR the key byte at (index within its chunk) mod
     * key length; the index restarts at every chunk of {@code chunk} bytes (0 = one continuous run).
     */
    static byte[] xor(byte[] data, String key, int chunk) {
        byte[] k = key.getBytes();
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int inChunk = chunk > 0 ? i % chunk : i;
            out[i] = (byte) (data[i] ^ k[inChunk % k.length]);
        }
        return out;
    }

    /** MediaStore's provider on this host: rows that addMedia made, files served from disk. */
    public static class Media extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        static final String[] COLUMNS = {"_id", "_data", "mime_type", "_size", "width", "height",
                "duration", "date_added", "_display_name"};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection != null ? projection : COLUMNS;
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] row : rows) {
                Uri rowUri = (Uri) row[0];
                boolean match = rowUri.equals(uri) || rowUri.toString().startsWith(uri + "/");
                if (!match) continue;
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    for (int j = 0; j < COLUMNS.length; j++) {
                        if (COLUMNS[j].equals(cols[i])) values[i] = row[j + 1];
                    }
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            for (Object[] row : rows) {
                if (row[0].equals(uri)) {
                    return ParcelFileDescriptor.open(new File((String) row[2]), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            throw new FileNotFoundException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
