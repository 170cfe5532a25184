package com.fentelix.safebox;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
