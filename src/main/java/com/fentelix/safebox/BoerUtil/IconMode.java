package com.fentelix.safebox.BoerUtil;

/**
 * One launch disguise or paid feature: its code, display name, HTML description,
 * whether the user owns it, and its price in yuan. enable and price are updated from
 * the server on a worker thread while the UI reads them.
 */
public class IconMode {

    private final String id;
    private final String name;
    private final String summary;
    private volatile boolean enable;
    private volatile int price;

    public IconMode(String id, String name, String summary, boolean enable, int price) {
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.enable = enable;
        this.price = price;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
