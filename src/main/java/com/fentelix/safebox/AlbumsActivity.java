/*
 * Runs the main album screen. A three-page ViewPager holds a photo-album grid, a video-album grid
 * and a memo editor, and the shared mode field keeps the radio buttons and swipes in step. getData
 * rebuilds album rows from directories under the base folder whose names end in the type digit,
 * and SimpleAdapters show them. Worker threads post numbered messages to mHandler, which shows
 * dialogs and refreshes adapters on the UI thread. A draggable top logo cycles logoType, and
 * tapping it runs a password, default-check or biometric check that sets Util.isShowHide so hidden
 * albums are listed; onCreate also binds CloudService and queries the login server through
 * update().
 */
package com.fentelix.safebox;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fentelix.safebox.BoerUtil.BoerProgressBar;
import com.fentelix.safebox.BoerUtil.Upload;
import com.fentelix.safebox.biometriclib.BiometricPromptManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AlbumsActivity extends AppCompatActivity {
    Button btn_add, btn_icon;
    RadioButton btn_photo, btn_video, btn_text;
    GridView gView, grid_photo, grid_video;
    /**
     * After showAlbums these adapters hold references to data_photo and data_video, so getData
     * clears and refills those same list objects instead of assigning new ones; a replaced list
     * would no longer reach the grids.
     */
    private SimpleAdapter sim_adapter_photo, sim_adapter_video;    //超级适配器
    /**
     * Each row map uses the keys image (a cover file path String or a drawable id), text (album
     * name), id (directory name), num (item count), play (video icon or null) and status (hide
     * icon or null).
     */
    private List<Map<String, Object>> data_photo, data_video;//超级List集合
    /**
     * Used to size grid cells in showAlbums as (screenWidth - 54) / 3, so it must be set by
     * getScreenWidth before the adapters bind rows.
     */
    private int screenWidth;
    /**
     * Used both for the runtime permission request sent from message 261 and as a branch in
     * onActivityResult that triggers a full reload through message 264.
     */
    final int REQUEST_CODE_CONTACT = 101;
    /**
     * Shared by adding and renaming an album; a RESULT_OK return reloads the list for the current
     * mode.
     */
    final int REQUEST_CODE_ADD = 301;
    /**
     * Returned by the password and default-check screens; RESULT_OK leads to unLock, which reveals
     * hidden albums.
     */
    final int REQUEST_CODE_UNLOCK1 = 311;
    TextView tv_cloud_span;
    LinearLayout layout_cloud_msg, layout_last_login;
    /**
     * Written by the update() worker thread and read by handler case 262; an empty value leaves
     * the message bar hidden.
     */
    String cloud_msg = "";
    /**
     * Set from the server's free_link value and read by onPay to choose which screen to open.
     */
    String cloud_link = "";
    EditText et_memo;

    /**
     * Checked one by one in onCreate; any permission not granted posts message 261, which explains
     * the request before asking for it.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The addDefaultAlbum worker writes this before posting 263, and the handler then reads it to
     * show the toast.
     */
    String toastText = "";

    //切换相册、视频、备忘录
    PagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * 0 is the photo page, 1 the video page and 2 the memo page, matching the ViewPager index; the
     * radio buttons and onPageSelected both write it.
     */
    private int mode = 0;

    //动画顶部
    ConstraintLayout layout_top;
    LinearLayout layout_list, layout_bottom;
    BoerProgressBar boerProgressBar;
    ImageView img_logo;
    ImageView img_logo2;
    /**
     * Set on ACTION_DOWN and cleared once a move exceeds 10 px on either axis; if it is still true
     * on ACTION_UP, the touch counts as a tap and opens the unlock check.
     */
    boolean touchDown;
    /**
     * sx and sy hold the last accepted raw touch point; sTop through sRight record img_logo's
     * resting bounds, captured on the first ACTION_DOWN while sTop is still 0.
     */
    int sx, sy, sTop, sBottom, sLeft, sRight;
    /**
     * The same data for img_logo2, which is dragged with its own listener.
     */
    int sx2, sy2, sTop2, sBottom2, sLeft2, sRight2;
    private Handler mHandler;
    /**
     * Advanced by setLogoType, with a wrap limit that depends on isFingerprints.
     */
    int logoType = 0;   //0：open 1：pass 2：biometric

    ServiceConnection conn;//服务连接类
    private CloudService mService;

    /**
     * Set in getData whenever an album with status 1 is skipped because hidden albums are not
     * being shown.
     */
    boolean hided = false;
    /**
     * Makes the memo text load from storage only on the first visit to page 2; later visits keep
     * whatever the editor already holds.
     */
    boolean isLoadMemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Registers this activity with ActivityManager, whose exit() is called by the lock and
        // authorization dialogs below.
        ActivityManager.getInstance().addActivity(AlbumsActivity.this);
        // The handler is created on the main thread in onCreate, so background threads send it a
        // message code and the handler runs the matching view work here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Refreshes only the adapter of the visible album mode; on the memo page (mode
                    // 2) nothing is notified.
                    case 257: {
                        if (mode == 1) {
                            sim_adapter_video.notifyDataSetChanged();
                        } else if (mode == 0) {
                            sim_adapter_photo.notifyDataSetChanged();
                        }
                        break;
                    }
                    // Posted by update() when the server reports a newer version code; the bundle
                    // carries the version label, description text and page URL.
                    case 258: {
                        Bundle bundle = msg.getData();
                        String ver = bundle.getString("ver");
                        String spec = bundle.getString("spec");
                        String url = bundle.getString("url");
                        new AlertDialog.Builder(AlbumsActivity.this)
                                .setTitle("发现新版本 " + ver)
                                .setMessage(spec)
                                .setPositiveButton("查看详情", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("一周内不再提醒", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores a suppression through Util.setNoUpdate; update()
                                        // checks Util.getIsUpdate before it posts 258 again.
                                        Util.setNoUpdate(AlbumsActivity.this);
                                    }
                                })
                                .show();
                        break;
                    }
                    // Sent from onRequestPermissionsResult when storage access was not granted; it
                    // only informs the user.
                    case 259: {
                        new AlertDialog.Builder(AlbumsActivity.this)
                                .setTitle("权限错误")
                                .setMessage("您没有授权读写文件，将无法执行文件加解密处理.")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        break;
                    }
                    // Not cancelable, so the only way out is OK, which finishes this screen and
                    // calls the ActivityManager exit.
                    case 260: {
                        new AlertDialog.Builder(AlbumsActivity.this)
                                .setTitle("账号已锁定")
                                .setMessage("您所登录的账号已被锁定，详情请咨询客服，网址：" + Util.URL_HOME)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        ActivityManager.getInstance().exit();
                                    }
                                })
                                .show();
                        break;
                    }
                    // After the explanation, OK requests the permissions; the answer arrives in
                    // onRequestPermissionsResult with REQUEST_CODE_CONTACT.
                    case 261: {
                        new AlertDialog.Builder(AlbumsActivity.this)
                                .setTitle("权限申请")
                                .setMessage("为了软件功能服务能正常工作，我们将申请下列权限：\n\n存储卡文件读写权限：用于访问相册或其他目录，进行文件加密以及查看、删除加密文件。")
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_menu_report_image)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlbumsActivity.this.requestPermissions(permissions, REQUEST_CODE_CONTACT);
                                    }
                                })
                                .show();
                        break;
                    }
                    // Swaps the last-login line for the cloud message bar; if cloud_msg is empty,
                    // the layout stays as it is.
                    case 262: {
                        if (!cloud_msg.equals("")) {
                            layout_cloud_msg.setVisibility(View.VISIBLE);
                            tv_cloud_span.setText(cloud_msg);
                            tv_cloud_span.setSelected(true);
                            layout_last_login.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case 263: {
                        Toast.makeText(AlbumsActivity.this, toastText, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Rebuilds both lists from disk and notifies both adapters; it is used after
                    // an unlock, a logo type change, a permission grant and default album
                    // creation.
                    case 264: {
                        AlbumsActivity.this.getData(0);
                        AlbumsActivity.this.getData(1);
                        sim_adapter_video.notifyDataSetChanged();
                        sim_adapter_photo.notifyDataSetChanged();
                        break;
                    }
                    // Sent when the server asks for a new login; OK logs the user out through
                    // Util.logout before exiting.
                    case 265: {
                        new AlertDialog.Builder(AlbumsActivity.this)
                                .setTitle("授权错误")
                                .setMessage("请尝试重启应用登录.")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Util.logout(AlbumsActivity.this);
                                        finish();
                                        ActivityManager.getInstance().exit();
                                    }
                                })
                                .show();
                        break;
                    }
                }
            }
        };

        //云服务连接
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Gives the service the upload URL, email, local password and size limit held in
                // Util when the connection arrives; update() may change Util.url_upload and
                // Util.size_limit later on its own thread.
                mService = ((CloudService.MyBinder) service).getService();
                mService.init(Util.url_upload
                        , Util.getUserEmail(AlbumsActivity.this)
                        , Util.getLocalPassword(AlbumsActivity.this)
                        , Util.size_limit);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

        };
        // Must run before showAlbums, whose view binder sizes cells from screenWidth.
        getScreenWidth();

        Util.isLogin = true;
        Window window = getWindow();
        // Lays content out behind the status bar and makes the bar transparent so the top layout
        // shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        tv_cloud_span = findViewById(R.id.album_tv_span);
        layout_cloud_msg = findViewById(R.id.layout_cloud_span);
        // Stays hidden until handler case 262 has a message to show.
        layout_cloud_msg.setVisibility(View.GONE);
        layout_last_login = findViewById(R.id.layout_last_login);

        btn_photo = findViewById(R.id.rb_photo);
        btn_video = findViewById(R.id.rb_video);
        btn_text = findViewById(R.id.rb_text);
        btn_add = findViewById(R.id.btn_add);
        btn_icon = findViewById(R.id.btn_icon);
        btn_icon.setVisibility(View.VISIBLE);
        // Each tab button sets mode, reloads that list through changeBtn(true), then moves the
        // pager; setCurrentItem then fires onPageSelected, which only restyles the buttons.
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 0;
                changeBtn(true);
                viewPager.setCurrentItem(0);
            }
        });

        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                changeBtn(true);
                viewPager.setCurrentItem(1);
            }
        });

        btn_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                changeBtn(true);
                viewPager.setCurrentItem(2);
            }
        });


        // Runtime permissions exist only from API 23; message 261 is posted once for each
        // permission that is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int check = checkSelfPermission(permission);
                if (check != PackageManager.PERMISSION_GRANTED) {//如果权限没有授予，进行权限请求
                    mHandler.sendEmptyMessage(261);
                }
            }
        }

        // BIND_AUTO_CREATE starts CloudService if it is not running; onDestroy releases this
        // binding.
        bindService(new Intent(this, CloudService.class), conn, Context.BIND_AUTO_CREATE);

        // The previous unlock time is read before the current one is stored, so the label shows
        // the prior session; with no stored value it shows the placeholder text.
        String tmp = Util.getConfig(this, "unlock_time", "");
        String last = "[无记录]";
        if (!tmp.equals("")) {
            last = Util.formatTimeStampToStr(Long.parseLong(tmp));
        }
        // The current time in milliseconds, stored as a string, becomes the value the next launch
        // shows.
        Util.setConfig(this, "unlock_time", System.currentTimeMillis() + "");

        TextView tv_lastLogin = findViewById(R.id.tv_login);
        tv_lastLogin.setText(String.format(getString(R.string.lastUnlock), last));

        layout_top = findViewById(R.id.album_layout_top);
        layout_list = findViewById(R.id.album_layout_list);
        layout_bottom = findViewById(R.id.album_layout_bottom);
        boerProgressBar = findViewById(R.id.boerProgressBar);
        img_logo = findViewById(R.id.album_top_logo);
        img_logo2 = findViewById(R.id.album_top_logo2);

        // Dragging img_logo down between its resting top and 500 px cross-fades it into img_logo2;
        // releasing below 430 px commits the switch to the next unlock type, and a short tap
        // starts the unlock check instead.
        img_logo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        sx = (int) event.getRawX();
                        sy = (int) event.getRawY();
                        // Uses 0 to mean "not yet captured", so later touches keep the original
                        // resting bounds even while the view is displaced.
                        if (sTop == 0) {
                            sTop = img_logo.getTop();
                            sBottom = img_logo.getBottom();
                            sLeft = img_logo.getLeft();
                            sRight = img_logo.getRight();
                        }
                        touchDown = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        int x = (int) event.getRawX();
                        // dy is measured from the last accepted point, because sx and sy are
                        // updated after each move that is applied, so small steps add up.
                        int dy = (int) event.getRawY() - sy;
                        int dx = x - sx;
                        int t = img_logo.getTop();
                        int b = img_logo.getBottom();
                        int newTop = t + dy;

                        // Clamps the drag: moves above the resting top or below 500 px are ignored
                        // and sx/sy are not updated, so the next delta still counts from the last
                        // accepted point.
                        if ((newTop >= sTop) && (newTop <= 500)) {
                            // In this listener the tap test sits inside the range check, so a move
                            // rejected by the clamp does not cancel a tap.
                            if (dx > 10 || dx < -10 || dy > 10 || dy < -10) {
                                touchDown = false;
                            }

                            img_logo.layout(sLeft, newTop, sRight, b + dy);
                            sx = (int) event.getRawX();
                            sy = (int) event.getRawY();
                            //监听滑出的距离
                            float sub = newTop - 115;
                            float alpha = 1 - (sub / 4) / 100;

                            img_logo.setAlpha(alpha);
                            //滑动过程开启隐藏图片
                            if (img_logo2.getVisibility() == View.GONE) {
                                img_logo2.setVisibility(View.VISIBLE);
                                img_logo2.setAlpha(0);
                                img_logo2.layout(sLeft2, sTop2, sRight2, sBottom2);
                                setLogoTypeImg(img_logo2);
                            }

                            // Fades img_logo2 in from newTop 200: at 300 alpha is 100 / 3.3 / 100
                            // ≈ 0.30, and at 500 it is about 0.91.
                            sub = newTop - 200;
                            alpha = (sub / 3.3f) / 100;
                            img_logo2.setAlpha(alpha);

                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A tap puts both images back at their resting state and runs
                        // onUnlockStatus; returning here skips the drop test below.
                        if (touchDown) {
                            img_logo.layout(sLeft, sTop, sRight, sBottom);
                            img_logo.setAlpha(1);
                            img_logo2.setAlpha(0);
                            img_logo2.setVisibility(View.GONE);
                            onUnlockStatus();
                            return true;
                        }

                        // A drop below 430 px hides img_logo and leaves img_logo2 fully visible in
                        // its place, then advances logoType; a shorter drop snaps everything back.
                        if (img_logo.getTop() > 430) {
                            img_logo.setAlpha(0);
                            img_logo.setVisibility(View.GONE);

                            img_logo2.setAlpha(1);
                            setLogoType();
                        } else {
                            img_logo.layout(sLeft, sTop, sRight, sBottom);
                            img_logo.setAlpha(1);
                            img_logo2.setAlpha(0);
                            img_logo2.setVisibility(View.GONE);
                        }

                        break;
                    }
                }
                return true;
            }
        });


        // Mirrors the img_logo listener for the second image, so a drag in either direction keeps
        // swapping the two images; its drop threshold is 400 px.
        img_logo2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        sx2 = (int) event.getRawX();
                        sy2 = (int) event.getRawY();
                        if (sTop2 == 0) {
                            sTop2 = img_logo2.getTop();
                            sBottom2 = img_logo2.getBottom();
                            sLeft2 = img_logo2.getLeft();
                            sRight2 = img_logo2.getRight();
                        }
                        touchDown = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        int dx = x - sx2;
                        int dy = y - sy2;

                        // Unlike the first listener, the tap test here runs before the range
                        // check, so any move over 10 px cancels the tap even when the clamp
                        // rejects it.
                        if (dx > 10 || dx < -10 || dy > 10 || dy < -10) {
                            touchDown = false;
                        }

                        int t = img_logo2.getTop();
                        int b = img_logo2.getBottom();
                        int newTop = t + dy;

                        if ((newTop >= sTop2) && newTop <= 500) {
                            img_logo2.layout(sLeft2, newTop, sRight2, b + dy);
                            sx2 = (int) event.getRawX();
                            sy2 = (int) event.getRawY();
                            //监听滑出的距离
                            float sub = newTop - 115;
                            float alpha = 1 - (sub / 4) / 100;

                            img_logo2.setAlpha(alpha);
                            //滑动过程开启隐藏图片
                            if (img_logo.getVisibility() == View.GONE) {
                                img_logo.setVisibility(View.VISIBLE);
                                img_logo.setAlpha(0);
                                img_logo.layout(sLeft, sTop, sRight, sBottom);
                                setLogoTypeImg(img_logo);
                            }

                            sub = newTop - 200;
                            alpha = (sub / 3.3f) / 100;
                            img_logo.setAlpha(alpha);

                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (touchDown) {
                            img_logo2.layout(sLeft2, sTop2, sRight2, sBottom2);
                            img_logo2.setAlpha(1);
                            img_logo.setAlpha(0);
                            img_logo.setVisibility(View.GONE);
                            onUnlockStatus();
                            return true;
                        }

                        // Dropping below 400 px hides img_logo2 and makes img_logo the visible
                        // image again, then advances logoType.
                        if (img_logo2.getTop() > 400) {
                            img_logo2.setAlpha(0);
                            img_logo2.setVisibility(View.GONE);

                            img_logo.setAlpha(1);
                            setLogoType();
                        } else {
                            img_logo2.layout(sLeft2, sTop2, sRight2, sBottom2);
                            img_logo2.setAlpha(1);
                            img_logo.setAlpha(0);
                            img_logo.setVisibility(View.GONE);
                        }

                        break;
                    }
                }

                return true;
            }
        });

        // When animation_skip is "1", the layouts show at once; otherwise they stay hidden while
        // the progress bar runs and its callback starts the fade chain.
        String skip_anime = Util.getConfig(this, "animation_skip", "0");
        if (skip_anime.equals("1")) {
            img_logo.setVisibility(View.VISIBLE);
            layout_top.setVisibility(View.VISIBLE);
            layout_list.setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
            boerProgressBar.setVisibility(View.GONE);
        } else {
            img_logo.setVisibility(View.GONE);
            layout_top.setVisibility(View.GONE);
            layout_list.setVisibility(View.GONE);
            layout_bottom.setVisibility(View.GONE);
            boerProgressBar.setVisibility(View.VISIBLE);
            boerProgressBar.setAnimationMultiple(6);
            boerProgressBar.setOnLoadFulfil(new BoerProgressBar.OnLoadFulfil() {
                @Override
                public void OnFulfil(int step) {
                    // Only step 2 starts the reveal; the callback ignores any other step value.
                    if (step == 2) {
                        AlbumsActivity.this.loadAnimationChange();
                    }
                }
            });
        }

        // Starts the server query on its own thread; its results reach the UI only through
        // mHandler messages.
        update();

        viewPager = findViewById(R.id.album_pager);
        // The page order, photo, video then memo, has to match the mode values 0, 1 and 2.
        final List<View> viewList = new ArrayList<>();// 将要分页显示的View装入数组中

        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent; the ViewPager attaches each view when instantiateItem adds
        // it.
        View view1 = layoutInflater.inflate(R.layout.layout_album_grid, null);
        View view2 = layoutInflater.inflate(R.layout.layout_album_grid, null);
        View view3 = layoutInflater.inflate(R.layout.layout_album_text, null);

        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        // All three views live in viewList for the life of the activity, and each view is its own
        // page key, which is why isViewFromObject compares identity.
        pagerAdapter = new PagerAdapter() {

            /**
             * 获取当前窗体界面数
             */
            @Override
            public int getCount() {
                return viewList.size();
            }

            // 判断是否由对象生成界面
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // 将页卡视图添加到ViewPager
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                viewPager.addView(viewList.get(position));
                return viewList.get(position);
            }

            // 删除页卡视图
            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Only detaches the view; it stays in viewList, so the page reappears later with
                // its grid adapter and memo text intact.
                viewPager.removeView(viewList.get(position));
            }

        };
        viewPager.setAdapter(pagerAdapter);

        // Both grid pages inflate the same layout, so each grid is looked up inside its own page
        // view rather than through the activity.
        grid_photo = view1.findViewById(R.id.layout_list);
        grid_video = view2.findViewById(R.id.layout_list);
        et_memo = view3.findViewById(R.id.text_edit);
        // Saves the memo on every edit through textWatcher.
        et_memo.addTextChangedListener(textWatcher);

        // Has to follow the grid lookups above, because showAlbums sets adapters on grid_photo and
        // grid_video.
        showAlbums();

        showMsg();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page index becomes the mode; changeBtn(false) only restyles the buttons, so
                // a swipe does not reload the list.
                mode = position;
                changeBtn(false);
                if (position == 2) {    //滑至备忘录
                    et_memo.setFocusable(true);
                    et_memo.setFocusableInTouchMode(true);

                    // setText also fires textWatcher, so the loaded text is saved straight back
                    // once.
                    if (!isLoadMemo) {
                        String str = Util.loadMemoText(AlbumsActivity.this);
                        et_memo.setText(str);
                        isLoadMemo = true;
                    }

                    // Adding an album makes no sense on the memo page, so the button is hidden
                    // there.
                    btn_add.setVisibility(View.INVISIBLE);
                } else {
                    btn_add.setVisibility(View.VISIBLE);

                    et_memo.setFocusable(false);
                    // Leaving the memo page makes the editor unfocusable and closes the keyboard.
                    Util.hideInput(AlbumsActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Created in onStart and used by startBiometric to run the prompt.
     */
    private BiometricPromptManager mManager;
    boolean isFingerprints;

    /**
     * isFingerprints is recomputed on every start from the user's setting and whether the
     * biometric prompt can be used, and it sets the logoType wrap limit to 2 or 1.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mManager = BiometricPromptManager.from(this);
        isFingerprints = Util.getIsFingerprints(this) && mManager.isBiometricPromptEnable();
    }

    /**
     * Called when a drag first reveals the other image, so that image previews the type a
     * committed drop would select.
     */
    private void setLogoTypeImg(ImageView imageView) {
        // Shows the image for the next unlock type without changing logoType. It wraps to 0 after
        // 1, or after 2 when biometrics are usable. With logoType 1 and no fingerprint, next
        // becomes 2 > 1, so it shows type 0.
        int next = logoType + 1;
        if (next > (isFingerprints ? 2 : 1)) {
            next = 0;
        }
        if (next == 0) {
            imageView.setImageDrawable(getDrawable(R.drawable.main_top_logo));
        } else if (next == 1) {
            imageView.setImageDrawable(getDrawable(R.drawable.main_top_logo2));
        } else {
            imageView.setImageDrawable(getDrawable(R.drawable.main_top_logo3));
        }
    }

    /**
     * Cycles 0→1→2→0 when biometrics are usable, and 0→1→0 otherwise; it also clears
     * Util.isShowHide and rebuilds both lists, so changing type hides hidden albums again.
     */
    private void setLogoType() {
        logoType++;
        if (logoType > (isFingerprints ? 2 : 1)) {
            logoType = 0;
        }
        Util.isShowHide = false;
        mHandler.sendEmptyMessage(264);
    }

    /**
     * Every change, including the programmatic setText on first load, is written to storage
     * through Util.saveMemoText.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Util.saveMemoText(AlbumsActivity.this, s);
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only WRITE_EXTERNAL_STORAGE is looked at, and its result is read from grantResults[0];
        // an empty grantResults array counts as denied and posts 259.
        boolean hasAllPermission = false;
        for (String permission : permissions) {
            hasAllPermission = false;
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        hasAllPermission = true;
                        break;
                    }
                }
            }
        }
        if (!hasAllPermission) {
            mHandler.sendEmptyMessage(259);
        } else {
            //重新刷新
            mHandler.sendEmptyMessage(264);
        }
    }

    //Logo动画
    public void logoAnimation() {
        // Slides layout_top down from 188 dp above its resting place over 400 ms while img_logo
        // fades in over one second.
        layout_top.setVisibility(View.VISIBLE);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(layout_top, "translationY", Util.dip2px(this, -188.0f), 0.0f);
        anim1.setDuration(400).start();

        Animation animation_3 = new AlphaAnimation(0.0f, 1.0f);
        animation_3.setDuration(1000);
        img_logo.startAnimation(animation_3);
        animation_3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The logo is only made visible once the fade begins, so it does not flash at full
                // opacity first.
                img_logo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }



    //LoadAnimation完成后动画点启动
    public void loadAnimationChange() {
        // Fades the progress bar out over 300 ms, then starts topAnimation; the bar is set GONE at
        // the end, because an AlphaAnimation does not change visibility itself.
        Animation animation_1 = new AlphaAnimation(1.0f, 0.0f);
        animation_1.setDuration(300);
        boerProgressBar.startAnimation(animation_1);
        animation_1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topAnimation();
                boerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    //头部动画
    public void topAnimation() {
        // One AlphaAnimation instance drives both layout_list and layout_bottom over 800 ms; its
        // start callback makes all three layouts visible.
        Animation animation_2 = new AlphaAnimation(0.0f, 1.0f);
        animation_2.setDuration(800);
        layout_list.startAnimation(animation_2);
        layout_bottom.startAnimation(animation_2);
        animation_2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layout_top.setVisibility(View.VISIBLE);
                layout_list.setVisibility(View.VISIBLE);
                layout_bottom.setVisibility(View.VISIBLE);
                logoAnimation();    //需要在顶部显示后才能activit动画
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Reads the default display's pixel width; if the window service is missing or the width comes
     * back below 1, it falls back to 1080.
     */
    public void getScreenWidth() {
        // 获取屏幕宽度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
        if (screenWidth < 1) {
            screenWidth = 1080;
        }
    }


    public void showAlbums() {
        gView = findViewById(R.id.list_photo);
        // New lists are created here before the adapters exist; from then on they must be changed
        // in place.
        data_photo = new ArrayList<Map<String, Object>>();
        data_video = new ArrayList<Map<String, Object>>();
        getData(0);
        getData(1);
        //相册封面图片绑定
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) && (view.getId() == R.id.item_album_photo_image)) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Gives three cells per row with 54 px of total spacing; at a width of 1080
                    // each cell is (1080 - 54) / 3 = 342 px tall.
                    layoutParams.height = (screenWidth - 54) / 3;
                    view.setLayoutParams(layoutParams);
                    if (data instanceof String) {
                        File file = new File((String) data);
                        byte[] tmp = Util.deCodeThumbnail(file, AlbumsActivity.this);
                        Bitmap bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
                        ((ImageView) view).setImageBitmap(bmp);
                        return true;
                    }
                }
                return false;
            }
        };

        // The five map keys line up by position with the five views in item_album.
        String[] from = new String[]{"image", "text", "num", "play", "status"};
        int[] to = new int[]{R.id.item_album_photo_image, R.id.item_album_photo_text, R.id.item_album_photo_num, R.id.item_album_play, R.id.item_album_hide};
        sim_adapter_photo = new SimpleAdapter(this, data_photo, R.layout.item_album, from, to);
        sim_adapter_photo.setViewBinder(viewBinder);
        sim_adapter_video = new SimpleAdapter(this, data_video, R.layout.item_album, from, to);
        sim_adapter_video.setViewBinder(viewBinder);

        grid_photo.setAdapter(sim_adapter_photo);
        grid_video.setAdapter(sim_adapter_video);

        // Opens VideoActivity or PhotoActivity depending on mode and passes the album id, row
        // position and name; the REQUEST_CODE_VIEW result later updates that row by position.
        AdapterView.OnItemClickListener openClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                if (mode == 1) {
                    intent = new Intent(AlbumsActivity.this, VideoActivity.class);
                } else {
                    intent = new Intent(AlbumsActivity.this, PhotoActivity.class);
                }
                Map<String, Object> map;
                if (mode == 1) {
                    map = data_video.get(position);
                } else {
                    map = data_photo.get(position);
                }
                intent.putExtra("id", Objects.requireNonNull(map.get("id")).toString());
                intent.putExtra("position", position);
                intent.putExtra("name", Objects.requireNonNull(map.get("text")).toString());

                startActivityForResult(intent, Util.REQUEST_CODE_VIEW);  //VIEW
            }
        };
        grid_photo.setOnItemClickListener(openClick);
        grid_video.setOnItemClickListener(openClick);

        // Stores the pressed position in selectItem before showing the menu, because renameAlbum
        // and delAlbum read it later instead of taking a parameter.
        AdapterView.OnItemLongClickListener delClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem = position;
                PopupMenu popupMenu = new PopupMenu(AlbumsActivity.this, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_album_rename) {
                            renameAlbum();
                            return true;
                        } else if (item.getItemId() == R.id.menu_album_del) {
                            delAlbum();
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();

                return true;
            }
        };
        grid_photo.setOnItemLongClickListener(delClick);
        grid_video.setOnItemLongClickListener(delClick);

    }

    /**
     * Index of the last long-pressed row in the list for the current mode.
     */
    int selectItem;

    /**
     * Opens AddAlbumActivity in edit mode; status is 1 exactly when the row has a hide icon, since
     * getData puts null there for albums that are not hidden.
     */
    public void renameAlbum() {
        Intent intent = new Intent(this, AddAlbumActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("edit", true);
        Map<String, Object> map;
        if (mode == 1) {
            map = data_video.get(selectItem);
        } else {
            map = data_photo.get(selectItem);
        }
        String name = Objects.requireNonNull(map.get("text")).toString();
        int status = map.get("status") == null ? 0 : 1;
        String aid = Objects.requireNonNull(map.get("id")).toString();
        intent.putExtra("name", name);
        intent.putExtra("status", status);
        intent.putExtra("aid", aid);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    /**
     * After confirmation, deletes the album on disk by id and removes its row; if the list is then
     * empty, a default album is created so the grid is not left blank.
     */
    public void delAlbum() {
        new AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("是否要删除选中的相册?其中所有图片或视频也将一起删除，且不可恢复.")
                .setIcon(android.R.drawable.ic_menu_help)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Map<String, Object>> data;
                        if (mode == 1) {
                            data = data_video;
                        } else {
                            data = data_photo;
                        }
                        String aid = Objects.requireNonNull(data.get(selectItem).get("id")).toString();
                        Util.deleteAlbum(AlbumsActivity.this, aid);
                        data.remove(selectItem);
                        mHandler.sendEmptyMessage(257);
                        if (data.size() < 1) {
                            addDefaultAlbum(mode);
                        }
                    }
                })
                .setNegativeButton("否", null)
                .show();

    }

    /**
     * type 0 lists photo albums and 1 video albums; any higher value (the memo page) returns
     * without touching either list.
     */
    public void getData(final int type) {
        if (type > 1) {
            return;
        }

        List<Map<String, Object>> data;
        if (type == 1) {
            data = data_video;
        } else {
            data = data_photo;
        }

        // Clearing the same list object keeps it bound to its adapter.
        data.clear();

        String path = Util.getAbsoluteBaseDir(this);
        File file = new File(path);
        // Album directories are those whose name ends with the type digit; for example, a
        // directory named "abc1" is a video album. listFiles returns null when the path is not a
        // readable directory, which leaves the list empty.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return pathname.getName().endsWith("" + type);
                }
                return false;
            }
        });
        if (files != null) {
            for (File f : files) {
                MyFileInfo info = Util.readFileInfo(f.getAbsolutePath() + "/album.adb");
                // A directory without a readable album.adb is not treated as an album.
                if (info == null) {
                    continue;
                }

                String albumName = info.getAlbum();
                int status = info.getStatus();
                // Hidden albums are skipped until an unlock sets Util.isShowHide, and hided
                // records that at least one was skipped.
                if (status == 1 && Util.isShowHide == false) {
                    hided = true;
                    continue;
                }

                String cover = Util.getAlbumCover(this, f.getName());
                Map<String, Object> map = new HashMap<>();
                // Without a cover file, the row shows the default photo or video drawable.
                if (cover == null) {
                    map.put("image", type == 1 ? R.drawable.album_video : R.drawable.album_photo);
                } else {
                    map.put("image", cover);
                }
                int albumSize = Util.getAlbumSize(this, f.getName());
                map.put("text", albumName);
                map.put("id", f.getName());
                map.put("num", albumSize);
                map.put("play", type == 1 ? R.drawable.video_play : null);
                map.put("status", status == 1 ? R.drawable.hide : null);
                data.add(map);
            }
        }

        // An empty result, including the case where every album is hidden, starts asynchronous
        // creation of a default album.
        if (data.isEmpty()) {
            addDefaultAlbum(type);
        }
    }


    /**
     * The parameter mode shadows the field, so the album type chosen by the caller is used even if
     * the user switches tabs during the 500 ms delay.
     */
    public void addDefaultAlbum(final int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    String id = Util.addAlbum(AlbumsActivity.this, mode == 1 ? "我的视频" : "我的图片", mode, 0);

                    // Util.addAlbum returns "-1" when an album of that name already exists and "0"
                    // on other failures; both are reported through toastText and message 263.
                    if (id.equals("-1")) {
                        toastText = "创建失败,已存在同名相册";
                        mHandler.sendEmptyMessage(263);
                    } else if (id.equals("0")) {
                        toastText = "创建默认相册失败";
                        mHandler.sendEmptyMessage(263);
                    } else {
                        final Map<String, Object> map = new HashMap<>();

                        map.put("image", mode == 1 ? R.drawable.album_video : R.drawable.album_photo);
                        map.put("text", mode == 1 ? "我的视频" : "我的图片");
                        map.put("id", id);
                        map.put("play", mode == 1 ? R.drawable.video_play : null);
                        map.put("status", null);

                        // The grids read these lists on the UI thread, so the row is added there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mode == 1) {
                                    data_video.add(map);
                                } else {
                                    data_photo.add(map);
                                }
                            }
                        });
                        // This message is queued after the row added above, so the handler then
                        // rescans both lists from disk; createTxt and syncAlbum keep running on
                        // this worker thread.
                        mHandler.sendEmptyMessage(264);
                        Util.createTxt(AlbumsActivity.this);
                        Util.syncAlbum(AlbumsActivity.this);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // If the sleep is interrupted, no album is created and the handler only
                    // refreshes the visible adapter.
                    mHandler.sendEmptyMessage(257);
                }
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only successful results are handled; every result is still passed to super afterwards.
        if (resultCode == RESULT_OK) {
            // REQUEST_CODE_VIEW is shared by the album viewers, settings and cloud screens; a
            // result without an id or with a negative position triggers a full reload of the
            // current list.
            if (requestCode == Util.REQUEST_CODE_VIEW) {
                if (data != null) {
                    String id = data.getStringExtra("id");
                    int position = data.getIntExtra("position", 0);
                    if (id == null || id.equals("") || position <= -1) {
                        getData(mode);
                        mHandler.sendEmptyMessage(257);
                    } else {
                        // Only the returned row's cover and count are refreshed, addressed by the
                        // position sent back from the viewer.
                        String finalCover = Util.getAlbumCover(this, id);
                        List<Map<String, Object>> albums;
                        if (mode == 1) {
                            albums = data_video;
                        } else {
                            albums = data_photo;
                        }
                        if (finalCover == null) {
                            albums.get(position).put("image", mode == 1 ? R.drawable.album_video : R.drawable.album_photo);
                        } else {
                            albums.get(position).put("image", finalCover);
                        }
                        int num = Util.getAlbumSize(this, id);
                        albums.get(position).put("num", num);
                        mHandler.sendEmptyMessage(257);

                        //相册视频封面服务端同步
                        if (!Util.notSyncCover) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String userEmail = Util.getUserEmail(AlbumsActivity.this);
                                    if (!userEmail.equals("")) {
                                        String result = null;
                                        Upload upload = new Upload();
                                        try {
                                            String url_post = Util.URL_UPLOAD_ALBUM + "?id=" + id + "&email=" + userEmail + "&quantity=" + num;
                                            result = upload.uploadFile(url_post, finalCover, (new File(finalCover)).getName());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        new ResultData(result);
                                    }
                                }
                            }).start();
                        }
                    }
                } else {
                    getData(mode);
                    mHandler.sendEmptyMessage(257);
                }
            } else if (requestCode == REQUEST_CODE_ADD) {
                getData(mode);
                mHandler.sendEmptyMessage(257);
            } else if (requestCode == REQUEST_CODE_UNLOCK1) {
                // RESULT_OK from the password or default check reveals hidden albums.
                unLock();
            }else if (requestCode == REQUEST_CODE_CONTACT) {
                Log.e("权限申请返回","");
                //重新刷新
                mHandler.sendEmptyMessage(264);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts album creation for the current mode; the button is hidden on the memo page, so mode
     * is 0 or 1 here.
     */
    public void onAddAlbum(View v) {
        Intent intent = new Intent(this, AddAlbumActivity.class);
        intent.putExtra("mode", mode);
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    /**
     * Shares REQUEST_CODE_VIEW, so a RESULT_OK return from settings goes through the viewer branch
     * of onActivityResult.
     */
    public void onSet(View v) {
        startActivityForResult(new Intent(this, SettingActivity.class), Util.REQUEST_CODE_VIEW);
    }

    /**
     * Posts a getLoginInfo form with email, device id and version code to URL_USER on a worker
     * thread, then applies the response to Util fields and posts handler messages for UI changes.
     */
    public void update() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> datas = new ArrayList<NameValuePair>();
                datas.add(new NameValuePair("mode", "getLoginInfo"));
                datas.add(new NameValuePair("email", Util.getUserEmail(AlbumsActivity.this)));
                datas.add(new NameValuePair("device", Util.getDeviceId(AlbumsActivity.this)));
                datas.add(new NameValuePair("fake", "1"));
                datas.add(new NameValuePair("ver", Util.getVersionCode(AlbumsActivity.this) + ""));
                String result = Util.http_post(Util.URL_USER, datas);

                ResultData rd = new ResultData(result);
                if (rd.code == ResultData.RESULT_CODE_OK) {
                    //需显示更新
                    if (Util.getIsUpdate(AlbumsActivity.this)) {
                        // An update dialog is requested only while updates are allowed and the
                        // server's ver_code is higher than the installed version code.
                        if (rd.getIntData("ver_code") > Util.getVersionCode(AlbumsActivity.this)) {
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("ver", rd.getData("ver"));
                            bundle.putString("spec", rd.getData("spec"));
                            bundle.putString("url", rd.getData("url"));
                            message.setData(bundle);
                            message.what = 258;
                            mHandler.sendMessage(message);
                        }
                    }

                    // The limit -1 keeps trailing empty strings, so "F1,F2," becomes ["F1", "F2",
                    // ""].
                    Util.mode_hasList = rd.getData("mode_has").split(",", -1);
                    Util.mode_server = rd.getJsonArrData("mode");

                    // Util.checkModes runs on the new lists before this activity reads
                    // Util.mode_fun to set has_f1.
                    Util.checkModes();
                    checkModes();

                    // Written on this worker thread; handler case 262 reads it on the UI thread.
                    cloud_msg = rd.getData("cloud_msg");
                    Util.isVip = rd.getIntData("isVip") == 1;
                    Util.freeExif = rd.getIntData("free_exif") == 1;
                    Util.url_upload = rd.getData("url_upload");

                    // Only a positive server value replaces the limit, so 0 or a missing value
                    // keeps the previous one.
                    if (rd.getIntData("size_limit") > 0) {
                        Util.size_limit = rd.getIntData("size_limit");
                    }

                    Util.setAutoBackup(AlbumsActivity.this, rd.getData("cloud_auto_backup").equals("1"), false);
                    Util.notSyncCover = rd.getData("cloud_not_sync_cover").equals("1");

                    Log.d("isBack", Util.isAutoBackup(AlbumsActivity.this) + " - " + rd.getData("cloud_auto_backup"));
                    Log.d("isNotSync", Util.notSyncCover + " - " + rd.getData("cloud_not_sync_cover"));

                    // A server cloud message takes priority; failing that, non-VIP users get
                    // free_msg and free_link, and a VIP user with no message sees no bar.
                    if (!cloud_msg.equals("")) {
                        mHandler.sendEmptyMessage(262);
                    } else {
                        if (!Util.isVip) {
                            cloud_msg = rd.getData("free_msg");
                            cloud_link = rd.getData("free_link");
                            mHandler.sendEmptyMessage(262);
                        }
                    }

                    // A status of "4" or "44" marks the account locked and shows the blocking
                    // dialog.
                    String status = rd.getData("status");
                    if (status.equals("4") || status.equals("44")) {
                        Util.locking = true;
                        mHandler.sendEmptyMessage(260);

                    }
                } else {
                    // Of the failure codes, only the re-login code is acted on; other failures
                    // leave the screen as it is.
                    if (rd.code == ResultData.RESULT_CODE_RE_LOGIN) {//无授权
                        mHandler.sendEmptyMessage(265);
                    }
                }
            }
        }).start();
    }

    /**
     * Puts the last-login line back in place of the message bar and records app_tips_vip as "1" in
     * user config.
     */
    public void hideSpanMsg(View v) {
        layout_cloud_msg.setVisibility(View.GONE);
        layout_last_login.setVisibility(View.VISIBLE);
        Util.setUserConfig(this, "app_tips_vip", "1");
    }

    /**
     * Shows the toast at most once: app_tips_scr is set to "1" the first time Util.isNoScr reports
     * true.
     */
    public void showMsg() {
        if (!Util.getUserConfig(this, "app_tips_scr", "0").equals("1")) {
            if (Util.isNoScr(this)) {
                Util.setUserConfig(this, "app_tips_scr", "1");
                Toast.makeText(this, "已开启禁止截屏、录屏功能", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Styles the checked tab white and bold and the others subtitle-colored and normal; with
     * isChange true, it also reloads the list for album modes 0 and 1.
     */
    public void changeBtn(boolean isChange) {
        if (mode == 1) {
            btn_photo.setTextColor(getColor(R.color.colorSubtitle));
            btn_text.setTextColor(getColor(R.color.colorSubtitle));
            btn_video.setTextColor(getColor(android.R.color.white));
            btn_video.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            btn_photo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_video.setChecked(true);
            btn_photo.setChecked(false);
            btn_text.setChecked(false);
        } else if (mode == 2) {
            btn_text.setTextColor(getColor(android.R.color.white));
            btn_photo.setTextColor(getColor(R.color.colorSubtitle));
            btn_video.setTextColor(getColor(R.color.colorSubtitle));

            btn_text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            btn_photo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_video.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_video.setChecked(false);
            btn_photo.setChecked(false);
            btn_text.setChecked(true);
        } else {
            btn_photo.setTextColor(getColor(android.R.color.white));
            btn_video.setTextColor(getColor(R.color.colorSubtitle));
            btn_text.setTextColor(getColor(R.color.colorSubtitle));
            btn_photo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            btn_video.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            btn_text.setChecked(false);
            btn_video.setChecked(false);
            btn_photo.setChecked(true);
        }

        if (isChange) {
            if (mode < 2) {
                getData(mode);
                mHandler.sendEmptyMessage(257);
            }
        }
    }

    /**
     * Set by checkModes only after update() gets a good response; until then it is false, so taps
     * on the logo do nothing.
     */
    boolean has_f1;

    /**
     * logoType 0 does nothing; 1 opens CheckDefaultActivity when the login mode is 2, otherwise
     * the password check; 2 starts the biometric prompt.
     */
    public void onUnlockStatus() {
        if (!has_f1) {
            return;
        }

        if (logoType == 1) {
            if (Util.getUserLoginMode(this) == 2) {
                startActivityForResult(new Intent(AlbumsActivity.this, CheckDefaultActivity.class), REQUEST_CODE_UNLOCK1);
            } else {
                checkUnlockPass();
            }
        } else if (logoType == 2) {
            startBiometric();
        }
    }

    /**
     * Takes the enabled flag of the first Util.mode_fun entry whose ID is "F1"; with no such
     * entry, has_f1 keeps its previous value.
     */
    public void checkModes() {
        for (int i = 0; i < Util.mode_fun.length; i++) {
            if (Util.mode_fun[i].getID().equals("F1")) {
                has_f1 = Util.mode_fun[i].isEnable();
                break;
            }
        }
    }

    //解锁成功
    public void unLock() {
        Util.isShowHide = true;
        mHandler.sendEmptyMessage(264);
    }

    /**
     * Does nothing while hidden albums are already shown; otherwise opens UserLoginActivity in
     * check mode, whose RESULT_OK leads to unLock through REQUEST_CODE_UNLOCK1.
     */
    public void checkUnlockPass() {
        if (Util.isShowHide) {
            return;
        }
        Intent intent = new Intent(AlbumsActivity.this, UserLoginActivity.class);
        intent.putExtra("checkMode", true);
        startActivityForResult(intent, REQUEST_CODE_UNLOCK1);
    }

    public void startBiometric() {
        // Runs only when biometrics are enabled and hidden albums are still hidden; success
        // unlocks, "use password" falls back to checkUnlockPass, and failure, error or cancel
        // leave the state unchanged.
        if (isFingerprints) {
            if (!Util.isShowHide) {
                mManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
                    @Override
                    public void onUsePassword() {
                        checkUnlockPass();
                    }

                    @Override
                    public void onSucceeded() {
                        unLock();
                    }

                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onError(int code, String reason) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }


    /**
     * Shares REQUEST_CODE_VIEW with the viewers, so a RESULT_OK return goes through that branch of
     * onActivityResult.
     */
    public void onCloud(View v) {
        startActivityForResult(new Intent(this, CloudActivity.class), Util.REQUEST_CODE_VIEW);
    }

    /**
     * cloud_link comes from the server's free_link; an empty value or "vip" opens VipActivity,
     * each other known keyword opens its screen, and an unknown keyword does nothing.
     */
    public void onPay(View v) {
        if (cloud_link.equals("")) {
            startActivity(new Intent(this, VipActivity.class));
        } else {
            switch (cloud_link) {
                case "vip":
                    startActivity(new Intent(this, VipActivity.class));
                    break;
                case "keySet":
                    startActivityForResult(new Intent(this, KeySettingActivity.class), Util.REQUEST_CODE_LAUNCHER);
                    break;
                case "cloud":
                    startActivityForResult(new Intent(this, CloudActivity.class), Util.REQUEST_CODE_VIEW);
                    break;
                case "set":
                    startActivityForResult(new Intent(this, SettingActivity.class), Util.REQUEST_CODE_VIEW);
                    break;
                case "addAlbum":
                    Intent intent = new Intent(this, AddAlbumActivity.class);
                    intent.putExtra("mode", mode);
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                    break;
                case "openPage":
                    startActivity(new Intent(this, OpeningSetActivity.class));
                    break;
            }
        }

    }

    /**
     * Opens key settings with REQUEST_CODE_LAUNCHER, the same code the "keySet" link in onPay
     * uses; onActivityResult has no branch for that code.
     */
    public void onIconSet(View v) {
        startActivityForResult(new Intent(this, KeySettingActivity.class), Util.REQUEST_CODE_LAUNCHER);
    }


    //解绑云服务
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the connection is released even if it was never delivered.
        unbindService(conn);
    }

}
