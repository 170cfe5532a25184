/*
 * Plain holder for one picker row: a drawable resource id, where 0 means no icon to FolderAdapter,
 * plus four display strings.
 */
package com.fentelix.safebox.folderPicker;

/**
 * One row of the folder picker: a folder, an image or video file, or the parent ("...") row,
 * which has an empty path.
 */
public class FolderInfo {

    /**
     * Drawable resource id; it stays 0 until set.
     */
    private int folderIcon;
    private String folderName = "";
    private String folderPath = "";
    private String folderTime = "";
    private String folderTotal = "";

    public int getFolderIcon() {
        return folderIcon;
    }

    public void setFolderIcon(int folderIcon) {
        this.folderIcon = folderIcon;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        // Null becomes an empty string here and in the other String setters, so no getter ever
        // returns null.
        this.folderName = folderName == null ? "" : folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath == null ? "" : folderPath;
    }

    public String getFolderTime() {
        return folderTime;
    }

    public void setFolderTime(String folderTime) {
        this.folderTime = folderTime == null ? "" : folderTime;
    }

    public String getFolderTotal() {
        return folderTotal;
    }

    public void setFolderTotal(String folderTotal) {
        this.folderTotal = folderTotal == null ? "" : folderTotal;
    }
}
