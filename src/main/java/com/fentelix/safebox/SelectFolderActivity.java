/*
 * Browses external storage as a list of non-hidden folders plus image and video files, so the user
 * can walk into folders and return the path on screen. Setup prefers an export folder under
 * storage, creating it if needed. refreshListItems then shows a path through getFolderList and
 * FolderAdapter. The path field tracks the shown directory, and onItemClick and goToParent update
 * it before each refresh. A row with an empty path stands for the parent entry. Confirm returns
 * the text of the path view as "folderPath"; cancel and home just finish.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.folderPicker.FolderAdapter;
import com.fentelix.safebox.folderPicker.FolderInfo;
import com.fentelix.safebox.folderPicker.MediaFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SelectFolderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * Shows the directory being listed. Confirm reads its text, so it must match the last
     * refreshListItems call.
     */
    private TextView fullPath;
    private ListView mlistview;
    private Button btnCancel;
    private Button btnConfirm;
    /**
     * Directory currently listed. It starts at the storage root and is swapped for the export
     * folder when that folder is ready.
     */
    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    List<FolderInfo> folderlist;
    /**
     * Top of the browsable tree; a listing of exactly this path gets no parent row.
     */
    private static final String  rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_select_folder);
        ActivityManager.getInstance().addActivity(this);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("选择文件夹");
        }

        // If the export folder cannot be created, browsing starts at the storage root instead.
        String expPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Util.EXPORT_DIR;
        File expFile = new File(expPath);
        boolean exportDirReady=true;
        if(!expFile.exists()){
            exportDirReady = expFile.mkdir();
        }
        if(exportDirReady)
            path = expPath;

        initView();

        refreshListItems(path);

    }

    private void initView(){
        mlistview = findViewById(R.id.folder_list);
        fullPath = findViewById(R.id.tv_path_select);
        btnCancel = findViewById(R.id.btn_folder_cancel);
        btnConfirm = findViewById(R.id.btn_folder_confirm);

        btnCancel.setOnClickListener(cancelListener);
        btnConfirm.setOnClickListener(confirmListener);

    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            intent.putExtra("folderPath",fullPath.getText().toString());
            SelectFolderActivity.this.setResult(RESULT_OK,intent);
            SelectFolderActivity.this.finish();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectFolderActivity.this.finish();
        }
    };

    /**
     * Builds a new adapter on every call, scrolls back to the top and registers this activity
     * again as the click handler.
     */
    private void refreshListItems(String _path) {
        fullPath.setText(_path);

        // Kept in a field because onItemClick maps a tapped position back to an entry in this same
        // list.
        folderlist = getFolderList(_path);

        FolderAdapter adapter = new FolderAdapter(folderlist,this);
        mlistview.setAdapter(adapter);
        mlistview.setOnItemClickListener(this);
        mlistview.setSelection(0);

    }

    /**
     * Builds the rows: a parent entry first unless _path is the root, then the sorted entries. For
     * example, "b.jpg", "Music" and "album" come out as album, Music, b.jpg.
     */
    private List<FolderInfo> getFolderList(String _path) {
        File file = new File(_path);
        File[] files = file.listFiles();
        // A folder that cannot be listed shows as empty.
        if (files == null) files = new File[0];

        List<FolderInfo> folderlist = new ArrayList<FolderInfo>();

        // The empty folder path is what marks this row as the parent link in onItemClick.
        if (!SelectFolderActivity.rootDirectory.equals(_path)) {
            FolderInfo folderInfo = new FolderInfo();
            folderInfo.setFolderIcon(R.drawable.folder);
            folderInfo.setFolderName("...");
            folderInfo.setFolderPath("");
            folderInfo.setFolderTotal("父目录");
            folderlist.add(folderInfo);
        }

        // Arrays.asList is backed by the array, so this sort reorders files in place for the loop
        // below. Directories come first, then names compared in lower case.
        Collections.sort(Arrays.asList(files), new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile())
                    return -1;
                if (o1.isFile() && o2.isDirectory())
                    return 1;
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        for (File f : files) {

            // Directories whose name starts with a dot are not listed as folders.
            if(f.isDirectory()&&(f.getName().indexOf(".")!=0)){
                FolderInfo folderInfo = new FolderInfo();
                folderInfo.setFolderIcon(R.drawable.folder);
                folderInfo.setFolderName(f.getName());
                folderInfo.setFolderPath(f.getPath());
                folderInfo.setFolderTime(longDateToString(f.lastModified()));
                folderInfo.setFolderTotal(getSubfolder(f.getPath()));
                folderlist.add(folderInfo);
            }else {
                // Only files passing the image or video check become rows; anything else is left
                // out.
                if(MediaFileUtil.isImageFileType(f.getPath())){
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.setFolderIcon(R.drawable.file_img);
                    folderInfo.setFolderName(f.getName());
                    folderInfo.setFolderPath(f.getPath());
                    folderInfo.setFolderTime(longDateToString(f.lastModified()));
                    folderInfo.setFolderTotal("大小:"+ Util.formatFileSize(f.length()));
                    folderlist.add(folderInfo);
                }
                if(MediaFileUtil.isVideoFileType(f.getPath())){
                    FolderInfo folderInfo = new FolderInfo();
                    folderInfo.setFolderIcon(R.drawable.file_video);
                    folderInfo.setFolderName(f.getName());
                    folderInfo.setFolderPath(f.getPath());
                    folderInfo.setFolderTime(longDateToString(f.lastModified()));
                    folderInfo.setFolderTotal("大小:"+ Util.formatFileSize(f.length()));
                    folderlist.add(folderInfo);
                }
            }
        }
        return folderlist;
    }


    /**
     * At the root, shows a toast and lists the same directory again. Otherwise path moves to the
     * parent directory and is listed.
     */
    private void goToParent() {
        String root = SelectFolderActivity.rootDirectory;
        if (!root.equals(path)) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent.equals(root)) {
                Toast.makeText(SelectFolderActivity.this, "已经是根目录", Toast.LENGTH_SHORT).show();
                refreshListItems(path);
            } else {
                path = parent.getAbsolutePath();
                refreshListItems(path);
            }
        } else {
            Toast.makeText(SelectFolderActivity.this, "已经是根目录", Toast.LENGTH_SHORT).show();
            refreshListItems(path);
        }
    }

    /**
     * Counts entries using the same filter as getFolderList. For example, a folder holding two
     * visible subfolders, one image and a text file gives a count of 3. An unreadable folder
     * counts as 0.
     */
    private String getSubfolder(String _path) {
        int count = 0;
        File file = new File(_path);
        File[] files = file.listFiles();
        if (files == null) files = new File[0];
        for (File f : files) {
            if(f.isDirectory()&&(f.getName().indexOf(".")!=0)){
                count++;
            }else if(MediaFileUtil.isImageFileType(f.getPath())
                    || MediaFileUtil.isVideoFileType(f.getPath())){
                count++;
            }
        }
        return "共" + count + "项";
    }
    /**
     * Formats as year-month-day in the default time zone. Any failure gives an empty string, so
     * the row simply shows no date.
     */
    private String longDateToString(long longtime) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            return formatter.format(new Date(longtime));
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty path identifies the parent row added by getFolderList.
        if (folderlist.get(position).getFolderPath().isEmpty()) {
            goToParent();
        } else {
            File f = new File(folderlist.get(position).getFolderPath());

            // Only directories are opened; tapping a file leaves the list and path as they are.
            if (f.isDirectory()) {
                // path must be updated together with the refresh, so a later goToParent starts
                // from the folder just opened.
                path = f.getPath();
                refreshListItems(f.getPath());
            }
        }
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
