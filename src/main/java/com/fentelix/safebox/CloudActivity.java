/*
 * Shows the cloud backup summary and backs up or restores images (type 0) or videos (type 1)
 * between the device and the server. A context-menu choice sets isRestore and currentType, then
 * getServerList fetches the server's file list on a worker thread and hands it to upload or down
 * on that same thread, so their blocking network calls stay off the main thread. The worker
 * threads never touch views directly: they write shared fields (progress lengths, file counters,
 * error lists, message) and post numeric codes to mHandler, which drives the progress dialog and
 * the result dialogs on the main thread. upList and downList collect per-file failures, which
 * showErrList renders on request.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.BoerUtil.Download;
import com.fentelix.safebox.BoerUtil.Upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudActivity extends AppCompatActivity {
    TextView tv_img;
    TextView tv_video;
    TextView tv_date;
    TextView tv_date2;
    TextView tv_size;
    TextView tv_size_limit;
    Switch mSwitch;
    Switch mSwitch2;
    /**
     * Filled by the getInfo worker thread just before it posts 257; only the handler reads it.
     */
    ResultData data;
    //是否恢复
    boolean isRestore = false;
    /**
     * One dialog serves both backup and restore; it is not cancelable and shows horizontal
     * progress counted in KB (see handler case 260).
     */
    ProgressDialog pd;
    /**
     * Set before checkUser runs, because the worker sends it to the server as "type" and passes it
     * to Util.getModeFileList.
     */
    int currentType = 0;
    /**
     * Byte counts from the latest progress callback of the current upload or download, overwritten
     * for every file.
     */
    int currentLength;
    int fileLength;
    /**
     * file_curr is the 1-based index shown in the dialog title, out of file_total.
     */
    int file_curr = 0;
    int file_total = 0;
    /**
     * Failure entries for the running backup (upList) or restore (downList); a non-empty list adds
     * an "错误详情" button to the completion dialog.
     */
    InfoList upList;
    InfoList downList;
    /**
     * Set when an upload result reports the cloud limit was exceeded; it stops the upload loop and
     * selects the "space insufficient" dialog in case 261.
     */
    boolean exceedLimit = false;

    /**
     * Error panel that showErrList shows and onCloseErrLayout hides again.
     */
    LinearLayout layout_err;
    TextView tv_err;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        ActivityManager.getInstance().addActivity(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("云备份");
        }
        tv_img = findViewById(R.id.cloud_tv_img);
        tv_video = findViewById(R.id.cloud_tv_video);
        tv_size = findViewById(R.id.cloud_tv_size);
        tv_date = findViewById(R.id.cloud_tv_date);
        tv_date2 = findViewById(R.id.cloud_tv_date2);
        // getInfo starts before tv_size_limit and the switches are looked up; its result is
        // handled on the main thread only after onCreate returns, so those views exist by then.
        getInfo();
        LinearLayout layout = findViewById(R.id.cloud_btn_back);
        layout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids encode the action: 1x backs up and 2x restores; ending in 1 picks
                // images (type 0), ending in 2 picks videos (type 1).
                menu.add(Menu.NONE, 11, 1, "备份图片");
                menu.add(Menu.NONE, 12, 2, "备份视频");
                menu.setHeaderTitle("选择类型");
                menu.setHeaderIcon(R.drawable.ic_cloud);
            }
        });
        layout = findViewById(R.id.cloud_btn_re);
        layout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, 21, 1, "恢复图片");
                menu.add(Menu.NONE, 22, 2, "恢复视频");
                menu.setHeaderTitle("选择类型");
                menu.setHeaderIcon(R.drawable.ic_cloud);
            }
        });
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        upList = new InfoList();
        downList = new InfoList();
        layout_err = findViewById(R.id.cloud_layout_err);
        tv_err = findViewById(R.id.cloud_tv_err);
        tv_size_limit = findViewById(R.id.cloud_size_limit);
        mSwitch = findViewById(R.id.cloud_switch);
        // The first switch mirrors the auto-backup setting, and any change is written back through
        // Util.setAutoBackup.
        mSwitch.setChecked(Util.isAutoBackup(CloudActivity.this));
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setAutoBackup(CloudActivity.this, isChecked, true);
            }
        });
        mSwitch2 = findViewById(R.id.cloud_switch2);
        // The initial state comes straight from the static Util.notSyncCover field; changes go
        // through Util.setNotSyncCover.
        mSwitch2.setChecked(Util.notSyncCover);
        mSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setNotSyncCover(CloudActivity.this, isChecked, true);
            }
        });
    }

    /**
     * Requests the backup summary on a worker thread; a non-null response is stored in data and
     * reported with 257, and a null response with 258.
     */
    public void getInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String email = Util.getUserEmail(CloudActivity.this);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new NameValuePair("mode", "getBackupsInfo"));
                list.add(new NameValuePair("email", email));
                String res = Util.http_post(Util.URL_USER, list);
                if (res != null) {
                    data = new ResultData(res);
                    mHandler.sendEmptyMessage(257);
                }else
                    mHandler.sendEmptyMessage(258);
            }
        }).start();
    }

    /**
     * Shows the clicked view's context menu; for the two layouts registered in onCreate this is
     * the type chooser handled in onContextItemSelected.
     */
    public void onBackups(View v) {
        v.showContextMenu();
    }

    public void onRestore(View v) {
        v.showContextMenu();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Both flags are set before checkUser, since the worker thread reads them when building
        // the request and choosing between upload and down.
        switch (item.getItemId()) {
            //备份
            case 11:
                isRestore = false;
                currentType = 0;
                checkUser();
                break;
            case 12:
                isRestore = false;
                currentType = 1;
                checkUser();
                break;
            //恢复
            case 21:
                isRestore = true;
                currentType = 0;
                checkUser();
                break;
            case 22:
                isRestore = true;
                currentType = 1;
                checkUser();
                break;
            default:
                // Unknown ids return true without reaching super; handled ids fall through to
                // super's result.
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Only forwards to getServerList; the list request itself carries the email and password.
     */
    public void checkUser() {
        getServerList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results matter: a login result fetches the list again, and request 101
        // (from onFileManager) refreshes the summary.
        if (resultCode == RESULT_OK) {
            if (requestCode == Util.REQUEST_CODE_LOGIN) {
                getServerList();
            } else if (requestCode == 101) {
                getInfo();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts getBackupsList with the account, device id and currentType on a worker thread. On an
     * OK code the data string is parsed as a JSONArray; a non-OK code stores r.msg in message and
     * posts 513; a null response posts 258.
     */
    public void getServerList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String email = Util.getUserEmail(CloudActivity.this);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new NameValuePair("mode", "getBackupsList"));
                list.add(new NameValuePair("email", email));
                list.add(new NameValuePair("password", Util.getLocalPassword(CloudActivity.this)));
                list.add(new NameValuePair("device", Util.getDeviceId(CloudActivity.this)));
                list.add(new NameValuePair("type", "" + currentType));
                String res = Util.http_post(Util.URL_USER, list);
                if (res != null) {
                    ResultData r = new ResultData(res);
                    if (r.code == ResultData.RESULT_CODE_OK) {
                        String str = r.getDataString();
                        JSONArray json_data = null;
                        try {
                            // If parsing fails json_data stays null: upload then treats the server
                            // as holding nothing, and down reports failure with 258.
                            json_data = new JSONArray(str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isRestore)
                            down(json_data);
                        else
                            upload(json_data);
                    }else {
                        message = r.msg;
                        mHandler.sendEmptyMessage(513);
                    }
                }else
                    mHandler.sendEmptyMessage(258);
            }
        }).start();
    }

    /**
     * Runs on the getServerList worker thread. It uploads every local file of currentType whose
     * md5 is not already on the server, posting progress codes, and always ends with 261 unless
     * the upload URL is empty.
     */
    public void upload(JSONArray json_data) {
        if (Util.url_upload.equals("")) {
            // The Toast is posted with runOnUiThread because this method runs off the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CloudActivity.this, "获取上传接口失败.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // 259 shows the progress dialog and keeps the screen on for the whole backup.
        mHandler.sendEmptyMessage(259);
        List<Util.LocalFileMD5> cloud_files = new ArrayList<Util.LocalFileMD5>();
        //服务器已备份的文件md5
        if (json_data != null) {
            for (int i = 0; i < json_data.length(); i++) {
                try {
                    JSONObject json = json_data.getJSONObject(i);
                    // Cloud entries carry only the md5 with a null file; entries whose md5 cannot
                    // be read are skipped rather than stopping the loop.
                    Util.LocalFileMD5 lfm = new Util.LocalFileMD5(null, json.getString("md5"));
                    cloud_files.add(lfm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String email = Util.getUserEmail(this);
        //本地文件md5
        List<Util.LocalFileMD5> filemd5s = Util.getModeFileList(this, currentType);
        //筛选没有上传的文件.
        filemd5s.removeAll(cloud_files);
        //上传.
        upList.clear();
        // With 5 files to upload the title starts at "正在备份 (1/5)"; each finished file advances
        // file_curr and refreshes the title through 262.
        file_total = filemd5s.size();
        file_curr = 1;
        mHandler.sendEmptyMessage(262);
        exceedLimit = false;//是否超出容量限制
        String password = Util.getLocalPassword(this);
        for (Util.LocalFileMD5 lfm : filemd5s) {
            Log.e("upload",lfm.file.getName());
            Util.UploadErrInfo r = Util.uploadBackupFile(email, password, lfm.file, Util.url_upload, Util.size_limit, currentType, lfm.md5, progressListener);
            // A non-null result records a failed file. When that failure is the size limit, the
            // loop stops and the remaining files are not tried.
            if (r != null) {
                upList.append(r.name, r.path, r.error);
                if (r.exceedLimit) {
                    exceedLimit = true;
                    break;
                }
            }
            file_curr++;
            mHandler.sendEmptyMessage(262);
        }
        // 261 is sent whether the loop completed or stopped on the limit; the handler uses
        // exceedLimit to tell the two apart.
        mHandler.sendEmptyMessage(261);
    }

    /**
     * Called during each upload; the longs are cast to int and the handler scales them to KB, e.g.
     * total 3145728 bytes gives a dialog max of 3072.
     */
    Upload.ProgressListener progressListener = new Upload.ProgressListener() {
        @Override
        public void onProgress(long progress, long total, boolean done) {
            fileLength = (int) total;
            currentLength = (int) progress;
            mHandler.sendEmptyMessage(260);
        }
    };

    /**
     * Runs on the getServerList worker thread. Each server entry whose md5 matches no local file
     * is downloaded into its album directory with its ".db" thumbnail, and an ".idb" info file is
     * written once both downloads succeed.
     */
    public void down(JSONArray json_data) {
        mHandler.sendEmptyMessage(264);
        if (json_data != null) {
            file_total = json_data.length();
            downList.clear();
            mHandler.sendEmptyMessage(262);
            file_curr = 1;
            // 265 replaces the backup-style title from 262 with the restore title, e.g. "正在恢复备份
            // (1/8)".
            mHandler.sendEmptyMessage(265);
            String baseDir = Util.getAbsoluteBaseDir(CloudActivity.this);
            //本地文件 md5
            List<Util.LocalFileMD5> filemd5s = Util.getModeFileList(CloudActivity.this, currentType);
            boolean isNewFile=false;
            for (int i = 0; i < json_data.length(); i++) {
                String downUrl = null;
                String name = "";
                String nameOrigin = "";
                String path = "";
                long duration = 0;
                long size = 0;
                JSONObject json = null;
                String md5 = "";
                String aid = "";
                String album = "";
                long date = 0;
                int album_status = 0;
                // The fields are read in order, so a missing key stops the reads at that point;
                // the rest keep their defaults, and an empty name causes the entry to be skipped
                // below.
                try {
                    json = json_data.getJSONObject(i);
                    downUrl = json.getString("url");
                    name = json.getString("name");
                    nameOrigin = json.getString("name_origin");
                    path = json.getString("path");
                    duration = json.getLong("duration");
                    // The server size is multiplied by 1024, so a value of 2048 is stored as
                    // 2097152.
                    size = json.getLong("size") * 1024;
                    aid = json.getString("aid");
                    album = json.getString("album");
                    album_status = json.getInt("album_status");
                    md5 = json.getString("md5");
                    date = json.getLong("date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean isCon = false;
                // An entry whose md5 matches a local file is skipped by continue, without
                // advancing file_curr, so the title counter only moves for entries actually
                // processed.
                if (!md5.equals("")) {
                    for (Util.LocalFileMD5 lfm : filemd5s) {
                        if (lfm.md5.equals(md5)) {
                            isCon = true;
                            break;
                        }
                    }
                }
                if (isCon)
                    continue;
                if (downUrl != null && name != null && !"".equals(name)) {
                    // If the entry's album is not present locally, a new album is created under
                    // the server album name (or "恢复的相册" when that name is empty); an empty id
                    // returned here means creation failed.
                    if (!Util.albumIsExists(CloudActivity.this, aid)) {
                        if (album.equals("")) album = "恢复的相册";
                        aid = Util.addAlbumForDown(CloudActivity.this, album, currentType, album_status);
                    }
                    if (!aid.equals("")) {
                        File f = new File(baseDir + aid + "/" + name);
                        File f2 = new File(baseDir + aid + "/" + name + ".db");
                        // Both target paths must resolve inside baseDir; a name such as "../x"
                        // fails this check and is recorded as a failed download.
                        if (isInsideDir(baseDir, f) && isInsideDir(baseDir, f2)) {
                            //文件和缩略图都已存在时停止恢复
                            if (f.exists() && f2.exists())
                                break;
                            // downBackups reports success at once for an existing file, so an
                            // earlier main file is reused, while the thumbnail is deleted first
                            // and always fetched again.
                            if (downBackups(downUrl, f)) {
                                if (f2.exists()) f2.delete();
                                if (downBackups(downUrl + ".db", f2)) {
                                    // The ".idb" info file is written only after both downloads
                                    // succeed, so an entry is not described locally until its file
                                    // and thumbnail are both present.
                                    new MyFileInfo(nameOrigin, path, size, duration, aid, album, date).writeFile(f.getAbsolutePath() + ".idb");
                                    isNewFile=true;
                                } else
                                    downList.append(nameOrigin, f.getAbsolutePath(), "恢复缩略图失败");
                            } else {
                                downList.append(nameOrigin, f.getAbsolutePath(), "下载文件失败");
                            }
                        } else
                            downList.append(nameOrigin, "", "下载文件失败");
                    }else
                        downList.append(nameOrigin, "", "创建相册失败");
                }
                file_curr++;
                mHandler.sendEmptyMessage(265);
            }
            mHandler.sendEmptyMessage(263);
            // RESULT_OK tells the caller that at least one file was fully restored.
            if(isNewFile)
                setResult(RESULT_OK);
        }else
            mHandler.sendEmptyMessage(258);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps "/data/box2/a" from matching base "/data/box". An IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true without any network call when save_file already exists; otherwise it downloads
     * and reports progress through 260, and success means down2sd returned 1.
     */
    public boolean downBackups(String url, File save_file) {
        if (save_file.exists()) return true;
        Download download = new Download(url);
        download.setOnStatusChange(new Download.OnDownStatus() {
            @Override
            public void OnStatus(final int length, final int curr_length) {
                fileLength = length;
                currentLength = curr_length;
                mHandler.sendEmptyMessage(260);
            }
        });
        return download.down2sd(this, save_file) == 1;
    }

    public void onFileManager(View v) {
        Intent intent = new Intent(this, CloudFileManagerActivity.class);
        // Request code 101 makes onActivityResult refresh the summary when this screen reports
        // RESULT_OK.
        startActivityForResult(intent, 101);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPay(View v) {
        Intent intent = new Intent(this, VipActivity.class);
        intent.putExtra("default", "XC-C12");
        startActivity(intent);
    }

    /**
     * Created with the no-argument constructor on the main thread, so every case runs on the main
     * thread; the worker threads send only codes and pass their data through fields.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 257:
                    // Counts and dates come from the getBackupsInfo response; the expiry line is
                    // shown only for VIP users and hidden otherwise.
                    if (data.code == ResultData.RESULT_CODE_OK) {
                        tv_img.setText(data.getData("img_quantity"));
                        tv_video.setText(data.getData("video_quantity"));
                        if(Util.isVip){
                            tv_date.setText(String.format("云存储空间有效期至：%s", data.getData("expire_date")));
                        }else {
                            tv_date.setVisibility(View.GONE);
                        }
                        tv_date2.setText(String.format("赠送空间%s，有效期至：永久", Util.formatFileSizeByKB(data.getLongData("free_cloud_size"))));
                        // Used space is img_size plus video_size, shown against max_cloud_size
                        // plus free_cloud_size; e.g. 1024 + 2048 gives 3072, and both values go
                        // through formatFileSizeByKB.
                        long s = data.getLongData("img_size") + data.getLongData("video_size");
                        tv_size.setText(String.format(Locale.CHINA, "%s/%s", Util.formatFileSizeByKB(s), Util.formatFileSizeByKB(data.getLongData("max_cloud_size") + data.getLongData("free_cloud_size"))));
                        tv_size_limit.setText(String.format(Locale.CHINA,"单个文件尺寸不能超过%dMB.",Util.size_limit));
                    } else {
                        new AlertDialog.Builder(CloudActivity.this)
                                .setTitle(R.string.msg_error)
                                .setMessage(data.msg)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                    break;
                case 258:
                    new AlertDialog.Builder(CloudActivity.this)
                            .setTitle(R.string.msg_error)
                            .setMessage("读取备份信息失败")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
                case 259:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.setTitle("正在备份");
                    pd.setMessage("请不要退出程序，等待备份完成.");
                    pd.show();
                    break;
                case 260:
                    // Both values are divided by 1024, so the bar counts KB and stays within int
                    // range for large files.
                    pd.setMax(fileLength / 1024);
                    pd.setProgress(currentLength / 1024);
                    break;
                case 261:
                    // End of backup: the dialog closes, the screen may sleep again, and getInfo
                    // reloads the totals before the result dialog is shown.
                    pd.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getInfo();
                    if (exceedLimit) {
                        new AlertDialog.Builder(CloudActivity.this)
                                .setTitle("错误")
                                .setMessage("云存储剩余空间不足")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, null)
                                .setNegativeButton(R.string.msg_cloud_up, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The negative button opens Util.URL_PAY in a browser
                                        // intent so the user can buy more space.
                                        Uri uri = Uri.parse(Util.URL_PAY);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CloudActivity.this);
                        builder.setTitle("备份完成");
                        if (upList.size() > 0) {
                            builder.setMessage("备份过程中出现错误，请查看错误详情.");
                            builder.setNegativeButton("错误详情", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showErrList(upList);
                                }
                            });
                        } else
                            builder.setMessage("所有" + ((currentType != 1) ? "图片" : "视频") + "上传完毕.");
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                    break;
                case 262:
                    pd.setTitle("正在备份 (" + file_curr + "/" + file_total + ")");
                    break;
                case 263:
                    // End of restore: this mirrors case 261 but reads downList, and it has no
                    // limit case.
                    pd.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getInfo();
                    AlertDialog.Builder builder = new AlertDialog.Builder(CloudActivity.this);
                    builder.setTitle("恢复完成");
                    if (downList.size() > 0) {
                        builder.setMessage("恢复过程中出现错误，请查看错误详情.");
                        builder.setNegativeButton("错误详情", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showErrList(downList);
                            }
                        });
                    } else
                        builder.setMessage("所有" + ((currentType != 1) ? "图片" : "视频") + "恢复完毕.");
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    break;
                case 264:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.setTitle("正在恢复备份");
                    pd.setMessage("请不要退出程序，等待恢复完成.");
                    pd.show();
                    break;
                case 265:
                    pd.setTitle("正在恢复备份 (" + file_curr + "/" + file_total + ")");
                    break;
                case 513:
                    // message was stored by the getServerList worker before it posted 513.
                    new AlertDialog.Builder(CloudActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
            }
        }
    };

    /**
     * Server error text shared between the worker thread and handler case 513.
     */
    String message = "";

    /**
     * Shows the panel with the list's toString text; the panel stays visible until
     * onCloseErrLayout runs.
     */
    public void showErrList(InfoList list) {
        layout_err.setVisibility(View.VISIBLE);
        tv_err.setText(list.toString());
    }

    /**
     * Hides the panel and empties its text, so the next showErrList starts fresh.
     */
    public void onCloseErrLayout(View v) {
        layout_err.setVisibility(View.GONE);
        tv_err.setText("");
    }
}
