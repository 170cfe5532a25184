package com.fentelix.safebox.BoerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads one file as multipart/form-data (part "uploadedFile", like Util.uploadFile) to a
 * URL that already carries its query string. The body is streamed with a fixed length, so
 * large files are not buffered in memory. Blocking: call it on a worker thread.
 */
public class Upload {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 120 * 1000;
    //进度回调间隔(字节)
    private static final long PROGRESS_STEP = 64 * 1024;

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Posts filePath under the name fileName and returns the whole reply body (UTF-8), or null
     * when the server answers with an HTTP error status.
     */
    public String uploadFile(String url, String filePath, String fileName) throws IOException {
        if (url == null || filePath == null) throw new FileNotFoundException("no url or file");
        File file = new File(filePath);
        if (!file.isFile()) throw new FileNotFoundException(filePath);
        if (fileName == null || fileName.equals("")) fileName = file.getName();

        String boundary = "----SafeBoxBoundary" + Long.toHexString(System.currentTimeMillis())
                + Long.toHexString(Double.doubleToLongBits(Math.random()));
        // 文件名中的引号和换行会破坏头部
        String safeName = fileName.replace("\"", "%22").replace("\r", "").replace("\n", "");
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long fileLength = file.length();

        HttpURLConnection conn = null;
        InputStream fis = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(head.length + fileLength + tail.length);

            fis = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            out.write(head);
            notifyProgress(0, fileLength, false);
            byte[] buffer = new byte[8192];
            long sent = 0;
            long lastReport = 0;
            int count;
            while (sent < fileLength && (count = fis.read(buffer, 0, (int) Math.min(buffer.length, fileLength - sent))) != -1) {
                out.write(buffer, 0, count);
                sent += count;
                if (sent - lastReport >= PROGRESS_STEP) {
                    lastReport = sent;
                    notifyProgress(sent, fileLength, false);
                }
            }
            fis.close();
            fis = null;
            if (sent != fileLength) throw new IOException("file changed while uploading: " + filePath);
            out.write(tail);
            out.flush();
            out.close();
            notifyProgress(fileLength, fileLength, true);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((count = is.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
            is.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) conn.disconnect();
        }
    }

    private void notifyProgress(long sent, long fileLength, boolean done) {
        ProgressListener l = progressListener;
        if (l != null) l.onProgress(sent, fileLength, done);
    }

    public interface ProgressListener {
        /**
         * @param progress the bytes of the file sent so far
         * @param total    the size of the file, in bytes
         * @param done     true once the whole file has been sent
         */
        void onProgress(long progress, long total, boolean done);
    }
}
