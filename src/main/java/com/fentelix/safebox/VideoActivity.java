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
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
 * Base directory variables:
 * basePath - working directory of current album
 * Full name of the album file = basePath + file name
 */
public class VideoActivity extends AppCompatActivity {
    private static int REQUEST_CODE_VIDEO = 101; //request code of video selection
    private List<Map<String, Object>> data_list; // The data array for listview
    ListView list;
    private SimpleAdapter sim_adapter;
    int progress_value;
    ProgressDialog pd;
    LinearLayout tools;
    LinearLayout btn_delete;
    LinearLayout btn_export;
    LinearLayout btn_move;
    Button img_export;
    Button img_delete;
    Button img_move;
    TextView tv_export;
    TextView tv_delete;
    TextView tv_move;
    String basePath="";
    private String delPath;
    String aId = ""; //album id
    String aName;

    List<Uri> pathList; // list of selected video uris

    int  currPlayItem;
    int  maxScrollItem;
    int  lastScrollItem;
    int  currItem,totalItem;

    boolean isAutoBackup;

    private CloudService mService;
    private boolean isBound; //bound to CloudService
    boolean select = false; // whether select mode is open，default to close.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 259://file list refresh
                    sim_adapter.notifyDataSetChanged();
                    break;
                case 260://progress end
                    pd.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 258://show progress dialog-encrypt
                    pd.setMessage("正在加密……");
                    pd.show();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 261://show progress dialog-decrypt
                    pd.setMessage("正在解密……");
                    pd.show();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case  257: //show progress
                    pd.setProgress(progress_value);
                    break;
                case 513://export complete
                    Toast.makeText(VideoActivity.this, "文件已导出", Toast.LENGTH_LONG).show();
                    break;
                case   514: //export ok, cancel selection
                    cancelCheck();
                    break;
                case 515: //Move complete
                    Toast.makeText(VideoActivity.this, "文件已移动", Toast.LENGTH_LONG).show();
                    break;
                case 516: //error in writing a file
                    Toast.makeText(VideoActivity.this, "读写文件错误", Toast.LENGTH_LONG).show();
                    break;
                case 517: //read file failed, decode failed
                    Toast.makeText(VideoActivity.this, "解密出错(1402)", Toast.LENGTH_LONG).show();
                    break;
                case  262://Show directory content
                    inflateList(aId);
                    maxScrollItem = data_list.size();
                    lastScrollItem= 0;
                    showImageList();//Show thumbnail
                    break;
                case  263: //show progress dialog-move
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    pd.setMessage("正在移动文件……");
                    pd.show();
                    break;
                case 4178://show exporting dialog
                    pd.setMessage("正在导出 (" + currItem + "/" + totalItem + ")");
                    break;
                case 4179://show moving dialog
                    pd.setMessage("正在移动 (" + currItem + "/" + totalItem + ")");
                    break;
            }
        }
    };

    ServiceConnection conn = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CloudService.MyBinder myBinder = (CloudService.MyBinder) service;
            mService = myBinder.getService();
            mService.init(Util.url_upload,Util.getUserEmail(VideoActivity.this),Util.getLocalPassword(VideoActivity.this),Util.size_limit);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ActivityManager.getInstance().addActivity(this);
        if(Util.locking){
            this.finish();
            return;
        }
        tools = findViewById(R.id.video_tool);
        tools.setVisibility(View.GONE); //set the tool bar to be invisible
        btn_export = findViewById(R.id.video_btn_exp);
        btn_delete = findViewById(R.id.video_btn_del);
        btn_move   = findViewById(R.id.video_btn_move);

        img_export = findViewById(R.id.v_btn_exp_img);
        img_delete = findViewById(R.id.v_btn_del_img);
        img_move   = findViewById(R.id.v_btn_move_img);
        tv_export  = findViewById(R.id.v_btn_exp_title);
        tv_delete  = findViewById(R.id.v_btn_del_title);
        tv_move   = findViewById(R.id.v_btn_move_title);

        pd = new ProgressDialog(this);
        pd.setMax(100);
        pd.setTitle("请稍等");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);

        list = findViewById(R.id.list_video);

        isAutoBackup = Util.isAutoBackup(this);

        Intent serviceIntent = new Intent(this, CloudService.class);
        isBound = bindService(serviceIntent,conn, Context.BIND_AUTO_CREATE);

        Intent intentAlbum = getIntent();
        aId = intentAlbum.getStringExtra("id");
        aName = intentAlbum.getStringExtra("name");
        if(aId.equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("错误")
                    .setMessage("参数不正确")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("确定", null)
                    .show();
            finish();
            return;
        }
        data_list = new ArrayList<>(); // listview array
        String[] from = {"image","checked","name","size","duration"}; //map keys bound to the item views
        inflateList(aId);
   //Set top title and back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(aName);
            actionBar.setBackgroundDrawable(this.getDrawable(R.drawable.top_action_bg));
        }

        sim_adapter= new SimpleAdapter(this, data_list, R.layout.item_video, from,
                new int[]{R.id.iv_img, R.id.item_video_check, R.id.iv_tv_title,R.id.iv_tv_size,R.id.iv_tv_duration});
        /**********Load pictures manually******* */
        sim_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override // The map key and the view are returned one by one
            public boolean setViewValue(View view, Object data,String textRepresentation){
                if((view instanceof  ImageView) & (data instanceof String)){ //check image
                    String path = (String)data;
                    ImageView img = (ImageView)view;
                    if(path.endsWith(".db")) { //load thumbnail
                        byte[] encodeImage = Util.deCodeThumbnail(new File(path),VideoActivity.this);  //decrypt thumbnail
                        Glide.with(VideoActivity.this)
                                .load(encodeImage)
                                .centerCrop()
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .placeholder(img.getDrawable())
                                .into(img);
                    }else{
                        img.setImageBitmap(null);
                    }
                    return true;
                }
                if(view instanceof  CheckBox){ //checkbox
                    if(select){
                        view.setVisibility(View.VISIBLE);
                    }else{
                        view.setVisibility(View.GONE);
                    }
                }
                // Return false to let SimpleAdapter bind the view by default
                return false;
            }
        });

        list.setAdapter(sim_adapter); // Add the adapter to ListView
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int which, long id) {
                if(select){ //select mode
                    data_list.get(which).put("checked",!(Boolean) data_list.get(which).get("checked")); //Exchange checked state
                    boolean noneChecked=true;
                    for(Map<String, Object> item:data_list){ // check all items， if any is checked，export button is enabled.
                        if((Boolean) item.get("checked")) { //check
                            noneChecked = false;
                            break ;
                        }
                    }
                    setBtnEnable(noneChecked); //set the buttons
                    mHandler.sendEmptyMessage(259);
                    return;
                }
                currPlayItem = which;
                Object imgObject = data_list.get(which).get("image");
                assert imgObject != null;
                String path = imgObject.toString();
                if(path.endsWith(".tmp")) path=path.substring(0,path.length()-4);
                final String p = path.substring(0,path.length()-3); //remove DB identifier
                if(Util.getKeys(VideoActivity.this).equals("")) return; //asked on the UI thread, which its message needs
                /******* Start a thread to decrypt ********/
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(261);
                        playVideo(p);
                        mHandler.sendEmptyMessage(260);
                    }
                }).start();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                select = true;
                for(Map<String,Object> item :data_list){// First clear the selection status of all items
                    item.put("checked",false);
                }
                data_list.get(position).put("checked",true);
                tools.setVisibility(View.VISIBLE); //set tool bar into visible mode
                setBtnEnable(false);
                mHandler.sendEmptyMessage(259);
                return true;
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && maxScrollItem > lastScrollItem) {//记录滚动状态 stop at the bottom and then load
                    showImageList();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                maxScrollItem = firstVisibleItem+visibleItemCount;
                if(lastScrollItem == 0)
                    showImageList();
            }
        });

    }

    /**
     * Show thumbnail in file list
     */
    public void showImageList(){
        boolean isChange = false; //need to update list?
        String path;
        for(int i=lastScrollItem;i<maxScrollItem;i++) {
            Map<String, Object> item = data_list.get(i);
            path = (String)item.get("image");
            if(path==null) continue;
            if(path.endsWith(".tmp")) { //Yes, need to load images
                item.put("image",path.substring(0,path.length()-4));
                isChange = true;
            }
        }
        if(isChange) {
            mHandler.sendEmptyMessage(259);
            lastScrollItem = maxScrollItem;
        }
    }

    /**
     * Decryption and play
     * @param p full path of encrypted video file
     */
    private void playVideo(String p) {
        String videoPath = p + ".pdb"; // decrypted copy
        if (!Util.delFile(videoPath)) {
            toastOnUiThread("解密出错(1401)");
            return;
        }
        if(encodeVideo(p,videoPath)){
            mHandler.sendEmptyMessage(260);
            Intent intent = new Intent(this, VideoPlayActivity.class);
            intent.putExtra("path",videoPath);
            delPath = videoPath;
            startActivityForResult(intent,111);
        }
    }

    /**
     * Decrypt file and save targetFile
     * @param sourceFile source file
     * @param targetFile target file
     */
    private boolean encodeVideo(String sourceFile, String targetFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            String keys = Util.getKeys(VideoActivity.this);
            if(keys.equals("")) return false;
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(targetFile);
            byte[] bys = new byte[1024];
            int i = 0; //counter
            int len; //current read bytes
            int total = fis.available(); //file size
            int preProgress = -1;
            while ((len = fis.read(bys)) != -1) {
                bys = Util.enCode(bys,keys);
                fos.write(bys, 0, len);
                if(pd.isShowing()) {
                    i = i + len;
                    progress_value = (int) Math.ceil(i / ((float) total) *100); //calculate the percentage
                    if(progress_value!=preProgress) {//progress changes
                        mHandler.sendEmptyMessage(257);
                        preProgress = progress_value;
                    }
                }
            }
            fis.close();
            fos.close();
            fos.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(516);
        } catch (IOException ie) {
            ie.printStackTrace();
            mHandler.sendEmptyMessage(517);
        } finally { //close the streams on every path
            closeAll(fis, fos);
        }
        return false;
    }

    /**
     * Load current folder content into listview
     * @param albumId folder ID
     */
    private void inflateList(String albumId) {
        basePath = Util.getAbsoluteBaseDir(this)+albumId+"/"; //full path to the folder
        File folder = new File(basePath);
        data_list.clear(); //clear
        if(!folder.exists()){ //try to make a new dir
            if(folder.mkdirs()){//make dir
            }else{
                Toast.makeText(this, "建立目录失败，请检查权限："+folder.getAbsolutePath(),Toast.LENGTH_LONG).show();
            }
            return;
        }
        File[] files = folder.listFiles(); //files in the folder
        if(files != null) {
            if (files.length == 0) return; //empty folder
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.isDirectory() && newFile.isFile())
                        return -1;
                    if (file.isFile() && newFile.isDirectory()) {
                        return 1;
                    } else {
                        return file.getName().compareTo(newFile.getName());
                    }
                }
            });
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(fileList.size() - 1 - i);
                if (file.getName().toLowerCase().endsWith(".dat.db")) {// safe video file, get info
                    String path = file.getAbsolutePath();
                    Map<String, Object> map = new HashMap<>();
                    // The last 3 characters of the path are the encrypted file marker
                    map.put("image", path+".tmp");//img address, display loading since there is no image yet
                    map.put("checked",false);//checked state
                    path=path.substring(0,path.length()-3);
                    MyFileInfo fileInfo = Util.readFileInfo(path+".idb");
                    if(fileInfo!=null){
                        map.put("size",Util.formatFileSize(fileInfo.getSize()));
                        map.put("duration",Util.formatVideoDuration(fileInfo.getDuration()));
                        map.put("name",fileInfo.getName());
                    }else{
                        map.put("size", "");
                        map.put("duration", "");
                        map.put("name", "<未获取文件名>");
                    }
                    data_list.add(map); //add a line
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.MenuAddVideo) {
            if(select) return true;
            selectVideo();
            return true;
        }else if(id == android.R.id.home){ //Return button
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle results of video selection, export, move and playback
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_VIDEO) Util.isLogin = true;
        if(resultCode == RESULT_OK) {
          // Select video
            if (requestCode == REQUEST_CODE_VIDEO) {
                pathList = Matisse.obtainResult(data);
                if(pathList.size()>0){//Import videos
                    setResult(RESULT_OK,getIntent());//flag data changed
                }
                final String keys = Util.getKeys(this); //asked on the UI thread, which its message needs
                if(keys.equals("")) return;
                new Thread(new Runnable() {
                    public void run() {
                    try {
                        mHandler.sendEmptyMessage(258);
                        Thread.sleep(50);
                        boolean isDel = Util.isImportDel(VideoActivity.this);
                        for (Uri uri : pathList) {
                            Thread.sleep(20);
                            String fileName = basePath + getString(R.string.do_not_delete)
                                    + System.currentTimeMillis() + ".dat";
                            boolean copied = copyFile(uri, fileName, keys, isDel);//write to file + '.db'
                            if(copied && isAutoBackup) mService.addFile(new File(fileName),1,""); //add file to cloud backup
                        }
                            mHandler.sendEmptyMessage(259);//notify and refresh
                        mHandler.sendEmptyMessage(260);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                        }
                    }
                }).start();//Import thread ends
        } else if(requestCode == 102){ //file selection
                final String path = data.getStringExtra("folderPath") ;
                final List<Map<String,Object>> items = Util.getCheckItem(data_list);
                if(Util.getKeys(this).equals("")) return; //asked on the UI thread, which its message needs
                new Thread(new Runnable() {
                    public void run() {
                        mHandler.sendEmptyMessage(261);
                        boolean del = Util.isExportDel(VideoActivity.this);

                        totalItem = items.size();
                        currItem  = 0;
                        final List<Map<String,Object>> exported = new ArrayList<>();
                        for (Map<String,Object> map : items) { //do the export steps
                            currItem++;
                            mHandler.sendEmptyMessage(4178); //show exporting dialog
                            String source = map.get("image").toString();
                            if(source.endsWith(".tmp")) {
                                source=source.substring(0,source.length()-4);
                            }
                            File srcFile = new File(source.substring(0,source.length()-3));
                            if(srcFile.exists()) {
                                String name; // exported file name
                                MyFileInfo fileInfo = Util.readFileInfo(srcFile.getAbsolutePath()+".idb");
                                if(fileInfo!=null) {
                                    name = fileInfo.getName(); //use the recorded original name
                                }else{
                                    name =  srcFile.getName();//None, use local file name
                                    name = "Boer"+name.substring(0,name.length()-3)+"mp4";
                                }
                                boolean isSuc = encodeVideo(srcFile.getAbsolutePath(), path + "/" + name);
                                //flush gallery
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path + "/" + name))));
                                if(isSuc) {
                                    if (del) { //Deleted after export
                                        Util.deleteItem(srcFile, 1); //delete data + etc.
                                    }
                                    exported.add(map);
                                }
                            }
                        }
                        if(del) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    data_list.removeAll(exported); //rows whose export failed stay
                                    sim_adapter.notifyDataSetChanged();
                                }
                            });
                            setResult(RESULT_OK,VideoActivity.this.getIntent());//flag data changed
                            mHandler.sendEmptyMessage(259);
                        }
                        mHandler.sendEmptyMessage(514);
                        mHandler.sendEmptyMessage(260);//progress end
                        mHandler.sendEmptyMessage(513);
                    }
                }).start();//Export thread ends
            } else if(requestCode == 201){ //album selection
                final String base = Util.getAbsoluteBaseDir(this); // directory of albums
                final String album = data.getStringExtra("album") ;//selected album ID
                final String albumName = data.getStringExtra("albumName") ;
                final List<Map<String,Object>> items = Util.getCheckItem(data_list);
                new Thread(new Runnable() {
                    public void run() { //Move files between albums
                        mHandler.sendEmptyMessage(263); //progress in moving
                        totalItem = items.size();
                        currItem  = 0;
                        final List<Map<String,Object>> moved = new ArrayList<>();
                        for (Map<String,Object> map : items) {
                            currItem++;
                            mHandler.sendEmptyMessage(4179); //show progress bar
                            String source = map.get("image").toString();
                            if(source.endsWith(".tmp")) {//path of thumbnail
                                source=source.substring(0,source.length()-4);
                            }
                            File srcDB = new File(source);//path of thumbnail
                            File srcFile = new File(source.substring(0,source.length()-3));//data file name
                            File srcInfo = new File(srcFile.getAbsoluteFile()+".idb");//info file
                            if(srcFile.exists() && srcInfo.exists() && srcDB.exists()) {
                                MyFileInfo fileInfo = Util.readFileInfo(srcInfo.getAbsolutePath());// read file info
                                if(fileInfo!=null) {
                                    fileInfo.setAlbumId(album); //set new album ID
                                    fileInfo.setAlbum(albumName); //Set the new album name
                                    if(fileInfo.writeFile(base + album + "/" + srcInfo.getName())) { //Copy info file correctly
                                        boolean isSuc1 = copy(srcFile.getAbsolutePath(), base + album + "/" + srcFile.getName());
                                        boolean isSuc2 = copy(srcDB.getAbsolutePath(), base + album + "/" + srcDB.getName());
                                        if (isSuc1 && isSuc2) { //Copy both correctly
                                            Util.deleteItem(srcFile, 0); //delete file + etc.
                                            moved.add(map);
                                        }
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                data_list.removeAll(moved); //rows not moved stay
                                sim_adapter.notifyDataSetChanged();
                            }
                        });
                        setResult(RESULT_OK,new Intent());//flag data changed
                        mHandler.sendEmptyMessage(259);//Notify the list to refresh
                        mHandler.sendEmptyMessage(514);//cancel check
                        mHandler.sendEmptyMessage(260);//progress stop
                        mHandler.sendEmptyMessage(515);//Alert-Move complete
                    }
                }).start();//Move thread ends
            }
        }
        if(requestCode == 111){ //Return after playing video
            if(delPath!=null) {
                File file = new File(delPath);
                if(file.exists()) {
                    file.delete();
                }
            }
            if(resultCode == RESULT_OK){ //Files are moved/deleted
                setResult(RESULT_OK,getIntent());
                mHandler.sendEmptyMessage(262);//Refresh the list
            }else if(resultCode==4097){ //play the next piece
                currPlayItem ++;
                if(data_list.size() > currPlayItem){ //Play the next video
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Object imgObject = data_list.get(currPlayItem).get("image");
                    assert imgObject != null;
                    String path = imgObject.toString();
                    int len=3;
                    if(path.endsWith(".tmp")) {
                        len=7;
                    }
                    final String p = path.substring(0,path.length()-len);
                    if(Util.getKeys(this).equals("")) return; //asked on the UI thread, which its message needs
                    /******* Start a thread to decrypt ********/
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(261); //Loading
                            playVideo(p);
                            mHandler.sendEmptyMessage(260); //End loading
                        }
                    }).start();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     *  File import operation, encryption + rename
     * @param uri source file
     * @param fileName target file name
     * @param keys  key
     * @param isDel  delete original file after import
     * @return false when the file or its thumbnail could not be written
     */
    public boolean copyFile(Uri uri, String fileName,String keys,boolean isDel){
        InputStream inputStream = null;
        FileOutputStream fos = null, fos_thumb = null;
        MediaPlayer mp = null;
        try {
            inputStream = this.getContentResolver().openInputStream(uri);
            fos = new FileOutputStream(fileName);
            byte[] bys = new byte[1024];
            int i = 0; //counter
            int len; //current read length
            int total = 0; //file size
            if(inputStream!=null)
                total = inputStream.available();
            int preProgress = -1;
            while (inputStream!=null && (len  = inputStream.read(bys)) != -1) {
                bys = Util.enCode(bys,keys);
                fos.write(bys, 0, len);
                i = i + len;
                progress_value=(int) Math.ceil ( i / ((float) total) *100); //Percentage
                if(progress_value!=preProgress) {//percentage value changes
                    mHandler.sendEmptyMessage(257);//refresh progress
                    preProgress = progress_value;
                }
            }
            total = i; //the bytes read: available() need not be the whole size
            if(inputStream!=null)
                inputStream.close();
            fos.close();
            fos.flush();
           //Extract the thumbnail from the original file
            String[] proj = {MediaStore.Video.Media.DATA};
            String filePath;
            Cursor actualVideoCursor = getContentResolver()
                    .query(uri, proj, null, null, null);
            if ( actualVideoCursor!= null ) {
                actualVideoCursor.moveToFirst();
                int actual_image_column_index = actualVideoCursor
                        .getColumnIndex(proj[0]);
                filePath = actualVideoCursor
                        .getString(actual_image_column_index); // Get the full path of the video
                actualVideoCursor.close();
            }else{
                toastOnUiThread("获取缩略图出错");
                return false;
            }
            // Create a file thumbnail
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath,MediaStore.Video.Thumbnails.MINI_KIND);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if(thumb==null) {
                toastOnUiThread("获取缩略图出错");
                return false;
            }
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] buff = baos.toByteArray();
            fos_thumb = new FileOutputStream(fileName+".db");
            fos_thumb.write(Util.enCode(buff,keys));//save thumbnail
            //Read the video duration
            mp = new MediaPlayer();
            mp.setDataSource(this,uri);
            mp.prepare();
            long duration = mp.getDuration(); // duration
            mp.release(); //release
            File file = new File(filePath);
            // file name, directory, size, duration, albumId, album name, last modified value
            MyFileInfo fileInfo = new MyFileInfo(file.getName(),file.getParent(),total,
                    duration, aId, aName, file.lastModified());

            fileInfo.writeFile(fileName+".idb"); //Save file info
            // add variables  to list
            final Map<String, Object> map = new HashMap<>();
            map.put("image", fileName+".db");
            map.put("checked",false);
            map.put("size",Util.formatFileSize(total));
            map.put("duration", Util.formatVideoDuration(duration));
            map.put("name", file.getName());//The original file name
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    data_list.add(0,map);
                    sim_adapter.notifyDataSetChanged();
                }
            });
            // close the stream
            fos_thumb.flush();
            fos_thumb.close();

            if(isDel) {//Delete the original file
                file.delete();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(516); //error in writing a file
        } finally { //close the streams and release the player on every path
            closeAll(inputStream, fos, fos_thumb);
            if(mp!=null) mp.release();
        }
        return false;
    }

    /**
     * Show a toast from any thread
     * @param text text of the toast
     */
    private void toastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Close the streams that were opened
     * @param streams streams, null for one not opened
     */
    private static void closeAll(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if(stream!=null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Select video
     */
    void selectVideo(){
        Util.isLogin = false;
        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .capture(false)
                .captureStrategy( new CaptureStrategy(true,"com.fentelix.safebox.fileprovider"))
                .showSingleMediaType(true)
                .theme(R.style.Matisse_Dracula)
                .countable(false)
                .maxSelectable(50)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.4f)
                .imageEngine(new GlideLoadEngine())
                .forResult(REQUEST_CODE_VIDEO);
    }

    /**
     * select all
     * @param view control
     */
    public void onPickAll(View view){
        if(!select) return; //not in select mode
        boolean noneChecked = true;
        for(Map<String, Object> item:data_list) { // check all data
            item.put("checked", true);
            noneChecked = false;
        }
        setBtnEnable(noneChecked); //set buttons
        mHandler.sendEmptyMessage(259);
    }

    /**
     * Delete the selected item
     * @param view control
     */
    public void onDelete(View view){
        final ArrayList<File> checkedFiles = Util.getCheckFile(data_list);
        if(checkedFiles.size()>0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("提示")
                    .setMessage("是否要删除" + checkedFiles.size() + "个选中的视频?")
                    .setIcon(android.R.drawable.ic_menu_help)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() { //Confirm button
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for(File file:checkedFiles){
                                Util.deleteItem(file, 1); //delete file + etc.
                            }
                            cancelCheck();// cancel state
                            mHandler.sendEmptyMessage(262);//List refresh
                            VideoActivity.this.setResult(RESULT_OK,getIntent());//flag data changed
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * export the selected
     * @param view UI control object
     */
    public void onExport(View view){
        Intent intent = new Intent(this,SelectFolderActivity.class);
        startActivityForResult(intent,102);
    }

    /** Set button state
     *  @param isUnable true-disable (greyed out); false-available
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
        }else{
            tv_export.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
            tv_delete.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
            tv_move.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
        }
    }

    /***
     * Process return events，hide the toolbar
     * @param keyCode key
     * @param event event
     * @return return event handling result
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && select) {
            cancelCheck();//cancel check state
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* Cancel check state*/
    public void cancelCheck(){
        if(!select) return;
        select = false;
        tools.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(259);
    }

    /**
     * Copy a file
     * @param source source file
     * @param target target file name
     */
    private boolean copy(String source,String target) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            byte[] buff = new byte[1024];
            int count; int i=0;//counter
            int len = fis.available(); //file size
            int preProgress = -1;
            while( (count=fis.read(buff))!= -1){
                fos.write(buff, 0, count);
                if(pd.isShowing()) {
                    i = i + count;
                    progress_value = (int) Math.ceil(i / ((float) len) * 100); // percentage
                    if(progress_value!=preProgress) {//percentage changes
                        mHandler.sendEmptyMessage(257);//show progress
                        preProgress = progress_value;
                    }
                }
            }
            fis.close();
            fos.close();
            fos.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            toastOnUiThread("没有文件写入权限");
        } catch (IOException e) {
            e.printStackTrace();
            toastOnUiThread("移动出错(1402)");
        } finally { //close the streams on every path
            closeAll(fis, fos);
        }
        return false;
    }

    /**
     * move the selected
     * @param view control
     */
    public void onMove(View view){
        Intent intent = new Intent(this,SelectAlbumActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("currAlbumId",aId);
        startActivityForResult(intent,201);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isBound) { //release the binding, connected or not
            unbindService(conn);
        }
    }
}
