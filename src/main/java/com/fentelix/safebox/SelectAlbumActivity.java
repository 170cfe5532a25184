/*
 * Lets the user pick a target album of one media type from the album folders, excluding the one
 * named by currAlbumId, and returns the pick to the caller. onCreate sets up a SimpleAdapter over
 * data_list and fills it through getAlbums. A tap stores the row in item, and onSelected sends
 * that row's id and name back as the result. onCancel and the home button just finish. A custom
 * view binder draws cover thumbnails through Glide and shows the check mark from each row's
 * "select" flag. The intent must carry a non-empty currAlbumId, or the screen closes at once.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SelectAlbumActivity extends AppCompatActivity {
    /**
     * Rows keyed by cover, name, id, num, status, select and curr. The adapter holds this same
     * list object, and getAlbums clears and refills it in place so the adapter still sees it.
     */
    List<Map<String, Object>> data_list;
    SimpleAdapter sim_adapter;
    ListView list;
    TextView tv_name;
    /**
     * Row last tapped. It stays null until a tap, so onSelected can refuse to return without a
     * choice.
     */
    Map<String, Object> item;
    /**
     * Folder name of the caller's current album. Its row is shown but can never be picked.
     */
    String currAlbumId = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album);
        ActivityManager.getInstance().addActivity(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("选择相册");
        }
        tv_name = findViewById(R.id.sa_tv_path);
        data_list = new ArrayList<>();
        list = findViewById(R.id.sa_list);
        // from and to pair up by index: the key at position i is bound to the view id at position
        // i.
        String[] from = {"cover", "name", "num", "status", "select", "curr"};
        int[] to = {R.id.item_sa_img,
                R.id.item_sa_tv_title,
                R.id.item_sa_tv_size,
                R.id.item_sa_tv_hide,
                R.id.item_sa_check,
                R.id.item_sa_tv_title_curr};

        sim_adapter = new SimpleAdapter(this, data_list, R.layout.item_select_album, from, to);
        sim_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // For the cover, a String value is a file path that is decoded and drawn here. An
                // Integer drawable id falls through to SimpleAdapter's default ImageView binding.
                if (view.getId() == R.id.item_sa_img) {
                    //判断是否为我们要处理的对象
                    if (data instanceof String) {
                        ImageView iv = (ImageView) view;
                        File file = new File((String) data);
                        byte[] bytes = Util.deCodeThumbnail(file, SelectAlbumActivity.this);
                        Glide.with(SelectAlbumActivity.this).load(bytes).centerCrop().into(iv);

                        return true; //true:不再执行后面默认的绑定操作
                    }

                } else if (view.getId() == R.id.item_sa_check) {
                    if (data instanceof Boolean) {
                        boolean select = (Boolean) data;
                        if (select)
                            view.setVisibility(View.VISIBLE);
                        else
                            view.setVisibility(View.GONE);
                        // Returning false lets SimpleAdapter's default binding also run for this
                        // view after its visibility is set.
                        return false;
                    }
                }
                return false;
            }
        });

        Intent intent = getIntent();
        currAlbumId = intent.getStringExtra("currAlbumId");
        // This check has to run before getAlbums, which uses currAlbumId to relabel the current
        // album. The return stops setup once finish() has been called.
        if(currAlbumId==null||currAlbumId.equals("")){
            Toast.makeText(this, "参数错误", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A missing type falls back to 0. The same value picks the folder-name suffix that
        // getAlbums filters on.
        int type = intent.getIntExtra("type", 0);
        //Type 0:照片;1:视频
        getAlbums(type, data_list);
        list.setAdapter(sim_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the current album's row does nothing, so item never points at it.
                if (Objects.equals(data_list.get(position).get("id"),currAlbumId))
                    return;
                item = data_list.get(position);
                tv_name.setText(item.get("name").toString());
                // Every flag is cleared before one is set, so exactly one row shows the check mark
                // after notifyDataSetChanged.
                for (Map<String, Object> map : data_list) {
                    map.put("select", false);
                }
                data_list.get(position).put("select", true);
                sim_adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds the list from the base directory. Folders without a readable album.adb info are
     * skipped. Hidden albums (status 1) are also skipped unless Util.isShowHide is set.
     */
    public void getAlbums(int type, List<Map<String, Object>> list) {
        list.clear();

        String dir = Util.getAbsoluteBaseDir(this);
        File f = new File(dir);
        File[] files = f.listFiles(new FileFilter() {
            //只获取相册文件
            @Override
            public boolean accept(File file) {
                if (file.isDirectory())
                    return file.getName().endsWith("" + type);
                else
                    return false;
            }
        });

        // listFiles gives null when the base directory is missing or unreadable, and the list then
        // stays empty.
        if (files == null) return;
        for (File file : files) {
            String albumDir = file.getAbsolutePath();
            String infoPath = albumDir + "/album.adb";
            MyFileInfo myInfo = Util.readFileInfo(infoPath);
            if (myInfo == null)
                continue;
            // The folder name serves as the album id that onSelected hands back.
            String id = file.getName();//id
            String name = myInfo.getAlbum();
            if (id.equals(currAlbumId))
                name += " (当前相册)";
            int status = myInfo.getStatus();
            //是否隐藏
            String status_str = "";
            if (status == 1 && !Util.isShowHide)
                continue;
            String cover = Util.getAlbumCover(this, file.getName());
            int num = Util.getAlbumSize(this, file.getName());
            Map<String, Object> item = new HashMap<>();

            // With no cover path, a bundled drawable matching the type is stored instead, and the
            // view binder leaves it to default binding.
            if(cover==null)
                item.put("cover", type == 1 ? R.drawable.album_video : R.drawable.album_photo);
            else
                item.put("cover", cover);

            if (type == 1)
                status_str += "视频相册";
            else
                status_str += "图片相册";
            // Hidden albums get a prefix on the type label. For example, status 1 with type 0 puts
            // the hidden prefix before the photo-album label.
            if (status == 1)
                status_str = "隐藏" + status_str;
            // For the current album, the suffixed name goes in "curr" and "name" is left empty, so
            // only one of the two title views shows text.
            item.put("name", id.equals(currAlbumId)?"":name);
            item.put("id", id);
            item.put("num", num);
            item.put("status", status_str);
            item.put("select", false);
            item.put("curr", id.equals(currAlbumId)?name:"");
            list.add(item);
        }

    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onSelected(View view) {
        if (item == null) {
            Toast.makeText(this, "请选择一个相册", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The caller receives the folder id under "album" and the display name under "albumName".
        String album = (String) item.get("id");
        String albumName = (String) item.get("name");
        intent.putExtra("album", album);
        intent.putExtra("albumName", albumName);
        setResult(RESULT_OK, intent);

        finish();
    }
}
