package com.fentelix.safebox.BoerUtil;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET of one URL into a file. The body goes to "&lt;file&gt;.part" first and is
 * renamed only when complete, so a failed download never leaves a file that callers would
 * take for an earlier success. Call it on a worker thread.
 */
public class Download {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    //进度回调间隔(字节)
    private static final int STATUS_STEP = 64 * 1024;

    private final String url;
    private OnDownStatus onDownStatus;

    public Download(String url) {
        this.url = url;
    }

    public void setOnStatusChange(OnDownStatus listener) {
        this.onDownStatus = listener;
    }

    /**
     * Downloads to saveFile. Returns 1 on success, 0 on an HTTP error status and -1 on any
     * other failure (bad URL, network or file error); on failure no file is left behind.
     */
    public int down2sd(Context context, File saveFile) {
        if (url == null || url.equals("") || saveFile == null) return -1;
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        File partFile = new File(saveFile.getPath() + ".part");
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        boolean ok = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return 0;
            int length = conn.getContentLength();
            is = conn.getInputStream();
            os = new FileOutputStream(partFile, false);
            byte[] buffer = new byte[8192];
            int current = 0;
            int lastReport = 0;
            int count;
            notifyStatus(length, 0);
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
                current += count;
                if (current - lastReport >= STATUS_STEP) {
                    lastReport = current;
                    notifyStatus(length, current);
                }
            }
            os.flush();
            os.close();
            os = null;
            // 内容不完整视为失败
            if (length >= 0 && current != length) return -1;
            if (saveFile.exists() && !saveFile.delete()) return -1;
            if (!partFile.renameTo(saveFile)) return -1;
            ok = true;
            notifyStatus(current, current);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) conn.disconnect();
            if (!ok && partFile.exists()) partFile.delete();
        }
    }

    //长度未知(-1)时以已下载的字节数作为总数
    private void notifyStatus(int length, int current) {
        OnDownStatus l = onDownStatus;
        if (l != null) l.OnStatus(length >= 0 ? length : current, current);
    }

    public interface OnDownStatus {
        /**
         * @param fileSize    the total size in bytes
         * @param currentSize the bytes downloaded so far
         */
        void OnStatus(int fileSize, int currentSize);
    }
}
