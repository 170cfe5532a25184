package com.fentelix.safebox;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * What the cloud tests (CloudTest, CloudFileManagerTest) share: stored photos written the way
 * PhotoActivity.copyFile writes them, the upload URL as AlbumsActivity.update() gets it, and a
 * look at the server stand-in's data folder.
 */
final class CloudSupport {
    private static final Random RND = new Random();

    private CloudSupport() {
    }

    private static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Asks getLoginInfo for url_upload and size_limit, as AlbumsActivity.update() does. */
    static void loginInfo() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("mode", "getLoginInfo"));
        params.add(new NameValuePair("email", Util.getUserEmail(ctx())));
        params.add(new NameValuePair("device", Util.getDeviceId(ctx())));
        params.add(new NameValuePair("fake", "1"));
        params.add(new NameValuePair("ver", Util.getVersionCode(ctx()) + ""));
        ResultData rd = new ResultData(Util.http_post(Util.URL_USER, params));
        if (rd.code != 1) throw new AssertionError("getLoginInfo: " + rd.msg);
        Util.url_upload = rd.getData("url_upload");
        Util.size_limit = rd.getIntData("size_limit");
    }

    /** The default photo album 我的图片, made by Util.addAlbum as the albums screen makes it. */
    static File photoAlbum() {
        Util.addAlbum(ctx(), "我的图片", 0, 0);
        return new File(Util.getAbsoluteBaseDir(ctx()) + Util.stringToMD5("我的图片") + "0");
    }

    /**
     * A photo of size random bytes stored as PhotoActivity.copyFile stores one: the .dat (XOR KEY
     * per 1024-byte block), the .dat.db thumbnail (XOR KEY) and the .dat.idb info file.
     */
    static File putPhoto(File album, String originalName, int size) throws IOException {
        String key = Util.getKeys(ctx());
        byte[] plain = new byte[size];
        RND.nextBytes(plain);
        File dat = new File(album, ctx().getString(R.string.do_not_delete) + System.nanoTime() + ".dat");
        try (FileOutputStream out = new FileOutputStream(dat)) {
            for (int o = 0; o < size; o += 1024) {
                out.write(Util.enCode(Arrays.copyOfRange(plain, o, Math.min(size, o + 1024)), key));
            }
        }
        byte[] thumb = new byte[3000];
        RND.nextBytes(thumb);
        Files.write(new File(dat + ".db").toPath(), Util.enCode(thumb, key));
        MyFileInfo info = Util.readFileInfo(album + "/album.adb");
        new MyFileInfo(originalName, "/sdcard/DCIM", size, 0, album.getName(), info.getAlbum(),
                1_600_000_000_000L).writeFile(dat + ".idb");
        return dat;
    }

    static List<File> files(File dir, String suffix) {
        List<File> out = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) if (f.getName().endsWith(suffix)) out.add(f);
        return out;
    }

    static Properties props(File f) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** The server's record of an account (accounts/&lt;uid&gt;.properties). */
    static Properties account(String email) {
        for (File f : new File(TestServer.DATA, "accounts").listFiles()) {
            Properties p = props(f);
            if (email.equals(p.getProperty("email"))) return p;
        }
        throw new AssertionError("no server account for " + email);
    }

    /** The server's folders (backups/&lt;ID&gt;/) of an account's backups. */
    static List<File> backups(String email) {
        String uid = account(email).getProperty("uid");
        List<File> out = new ArrayList<>();
        for (File dir : new File(TestServer.DATA, "backups").listFiles()) {
            File meta = new File(dir, "meta.properties");
            if (meta.exists() && uid.equals(props(meta).getProperty("uid"))) out.add(dir);
        }
        return out;
    }

    /** The server's folder of the backup of the file stored locally under that name, or null. */
    static File backupOf(String email, String storedName) {
        for (File dir : backups(email)) {
            if (storedName.equals(props(new File(dir, "meta.properties")).getProperty("name"))) return dir;
        }
        return null;
    }
}
