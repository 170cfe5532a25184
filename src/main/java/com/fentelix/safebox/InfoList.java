/*
 * Collects name, path and reason triples in insertion order and renders them as text; append and
 * clear change the list, size counts entries, and toString lists each entry's name and reason,
 * separated by a blank line, leaving the path out.
 */
package com.fentelix.safebox;

import java.util.ArrayList;
import java.util.List;

public class InfoList {
    private List<Item> items = new ArrayList<Item>();
    InfoList(){}


    void append(String name, String path, String info) {
        items.add(new Item(name, path, info));
    }

    void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        // An empty list yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            sb.append("文件名：");
            sb.append(item.name);
            sb.append("\n");
            sb.append("失败原因：");
            sb.append(item.info);
            sb.append("\n\n");
        }
        return sb.toString();
    }

    private static class Item {
        String name;
        String path;
        String info;

        Item(String name, String path, String info) {
            this.name = name;
            this.path = path;
            this.info = info;
        }
    }
}
