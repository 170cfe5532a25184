/*
 * Shows full-screen pages for the image paths passed in the launching intent, with a toolbar and
 * an info bar that a photo tap toggles and fills with that photo's date and name. currentPosition
 * follows the selected page and picks the file for delete, export and setting the opening image.
 * Export is a round trip: SelectFolderActivity returns a folder under request code 102, then a
 * background thread writes the file there and reports back through mHandler, which runs on the
 * main thread.
 */
package com.fentelix.safebox;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

public class PhotoViewActivity extends AppCompatActivity {

    private int currentPosition;
    LinearLayout layout_tool;
    LinearLayout layout_bar;
    TextView tv_date, tv_name;
    List<String> urls;
    String str_date, str_name;
    /**
     * Messages arrive from the adapter's tap callback and from the export thread; code 0x101
     * toggles the bars and 0x102 shows the export toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0x101) {
                layout_tool.setVisibility(layout_tool.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                // The bar copies the toolbar's new visibility instead of toggling on its own, so
                // after each message both bars share one state.
                layout_bar.setVisibility(layout_tool.getVisibility());
                tv_date.setText(str_date);
                tv_name.setText(str_name);
            } else if(msg.what == 0x102) {
                Toast.makeText(PhotoViewActivity.this, "文件已导出", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        // Registered before the lock check, so ActivityManager knows of this activity even when it
        // closes at once because Util.locking is set.
        ActivityManager.getInstance().addActivity(this);
        if(Util.locking) {
            finish();
            return;
        }

        layout_tool = findViewById(R.id.pv_tool);
        layout_bar = findViewById(R.id.pv_bar);
        layout_tool.setVisibility(View.GONE);
        layout_bar.setVisibility(View.GONE);
        tv_date = findViewById(R.id.pv_bar_date);
        tv_name = findViewById(R.id.pv_bar_name);

        PhotoViewPager viewPager = findViewById(R.id.photo_view_pager);
        //获得传递过来的url列表和当前position
        Intent intent = getIntent();
        urls = intent.getStringArrayListExtra("urls");
        // Without the extra the pager opens on the first page.
        currentPosition = intent.getIntExtra("currentPosition", 0);
        //初始化adapter
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(urls, this);
        adapter.setOnViewClick(new PhotoPagerAdapter.OnViewClick() {
            @Override
            public void onViewClick(String date, String name) {
                str_date = date;
                str_name = name;
                mHandler.sendEmptyMessage(0x101); // 切换工具栏
            }
        });
        viewPager.setAdapter(adapter);
        //设置当前item
        viewPager.setCurrentItem(currentPosition, false);
        //设置监听
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Keeping currentPosition in step here is what makes the delete, export and
            // opening-image actions act on the page the user sees.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                //更新页面
                currentPosition = position;
            }
        });
    }

    public void onDelete(View view) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否要删除当前图片?")
                .setIcon(android.R.drawable.ic_menu_help)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the file of the visible page is removed. The viewer then returns
                        // RESULT_OK with the launching intent and closes, since its path list
                        // still holds the deleted entry.
                        Util.deleteItem(new File(urls.get(currentPosition)),0);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void onExport(View view) {
        // Request code 102 is the one onActivityResult checks before exporting.
        startActivityForResult(new Intent(this, SelectFolderActivity.class), 102);
    }

    public void onSetOpening(View view) {
        new AlertDialog.Builder(this)
                .setTitle("设置启动图")
                .setMessage("启动图将在进入相册前显示，在系统设置中有更多选项或选择关闭.")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filePath = urls.get(currentPosition);
                        // Stores the path, not the image, under the "app_opening" user config key.
                        Util.setUserConfig(PhotoViewActivity.this, "app_opening", filePath);
                        Toast.makeText(PhotoViewActivity.this, "启动图设置完成", Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 102) {
            String folderPath = data.getStringExtra("folderPath");
            String keys = Util.getKeys(this);
            // An empty key string ends the export before any thread starts.
            if (keys.equals("")) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean deleteAfterExport = Util.isExportDel(PhotoViewActivity.this);
                    String photoPath = urls.get(currentPosition);
                    File file = new File(photoPath);
                    boolean exported = false;
                    if (file.exists()) {
                        String name = null;
                        // The original name is looked up in the sidecar beside the image, whose
                        // path is the image path plus ".idb".
                        String path = file.getAbsolutePath() + ".idb";
                        MyFileInfo fileInfo = Util.readFileInfo(path);
                        if (fileInfo != null) {
                            name = fileInfo.getName();
                        } else {
                            String s = file.getName();
                            // Without sidecar info, the stored file name is reused with its last
                            // three characters replaced: "abc.xyz" gives "Boerabc.jpg".
                            name = "Boer" + s.substring(0, s.length() - 3) + "jpg";
                        }
                        // encodeToFile writes the image to folderPath/name using the keys; the
                        // source is deleted only after a successful write.
                        exported = Util.encodeToFile(file.getAbsolutePath(), folderPath + "/" + name, keys);
                        // The media scan request is sent whether or not the write succeeded.
                        PhotoViewActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(folderPath + "/" + name))));
                        if (exported && deleteAfterExport) {
                            Util.deleteItem(file, 0);
                        }
                    }
                    // The export toast is shown only when the file was written.
                    if (exported) {
                        mHandler.sendEmptyMessage(0x102);
                    }
                    // With delete-after-export on, the viewer returns RESULT_OK and closes even
                    // when the file was missing or the write failed.
                    if (deleteAfterExport) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            }).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
