/*
 * Static helpers for an encrypted photo-album app. A key/value `config` table in SQLite (through
 * DbHelper) holds account fields, the password hash, the launcher mode and flags, while
 * per-account SharedPreferences hold user settings. Albums are folders under external storage in a
 * subfolder derived from an MD5 of the account email. Each folder has an album.adb key=value file
 * that readFileInfo parses, and each item carries .db, .idb and .pdb sidecar files. Content is
 * XORed with a repeating key that getKeys derives and caches, and background threads post album
 * lists, settings and backup uploads to the server. The cached email, dirStr and keyStr must be
 * reset whenever the account changes, which setUserEmail does.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.fentelix.safebox.BoerUtil.IconMode;
import com.fentelix.safebox.BoerUtil.Upload;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Top-level folder name on external storage. getBaseDir nests an account-specific subfolder
     * under it, and createTxt writes its two files straight into it.
     */
    private static String BASE_DIR = ".FenteLix_bsb";

    static int REQUEST_CODE_LAUNCHER = 0x58;
    static int REQUEST_CODE_LOGIN = 11; //登录
    static int REQUEST_CODE_LOGIN_ANON = 12; //匿名登录
    static int REQUEST_CODE_PASSWORD_CHECK = 13; //启动密码
    static int REQUEST_CODE_VIEW = 0x12d;
    static int REQUEST_CODE_PAY_SUCCESS = 0xa8; //支付成功
    /**
     * Database name passed to every DbHelper built in this class at version 1. setConfig,
     * getConfig and initAlbumTable all open the same database through it.
     */
    static String DB_NAME = "sk_boer_config_a";
    static String EXPORT_DIR = "BoerExport";
    /**
     * Prefix for the per-account SharedPreferences file name built in getUserConfigFileName.
     */
    static String TAG_CONFIG = "safeAlbumConfig";
    public static final boolean MODE_FAKE = true;
    /**
     * Cached absolute album root, filled lazily by getAbsoluteBaseDir. setUserEmail resets it to
     * null so the next call rebuilds it for the new account.
     */
    private static String dirStr; //目录绝对地址
    /**
     * Cached account email used by getBaseDir and getKeys. An empty value means it has not been
     * read yet from the config table.
     */
    private static String email = "";
    /**
     * Cached derived XOR key. An empty value makes getKeys derive it again; setKeys and
     * setUserEmail both clear it.
     */
    private static String keyStr = "";
    static String url_upload = "";
    static int size_limit = 100;
    public static String pay_code = "";

    static String URL_HOME = "http://app.example";
    static String URL_PAY = URL_HOME + "/pay"; //支付Url
    public static String URL_USER = URL_HOME + "/user.php"; //个人账号数据处理地址
    static String URL_UPLOAD_ALBUM = URL_HOME + "/uploadImg.php";
    public static final String URL_ERROR_POST = URL_HOME + "/safe_err.php"; //错误信息提交地址

    static String URL_PAY_POST = "http://pay.example/pay_wap/pay.php";
    static String URL_PAY_TYPE = "http://pay.example/pay_wap/getPayType.php?type=XC-&ver=";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String BUY_WX_PAY = "http://pay.example/pay_wx/wx_pay.php";
    public static final String BUY_WX_GET_STATUS = "http://pay.example/pay_wx/wx_getPaystatus.php";

    /**
     * File name, under the account's album root, that saveMemoText writes XOR-encoded text to and
     * loadMemoText reads back.
     */
    static String memoTextFile = "勿删DoNotDeleteT1.adb";

    static boolean locking = false; //应用进入锁定状态
    static boolean isShowHide = false; //是否显示隐藏相册
    static boolean isLogin = false; //用户是否已经登录
    static boolean isVip = false; //用户是否为会员

    static boolean freeExif = false;
    static boolean notSyncCover = false; //是否不需要同步封面数据 true:不在服务端保存封面数据

    public static String wxLoginResult = "";

    /**
     * Throttle state for getKeys's error dialog: the time the dialog last appeared and the simple
     * class name of the context that showed it.
     */
    private static long msgTime;
    private static String msgCtx;

    /**
     * True only when the storage state equals MEDIA_MOUNTED, so a read-only mount also returns
     * false.
     */
    static boolean isSdCardExist() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //按密钥异或加密/解密(原数组上修改)
    static byte[] enCode(byte[] sourceByte, String key) {
        // The key index restarts at 0 on every call. Example: key "ab" (0x61, 0x62) over {0x00,
        // 0x01, 0x02} gives {0x61, 0x63, 0x63}, and running it again with the same key restores
        // the input. The returned array is the argument itself. Callers check for an empty key
        // first, because an empty key would make keyByte[0] throw.
        byte[] keyByte = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = sourceByte;
        int x = 0, length = sourceByte.length;
        for (int i = 0; i < length; i++, x++) {
            if (x >= keyByte.length) x = 0;
            result[i] = (byte) (keyByte[x] ^ sourceByte[i]);
        }
        return result;
    }

    /**
     * Reads the file in 1024-byte chunks and XORs each chunk on its own, so the key position
     * restarts at 0 every 1024 bytes. This is the same layout encodeToFile writes. The whole
     * buffer is XORed even when the last read is short, but only readC bytes are copied out. The
     * entire file ends up in memory, and the result is null for an empty key or any IOException.
     */
    static byte[] deCodeFile(File srcFile, String key) {
        // The empty-key check keeps enCode from indexing into an empty key array.
        if (key.equals("")) return null;
        try {
            FileInputStream fis = new FileInputStream(srcFile.getAbsoluteFile());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int readC; (readC = fis.read(buf)) != -1; ) {
                // enCode returns the same array it was given, so buf keeps pointing at the one
                // reusable buffer.
                buf = enCode(buf, key);
                bos.write(buf, 0, readC);
            }
            fis.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the same per-1024-byte chunked XOR as deCodeFile. For the same file and key it yields
     * the same bytes, with null on an empty key or an IOException.
     */
    static byte[] deCodeFileScale(File srcFile, String key) {
        if (key.equals("")) return null;
        try {
            FileInputStream fis = new FileInputStream(srcFile.getAbsoluteFile());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int readC; (readC = fis.read(buf)) != -1; ) {
                buf = enCode(buf, key);
                bos.write(buf, 0, readC);
            }
            fis.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //获取保存在数据库中的用户keys
    static String getKeys(Context ctx) {
        // Returns the cached key when one is set. Otherwise it loads the stored token and email.
        // If either is empty it shows an error dialog and returns "", leaving keyStr empty so the
        // next call tries again. With both present it builds a 10-character key: the token bytes
        // are XORed with a salt taken from the email's MD5, the result is hashed, and hex
        // characters 8 to 17 are kept.
        if (keyStr != null && !keyStr.equals("")) return keyStr;
        keyStr = getDbKeys(ctx);
        email = getUserEmail(ctx);
        if (keyStr.equals("") || email.equals("")) {
            // msgTime starts at 0, so on the first failure this test is false and msgCtx, still
            // null, is never dereferenced. After that, a dialog from the same context class within
            // 30 000 ms is suppressed.
            if (System.currentTimeMillis() - msgTime < 30 * 1000
                    && msgCtx.equals(ctx.getClass().getSimpleName())) return "";
            msgTime = System.currentTimeMillis();
            msgCtx = ctx.getClass().getSimpleName();
            new AlertDialog.Builder(ctx).setTitle(R.string.msg_error).
                    setMessage(R.string.msg_err_getKey).setNegativeButton(R.string.cancel, null).show();
            return "";
        }
        // substring(8, 18) keeps 10 of the 32 hex characters of the email digest.
        String salt = stringToMD5(email).substring(8, 18);
        // keyStr.getBytes() uses the platform default charset. enCode changes that fresh array,
        // not the cached string.
        keyStr = bytesToMD5(enCode(keyStr.getBytes(), salt)).substring(8, 18);
        return keyStr;
    }

    //设置数据库中用户keys
    static boolean setKeys(Context ctx, String login_token) {
        // Stores the login token under the same item getDbKeys reads. It clears the cached key so
        // the next getKeys call derives it from the new token. setConfig returns an update count
        // or an insert row id, and -1 when the insert fails, so any value above 0 counts as
        // success.
        long code = setConfig(ctx, "user_config2", login_token);
        keyStr = "";
        return code > 0;
    }

    //密码转码(本地自行保存密码)
    static String encodePassword(Context ctx, String password) {
        // Returns "MD5" followed by the salted digest hex, all lowercased, so the stored value
        // always starts with "md5" and is never empty. checkPassword compares against exactly this
        // form. The ctx argument is not read.
        return ("MD5" + stringToMD5("safeBox" + password + "mxc3Xc.@")).toLowerCase();
    }

    //获取数据库中用户keys
    static String getDbKeys(Context ctx) {
        // The "" default is what getKeys takes to mean that no token is stored.
        return getConfig(ctx, "user_config2", "");
    }

    //获取应用启动模式
    static int getLauncherMode(Context ctx) {
        // Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
        return Integer.parseInt(getConfig(ctx, "app_launcher", "0"));
    }

    //设置应用启动模式
    static boolean setLauncherMode(Context ctx, int mode) {
        return setConfig(ctx, "app_launcher", "" + mode) > 0;
    }

    //是否启用指纹验证
    static boolean getIsFingerprints(Context ctx) {
        // Only the exact string "1" means enabled; a missing row or any other value reads as off.
        String fp = getConfig(ctx, "user_config10", "");
        return fp.equals("1");
    }

    //设置是否启用指纹验证
    static boolean setIsFingerprints(Context ctx, boolean isF) {
        String fp = isF ? "1" : "0";
        return setConfig(ctx, "user_config10", fp) > 0;
    }

    //是否进行应用更新检测(检测周期为一周)
    static boolean getIsUpdate(Context ctx) {
        // The "0" default makes an account that has never checked look older than a week, so the
        // result is true. The threshold is 7*24*60*60*1000 = 604 800 000 ms, which fits in an int.
        String lastCheck = getConfig(ctx, "app_update", "0");
        long lastCheckTime = Long.parseLong(lastCheck);
        return System.currentTimeMillis() - lastCheckTime > 7 * 24 * 60 * 60 * 1000;
    }

    //设置应用更新检测(检测周期为一周)
    static void setNoUpdate(Context ctx) {
        // Storing the current time makes getIsUpdate return false for the next 604 800 000 ms.
        setConfig(ctx, "app_update", "" + System.currentTimeMillis());
    }

    //获取数据库中用户Email
    public static String getUserEmail(Context ctx) {
        return getConfig(ctx, "user_config1", "");
    }

    //设置数据库中用户Email
    static boolean setUserEmail(Context ctx, String email) {
        // setConfig runs before the caches are cleared, so the next getBaseDir or getKeys call
        // reads the new email from the database.
        long code = setConfig(ctx, "user_config1", email);
        // The base dir and the key are derived from the email: read them again for this account.
        Util.email = "";
        dirStr = null;
        keyStr = "";
        return code > 0;
    }

    //设置用户登录方式
    static boolean setUserLoginMode(Context ctx, int mode) {
        return setConfig(ctx, "user_config11", "" + mode) > 0;
    }

    //获取用户登录方式
    static int getUserLoginMode(Context ctx) {
        // As with getLauncherMode, a non-numeric stored value makes parseInt throw.
        return Integer.parseInt(getConfig(ctx, "user_config11", "0"));
    }

    //设置用户uid
    static boolean setUserUnionId(Context ctx, String unionId) {
        return setConfig(ctx, "user_config12", unionId) > 0;
    }

    //获取用户uid
    static String getUserUnionId(Context ctx) {
        return getConfig(ctx, "user_config12", "");
    }

    //设置用户昵称
    static boolean setUserNickname(Context ctx, String nickname) {
        return setConfig(ctx, "user_config13", nickname) > 0;
    }

    //获取用户昵称
    static String getUserNickname(Context ctx) {
        return getConfig(ctx, "user_config13", "");
    }

    //设置用户头像
    static boolean setUserAvatar(Context ctx, String avatar) {
        return setConfig(ctx, "user_config14", avatar) > 0;
    }

    //获取用户头像
    static String getUserAvatar(Context ctx) {
        return getConfig(ctx, "user_config14", "");
    }

    //设置本地密码
    static boolean setLocalPassword(Context ctx, String content) {
        // An empty password is refused here. delLocalPassword is the only way in this class to
        // store an empty value.
        if (content.equals("")) return false;
        return setConfig(ctx, "user_config3", content) > 0;
    }

    //获取本地密码
    public static String getLocalPassword(Context ctx) {
        return getConfig(ctx, "user_config3", "");
    }

    //删除本地密码
    static boolean delLocalPassword(Context ctx) {
        // The row is kept with an empty value rather than removed. encodePassword never returns
        // "", so checkPassword then fails for every input.
        return setConfig(ctx, "user_config3", "") > 0;
    }

    //生成随机字串
    static String getRandomStr() {
        // MD5 hex of the current millisecond, so two calls in the same millisecond return the same
        // string.
        return stringToMD5("" + System.currentTimeMillis());
    }

    //读取并解密缩略图
    static byte[] deCodeThumbnail(File srcFile, Context context) {
        //获取密钥
        String keysT = getKeys(context);
        // An empty array, not null, signals that no key was available or the read failed.
        if (keysT.equals("")) return new byte[0];
        try {
            InputStream fis = new FileInputStream(srcFile.getAbsoluteFile());
            byte[] buf = new byte[1024];
            int readC;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((readC = fis.read(buf)) != -1) {
                bos.write(buf, 0, readC);
            }
            fis.close();
            // The whole file is XORed in a single pass, so the key position carries on across
            // 1024-byte boundaries instead of restarting the way it does in deCodeFile. The two
            // results agree only when the key length divides 1024.
            return enCode(bos.toByteArray(), keysT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    //按指定尺寸压缩图片
    static byte[] revisionImageSize(Context context, Uri imageUri, int width, int height) {
        // Decodes twice. The first pass reads only the bounds, and the second decodes at a
        // power-of-two sample size. times grows until both the width and the height, shifted right
        // by times, fit the limits. Example: a 4000x3000 image with limits 1000x1000 stops at
        // times=2 (1000 and 750), so inSampleSize is 4. The result is JPEG bytes at quality 90, or
        // null on any exception or failed decode.
        Bitmap bitmap;
        try {
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            BufferedInputStream bin = new BufferedInputStream(Objects.requireNonNull(in));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bin, null, options);
            bin.close();
            int times = 0;
            while (options.outWidth >> times > width || options.outHeight >> times > height) {
                times++;
            }
            in = context.getContentResolver().openInputStream(imageUri);
            bin = new BufferedInputStream(Objects.requireNonNull(in));
            options.inSampleSize = (int) Math.pow(2.0, times);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(bin, null, options);
            bin.close();
        } catch (Exception ignore) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            return output.toByteArray();
        }
        return null;
    }

    //删除普通文件
    static boolean delFile(String filePath) {
        // Returns true when there is nothing to delete, because the path is missing or is a
        // directory. So true does not prove that a file was removed.
        File file = new File(filePath);
        if (file.isFile() && file.exists())
            return file.delete();
        return true;
    }

    //获取选中文件列表
    static ArrayList<File> getCheckFile(List<Map<String, Object>> data) {
        // Each map must hold a Boolean under "checked", since a missing value fails on unboxing,
        // and a path under "image". A trailing ".tmp" is cut first, then three more characters.
        // Example: "/a/x.dat.db.tmp" becomes "/a/x.dat.db" and then "/a/x.dat". Only paths that
        // exist are returned.
        ArrayList<File> files = new ArrayList<>();
        for (Map<String, Object> mapData : data) {
            if ((boolean) mapData.get("checked")) {
                String path = mapData.get("image").toString();
                if (path.endsWith(".tmp")) path = path.substring(0, path.length() - 4);
                File file = new File(path.substring(0, path.length() - 3));
                if (file.exists()) files.add(file);
            }
        }
        return files;
    }

    //获取选中项列表
    static List<Map<String, Object>> getCheckItem(List<Map<String, Object>> data) {
        // Returns the same map objects whose "checked" is true, in input order. As in
        // getCheckFile, a missing "checked" value fails on unboxing.
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map<String, Object> mapData : data) {
            if ((boolean) mapData.get("checked")) {
                files.add(mapData);
            }
        }
        return files;
    }

    //删除条目文件
    static boolean deleteItem(File file, int type) {
        // The .db sidecar is deleted first. If that fails, nothing else is touched and the method
        // returns false. Type 1 also removes a .pdb sidecar, and the .idb sidecar goes in every
        // case. Sidecar deletion results are ignored; the return value is whether the main file
        // itself was deleted.
        File fDb = new File(file.getAbsolutePath() + ".db");
        if (fDb.delete()) {
            if (type == 1) {
                File pdb = new File(file.getAbsolutePath() + ".pdb");
                if (pdb.exists()) pdb.delete();
            }
            File idb = new File(file.getAbsolutePath() + ".idb");
            if (idb.exists()) idb.delete();
            return file.delete();
        }
        Log.e("删除失败", file.getAbsolutePath());
        return false;
    }

    //删除相册及相册下文件
    static void deleteAlbum(Context ctx, String albumId) {
        // The album root already ends in "/", so the id is appended directly. The remaining album
        // list is synced after the folder is gone.
        String path = getAbsoluteBaseDir(ctx) + albumId;
        deleteFile(new File(path));
        syncAlbum(ctx);
    }

    //删除目录文件
    private static void deleteFile(File file) {
        // Depth-first: children are removed before their directory, because File.delete fails on a
        // directory that is not empty.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
                file.delete();
            }
        }
    }

    //文件大小格式
    static String formatFileSize(long fileSize) {
        // Uses 1024-based steps and the "#.00" pattern, which always gives two decimals. Example:
        // 512 gives "512.00B" and 1536 gives "1.50KB". Zero returns "0B", and a negative size
        // falls into the bytes branch.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        String wrongSize = "0B";
        if (fileSize == 0) {
            return wrongSize;
        }
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    //文件大小格式(直接传入大小单位应该是K)
    static String formatFileSizeByKB(long fileSize) {
        // Takes a size already in KB and uses the "0.#" pattern, which gives at most one decimal.
        // Example: 1536 gives "1.5MB", 2048 gives "2MB", and 0 gives "0KB".
        DecimalFormat df = new DecimalFormat("0.#");
        String fileSizeString;
        String wrongSize = "0KB";
        if (fileSize == 0) {
            return wrongSize;
        }
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "KB";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "MB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "GB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "TB";
        }
        return fileSizeString;
    }

    //获取视频时间
    static String formatVideoDuration(long time) {
        // Converts milliseconds to whole seconds. Hours are taken modulo 24, so a 25-hour duration
        // shows as "01:…". Example: 3 725 000 ms is 1 h 2 m 5 s and gives "01:02:05", while 65 000
        // ms gives "01:05".
        time = time / 1000;
        long s = time % 60;
        long m = (time / 60) % 60;
        long h = (time / 3600) % 24;
        String format = "%02d:%02d";
        if (h > 0) {
            format = "%02d:%02d:%02d";
            return String.format(Locale.CHINA, format, h, m, s);
        }
        return String.format(Locale.CHINA, format, m, s);
    }

    //读取文件信息
    static MyFileInfo readFileInfo(String infoDir) {
        // Parses key=value lines, splitting only on the first "=" so values may contain "=". Blank
        // lines, lines without "=" and unknown keys are skipped. It returns null when the path is
        // missing, is not a file, or an IOException occurs. A malformed number throws
        // NumberFormatException, which is not caught. The reader uses the platform default
        // charset.
        try {
            File file = new File(infoDir);
            if (file.exists() && file.isFile()) {
                InputStream input = new FileInputStream(file);
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line;
                MyFileInfo info = new MyFileInfo();
                while ((line = bufReader.readLine()) != null) {
                    if (!line.equals("")) {
                        String[] strings = line.split("=", 2);
                        if (strings.length > 1) {
                            switch (strings[0]) {
                                case "name":
                                    info.setName(strings[1]);
                                    break;
                                case "size":
                                    info.setSize(Long.parseLong(strings[1]));
                                    break;
                                case "path":
                                    info.setPath(strings[1]);
                                    break;
                                case "duration":
                                    info.setDuration(Long.parseLong(strings[1]));
                                    break;
                                case "albumId":
                                    info.setAlbumId(strings[1]);
                                    break;
                                case "albumName":
                                    info.setAlbum(strings[1]);
                                    break;
                                case "mode":
                                    info.setMode(Integer.parseInt(strings[1]));
                                    break;
                                case "status":
                                    info.setStatus(Integer.parseInt(strings[1]));
                                    break;
                                case "date":
                                    info.setDate(Long.parseLong(strings[1]));
                                    break;
                            }
                        }
                    }
                }
                input.close();
                return info;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //时间戳格式化
    static String formatTimeStamp(long time, String format) {
        // A null or empty pattern falls back to "yyyy-MM-dd HH:mm".
        if (format == null || format.isEmpty()) format = "yyyy-MM-dd HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.CHINA);
        return simpleDateFormat.format(new Date(time));
    }

    //时间戳格式化为友好时间
    static String formatTimeStampToStr(long time) {
        // Compares the first 10 characters (the date part) of "yyyy-MM-dd HH:mm" strings. The same
        // date as now picks the today pattern, the same date as yesterday picks the yesterday
        // pattern, and the same 4-character year picks the month-day pattern; otherwise the full
        // date is used. Example: on 2020-05-06, a time on 2020-03-01 matches only the year and
        // gets the month-day form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String format = "yyyy年M月d日 H点mm分";
        SimpleDateFormat nowLateDate = new SimpleDateFormat(format, Locale.CHINA);
        String ntf = sdf.format(new Date());
        String miT = sdf.format(new Date(time));
        if (ntf.startsWith(miT.substring(0, 10))) {
            format = "今天 H点mm分";
            nowLateDate = new SimpleDateFormat(format, Locale.CHINA);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            if (sdf.format(calendar.getTime()).startsWith(miT.substring(0, 10))) {
                format = "昨天 H点mm分";
                nowLateDate = new SimpleDateFormat(format, Locale.CHINA);
            } else if (miT.startsWith(ntf.substring(0, 4))) {
                format = "M月d日 H点mm分";
                nowLateDate = new SimpleDateFormat(format, Locale.CHINA);
            }
        }
        return nowLateDate.format(new Date(time));
    }

    /**
     * Upsert on the config table. It looks up the first row with this item, ordered by id, and
     * updates it if found, otherwise inserts a new row. It returns the update's affected-row count
     * or the insert's row id, which is -1 when the insert fails. The database is opened and closed
     * on every call.
     */
    static long setConfig(Context ctx, String item, String value) {
        long data;
        SQLiteOpenHelper dbHelper = new DbHelper(ctx, DB_NAME, null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("item", item);
        values.put("value", value);
        Cursor cursor = db.query("config", new String[]{"value"},
                "item=?", new String[]{item}, null, null, "id", "1");
        if (cursor.moveToFirst()) data = db.update("config", values, "item=?", new String[]{item});
        else data = db.insert("config", null, values);
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Returns dv when no row with this item exists; otherwise it returns the value of the first
     * row, ordered by id.
     */
    static String getConfig(Context ctx, String item, String dv) {
        String data = dv;
        SQLiteOpenHelper dbHelper = new DbHelper(ctx, DB_NAME, null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("config", new String[]{"value"},
                "item=?", new String[]{item}, null, null, "id", "1");
        if (cursor.moveToFirst()) {
            data = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Builds a path relative to external storage: BASE_DIR, then 16 hex characters (8 to 23) of an
     * MD5 over the email plus fixed text, each followed by "/". Every account therefore gets its
     * own folder. With no stored email it shows a toast and returns "".
     */
    static String getBaseDir(Context ctx) {
        //获取账号Md5，生成存放文件夹，保证不同账号保存在不同文件夹
        String md5Email;
        // Fills the cached email once from the database; it stays until setUserEmail clears it.
        if (email.equals("")) email = getUserEmail(ctx);
        if (email.equals("")) {
            Toast.makeText(ctx, "读取用户账号失败", Toast.LENGTH_LONG).show();
            return "";
        }
        md5Email = stringToMD5(email + Util.BASE_DIR + "FenteLix");
        String result;
        result = md5Email.substring(8, 24);
        return BASE_DIR + "/" + result + "/";
    }

    /**
     * Caches the root on first use. The root always ends in "/", so callers append album ids
     * directly. When getBaseDir returns "", the result is the bare storage root plus "/". That
     * value is not empty, so it stays cached until setUserEmail resets dirStr.
     */
    static String getAbsoluteBaseDir(Context ctx) {
        if (dirStr != null && !dirStr.equals("")) return dirStr;
        dirStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getBaseDir(ctx);
        return dirStr;
    }

    static String addAlbum(Context ctx, String name, int mode, int status) {
        // The album id is the MD5 hex of the name plus "1" for mode 1 and "0" for any other mode.
        // The same name can therefore exist once in each mode, but a second album with the same
        // name and mode finds the folder already there.
        String dirName = getAbsoluteBaseDir(ctx) + stringToMD5(name) + (mode == 1 ? "1" : "0");
        File file = new File(dirName);
        Log.e("创建id" + mode, file.getAbsolutePath());
        MyFileInfo info = new MyFileInfo();
        info.setMode(mode);
        info.setAlbum(name);
        info.setAlbumId(stringToMD5(name) + (mode == 1 ? "1" : "0"));
        info.setStatus(status);
        info.setDate(System.currentTimeMillis());
        // Returns "-1" for an existing folder and "0" when mkdirs fails. On success it writes
        // album.adb, syncs the album list and returns the id.
        if (file.exists()) return "-1";
        else if (file.mkdirs()) {
            info.writeFile(file.getAbsolutePath() + "/album.adb");
            syncAlbum(ctx);
            return stringToMD5(name) + (mode == 1 ? "1" : "0");
        } else return "0";
    }

    static String addAlbumForSync(Context ctx, String name, int mode, int status, String id) {
        // Uses the given id when it is non-empty, otherwise the same name-plus-mode derivation as
        // addAlbum. Unlike addAlbum it does not call syncAlbum. It returns the same "-1", "0" or
        // id values as addAlbum.
        String dirName = getAbsoluteBaseDir(ctx) + (id.isEmpty() ? (stringToMD5(name) + (mode == 1 ? "1" : "0")) : id);
        File file = new File(dirName);
        MyFileInfo info = new MyFileInfo();
        info.setMode(mode);
        info.setAlbum(name);
        info.setAlbumId(id.isEmpty() ? (stringToMD5(name) + (mode == 1 ? "1" : "0")) : id);
        info.setStatus(status);
        info.setDate(System.currentTimeMillis());
        if (file.exists()) return "-1";
        else if (file.mkdirs()) {
            info.writeFile(file.getAbsolutePath() + "/album.adb");
            return id.isEmpty() ? (stringToMD5(name) + (mode == 1 ? "1" : "0")) : id;
        } else return "0";
    }

    static String addAlbumForDown(Context ctx, String name, int mode, int status) {
        String dirName = getAbsoluteBaseDir(ctx) + stringToMD5(name) + (mode == 1 ? "1" : "0");
        File file = new File(dirName);
        MyFileInfo info = new MyFileInfo();
        info.setMode(mode);
        info.setAlbum(name);
        info.setAlbumId(stringToMD5(name) + (mode == 1 ? "1" : "0"));
        info.setStatus(status);
        info.setDate(System.currentTimeMillis());
        // Unlike addAlbum, an existing folder returns its id rather than "-1", so the caller can
        // put files into it. "0" still means mkdirs failed.
        if (file.exists()) return stringToMD5(name) + (mode == 1 ? "1" : "0");
        else if (file.mkdirs()) {
            info.writeFile(file.getAbsolutePath() + "/album.adb");
            return stringToMD5(name) + (mode == 1 ? "1" : "0");
        } else return "0";
    }

    //重命名相册
    static boolean editAlbum(Context ctx, String albumId, String name, int status) {
        // Rewrites only the name and status in album.adb. The id, and so the folder name, stays
        // the same even though ids are derived from names. Returns false when the info file is
        // missing or the write fails; on success it syncs the album list.
        MyFileInfo info = readFileInfo(getAbsoluteBaseDir(ctx) + albumId + "/album.adb");
        if (info != null) {
            info.setAlbum(name);
            info.setStatus(status);
            if (info.writeFile(getAbsoluteBaseDir(ctx) + albumId + "/album.adb")) {
                syncAlbum(ctx);
                return true;
            }
        }
        return false;
    }

    //字符串转换为MD5
    static String stringToMD5(String string) {
        // Returns 32 lowercase hex characters, padding each byte below 0x10 with "0" (0x0a gives
        // "0a"). It returns null only if the MD5 algorithm is unavailable.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    //Byte[]转换为MD5
    static String bytesToMD5(byte[] data) {
        // Same 32-character zero-padded hex as stringToMD5, but it hashes raw bytes, so no charset
        // conversion takes place.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    //网络请求
    public static String http_get(String requestUrl) {
        // Sets a 10-second connect timeout and no read timeout. It returns the UTF-8 body on HTTP
        // 200, and "" on any other status or exception. http_post returns null for the same cases.
        Log.d("HTTP_GET", requestUrl);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10 * 1000);
            conn.setUseCaches(false);//不允许使用缓存
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] data = readFromInput(new BufferedInputStream(conn.getInputStream()));
                conn.disconnect();
                return new String(data, StandardCharsets.UTF_8);
            }
            Log.e("HTTP", conn.getResponseCode() + ":请求失败！" + requestUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conn != null) conn.disconnect();
        return "";
    }

    //读取输入流全部数据
    static byte[] readFromInput(InputStream inputStream) throws Exception {
        // Reads until end of stream and closes the stream it was given.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    //网络请求
    public static String http_post(String requestUrl, List<NameValuePair> params) {
        // Builds a form-encoded body. A null tag or value becomes "", and the single-argument
        // URLEncoder.encode uses the platform default charset. Example: ("mode","sync") and
        // ("email","a b") give "mode=sync&email=a+b". It returns the UTF-8 body on HTTP 200, and
        // null on another status or an exception. The connect timeout is 8 seconds.
        Log.d("HTTP_POST", requestUrl);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            String tag;
            if (null == params.get(i).tag) tag = "";
            else tag = params.get(i).tag;
            String value;
            if (null == params.get(i).value) value = "";
            else value = params.get(i).value;
            stringBuilder.append(URLEncoder.encode(tag)).append("=").append(URLEncoder.encode(value)).append("&");
        }
        // Removes the trailing "&" added after the last pair; an empty list leaves an empty body.
        if (stringBuilder.length() > 0)
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        byte[] data;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8 * 1000);
            conn.setUseCaches(false);//不允许使用缓存

            // Content-Length is taken from the encoded byte length, not the character count, so it
            // matches what is written.
            data = stringBuilder.toString().getBytes();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));//长度
            //setDoInput的默认值就是true
            conn.setDoInput(true);
            //指示应用程序要将数据写入URL连接,其值默认为false(是否传参)
            conn.setDoOutput(true);
            //获取URLConnection对象对应的输出流
            OutputStream os = conn.getOutputStream();
            //发送请求参数--POST
            os.write(data);
            // getResponseCode completes the request, so the body written above is sent before the
            // status is read.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                //通过连接对象获取一个输入流，向远程读取
                byte[] response = readFromInput(new BufferedInputStream(conn.getInputStream()));
                conn.disconnect();
                return new String(response, StandardCharsets.UTF_8);//解析流并返回字符串
            }
            Log.e("HTTP", code + ":POST请求失败！" + requestUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conn != null) conn.disconnect();
        return null;
    }

    /**
     * Sends one multipart part named "uploadedFile" with a fixed boundary. The file name is the
     * text after the last "/", and the part has no Content-Type header. It returns null when the
     * file does not exist or on any exception.
     */
    static String uploadFile(String file, String url) {
        String result = null;
        String BOUNDARY = "******";
        if (!new File(file).exists()) {
            return result;
        }
        try {
            URL urlObj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            ds.writeBytes("--" + BOUNDARY + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" +
                    file.substring(file.lastIndexOf("/") + 1) + "\"\r\n");
            ds.writeBytes("\r\n");

            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[8192]; // 8k
            int count;
            while ((count = fis.read(buffer)) != -1) {
                ds.write(buffer, 0, count);
            }
            fis.close();

            ds.writeBytes("\r\n");
            ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            ds.flush();

            // 获取服务器返回数据
            InputStream is = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            // Only the first line of the response is returned.
            result = reader.readLine();
            Log.d("upload", result);
            ds.close();
            is.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    //将本地相册列表同步到服务器
    static void syncAlbum(Context ctx) {
        // Lists the subfolders of the album root and reads each one's album.adb; folders without a
        // readable info file are left out. It builds a JSON array of id, name, type, status and
        // time, then posts it with mode "sync" on a new thread. It returns early if the root
        // cannot be listed or no email is stored.
        String dirP = getAbsoluteBaseDir(ctx);
        File f = new File(dirP); //查看当前目录
        //确定是否含有子目录
        File[] files = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (files == null) return;
        JSONArray jsonArr = new JSONArray();
        for (File file : files) {
            MyFileInfo info = readFileInfo(file.getAbsolutePath() + "/album.adb");
            if (info != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", info.getAlbumId());
                    json.put("name", info.getAlbum());
                    json.put("type", info.getMode());
                    json.put("status", info.getStatus());
                    json.put("time", info.getDate());
                    jsonArr.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // This local email shadows the static cache and is read fresh from the database, so it
        // reflects the account stored right now.
        String email = getUserEmail(ctx);
        if (email.equals("")) return;
        // The JSON is serialised on the calling thread, so the worker only does network I/O.
        // Android does not allow network calls on the main thread.
        String data = jsonArr.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode", "sync"));
                params.add(new NameValuePair("email", email));
                params.add(new NameValuePair("data", data));
                String m_data = http_post(Util.URL_USER, params);
                if (m_data != null) {
                    ResultData resultData = new ResultData(m_data);
                }
            }
        }).start();
    }

    //获取软件版本VersionName
    public static String getVersion(Context mContext) {
        // Returns the string "null" if the package lookup fails.
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        String version = "null";
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    //获取软件版本VersionCode
    public static int getVersionCode(Context mContext) {
        // Reads the integer versionCode and falls back to 1 if the package lookup fails.
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        int version = 1;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 像素转换dp（根据手机的分辨率从 像素单位 转换 dp 单位）
     */
    static float px2dip(Context ctx, float pxValue) {
        // Adds 0.5 but still returns a float, so the result is not rounded. Example: at density
        // 2.0, 100 px gives 50.5.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (pxValue / scale + 0.5f);
    }

    /**
     * dp转成px（根据手机的分辨率从 dp 单位 转换 像素单位）
     */
    static float dip2px(Context ctx, float dipValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Same 0.5 offset on a float. Example: at density 3.0, 10 dp gives 30.5, which a caller
        // casting to int turns into 30.
        return (dipValue * scale + 0.5f);
    }

    //隐藏键盘
    static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window has a decor view; in that case the keyboard
        // is left alone.
        View view = activity.getWindow().peekDecorView();
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //初始化相册table
    static void initAlbumTable(Context ctx) {
        // Deletes every row from the albums table, then resets its counter in sqlite_sequence so
        // new ids start again at 1. SQLite keeps sqlite_sequence entries only for AUTOINCREMENT
        // tables.
        SQLiteOpenHelper dbHelper = new DbHelper(ctx, DB_NAME, null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM 'albums'");
        db.execSQL("UPDATE sqlite_sequence SET seq=0 WHERE name = 'albums'");
        db.close();
    }

    /**
     * Returns the decoded bitmap unchanged when both sides are at most 2340 px. Otherwise it
     * scales the longer side to 2340 and keeps the aspect ratio. Example: 4680x3000 gives a scale
     * of 0.5 and a 2340x1500 result. The original bitmap is recycled once drawn, and undecodable
     * bytes return null.
     */
    private static Bitmap scaleCanvas(byte[] bitmap) {
        Bitmap bm = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
        if (bm == null) return null;
        int oldWidth = bm.getWidth(), oldHeight = bm.getHeight();
        //最大尺寸
        int maxSize = 2340;
        boolean toScale = oldWidth > maxSize || oldHeight > maxSize;
        if (!toScale) return bm;
        float scaleWidth;
        float scaleHeight;
        int newWidth, newHeight;
        if (oldWidth > oldHeight) { //宽度是大边
            scaleWidth = ((float) maxSize) / oldWidth;
            newWidth = maxSize;
            scaleHeight = scaleWidth;
            newHeight = (int) (oldHeight * scaleHeight);
        } else {
            scaleHeight = ((float) maxSize) / oldHeight;
            newHeight = maxSize;
            scaleWidth = scaleHeight;
            newWidth = (int) (oldWidth * scaleWidth);
        }
        Rect rect = new Rect(0, 0, newWidth, newHeight);
        Bitmap bitmapNew = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapNew);
        Paint paint = new Paint();
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.setDrawFilter(pfd);
        canvas.drawBitmap(bm, null, rect, paint);
        bm.recycle();
        return bitmapNew;
    }

    //是否导入后删除原文件
    static boolean isImportDel(Context ctx) {
        // Only a stored "1" enables deleting the original after import; the default is off.
        return getConfig(ctx, "import_del", "0").equals("1");
    }

    //是否导出后删除原文件
    static boolean isExportDel(Context ctx) {
        // Only a stored "1" enables deleting the original after export; the default is off.
        return getConfig(ctx, "export_del", "0").equals("1");
    }

    //是否禁止截屏
    static boolean isNoScr(Context ctx) {
        // The default "1" means screenshots are blocked. Only an explicit "0" allows them, and any
        // other stored value still blocks.
        return !getConfig(ctx, "no_screenshots", "1").equals("0");
    }

    /**
     * Pairs a file with its content hash. equals compares only the hash, so List.contains, indexOf
     * and remove match files with identical content whatever their path. hashCode is inherited
     * from Object, so hash-based collections do not use this equality. Passing a non-LocalFileMD5
     * to equals throws ClassCastException.
     */
    static class LocalFileMD5 {
        File file;
        String md5 = "";

        LocalFileMD5(File file, String md5) {
            this.file = file;
            this.md5 = md5;
        }

        @Override
        public boolean equals(Object md5data) {
            LocalFileMD5 m5 = (LocalFileMD5) md5data;
            if (m5 == null) return false;
            return md5.equals(m5.md5);
        }
    }

    /**
     * Accumulator that collectModeFiles appends to. getModeFileList replaces it with a new list on
     * each call and returns that list.
     */
    private static List<LocalFileMD5> modeFileList;

    /**
     * Recurses only into folders whose name ends in the mode digit and whose album.adb has a
     * non-empty album name. It collects every file whose name ends in "dat", which matches main
     * files but not their ".dat.db" sidecars, and hashes each one. Files ending in "dat" directly
     * in the starting folder are collected as well.
     */
    private static void collectModeFiles(String p, int mode) {
        File file = new File(p);
        if (!file.exists()) return;
        //获取根目录下文件
        File[] rootF = file.listFiles();
        if (rootF != null)
            for (File f1 : rootF) {
                if (f1.isDirectory()) {
                    if (f1.getName().endsWith(mode == 1 ? "1" : "0")) {
                        MyFileInfo info = Util.readFileInfo(f1.getAbsolutePath() + "/album.adb");
                        if (info != null && !info.getAlbum().equals(""))
                            collectModeFiles(f1.getAbsolutePath(), mode);
                    }
                } else if (f1.getName().endsWith("dat")) modeFileList.add(new LocalFileMD5(f1, getFileMD5(f1)));
            }
    }

    //获取指定模式下的文件列表
    static List<LocalFileMD5> getModeFileList(Context ctx, int mode) {
        // Starts with an empty list for each call, then walks the account's album root for the
        // given mode.
        modeFileList = new ArrayList<>();
        modeFileList.clear();
        collectModeFiles(getAbsoluteBaseDir(ctx), mode);
        return modeFileList;
    }

    //获取指定相册ID是否存在
    static boolean albumIsExists(Context ctx, String id) {
        // Checks only that the path exists, so a plain file with that name also counts.
        File file = new File(getAbsoluteBaseDir(ctx) + id);
        return file.exists();
    }

    //获取文件Md5
    static String getFileMD5(File file) {
        // BigInteger.toString(16) drops leading zeros, so a digest starting with 0x0f gives "f…"
        // and the result can be shorter than 32 characters. stringToMD5 always pads. Returns null
        // for a non-file or on any exception.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1)
                digest.update(buffer, 0, len);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bi = new BigInteger(1, digest.digest());
        return bi.toString(16);
    }

    //校验密码是否正确 true:正确
    static boolean checkPassword(Context ctx, String password) {
        // Hashes the input the same way setLocalPassword's callers store it. An empty stored
        // password never matches.
        return encodePassword(ctx, password).equals(getLocalPassword(ctx));
    }

    //创建说明文件和阻止媒体扫描目录的.nomedia文件
    static void createTxt(Context ctx) {
        // Writes into the BASE_DIR root, not the account subfolder. It creates a text file named
        // from the dir_txt string resource and a .nomedia file, both holding that same text. The
        // folder must already exist. An IOException on the first file means the second is not
        // written.
        File path = Environment.getExternalStorageDirectory();
        String txt1 = path.getAbsolutePath() + "/" + Util.BASE_DIR + "/" + ctx.getString(R.string.dir_txt) + ".txt";
        String txt2 = path.getAbsolutePath() + "/" + Util.BASE_DIR + "/.nomedia";
        File txt1I = new File(txt1);
        File txt2I = new File(txt2);
        String text = ctx.getString(R.string.dir_txt);
        try {
            FileOutputStream fos = new FileOutputStream(txt1I);
            fos.write(text.getBytes());
            fos.close();
            fos = new FileOutputStream(txt2I);
            fos.write(text.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //加密文件
    public static boolean encodeToFile(String sourceFile, String destFile, String key) {
        // Uses the same 1024-byte chunked XOR as deCodeFile, so files written here decode with it.
        // The destination is overwritten. It returns false on an IOException, in which case the
        // streams are left open.
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            for (int readC; (readC = fis.read(buf)) != -1; ) {
                buf = enCode(buf, key);
                fos.write(buf, 0, readC);
            }
            fis.close();
            fos.close();
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //获取指定File对应相册的信息
    public static MyFileInfo getFileAlbumInfo(File file) {
        // An item's album info is the album.adb in the same folder as the item.
        return readFileInfo(file.getParent() + "/album.adb");
    }

    /**
     * Returns the thumbnail path only when that file exists, and null otherwise.
     */
    static String isCloudFileThumbnailPath(Context ctx, int fileId) {
        String fileN = getCloudFileThumbnailPath(ctx, fileId);
        if (new File(fileN).exists()) return fileN;
        return null;
    }

    static String getCloudFileThumbnailPath(Context ctx, int fileId) {
        return Util.getAbsoluteBaseDir(ctx) + "/cloud/file_" + fileId + ".db";
    }

    /**
     * Joins the brand and model with "_", leaving out the underscore when the brand is empty, then
     * URL-encodes the result with the platform default charset.
     */
    public static String getModel() {
        String brand = Build.BRAND;
        if (!brand.equals(""))
            brand += "_";
        brand += Build.MODEL;
        return URLEncoder.encode(brand).replace("%2b", "%20");
    }

    //region 个性化配置文件操作
    private static String getUserConfigFileName(Context ctx) {
        // Each account gets its own preferences file: TAG_CONFIG, "_", then hex characters 8 to 17
        // of the email's MD5. If MD5 is unavailable the raw email is used instead.
        String email = Util.getUserEmail(ctx);
        String tag = Util.stringToMD5(email);
        if (tag != null) tag = TAG_CONFIG + "_" + tag.substring(8, 18);
        else tag = TAG_CONFIG + "_" + email;
        return tag;
    }

    public static void setUserConfig(Context ctx, String key, String value) {
        // apply() writes to disk in the background, but the new value is visible to getUserConfig
        // right away.
        SharedPreferences preferences = ctx.getSharedPreferences(getUserConfigFileName(ctx), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getUserConfig(Context ctx, String key, String def) {
        SharedPreferences preferences = ctx.getSharedPreferences(getUserConfigFileName(ctx), Context.MODE_PRIVATE);
        // Returns def when the key is absent from the current account's file.
        return preferences.getString(key, def);
    }
    //endregion

    static void showBuyMsg(Context ctx) {
        // The negative button opens VipActivity and the positive button only dismisses the dialog.
        new AlertDialog.Builder(ctx).setTitle(R.string.vip_get_title).
                setMessage(R.string.vip_get_msg).setNegativeButton(R.string.vip_btn_get, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ctx.startActivity(new Intent(ctx, VipActivity.class));
            }
        }).setPositiveButton(R.string.cancel, null).show();
    }

    //进入相册主界面
    static void startAlbums(Context ctx) {
        // If the per-account "app_opening" setting names an existing file, OpeningActivity starts
        // with that path in the "img" extra. Otherwise AlbumsActivity opens directly.
        String cp = Util.getUserConfig(ctx, "app_opening", "");
        if (!cp.equals("") && new File(cp).exists()) {
            Intent intent = new Intent(ctx, OpeningActivity.class);
            intent.putExtra("img", cp);
            ctx.startActivity(intent);
            return;
        }
        ctx.startActivity(new Intent(ctx, AlbumsActivity.class));
    }

    static List<File> getAlbumFile(Context ctx, String albumID) {
        // Collects the ".dat.db" sidecars in the album folder, sorted by lowercased name. The
        // directory-first branches apply only to folders with that suffix. A missing or empty
        // folder yields an empty ArrayList. Otherwise the list comes from Arrays.asList and is
        // fixed-size, so callers cannot add to or remove from it.
        List<File> ll = new ArrayList<>();
        String dirStr = Util.getAbsoluteBaseDir(ctx);
        File file = new File(dirStr + albumID);
        if (file.exists()) {
            File[] fs = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".dat.db");
                }
            });
            if (fs != null && fs.length > 0) {
                ll = Arrays.asList(fs);
                Collections.sort(ll, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.isDirectory() && o2.isFile())
                            return -1;
                        if (o1.isFile() && o2.isDirectory())
                            return 1;
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                });
            }
        }
        return ll;
    }

    static String getAlbumCover(Context ctx, String albumID) {
        // The cover is the last entry in name order, that is, the sidecar with the greatest name.
        // It is null when the album has none.
        String fn = null;
        List<File> files = Util.getAlbumFile(ctx, albumID);
        if (files.size() > 0) {
            File f = files.get(files.size() - 1);
            fn = f.getAbsolutePath();
        }
        return fn;
    }

    static int getAlbumSize(Context ctx, String albumId) {
        // Counts ".dat.db" sidecars, so only items with a thumbnail file are counted.
        List<File> files = Util.getAlbumFile(ctx, albumId);
        return files.size();
    }

    public static String getDeviceId(Context context) {
        // Returns the platform's ANDROID_ID for this app and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Clears the email, which also resets the cached folder and key, along with the union id,
     * login mode, nickname and avatar. It also resets the agreement flag. The stored token and
     * local password are not touched here.
     */
    public static void logout(Context ctx) {
        Util.setUserEmail(ctx, "");
        Util.setUserUnionId(ctx, "");
        Util.setUserLoginMode(ctx, 0);
        Util.setUserNickname(ctx, "");
        Util.setUserAvatar(ctx, "");
        Util.setConfig(ctx, "app_dialog_agree", "0");//取消同意协议选项
    }

    /**
     * The square side is the shorter edge plus 20. The bitmap is centred on it and anything past
     * the square is cut off. Example: 100x80 gives size 100 and offsets (0, 10). A 20-px white
     * ring is drawn on the edge, half of it outside the canvas, and the drawable is then made
     * circular.
     */
    private Drawable createRoundImageWithBorder(Context ctx, Bitmap mResourceBitmap) {
        int width = mResourceBitmap.getWidth();
        int height = mResourceBitmap.getHeight();
        int size = Math.min(width, height) + 20;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(mResourceBitmap, (size - width) / 2, (size - height) / 2, null);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);
        // The canvas is square, so its width serves for both centre coordinates.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, size / 2, paint);

        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(ctx.getResources(), output);
        roundedDrawable.setGravity(Gravity.CENTER);
        roundedDrawable.setCircular(true);
        return roundedDrawable;
    }

    public static void showLauncherChangedMsg(Context ctx, int mode) {
        // Mode 0 uses the app name; any other mode uses modes[mode], so mode must lie within that
        // array. The dialog cannot be cancelled. Confirming switches the launcher alias and then
        // exits through ActivityManager.getInstance().exit().
        String appName = ctx.getString(R.string.app_name);
        String modeName = appName;
        if (mode > 0) modeName = modes[mode].getName();
        new AlertDialog.Builder(ctx).setTitle("启动方式").setCancelable(false).
                setMessage("应用将退出，请通过“" + modeName + "”入口重新进入程序").
                setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.setAlias(ctx, mode);//切换到用户指定的启动入口
                        ActivityManager.getInstance().exit();
                    }
                }).show();
    }

    private static void setAlias(Context ctx, int mode) {
        // Disables the six aliases Launcher1 to Launcher6, then enables Launcher(mode+1). Example:
        // mode 2 enables ".Launcher3". Mode must be 0 to 5 for the enabled alias to be one of
        // these six. DONT_KILL_APP keeps the process running while components change.
        PackageManager p = ctx.getPackageManager();
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher1"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher2"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher3"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher4"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher5"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + ".Launcher6"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        //启动方式序号对应的入口为 Launcher(序号+1)
        String alias = ".Launcher" + (mode + 1);
        p.setComponentEnabledSetting(new ComponentName(ctx, ctx.getPackageName() + alias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    //设置是否不同步封面数据，toServer为true时同时提交到服务器
    public static void setNotSyncCover(Context ctx, boolean notSync, boolean toServer) {
        // Kept only in a static field here, so the value resets when the process restarts. When
        // toServer is true it is also posted on a background thread, and only the server's message
        // is logged.
        notSyncCover = notSync;
        if (toServer) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String email = Util.getUserEmail(ctx);
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new NameValuePair("mode", "setNotSyncCover"));
                    params.add(new NameValuePair("email", email));
                    params.add(new NameValuePair("not", notSync ? "1" : "0"));
                    String m_data = http_post(Util.URL_USER, params);
                    if (m_data != null) {
                        Log.d("setAutoBackup", new ResultData(m_data).msg);
                    }
                }
            }).start();
        }
    }

    //设置是否自动备份，toServer为true时同时提交到服务器
    public static void setAutoBackup(Context ctx, boolean isAuto, boolean toServer) {
        // Stored in the per-account preferences, so isAutoBackup reads it back. The optional
        // server post runs on a background thread and only logs the reply.
        setUserConfig(ctx, "isAutoBack", isAuto ? "1" : "0");
        if (toServer) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String email = Util.getUserEmail(ctx);
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new NameValuePair("mode", "setAutoBackup"));
                    params.add(new NameValuePair("email", email));
                    params.add(new NameValuePair("auto", isAuto ? "1" : "0"));
                    String m_data = http_post(Util.URL_USER, params);
                    if (m_data != null) {
                        Log.d("setAutoBackup", new ResultData(m_data).msg);
                    }
                }
            }).start();
        }
    }

    //是否自动备份
    public static boolean isAutoBackup(Context ctx) {
        // Only a stored "1" means auto backup is on; the default is off.
        return getUserConfig(ctx, "isAutoBack", "0").equals("1");
    }

    /**
     * Describes a failed upload. exceedLimit is true only when the server answers with code 8904.
     */
    static class UploadErrInfo {
        String name;
        String path;
        String error;
        boolean exceedLimit;

        UploadErrInfo(String name, String path, String error, boolean exceedLimit) {
            this.name = name;
            this.path = path;
            this.error = error;
            this.exceedLimit = exceedLimit;
        }
    }

    /**
     * Returns null on full success and an UploadErrInfo at the first failure. It rejects files
     * over maxLimit MB and needs both the .idb info and the .db thumbnail. It sends the file with
     * account and metadata fields in the query string and requires an OK result with an id of at
     * least 1. It then uploads the thumbnail under that id. Some errors name the file, others the
     * original name stored in .idb.
     */
    public static UploadErrInfo uploadBackupFile(String email, String password, File file, String addr, int maxLimit, int type, String md5, Upload.ProgressListener listener) {
        String name = file.getName();
        String path = file.getAbsolutePath();
        MyFileInfo info = readFileInfo(path + ".idb");
        // The limit is maxLimit * 1 048 576 bytes; for example, 100 allows up to 104 857 600
        // bytes.
        if (file.length() > 1024 * 1024 * maxLimit) {//超过最大限制的文件
            return new UploadErrInfo(name, path, "超过上传尺寸限制" + maxLimit + "MB", false);
        }
        File thumbnailFile = new File(path + ".db");
        if (info == null || !thumbnailFile.exists())
            return new UploadErrInfo(name, path, "文件信息不完整", false);
        // A non-empty md5 argument skips hashing. A computed hash comes from getFileMD5 and may be
        // shorter than 32 characters.
        String fMd5 = md5.equals("") ? Util.getFileMD5(file) : md5;
        MyFileInfo albumInfo = getFileAlbumInfo(file);
        String addrFile = addr + "?email=" + URLEncoder.encode(email);
        addrFile += "&password=" + URLEncoder.encode(password);
        addrFile += "&name=" + URLEncoder.encode(name);
        addrFile += "&name_origin=" + URLEncoder.encode(info.getName());
        addrFile += "&duration=" + URLEncoder.encode("" + info.getDuration());
        addrFile += "&id=" + URLEncoder.encode("" + albumInfo.getAlbumId());
        addrFile += "&album=" + URLEncoder.encode(albumInfo.getAlbum());
        addrFile += "&album_status=" + albumInfo.getStatus();
        addrFile += "&type=" + type;
        addrFile += "&path=" + URLEncoder.encode(info.getPath());
        addrFile += "&date=" + URLEncoder.encode("" + info.getDate());
        addrFile += "&md5=" + URLEncoder.encode(fMd5);
        String response;
        int id;
        Upload upload = new Upload();
        upload.setProgressListener(listener);
        try {
            response = upload.uploadFile(addrFile, path, name);
        } catch (Exception e) {
            e.printStackTrace();
            return new UploadErrInfo(info.getName(), path, "上传返回错误", false);
        }
        if (response == null) {
            return new UploadErrInfo(info.getName(), path, "上传返回错误", false);
        } else {
            ResultData resultData = new ResultData(response);
            if (resultData.code != ResultData.RESULT_CODE_OK) {
                if (resultData.code == 8904)
                    return new UploadErrInfo(name, path, resultData.msg, true);
                return new UploadErrInfo(name, path, resultData.msg, false);
            }
            id = resultData.getIntData("id");
            if (id < 1) {
                return new UploadErrInfo(info.getName(), path, "获取上传文件信息失败", false);
            }
        }
        // The thumbnail goes to the same address with mode=db and the new id. It reuses the same
        // Upload, and so the same progress listener.
        String addrThumbnail = addr + "?mode=db&id=" + id;
        addrThumbnail += "&email=" + URLEncoder.encode(email);
        addrThumbnail += "&password=" + URLEncoder.encode(password);
        try {
            response = upload.uploadFile(addrThumbnail, thumbnailFile.getAbsolutePath(), thumbnailFile.getName());
        } catch (Exception e) {
            e.printStackTrace();
            return new UploadErrInfo(info.getName(), path, "保存缩略图失败", false);
        }
        if (response == null) {
            return new UploadErrInfo(info.getName(), path, "保存缩略图失败", false);
        } else {
            ResultData resultData = new ResultData(response);
            if (resultData.code != ResultData.RESULT_CODE_OK) {
                return new UploadErrInfo(info.getName(), path, "保存缩略图失败", false);
            }
        }
        return null;
    }

    /**
     * Ids the account owns. checkModes loops over it, so it must be set before that call.
     */
    static String[] mode_hasList;
    /**
     * Server price list: JSON objects with "code" and "price", matched by ID against modes and
     * mode_fun.
     */
    static JSONArray mode_server;

    /**
     * The index is the launcher mode number: 0 is the default entry and 1 to 5 are the alternative
     * entries. setAlias maps index i to Launcher(i+1), and showLauncherChangedMsg reads names by
     * the same index. The descriptions contain inline HTML font tags.
     */
    static IconMode[] modes = {
            new IconMode("def", "默认方式", "", true, 0),
            new IconMode("I1", "EXIF工具", "启动应用后为一个图片EXIF信息清除工具，在界面最下方的<font color=\"#f7cc1f\">搜索栏</font>输入您设定的启动密码，即可进入相册主界面", false, 20),
            new IconMode("I2", "计算器", "启动应用后为一个真实可用的计算器，在界面最上方的<font color=\"#f7cc1f\">输入框</font>输入您设定的启动密码，即可进入相册主界面", false, 20),
            new IconMode("I3", "二维码生成器", "启动应用后为一个二维码生成工具，在界面最上方的<font color=\"#f7cc1f\">二维码内容输入框</font>输入您设定的启动密码，即可进入相册主界面", false, 20),
            new IconMode("I4", "LED灯牌", "启动应用后为一个LED灯牌工具，在界面右部上方的<font color=\"#f7cc1f\">灯牌文字输入框</font>输入您设定的启动密码，即可进入相册主界面", false, 20),
            new IconMode("I5", "反馈", "图标名称为反馈，启动后显示一个错误界面，在界面下方反馈错误报告的<font color=\"#f7cc1f\">E-Mail输入框</font>输入您设定的启动密码，即可进入相册主界面", false, 20)
    };
    /**
     * Feature entries that checkModes enables and prices the same way as launcher modes.
     */
    static IconMode[] mode_fun = {
            new IconMode("F1", "隐藏相册", "", false, 38),
    };

    /**
     * Enables entries whose ids are in mode_hasList and ignores unknown ids; it never disables an
     * entry. Then, for each server entry, it sets the price on the first matching ID in modes and
     * in mode_fun. An entry missing "code" or "price" is skipped.
     */
    public static void checkModes() {
        for (String id : mode_hasList) {
            switch (id) {
                case "I1":
                    modes[1].setEnable(true);
                    break;
                case "I2":
                    modes[2].setEnable(true);
                    break;
                case "I3":
                    modes[3].setEnable(true);
                    break;
                case "I4":
                    modes[4].setEnable(true);
                    break;
                case "I5":
                    modes[5].setEnable(true);
                    break;
                case "F1":
                    mode_fun[0].setEnable(true);
                    break;
            }
        }
        if (mode_server != null)
            for (int i = 0; i < mode_server.length(); i++) {
                try {
                    JSONObject jsonObject = mode_server.getJSONObject(i);
                    String code = jsonObject.getString("code");
                    int price = jsonObject.getInt("price");
                    for (IconMode mode : modes)
                        if (mode.getID().equals(code)) {
                            mode.setPrice(price);
                            break;
                        }
                    for (IconMode mode : mode_fun)
                        if (mode.getID().equals(code)) {
                            mode.setPrice(price);
                            break;
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }

    static void saveMemoText(Context ctx, Editable s) {
        // Encodes the whole text in one pass with the derived key and overwrites the memo file.
        // Nothing is written when no key is available. getBytes uses the platform default charset.
        String path = Util.getAbsoluteBaseDir(ctx) + Util.memoTextFile;
        String keys = Util.getKeys(ctx);
        if (keys.equals("")) return;
        byte[] data = enCode(s.toString().getBytes(), keys);
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);//文件输出流
            fos.write(data);//将bytes写入到输出流中
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String loadMemoText(Context ctx) {
        // Reverses saveMemoText with the same one-pass XOR, so the key positions line up. It
        // returns "" when no key is available, when the file is missing or on any read error.
        String path = Util.getAbsoluteBaseDir(ctx) + Util.memoTextFile;
        String keys = Util.getKeys(ctx);
        if (keys.equals("")) return "";
        try {
            InputStream fis = new FileInputStream(path);
            byte[] buf = new byte[1024];
            int readC;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((readC = fis.read(buf)) != -1) {
                bos.write(buf, 0, readC);
            }
            fis.close();
            return new String(enCode(bos.toByteArray(), keys));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null for empty content, a negative width or height, or a WriterException. The
     * content is encoded as UTF-8. A non-empty addonString is passed as the MARGIN hint, which
     * sets the quiet-zone width.
     */
    public static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix, String addonString) {
        try {
            if (TextUtils.isEmpty(content)) return null;
            if (widthPix >= 0 && heightPix >= 0) {
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                if (!TextUtils.isEmpty(addonString)) hints.put(EncodeHintType.MARGIN, addonString);
                BitMatrix bitMatrix = (new QRCodeWriter()).encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
                // Pixels are stored row-major as y * widthPix + x. Example: with width 3, the cell
                // (x=1, y=2) sits at index 7.
                int[] pixels = new int[widthPix * heightPix];

                for (int y = 0; y < heightPix; ++y)
                    for (int x = 0; x < widthPix; ++x)
                        if (bitMatrix.get(x, y))
                            pixels[y * widthPix + x] = Color.BLACK;
                        else
                            pixels[y * widthPix + x] = Color.WHITE;

                Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
                return bitmap;
            } else return null;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For two specific brand values the file goes to DCIM/Camera, otherwise to DCIM; one
     * comparison is exact and the other ignores case. Any existing file is replaced. After a JPEG
     * write at quality 90 it registers the image with MediaStore and broadcasts a scan request. It
     * returns false if compression fails or on any exception.
     */
    public static boolean saveBitmap(Context ctx, Bitmap bitmap, String fileName) {
        String path;
        String brand = Build.BRAND;
        if (brand.equals("xiaomi")) // 小米手机
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName;
        else if (brand.equalsIgnoreCase("Huawei")) // 华为手机
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName;
        else // 其他手机
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + fileName;
        Log.v("saveBitmap brand", brand + "");
        File file = new File(path);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file); // 文件输出流

            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
                // 保存图片后写入媒体库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    MediaStore.Images.Media.insertImage(ctx.getContentResolver(), file.getAbsolutePath(), fileName, null);
                }
            } else {
                out.close();
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "FileNotFoundException:" + (e.getMessage().toString()));
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("IOException", "IOException:" + (e.getMessage().toString()));
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e("IOException", "IOException:" + (e.getMessage().toString()));
            e.printStackTrace();
            return false;
        }
        // The scan broadcast is sent only after a successful write.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        return true;
    }
}
