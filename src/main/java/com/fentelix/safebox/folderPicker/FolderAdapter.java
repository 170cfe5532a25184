/*
 * Binds a list of FolderInfo rows to recycled item_folder views. getView inflates a row only when
 * no view is offered for reuse, and keeps that row's four child views in a ViewHolder stored as
 * the view's tag. On every call it refills them from the FolderInfo at that position.
 */
package com.fentelix.safebox.folderPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentelix.safebox.R;

import java.util.List;

/**
 * List adapter of the folder picker; each row (item_folder) shows the icon, name, date and
 * item count or size of a FolderInfo.
 */
public class FolderAdapter extends BaseAdapter {

    private final List<FolderInfo> list;
    private final LayoutInflater inflater;

    public FolderAdapter(List<FolderInfo> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getView assume a non-null list and a position
        // inside it.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than staying with an
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_folder, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.item_folder_icon);
            holder.name = convertView.findViewById(R.id.item_folder_name);
            holder.time = convertView.findViewById(R.id.item_folder_time);
            holder.total = convertView.findViewById(R.id.item_folder_total);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FolderInfo info = list.get(position);
        // An icon id of 0 clears the image, so a recycled row does not keep the previous row's
        // icon.
        if (info.getFolderIcon() != 0) {
            holder.icon.setImageResource(info.getFolderIcon());
        } else {
            holder.icon.setImageDrawable(null);
        }
        // All three texts are set on every bind; FolderInfo strings are never null, so no check is
        // needed.
        holder.name.setText(info.getFolderName());
        holder.time.setText(info.getFolderTime());
        holder.total.setText(info.getFolderTotal());
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView time;
        TextView total;
    }
}
