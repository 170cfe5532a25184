/*
 * Shows one album's encrypted pictures in a grid and lets the user import, view, export, move and
 * delete them. Imported images pass through Util.enCode into the album folder, each with an
 * encrypted thumbnail (".db") and an info file (".idb"). Export and move first start a picker
 * activity, and onActivityResult then does the file work on a worker thread. All views share
 * data_list, whose maps carry "image", "checked", "size" and "name" and back the SimpleAdapter.
 * Worker threads report back through mHandler message codes and the shared progress dialog pd.
 * Thumbnails load lazily: a row's path keeps a ".tmp" suffix, which the view binder draws as
 * blank, until showImageList strips it for rows that have scrolled into view.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Some buttons here are reached as public View handlers (onDelete, onExport, onMove, onPickAll),
 * which take a View argument as click handlers do.
 */
public class PhotoActivity extends AppCompatActivity{

    GridView gView;
    /**
     * Rows of the grid, newest first. "image" holds a thumbnail path ending ".dat.db", with ".tmp"
     * appended while the thumbnail is not yet loaded. "checked" is a Boolean read by the CheckBox
     * binding. inflateList clears and refills this same list object, so the adapter never needs a
     * new list.
     */
    private List<Map<String, Object>> data_list;
    private SimpleAdapter sim_adapter;
    /**
     * basePath is the album folder ending in "/", set by inflateList; every import writes its
     * files there.
     */
    String basePath="",aId="",aName;
    /**
     * Stays null until onServiceConnected runs; the import thread uses it only when auto backup is
     * on.
     */
    private CloudService mService;
    /**
     * select switches item clicks between opening the viewer and toggling checks. isAutoBackup is
     * read once in onCreate. bound keeps bindService's result for onDestroy.
     */
    boolean select,isAutoBackup,bound;
    LinearLayout tools,btn_export,btn_delete,btn_move;
    Button img_export,img_delete,img_move;
    TextView tv_export,tv_delete,tv_move;
    private static int REQUEST_CODE_IMAGE = 0x0065;

    ProgressDialog pd;
    /**
     * progress_value is written by worker threads and read by the 0x0101 handler case. currItem
     * and totalItem feed the export and move counters. lastScrollItem and maxScrollItem bound the
     * range showImageList still has to load, with maxScrollItem exclusive.
     */
    int progress_value,currItem,totalItem,screenWidth=360,lastScrollItem=0,maxScrollItem=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        ActivityManager.getInstance().addActivity(this);

        // When Util.locking is set, the activity closes at once; the return skips binding and view
        // setup.
        if(Util.locking) { finish(); return; }
        isAutoBackup = Util.isAutoBackup(this);
        // Must run before the adapter binds, because thumbnail and checkbox heights are derived
        // from screenWidth.
        getScreenWidth();
        Intent intent = new Intent(this, CloudService.class);
        // Binding is asynchronous, so mService is filled in later by conn.
        bound=bindService(intent, conn, Context.BIND_AUTO_CREATE);

        tools = findViewById(R.id.photo_tool);
        // The tool bar stays hidden until a long press enters selection mode.
        tools.setVisibility(View.GONE);
        btn_export = findViewById(R.id.photo_btn_exp);
        btn_delete = findViewById(R.id.photo_btn_del);
        btn_move=findViewById(R.id.photo_btn_move);
        img_export=findViewById(R.id.p_btn_exp_img);
        img_delete=findViewById(R.id.p_btn_del_img);
        img_move=findViewById(R.id.p_btn_move_img);
        tv_export = findViewById(R.id.p_btn_exp_title);
        tv_delete = findViewById(R.id.p_btn_del_title);
        tv_move=findViewById(R.id.p_btn_move_title);

