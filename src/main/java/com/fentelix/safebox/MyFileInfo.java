/*
 * Holds the nine fields that describe an album or an imported file, and writes them out as text.
 * The four String setters turn null into an empty string, and the seven-argument constructor goes
 * through those setters, so every String getter returns a non-null value whatever was passed in.
 * writeFile builds the whole text in memory before it opens the target file. mode and status are
 * not constructor parameters, so they stay 0 unless they are set afterwards.
 */
package com.fentelix.safebox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Metadata of an album (album.adb) or of an imported file (&lt;name&gt;.dat.idb).
 * writeFile stores it as "key=value" lines, the format Util.readFileInfo reads back.
 * Strings are never null, so callers can compare and URL-encode them directly.
 */
public class MyFileInfo {

    private String name = "";     //原文件名
    private String path = "";     //原文件所在目录
    private long size;            //原文件大小(字节)
    private long duration;        //视频时长(毫秒)，图片为0
    private String albumId = "";  //相册目录名
    private String album = "";    //相册名称，文件中的键为 albumName
    private int mode;             //0 图片相册，1 视频相册
    private int status;           //1 隐藏相册，0 普通
    private long date;            //时间(毫秒)

    public MyFileInfo() {
    }

    /**
     * 文件名, 所在目录, 大小, 时长, 相册id, 相册名, 最后修改时间
     */
    public MyFileInfo(String name, String path, long size, long duration, String albumId, String album, long date) {
        // Routed through the setters so that null arguments become empty strings here as well.
        setName(name);
        setPath(path);
        setSize(size);
        setDuration(duration);
        setAlbumId(albumId);
        setAlbum(album);
        setDate(date);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId == null ? "" : albumId;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album == null ? "" : album;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Overwrites filePath with one UTF-8 "key=value" line per field, in the order
     * Util.readFileInfo lists them. Returns false instead of throwing when the file
     * cannot be written.
     */
    public boolean writeFile(String filePath) {
        // A null or empty path returns false before any text is built or the disk is touched.
        if (filePath == null || filePath.equals("")) return false;
        StringBuilder sb = new StringBuilder();
        appendLine(sb, "name", name);
        appendLine(sb, "size", Long.toString(size));
        appendLine(sb, "path", path);
        appendLine(sb, "duration", Long.toString(duration));
        appendLine(sb, "albumId", albumId);
        // The album field is written under the key albumName, not album.
        appendLine(sb, "albumName", album);
        appendLine(sb, "mode", Integer.toString(mode));
        appendLine(sb, "status", Integer.toString(status));
        appendLine(sb, "date", Long.toString(date));
        Writer writer = null;
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            // Missing parent directories are created first. The result of mkdirs is not checked,
            // so if that fails, the FileOutputStream below throws and the method returns false.
            if (parent != null && !parent.exists()) parent.mkdirs();
            // false means truncate: an existing file is replaced rather than appended to.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            writer.write(sb.toString());
            writer.flush();
            // Closed inside the try so that a failing close also returns false. Setting the
            // reference to null keeps the finally block from closing it a second time.
            writer.close();
            writer = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    //一行一个值：值中的换行替换为空格，保证每个键只占一行
    private static void appendLine(StringBuilder sb, String key, String value) {
        sb.append(key).append('=');
        if (value != null) {
            // For example, the value "a\r\nb\nc" becomes "a b c". CRLF is replaced first, so it
            // turns into one space rather than two. A null value writes just "key=" and the
            // newline.
            sb.append(value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' '));
        }
        sb.append('\n');
    }
}
