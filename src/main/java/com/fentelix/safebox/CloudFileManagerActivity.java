/*
 * Lists the user's photo and video backups held on the server in two tabbed lists, lets the user
 * multi-select and delete them, and downloads their thumbnails. Network work runs on plain threads
 * that post integer codes to mHandler, which drives the two progress dialogs, toasts, tab labels
 * and list redraws on the UI thread. Every worker reads the shared mode field (0 photos, 1 videos)
 * to choose its list, request type and loaded flag. Selection mode starts with a long press,
 * controls checkbox visibility through the adapters' view binders, and ends on back, a tab switch
 * or a reload. A tab is fetched once and fetched again only after a successful delete clears its
 * loaded flag.
 */
package com.fentelix.safebox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.fentelix.safebox.BoerUtil.Download;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFileManagerActivity extends AppCompatActivity {

    /**
     * Delete button row, its icon and its label; setBtnEnable changes their state together.
     */
    LinearLayout btn_delete;
    Button img_delete;
    TextView tv_delete;

    /**
     * pd is the plain wait dialog for list and delete requests; pdThumbnail is the horizontal bar
     * shown while thumbnails download.
     */
    ProgressDialog pd, pdThumbnail;
    /**
     * Text for the next toast; workers set it just before posting 263.
     */
    String message;

    /**
     * One map per backup, holding the display keys bound by the adapters plus "ID" and "url",
     * which delete and thumbnail download read.
     */
    List<Map<String, Object>> data_photo, data_video;
    SimpleAdapter adapter_photo, adapter_video;
    RadioButton btn_photo, btn_video;
    /**
     * Set once a tab's list has loaded, so getData skips that tab; delFile clears the flag to
     * force a reload.
     */
    boolean isLoadPhoto, isLoadVideo;
    /**
     * True while in selection mode; the view binders show row checkboxes only when it is set.
     */
    boolean select;

    ListView list_photo, list_video;
    LinearLayout tools;

    /**
     * Byte counts of the thumbnail being downloaded, written by the download callback and read by
     * the 769 case.
     */
    int fileLength, currentLength;

    int mode = 0;// 0-图片  1-视频

    /**
     * Thumbnail batch counter: file_total is the row count and file_curr the 1-based row shown in
     * the dialog title.
     */
    int file_curr = 0, file_total = 0;

    /**
     * Workers change views only by posting these what codes, so every UI step they request runs
     * here on the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 261://进度条显示
                    pd.setMessage("正在处理……");
                    pd.show();
                    break;
                case 260://进度条关闭
                    pd.dismiss();
                    break;
                case 263://直接显示一条消息
                    Toast.makeText(CloudFileManagerActivity.this, message, Toast.LENGTH_LONG).show();
                    break;
                case 769:
                    // Bytes are shown as KB on the bar, e.g. a 5,000,000-byte file gives a max of
                    // 4882.
                    pdThumbnail.setMax(fileLength / 1024);
                    pdThumbnail.setProgress(currentLength / 1024);
                    break;
                case 776://进度条显示2
                    // The screen is kept on for the whole batch and the flag is cleared again in
                    // 775.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pdThumbnail.setTitle("正在下载解密缩略图");
                    pdThumbnail.setMessage("请不要退出程序，等待解密完成.");
                    pdThumbnail.show();
                    break;
                case 775://进度条关闭2
                    pdThumbnail.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Redraw after the batch so rows whose thumbnail now holds a path are rebound
                    // and decoded.
                    mHandler.sendEmptyMessage(259);
                    break;
                case 770:
                    // Sets the bar to the batch count; later 769 messages reuse the same bar for
                    // the byte progress of the current file.
                    pdThumbnail.setMax(file_total);
                    pdThumbnail.setProgress(file_curr);
                    break;
                case 771:
                    pdThumbnail.setTitle("正在下载和解密 (" + file_curr + "/" + file_total + ")");
                    break;
                case 262:
                    // Tab switch path: leave selection, load the tab if not loaded yet (getData
                    // returns at once otherwise), then redraw.
                    cancelCheck();
                    getData();
                    mHandler.sendEmptyMessage(259);
                    break;
                case 259:
                    // Only the visible tab's adapter is notified.
                    if (mode == 1)
                        adapter_video.notifyDataSetChanged();
                    else
                        adapter_photo.notifyDataSetChanged();
                    break;
                case 264:
                    if (mode == 1) {
                        // The label carries the row count, e.g. 7 rows give "视频 (7)", and the tab
                        // is marked loaded.
                        btn_video.setText(String.format(Locale.CHINA, "视频 (%d)", data_video.size()));
                        isLoadVideo = true;
                    } else {
                        btn_photo.setText(String.format(Locale.CHINA, "图片 (%d)", data_photo.size()));
                        isLoadPhoto = true;
                    }
                    cancelCheck();
                    break;
                case 514:
                    cancelCheck();
                    break;
            }
        }
    };

    /**
     * Builds both lists with their adapters and listeners and the two dialogs, then loads the
     * photo tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_manager);

        ActivityManager.getInstance().addActivity(this);

        btn_photo = findViewById(R.id.cf_btn_img);
        btn_video = findViewById(R.id.cf_btn_video);
        list_photo = findViewById(R.id.cf_list_photo);
        list_video = findViewById(R.id.cf_list_video);

        // mode is set before posting 262 because getData and the redraw both read it.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 0;
                btn_photo.setTextColor(getColor(android.R.color.white));
                btn_video.setTextColor(getColor(R.color.colorSubtitle));
                btn_photo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                btn_video.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                list_photo.setVisibility(View.VISIBLE);
                list_video.setVisibility(View.GONE);

                mHandler.sendEmptyMessage(262);
            }
        });
        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                btn_photo.setTextColor(getColor(R.color.colorSubtitle));
                btn_video.setTextColor(getColor(android.R.color.white));
                btn_video.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                btn_photo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                list_photo.setVisibility(View.GONE);
                list_video.setVisibility(View.VISIBLE);

                mHandler.sendEmptyMessage(262);
            }
        });
        data_photo = new ArrayList<Map<String, Object>>();
        data_video = new ArrayList<Map<String, Object>>();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle("备份文件管理");
        }
        // Keys of each row map, bound in the same order to the view ids of item_cloud_file; both
        // adapters share this mapping.
        String[] from = {"thumbnail", "checked", "name", "size", "duration", "album", "added_on"};
        int[] to = {R.id.cf_img, R.id.item_cf_check, R.id.cf_tv_title, R.id.cf_tv_size, R.id.cf_tv_duration, R.id.cf_tv_album, R.id.cf_tv_added_on};
        adapter_photo = new SimpleAdapter(this, data_photo, R.layout.item_cloud_file, from, to);
        adapter_photo.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Object data, String textRepresentation) {
                if (view instanceof CheckBox) {
                    if (select)
                        view.setVisibility(View.VISIBLE);
                    else
                        view.setVisibility(View.GONE);
                } else if ((view instanceof ImageView) && (view.getId() == R.id.cf_img)) {
                    // A cached thumbnail is stored as a path String, decoded to bytes by
                    // Util.deCodeThumbnail and loaded by Glide; the R.drawable.file placeholder is
                    // an Integer and falls through to the default image binding.
                    if (data instanceof String) {
                        String path = (String) data;
                        if (path.length() > 0) {
                            ImageView image = (ImageView) view;
                            File file = new File(path);
                            byte[] raw = Util.deCodeThumbnail(file, CloudFileManagerActivity.this);
                            Glide.with(CloudFileManagerActivity.this).load(raw).centerCrop().into(image);
                            // true keeps the default binding from overwriting the Glide image.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Same binder as the photo list, applied to the video rows.
        adapter_video = new SimpleAdapter(this, data_video, R.layout.item_cloud_file, from, to);
        adapter_video.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Object data, String textRepresentation) {
                if (view instanceof CheckBox) {
                    if (select)
                        view.setVisibility(View.VISIBLE);
                    else
                        view.setVisibility(View.GONE);
                } else if ((view instanceof ImageView) && (view.getId() == R.id.cf_img)) {
                    if (data instanceof String) {
                        String path = (String) data;
                        if (path.length() > 0) {
                            ImageView image = (ImageView) view;
                            File file = new File(path);
                            byte[] raw = Util.deCodeThumbnail(file, CloudFileManagerActivity.this);
                            Glide.with(CloudFileManagerActivity.this).load(raw).centerCrop().into(image);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        list_photo.setVisibility(View.VISIBLE);
        list_video.setVisibility(View.GONE);
        list_photo.setAdapter(adapter_photo);
        list_video.setAdapter(adapter_video);

        list_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!select)
                    return;
                // Flips this row's Boolean; the loop then checks whether any row is still checked,
                // so removing the last tick disables the delete button.
                data_photo.get(position).put("checked", !(Boolean) data_photo.get(position).get("checked"));
                //判断是否有选中的文件
                boolean isChecked = false;
                for (Map<String, Object> m : data_photo) {
                    if ((Boolean) m.get("checked")) {
                        isChecked = true;
                        break;
                    }
                }
                setBtnEnable(!isChecked);
                mHandler.sendEmptyMessage(259);
            }
        });
        list_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!select)
                    return;
                // Same toggle and recheck as the photo list, on the video rows.
                data_video.get(position).put("checked", !(Boolean) data_video.get(position).get("checked"));
                //判断是否有选中的文件
                boolean isChecked = false;
                for (Map<String, Object> m : data_video) {
                    if ((Boolean) m.get("checked")) {
                        isChecked = true;
                        break;
                    }
                }
                setBtnEnable(!isChecked);
                mHandler.sendEmptyMessage(259);
            }
        });

        // Long press starts selection with only the pressed row checked and the delete button
        // usable.
        list_photo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //进入选择模式
                select = true;
                //设置全部为没有选中的状态
                for (Map<String, Object> m : data_photo) {
                    m.put("checked", false);
                }
                data_photo.get(position).put("checked", true);
                tools.setVisibility(View.VISIBLE);
                // false enables the delete button, since one row is now checked.
                setBtnEnable(false);
                mHandler.sendEmptyMessage(259);
                return true;
            }
        });
        list_video.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //进入选择模式
                select = true;
                //设置全部为没有选中的状态
                for (Map<String, Object> m : data_video) {
                    m.put("checked", false);
                }
                data_video.get(position).put("checked", true);
                tools.setVisibility(View.VISIBLE);
                setBtnEnable(false);
                mHandler.sendEmptyMessage(259);
                return true;
            }
        });

        // Wait dialog for list and delete requests; it cannot be dismissed by the user, only by
        // the 260 code.
        pd = new ProgressDialog(this);
        pd.setMax(100);
        pd.setTitle("请稍等");
        pd.setCancelable(false);

        // Determinate horizontal bar whose max and progress are set by the 769 and 770 codes.
        pdThumbnail = new ProgressDialog(this);
        pdThumbnail.setCancelable(false);
        pdThumbnail.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdThumbnail.setIndeterminate(false);

        // The listeners above read tools only when they fire, after onCreate has returned.
        tools = findViewById(R.id.cf_tool);
        tools.setVisibility(View.GONE);
        btn_delete = findViewById(R.id.cf_btn_del);
        img_delete = findViewById(R.id.cf_btn_del_img);
        tv_delete = findViewById(R.id.cf_btn_del_title);
        // First load of the photo tab (mode is 0); it comes last because its worker posts 261,
        // which needs pd.
        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the backup list for the current tab. A loaded tab is not fetched again, which keeps
     * tab switching from re-querying the server. The list is cleared here, before the worker
     * starts.
     */
    public void getData() {
        // The current tab's list is emptied and redrawn before the request, so an unloaded tab
        // shows no stale rows.
        if (mode == 1) {
            //视频
            if (isLoadVideo)
                return;
            data_video.clear();
            adapter_video.notifyDataSetChanged();
        } else {
            //图片
            if (isLoadPhoto)
                return;
            data_photo.clear();
            adapter_photo.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Shows the wait dialog on the UI thread.
                mHandler.sendEmptyMessage(261);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String myEmail = Util.getUserEmail(CloudFileManagerActivity.this);
                List<NameValuePair> list = new ArrayList<>();
                list.add(new NameValuePair("mode", "getBackupsList"));
                list.add(new NameValuePair("email", myEmail));
                list.add(new NameValuePair("password", Util.getLocalPassword(CloudFileManagerActivity.this)));
                list.add(new NameValuePair("device", Util.getDeviceId(CloudFileManagerActivity.this)));
                // type sends mode as text, "0" for photos or "1" for videos, so the server returns
                // one tab's list.
                list.add(new NameValuePair("type", mode + ""));

                String result = Util.http_post(Util.URL_USER, list);
                // Rows are gathered here and added to the tab's list on the UI thread.
                final List<Map<String, Object>> rows = new ArrayList<>();
                boolean loaded = false;
                if (result != null) {
                    ResultData data = new ResultData(result);
                    // The payload inside the response is parsed as a JSON array of backup records.
                    result = data.getDataString();
                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            long size = 0, duration = 0;
                            String url = "", name = "", album = "", added_on = "";
                            int id = 0;
                            // Fields are read in order, so a missing key leaves the later fields
                            // at their defaults; if ID itself is missing, id stays 0 and the
                            // record is skipped below.
                            try {
                                JSONObject o = array.getJSONObject(i);
                                id = o.getInt("ID");
                                name = o.getString("name_origin");
                                duration = o.getLong("duration");
                                // size arrives in KB and is turned into bytes before formatting,
                                // e.g. 2048 becomes 2,097,152.
                                size = o.getLong("size") * 1024;
                                album = o.getString("album");
                                added_on = o.getString("added_on");
                                if (!added_on.equals(""))
                                    added_on = "上传时间：" + added_on;
                                url = o.getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (id > 0) {
                                Map<String, Object> m = new HashMap<>();
                                m.put("checked", false);
                                m.put("size", Util.formatFileSize(size));
                                // Only videos get a formatted duration; photo rows show an empty
                                // string.
                                m.put("duration", mode == 1 ? Util.formatVideoDuration(duration) : "");
                                m.put("name", name);
                                m.put("album", album);
                                m.put("added_on", added_on);
                                m.put("ID", id);
                                m.put("url", url);
                                //判断是否已经下载缩略图
                                String thumbnail = Util.isCloudFileThumbnailPath(CloudFileManagerActivity.this, id);
                                if (thumbnail != null) {
                                    //该缩略图存在
                                    m.put("thumbnail", thumbnail);
                                } else {
                                    m.put("thumbnail", R.drawable.file);
                                }
                                rows.add(m);
                            }
                        }
                        loaded = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The adapter's list is changed on the UI thread: rows go into the list that mode
                // selects when this runs, then that adapter is notified.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mode == 1) {
                            data_video.addAll(rows);
                            adapter_video.notifyDataSetChanged();
                        } else {
                            data_photo.addAll(rows);
                            adapter_photo.notifyDataSetChanged();
                        }
                    }
                });
                // The dialog is closed either way; the tab is counted and marked loaded only when
                // the list arrived, so a failed request is asked again on the next tab switch.
                mHandler.sendEmptyMessage(260);
                mHandler.sendEmptyMessage(259);
                if (loaded)
                    mHandler.sendEmptyMessage(264);
            }
        }).start();
    }

    /**
     * Checks every row of the current tab; with an empty list isChecked stays false and the delete
     * button is disabled.
     */
    public void onCfPickAll(View view) {
        if (!select)
            return;
        boolean isChecked = false;
        if (mode == 1) {
            for (Map<String, Object> m : data_video) {
                m.put("checked", true);
                isChecked = true;
            }
        } else {
            for (Map<String, Object> m : data_photo) {
                m.put("checked", true);
                isChecked = true;
            }
        }
        setBtnEnable(!isChecked);
        mHandler.sendEmptyMessage(259);
    }

    /**
     * isUnable true makes the delete row unclickable and colours its label with colorEnable; false
     * makes it clickable with colorAccent.
     */
    public void setBtnEnable(boolean isUnable) {
        btn_delete.setClickable(!isUnable);
        img_delete.setEnabled(isUnable);
        if (isUnable)
            tv_delete.setTextColor(ContextCompat.getColor(this, R.color.colorEnable));
        else
            tv_delete.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while selecting only leaves selection mode and keeps the activity open.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && select) {
            cancelCheck();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing outside selection mode; otherwise hides the toolbar and redraws so the
     * checkboxes disappear. Checked flags stay in the rows until the next long press resets them.
     */
    public void cancelCheck() {
        if (select) {
            select = false;
            tools.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(259);
        }
    }

    public void onCfDelete(View view) {
        // The negative button, labelled with R.string.btn_yes, runs delFile; the positive one,
        // labelled with R.string.btn_no, only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("确定要删除选中的云存储文件吗？")
                .setPositiveButton(R.string.btn_no, null)
                .setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delFile();
                    }
                })
                .show();
    }

    public void delFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(261);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Builds the ID list of checked rows in the current tab, e.g. IDs 12 and 40 give
                // "12,40," and the trailing comma is cut below to "12,40".
                StringBuilder sb = new StringBuilder();
                if (mode == 1) {
                    for (Map<String, Object> m : data_video) {
                        if ((Boolean) m.get("checked")) {
                            sb.append((int) m.get("ID"));
                            sb.append(",");
                        }
                    }
                } else {
                    for (Map<String, Object> m : data_photo) {
                        if ((Boolean) m.get("checked")) {
                            sb.append((int) m.get("ID"));
                            sb.append(",");
                        }
                    }
                }
                String ids = sb.toString();
                // Nothing checked, so no delete request is sent.
                if (ids.equals(""))
                    return;
                ids = ids.substring(0, ids.length() - 1);

                String email = Util.getUserEmail(CloudFileManagerActivity.this);
                List<NameValuePair> list = new ArrayList<>();
                list.add(new NameValuePair("mode", "delBackupsList"));
                list.add(new NameValuePair("email", email));
                list.add(new NameValuePair("password", Util.getLocalPassword(CloudFileManagerActivity.this)));
                list.add(new NameValuePair("device", Util.getDeviceId(CloudFileManagerActivity.this)));
                list.add(new NameValuePair("ids", ids));
                String result = Util.http_post(Util.URL_USER, list);
                // The wait dialog closes before the result is handled, on success and failure
                // alike.
                mHandler.sendEmptyMessage(260);
                if (result != null) {
                    ResultData data = new ResultData(result);
                    if (data.code == ResultData.RESULT_CODE_OK) {
                        //成功,直接刷新界面
                        setResult(RESULT_OK);
                        // Clearing the flag makes the getData inside 262 fetch the tab again; 262
                        // also ends selection mode.
                        if (mode == 1)
                            isLoadVideo = false;
                        else
                            isLoadPhoto = false;
                        mHandler.sendEmptyMessage(262);
                        return;
                    } else {
                        //失败
                        message = data.msg;
                    }
                } else {
                    //出错
                    message = "提交命令失败";
                }
                // Reached only on failure: shows the server's msg or the local error text.
                mHandler.sendEmptyMessage(263);
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the missing thumbnails of every row in the current tab into the base dir's cloud
     * folder, one after another, with the row count in the dialog title and each file's bytes on
     * the bar.
     */
    public void getThumbnail(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Object>> data;
                if (mode == 1)
                    data = data_video;
                else
                    data = data_photo;
                file_total = data.size();
                mHandler.sendEmptyMessage(776);
                mHandler.sendEmptyMessage(770);
                // file_curr starts at 1 so the first title reads 1/N.
                file_curr = 1;
                mHandler.sendEmptyMessage(771);

                String dir = Util.getAbsoluteBaseDir(CloudFileManagerActivity.this) + "/cloud/";
                File dirFile = new File(dir);

                if (!dirFile.exists()) {
                    //目录不存在,创建
                    if (!dirFile.mkdirs()) {
                        //创建目录失败
                        message = "创建目录失败";
                        mHandler.sendEmptyMessage(263);
                        // The batch dialog is closed on this early exit too, which also clears the
                        // screen-on flag.
                        mHandler.sendEmptyMessage(775);
                        return;
                    }
                }
                // With 3 rows the title reads 1/3 before the first row, then 2/3, 3/3, and stays
                // 3/3 after the last.
                for (Map<String, Object> m : data) {
                    int id = (int) m.get("ID");
                    // Rows whose thumbnail is already cached are skipped without a request.
                    if (Util.isCloudFileThumbnailPath(CloudFileManagerActivity.this, id) == null) {
                        //不存在,下载
                        String urlPath = (String) m.get("url") + ".db";
                        String thumbnailPath = Util.getCloudFileThumbnailPath(CloudFileManagerActivity.this, id);

                        File file = new File(thumbnailPath);

                        if (downThumbnail(urlPath, file)) {
                            // Storing the path makes the binder decode it at the next redraw; a
                            // failed download keeps the placeholder.
                            m.put("thumbnail", file.getAbsolutePath());
                        }
                    }
                    // The title names the row being fetched, so it stops at the last one.
                    if (file_curr < file_total) file_curr ++;
                    //更新UI
                    mHandler.sendEmptyMessage(771);
                }
                // Closing the batch dialog also redraws the list through 775.
                mHandler.sendEmptyMessage(775);
            }
        }).start();
    }

    /**
     * 下载缩略图到指定文件
     */
    public boolean downThumbnail(String pathUrl, File file) {
        //文件已存在，直接返回成功
        if (file.exists()) {
            // An existing target file counts as success without a download.
            return true;
        }
        Download d = new Download(pathUrl);
        // The callback stores the sizes in shared fields and posts 769; the handler reads the
        // fields when it runs, so it shows the latest pair.
        d.setOnStatusChange(new Download.OnDownStatus() {
            @Override
            public void OnStatus(int fileSize, int currentSize) {
                fileLength = fileSize;
                currentLength = currentSize;
                mHandler.sendEmptyMessage(769);
            }
        });
        // The result is true only when down2sd returns 1; any other return value counts as
        // failure.
        return d.down2sd(this, file) == 1;
    }

}