        // One dialog serves import, export and move. Its max of 100 matches progress_value, which
        // is a percentage.
        pd = new ProgressDialog(this);
        pd.setMax(100);
        pd.setTitle("请稍等");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);

        Intent it=getIntent();
        aId=it.getStringExtra("id");
        aName=it.getStringExtra("name");

        // The activity cannot show an album without an id, so it shows an error and closes once
        // the error is dismissed.
        if(aId.equals("")){
            new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("参数不正确")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("确定", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
            return;
        }
        // The list is created before the adapter so that the adapter holds this same instance.
        data_list=new ArrayList<>();
        inflateList(aId);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(aName);
            actionBar.setBackgroundDrawable(getDrawable(R.drawable.top_action_bg));
        }

        // "image" binds to the ImageView and "checked" to the CheckBox of each item_photo cell.
        String[] fromAdapt={"image","checked"};
        int[] toControl={R.id.item_album_photo_image,R.id.item_photo_check};
        sim_adapter=new SimpleAdapter(this,data_list,R.layout.item_photo,fromAdapt,toControl);
        sim_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // For a 1080-pixel-wide screen, each thumbnail is (1080-20)/4 = 265 pixels tall.
                if((view instanceof ImageView) & (data instanceof String)){
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height=(screenWidth-20)/4;
                    view.setLayoutParams(params);
                    final String path=(String)data;
                    final ImageView imageView=(ImageView) view;

                    // Only loaded rows end in ".db". A path such as "x.dat.db.tmp" fails this test
                    // and is drawn blank until showImageList removes ".tmp".
                    if(path.endsWith(".db")){
                        byte[] imgByte = Util.deCodeThumbnail(new File(path),PhotoActivity.this);
                        // The view's current drawable is the placeholder, so a recycled cell keeps
                        // its old picture until Glide finishes decoding.
                        Glide.with(PhotoActivity.this)
                                .load(imgByte)
                                .centerCrop()
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .placeholder(imageView.getDrawable())
                                .into(imageView);
                    }
                    else{
                        imageView.setImageBitmap(null);
                    }
                    // Returning true tells SimpleAdapter that the image binding is complete.
                    return true;
                }
                else if(view instanceof CheckBox){
                    if(select) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height=(screenWidth-20)/4;
                        view.setLayoutParams(params);
                        view.setVisibility(View.VISIBLE);
                    }
                    else view.setVisibility(View.GONE);
                    // Returning false lets SimpleAdapter's default binding set the CheckBox from
                    // the Boolean "checked" value, whether the box is shown or hidden.
                    return false;
                }
                return false;
            }
        });

        gView=findViewById(R.id.list_photo);
        gView.setAdapter(sim_adapter);
        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap flips the row's check. The scan then finds whether any
                // row is still checked, and setBtnEnable gets the negation, so the tools are
                // enabled exactly while at least one row is checked.
                if(select){
                    boolean item_checked = (boolean) data_list.get(position).get("checked");
                    data_list.get(position).put("checked",!item_checked);
                    boolean pitchOn=false;
                    for (Map<String, Object> m : data_list) {
                        if((boolean) m.get("checked")){
                            pitchOn=true;
                            break;
                        }
                    }
                    setBtnEnable(!pitchOn);
                    mHandler.sendEmptyMessage(0x0103);
                }
                else {
                    // Outside selection mode a tap opens the viewer with every row's data-file
                    // path and the tapped position.
                    Intent intent_image = new Intent(PhotoActivity.this, PhotoViewActivity.class);
                    ArrayList<String> image_list=new ArrayList<>();
                    String itemPath;
                    for (int i=0;i<data_list.size();i++){
                        itemPath=data_list.get(i).get("image").toString();
                        // Strips ".db.tmp" (7 characters) from unloaded rows or ".db" (3) from
                        // loaded ones. For example, "/a/5/x.dat.db.tmp" and "/a/5/x.dat.db" both
                        // give "/a/5/x.dat".
                        if(itemPath.endsWith(".tmp"))
                            itemPath=itemPath.substring(0,itemPath.length()-7); //tmp_001.dat.db.tmp
                        else
                            itemPath=itemPath.substring(0,itemPath.length()-3); //001.dat.db
                        image_list.add(itemPath);
                    }
                    intent_image.putStringArrayListExtra("urls",image_list);
                    intent_image.putExtra("currentPosition",position);
                    // onActivityResult handles request 103 and reloads the album when the viewer
                    // reports RESULT_OK.
                    startActivityForResult(intent_image,103);
                }
            }
        });

        gView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters selection mode with only the pressed row checked. Returning
                // true consumes the press, so no click follows.
                select=true;
                for (Map<String, Object> m : data_list) {
                    m.put("checked",false);
                }
                data_list.get(position).put("checked",true);
                tools.setVisibility(View.VISIBLE);
                setBtnEnable(false);
                mHandler.sendEmptyMessage(0x0103);
                return true;
            }
        });
        gView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Thumbnails are decoded only after the grid comes to rest.
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Loading runs only when rows past the last loaded index have come into view.
                    if(maxScrollItem>lastScrollItem)
                        showImageList();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // maxScrollItem is one past the last visible position. For first 8 and 12 visible,
                // it is 20.
                maxScrollItem=firstVisibleItem+visibleItemCount;
                // While nothing has been loaded yet, every onScroll callback loads the visible
                // rows right away, so the first screen fills without waiting for a scroll to stop.
                if(lastScrollItem==0)
                    showImageList();
            }
        });
    }

    /**
     * Strips ".tmp" from rows lastScrollItem to maxScrollItem-1, so the binder decodes them on the
     * next refresh. The range always starts at lastScrollItem, so a fast jump still covers every
     * skipped row. lastScrollItem moves only when some row actually changed. For example, with 0
     * and 12, rows 0 to 11 load and lastScrollItem becomes 12.
     */
    public void showImageList(){
        boolean renew=false;
        for(int i=lastScrollItem;i<maxScrollItem;i++){
            Map<String,Object> map = data_list.get(i);
            String path = (String)map.get("image");
            if(path.endsWith(".tmp")) {
                map.put("image", path.substring(0, path.length() - 4));
                renew=true;
            }
        }
        if(renew){
            mHandler.sendEmptyMessage(0x0103);
            lastScrollItem=maxScrollItem;
        }
    }

    /**
     * Reads the display's pixel width. A width below 1 falls back to 1080, so the height formula
     * stays positive.
     */
    public void getScreenWidth(){
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth=outMetrics.widthPixels;
        if(screenWidth<1) screenWidth=1080;
    }

    /**
     * Once connected, the service is set up with the upload URL, user email, local password and
     * size limit from Util. A disconnect leaves mService as it was.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CloudService.MyBinder binder = (CloudService.MyBinder) iBinder;
            mService = binder.getService();
            mService.init(Util.url_upload,Util.getUserEmail(PhotoActivity.this),Util.getLocalPassword(PhotoActivity.this), Util.size_limit);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Rebuilds data_list from the album folder. A missing folder is created, and the list stays
     * empty; a failed mkdirs only shows a toast.
     */
    private void inflateList(String albumId){
        basePath= Util.getAbsoluteBaseDir(this)+albumId+"/";
        File photoFile=new File(basePath);
        data_list.clear();
        if(!photoFile.exists()) {
            if(!photoFile.mkdirs())
                Toast.makeText(this,"建立目录失败，请检查权限："+photoFile.getAbsolutePath(),Toast.LENGTH_LONG).show();
        }
        else {
            File[] files = photoFile.listFiles();
            if (files != null && files.length != 0) {
                List<File> allFiles = Arrays.asList(files);
                // Sorts directories first and then by ascending name. The loop below walks the
                // result backwards, so files come out in descending name order. Import names
                // differ only by their millisecond stamp, so the latest import comes first.
                Collections.sort(allFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.isDirectory() && o2.isFile())
                            return -1;
                        if (o1.isFile() && o2.isDirectory())
                            return 1;
                        return o1.getName().compareTo(o2.getName());
                    }
                });

                for (int i = 0; i < allFiles.size(); i++) {
                    File file = allFiles.get(allFiles.size() - 1 - i);
                    // Only thumbnail files, whose names end in "dat.db" in any case, become rows;
                    // data and info files are skipped.
                    if (file.getName().toLowerCase().endsWith("dat.db")) {
                        String path = file.getAbsolutePath();
                        Map<String, Object> map = new HashMap<>();
                        // ".tmp" marks the row as not yet loaded, so opening a large album decodes
                        // nothing until rows are shown.
                        map.put("image", path + ".tmp");
                        map.put("checked", false);
                        // The info file sits beside the data file. "x.dat.db" minus ".db" plus
                        // ".idb" gives "x.dat.idb". Without it, size is empty and a placeholder
                        // name is used.
                        MyFileInfo info = Util.readFileInfo(path.substring(0, path.length() - 3) + ".idb");
                        if (info != null) {
                            map.put("size", Util.formatFileSize(info.getSize()));
                            map.put("name", info.getName());
                        } else {
                            map.put("size", "");
                            map.put("name", "<未获取文件名>");
                        }
                        data_list.add(map);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Opening the picker returns true. Home closes the activity and still falls through to
            // the superclass.
            case R.id.MenuAddPhoto:
                selectPic();
                return true;
            case android.R.id.home:
                finish();
                break;
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if(resultCode==RESULT_OK){
            if(requestCode==REQUEST_CODE_IMAGE){
                final List<Uri> pathList = Matisse.obtainResult(data);
                // The caller gets RESULT_OK whenever something was picked, so it can refresh after
                // returning.
                if(pathList.size()>0)
                    setResult(RESULT_OK,getIntent());
                // An empty key ends the import before the dialog shows or any file is written.
                final String aKey= Util.getKeys(this);
                if(aKey.equals("")) return;

                // Import runs off the UI thread. 0x0102 shows the dialog and keeps the screen on,
                // and 0x0104 closes the dialog and clears that flag.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHandler.sendEmptyMessage(0x0102);
                            Thread.sleep(50);
                            boolean delete_original= Util.isImportDel(PhotoActivity.this);
                            for (Uri uri:pathList){
                                // The pause before each name is built means consecutive files get
                                // different millisecond stamps, so one file never overwrites
                                // another.
                                Thread.sleep(20);
                                String saveFile=basePath+getString(R.string.do_not_delete)+System.currentTimeMillis()+".dat";
                                // Each picked image becomes basePath + the do_not_delete string +
                                // current millis + ".dat". The original is deleted only if the
                                // import-delete setting is on.
                                boolean copied=copyFile(uri,saveFile,aKey,delete_original);
                                // Backup is queued only for files that copied without an IO error.
                                if(copied && isAutoBackup)
                                    mService.addFile(new File(saveFile),0,"");
                            }
                            // copyFile already added the rows on the UI thread; this refresh and
                            // the dialog close are queued after them.
                            mHandler.sendEmptyMessage(0x0103);
                            mHandler.sendEmptyMessage(0x0104);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if(requestCode==102){
                // Export takes the destination folder from SelectFolderActivity and the rows that
                // Util.getCheckItem picks from data_list. An empty key stops the export before any
                // thread starts.
                String exportFolder=data.getStringExtra("folderPath");
                final List<Map<String, Object>> items = Util.getCheckItem(data_list);
                final String keys= Util.getKeys(this);
                if(keys.equals("")) return;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 0x0105 shows the dialog. 0x1052 updates the "n/total" counter once per
                        // item.
                        mHandler.sendEmptyMessage(0x0105);
                        File dataFile;
                        String sourceFile;
                        boolean delete_original= Util.isExportDel(PhotoActivity.this);
                        final List<Map<String,Object>> deleted=new ArrayList<>();
                        totalItem=items.size();
                        currItem=0;
                        for (Map<String,Object> map:items){
                            currItem++;
                            mHandler.sendEmptyMessage(0x1052);
                            sourceFile=map.get("image").toString();
                            // Recovers the data file from the row path. "/a/5/x.dat.db.tmp" drops
                            // ".tmp" and then ".db" to give "/a/5/x.dat".
                            if(sourceFile.endsWith(".tmp"))
                                sourceFile=sourceFile.substring(0,sourceFile.length()-4);
                            dataFile=new File(sourceFile.substring(0,sourceFile.length()-3));
                            if(dataFile.exists()){
                                String title;
                                MyFileInfo info=Util.readFileInfo(dataFile.getAbsolutePath()+".idb");
                                // Without an info file, the exported name is built from the data
                                // file name. For "x.dat", removing the last 3 characters and
                                // adding "jpg" gives "Boerx.jpg".
                                if(info!=null)
                                    title=info.getName();
                                else {
                                    String filename=dataFile.getName();
                                    title="Boer" + filename.substring(0, filename.length() - 3) + "jpg";
                                }
                                // The data file is run through encode into the export folder. The
                                // media-scan broadcast then lets gallery apps find the new file.
                                boolean success=encode(dataFile.getAbsolutePath(),exportFolder+"/"+title,keys);
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(new File(exportFolder+"/"+title))));

                                // A row is queued for removal only if export succeeded, the
                                // export-delete setting is on and Util.deleteItem reports success.
                                if(success && delete_original && Util.deleteItem(dataFile,0))
                                    deleted.add(map);
                            }
                            else Log.e("导出","文件不存在："+dataFile.getAbsolutePath());
                        }
                        // Rows leave the list only when their originals were deleted after export.
                        if(delete_original){
                            // runOnUiThread and mHandler both post to the main looper, so this
                            // removal runs before the 0x0103 refresh queued after it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    data_list.removeAll(deleted);
                                }
                            });
                            setResult(RESULT_OK,getIntent());
                            mHandler.sendEmptyMessage(0x0103);
                        }

                        // After the loop, selection is cancelled, the dialog closes and the done
                        // toast shows, in that order.
                        mHandler.sendEmptyMessage(0x0202);
                        mHandler.sendEmptyMessage(0x0104);
                        mHandler.sendEmptyMessage(0x0201);
                    }
                }).start();
            }
            else if(requestCode==103){
                // The viewer reported a change, so the album is reloaded from disk through 0x0106.
                setResult(RESULT_OK,getIntent());
                mHandler.sendEmptyMessage(0x0106);
            }
            else if(requestCode==201){
                // Move writes into base dir + the new album id. Each selected row needs three
                // files: the thumbnail, the data file (thumbnail path minus ".db") and the info
                // file (data path plus ".idb").
                final String bPath=Util.getAbsoluteBaseDir(this);
                final String newAlbumId=data.getStringExtra("album");
                final String newAlbumName=data.getStringExtra("albumName");
                final List<Map<String,Object>> mMapList=Util.getCheckItem(data_list);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0x0107);
                        File dataFile,infoFile,thumbFile;
                        String sourceFile;
                        final List<Map<String,Object>> moved=new ArrayList<>();
                        totalItem=mMapList.size();
                        currItem=0;
                        for (Map<String,Object> map:mMapList){
                            currItem++;
                            mHandler.sendEmptyMessage(0x1053);
                            sourceFile=map.get("image").toString();
                            if(sourceFile.endsWith(".tmp"))
                                sourceFile=sourceFile.substring(0,sourceFile.length()-4);
                            thumbFile=new File(sourceFile); //缩略图
                            dataFile=new File(sourceFile.substring(0,sourceFile.length()-3)); //加密文件
                            infoFile=new File(dataFile.getAbsoluteFile()+".idb"); //数据库文件
                            // If any of the three files is missing, the row is skipped and left in
                            // place.
                            if(dataFile.exists() && infoFile.exists() && thumbFile.exists()){
                                MyFileInfo info=Util.readFileInfo(infoFile.getAbsolutePath());
                                // The info file is rewritten with the new album id and name into
                                // the target folder first. Only if that write succeeds are the
                                // data and thumbnail copied.
                                if(info!=null){
                                    info.setAlbumId(newAlbumId);
                                    info.setAlbum(newAlbumName);
                                    if(info.writeFile(bPath+newAlbumId+"/"+infoFile.getName())){
                                        boolean success1=copy(dataFile.getAbsolutePath(),bPath+newAlbumId+"/"+dataFile.getName());
                                        boolean success2=copy(thumbFile.getAbsolutePath(),bPath+newAlbumId+"/"+thumbFile.getName());
                                        // The source is deleted only after both copies succeed, and
                                        // only then does its row leave the list.
                                        if(success1 && success2 && Util.deleteItem(dataFile,0))
                                            moved.add(map);
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                data_list.removeAll(moved);
                            }
                        });
                        // This reports RESULT_OK with a fresh Intent even when no row moved.
                        setResult(RESULT_OK,new Intent());

                        // Refresh, cancel selection, close the dialog and show the toast, all
                        // queued after the removal posted above.
                        mHandler.sendEmptyMessage(0x0103);
                        mHandler.sendEmptyMessage(0x0202);
                        mHandler.sendEmptyMessage(0x0104);
                        mHandler.sendEmptyMessage(0x0203);
                    }
                }).start();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Encrypts the picked image into newPath in 1024-byte chunks, then writes an encrypted
     * thumbnail (".db") and an info file (".idb") beside it, and puts the new row at the top of
     * the list. A failure shows a toast and returns false.
     */
    public boolean copyFile(Uri oldPath, String newPath, String password, boolean delete_original) {
        // available holds the stream's available() count, used both as the file size for progress
        // and as the size stored in the info file.
        int available,bytesum,lastPro;
        int byteread;

        try {
            InputStream inStream = this.getContentResolver().openInputStream(oldPath);
            FileOutputStream fs = new FileOutputStream(newPath);

            byte[] buffer = new byte[1024];
            bytesum=0;
            lastPro=-1;
            if (inStream != null) {
                // Progress is a rounded-up percentage. With available 4096, the first 1024 bytes
                // give 25. A message is sent only when the value changes.
                available=inStream.available(); //文件大小
                while ((byteread = inStream.read(buffer)) != -1) {
                    // Each chunk goes through Util.enCode. Only byteread bytes are written, so a
                    // short last chunk adds no extra bytes.
                    buffer = Util.enCode(buffer,password);
                    fs.write(buffer, 0, byteread);
                    bytesum += byteread; //字节数
                    progress_value= (int) Math.ceil((float) bytesum / (float) available * 100f);
                    if(progress_value!=lastPro) {
                        mHandler.sendEmptyMessage(0x0101);
                        lastPro=progress_value;
                    }
                }
                inStream.close();
            }
            else available=0;
            fs.close();
            fs.flush();

            // The MediaStore DATA column gives the original file path. That path supplies the
            // stored name, the folder, the modification time and the file to delete.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = this.getContentResolver().query(oldPath, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // A thumbnail of at most 600×600 is made from the picked image and stored encrypted
            // beside the data file as ".db".
            byte[] imBytArr=Util.revisionImageSize(this,oldPath,600,600);
            fs = new FileOutputStream(newPath+".db");
            // With no thumbnail bytes, the ".db" file stays empty, no info file or row is made,
            // and the method still returns true.
            if(imBytArr!=null){
                fs.write(Util.enCode(imBytArr,password));
                File oldFile=new File(picturePath);
                MyFileInfo fileInfo=new MyFileInfo(oldFile.getName(),oldFile.getParent(),
                        available,0L,aId,aName,oldFile.lastModified());
                fileInfo.writeFile(newPath+".idb");
                final Map<String, Object> files_map = new HashMap<>();
                files_map.put("image", newPath + ".db");
                files_map.put("checked", false);
                files_map.put("size", Util.formatFileSize(available));
                files_map.put("name", oldFile.getName());
                // The grid reads this list on the UI thread, so the row is added there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data_list.add(0,files_map);
                        sim_adapter.notifyDataSetChanged();
                    }
                });
                // The original is removed only after the data, thumbnail and info files have been
                // written.
                if(delete_original) oldFile.delete();
            }
            fs.flush();
            fs.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoActivity.this, "读写文件错误",Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    void selectPic()
    {
        // Opens Matisse for images only, with no camera capture, up to 50 picks, portrait
        // orientation and Glide thumbnails. The result comes back under REQUEST_CODE_IMAGE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .capture(false)
                .captureStrategy(new CaptureStrategy(true,"com.fentelix.safebox.fileprovider"))
                .showSingleMediaType(true)
                .theme(R.style.Matisse_Dracula)
                .countable(false)
                .maxSelectable(50)
                .addFilter(new GifSizeFilter(320,320,5*Filter.K*Filter.K))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.4f)
                .imageEngine(new GlideLoadEngine())
                .forResult(REQUEST_CODE_IMAGE);
    }

    /**
     * Deletes the files Util.getCheckFile finds for the checked rows, after the user confirms.
     * With nothing selected, no dialog is shown.
     */
    public void onDelete(View view) {
        final ArrayList<File> files =Util.getCheckFile(data_list);
        if(files.size()>0)
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否要删除" + files.size() + "个选中的图片?")
                .setIcon(android.R.drawable.ic_menu_help)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (File f : files) {
                            Util.deleteItem(f, 0);
                        }
                        // Deleting changes the folder, so after leaving selection mode the list is
                        // rebuilt from disk through 0x0106.
                        cancelCheck();
                        mHandler.sendEmptyMessage(0x0106);
                        setResult(RESULT_OK,getIntent());
                    }
                }).setNegativeButton("取消", null).show();
    }

    public void onExport(View view) {
        // The chosen folder comes back to onActivityResult under request 102 as "folderPath".
        startActivityForResult(new Intent(this,SelectFolderActivity.class),102);
    }

    public void onMove(View view) {
        // SelectAlbumActivity gets type 0 and the current album id, and returns "album" and
        // "albumName" under request 201.
        Intent intent=new Intent(this, SelectAlbumActivity.class);
        intent.putExtra("type",0);
        intent.putExtra("currAlbumId",aId);
        startActivityForResult(intent,201);
    }

    /**
     * Created on the main thread, so every case runs there even when a worker thread sent the
     * message. Dialog and adapter calls therefore happen on the UI thread.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0x0101: pd.setProgress(progress_value); break;
                case 0x0102: getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.setMessage("正在加密……");
                    pd.show();
                    break;
                case 0x0103: sim_adapter.notifyDataSetChanged(); break; //图片列表已更改，刷新
                case 0x0104: pd.dismiss(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); break; //关闭PD
                case 0x0105: getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.setMessage("正在解密……");
                    pd.show();
                    break;
                case 0x1052: pd.setMessage("正在导出 ("+currItem+"/"+totalItem+")"); break;
                case 0x0202: cancelCheck(); break; //取消全选
                case 0x0201: Toast.makeText(PhotoActivity.this,"文件已导出",Toast.LENGTH_LONG).show(); break;
                case 0x0106:
                    // Reloads the folder and then sets the load window to the whole list.
                    // showImageList then strips ".tmp" from every row at once and refreshes the
                    // grid.
                    inflateList(aId);
                    maxScrollItem=data_list.size();
                    lastScrollItem=0;
                    showImageList();
                    break;
                case 0x0107: pd.setMessage("正在移动文件……");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.show();
                    break;
                case 0x1053: pd.setMessage("正在移动 ("+currItem+"/"+totalItem+")"); break;
                case 0x0203:
                    Toast.makeText(PhotoActivity.this,"文件已移动",Toast.LENGTH_LONG).show();
                    break;
                default:break;
            }
        }
    };

    /**
     * Works only in selection mode. checked becomes true only if the list has at least one row, so
     * on an empty album the tools stay disabled.
     */
    public void onPickAll(View view) {
        if(!select) return;
        boolean checked=false;
        for(Map<String,Object> map:data_list){
            map.put("checked",true);
            checked=true;
        }
        setBtnEnable(!checked);
        mHandler.sendEmptyMessage(0x0103);
    }

    /**
     * isUnable true makes the three tool containers unclickable and greys their titles with
     * colorEnable. false makes them clickable with colorAccent titles.
     */
    public void setBtnEnable(boolean isUnable){
        btn_export.setClickable(!isUnable);
        img_export.setEnabled(isUnable);
        btn_delete.setClickable(!isUnable);
        img_delete.setEnabled(isUnable);
        btn_move.setClickable(!isUnable);
        img_move.setEnabled(isUnable);

        if(isUnable){
            tv_export.setTextColor(ContextCompat.getColor(this,R.color.colorEnable));
            tv_delete.setTextColor(ContextCompat.getColor(this,R.color.colorEnable));
            tv_move.setTextColor(ContextCompat.getColor(this,R.color.colorEnable));
        }
        else {
            tv_export.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tv_delete.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tv_move.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves selection mode rather than closing the activity while rows are being picked.
        if(keyCode==KeyEvent.KEYCODE_BACK && select){
            cancelCheck();
            return true;
        }else return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies Util.enCode to source chunk by chunk and writes target; a failure shows a toast and
     * returns false.
     */
    private boolean encode(String source,String target,String password){
        final int maxBuff=1024;
        int available,byteSum,lastPro;
        try {
            FileInputStream fis=new FileInputStream(source);
            FileOutputStream fos = new FileOutputStream(target);
            byte[] buffer = new byte[maxBuff];
            available=fis.available();
            byteSum=0;
            lastPro=-1;
            int in;
            while ((in = fis.read(buffer)) != -1) {
                buffer = Util.enCode(buffer,password);
                fos.write(buffer,0, in);
                // Progress is counted only while the dialog is showing, so calls made without the
                // dialog skip the percentage work.
                if(pd.isShowing()) {
                    byteSum += in;
                    // The percentage uses the source's available() count at open time, rounded up.
                    // For 3000 bytes, the first 1024 give 35.
                    progress_value = (int) Math.ceil((float)byteSum / (float) available * 100f);
                    if(progress_value!=lastPro) {
                        mHandler.sendEmptyMessage(0x0101);
                        lastPro = progress_value;
                    }
                }
            }
            fis.close();
            fos.close();
            fos.flush();
            return true;

        }catch (FileNotFoundException e){
            e.printStackTrace();
            // called from a worker thread, so the toast has to go through the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoActivity.this, "没有文件写入权限",Toast.LENGTH_LONG).show();
                }
            });
        }catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoActivity.this, "解密出错(1402)",Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    /**
     * Byte-for-byte copy of source to target with the same progress reporting as encode; returns
     * false after showing a toast on failure.
     */
    private boolean copy(String source,String target){
        final int maxBuff=1024;
        int available,byteSum,lastPro;
        try {
            FileInputStream fis=new FileInputStream(source);
            FileOutputStream fos = new FileOutputStream(target);
            byte[] buffer = new byte[maxBuff];
            available=fis.available();
            byteSum=0;
            lastPro=-1;
            int in;
            while ((in = fis.read(buffer)) != -1) {
                fos.write(buffer,0, in);
                // Same progress rule as encode: counted only while pd is showing and sent only
                // when the percentage changes.
                if(pd.isShowing()) {
                    byteSum += in;
                    progress_value = (int) Math.ceil((float)byteSum / (float) available * 100f);
                    if(progress_value!=lastPro) {
                        mHandler.sendEmptyMessage(0x0101);
                        lastPro = progress_value;
                    }
                }
            }
            fis.close();
            fos.close();
            fos.flush();
            return true;

        }catch (FileNotFoundException e){
            e.printStackTrace();
            // called from a worker thread, so the toast has to go through the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoActivity.this, "没有文件写入权限",Toast.LENGTH_LONG).show();
                }
            });
        }catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoActivity.this, "移动出错(1402)",Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    /**
     * Leaves selection mode and hides the tools. The "checked" flags are kept, and the next long
     * press clears them. A second call does nothing.
     */
    public void cancelCheck() {
        if(select){
            select=false;
            tools.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(0x0103);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever onCreate bound the service, connected or not.
        if(bound)
            unbindService(conn);
    }
}
