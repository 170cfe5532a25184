/*
 * Plays the video file named by the "path" intent extra full screen, with the screen kept on, in a
 * VideoView fitted with a MediaController. initVideo reads a full-screen thumbnail to learn the
 * frame size and requests landscape for frames wider than tall. A worker thread then posts that
 * size to mHandler, which calls changeVideoSize on the UI thread to fit the view to the screen.
 * playedMode, read from config, picks what the completion listener does. onStop stops playback and
 * deletes the played file.
 */
package com.fentelix.safebox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity {
	public VideoView mVideoView;
	MediaController mc;
	String path;
	public RelativeLayout mParent;
	//0:播放结束后显示控制条 1:循环播放，2:停止播放
	int playedMode=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
            	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_video_play);
		// Registration comes before the lock check, so even an activity that finishes at once here
		// has been added to ActivityManager.
		ActivityManager.getInstance().addActivity(this);
		if(Util.locking){
			finish();
			return;
		}
		mParent = findViewById(R.id.play_parent);
		
		mVideoView = findViewById(R.id.videoView);
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, final int what, final int extra) {
				new AlertDialog.Builder(VideoPlayActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("播放失败")
						.setMessage("请尝试导出后播放("+what+" "+extra+")")
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();

				return true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (playedMode == 1) {
					// After setLooping(true) the player repeats by itself, so this listener does
					// not fire again for later loops.
					mp.start();
					mp.setLooping(true);
				}else if (playedMode==2){
					setResult(4097);
					finish();
				}else {
					// 600000 ms keeps the controller visible for ten minutes after the end.
					mc.show(600000);
				}
			}
		});
		// This is read before initVideo starts playback, so the completion listener always sees
		// the configured mode; the default "0" applies when nothing is stored.
		playedMode = Integer.parseInt(Util.getConfig(this,"video_played","0"));

        mc = new MediaController(this);
		
		path = getIntent().getStringExtra("path");
        // With no path, initVideo is skipped and the view never gets a source.
        if (path == null) {
            Toast.makeText(this, "路径错误", Toast.LENGTH_LONG).show();
            finish();
        }else{
        	initVideo(path);
        }
    }
	
	private void initVideo(String videopath) {

		final boolean isLandscape;
		// The thumbnail is null when no frame can be read; then the orientation stays as it is and
		// the view keeps its layout size.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videopath,MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		if (bitmap != null) {
			final int mWidth = bitmap.getWidth();
			final int mHeight = bitmap.getHeight();
			if (mHeight < mWidth) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				isLandscape=true;
			}else {
				isLandscape=false;
			}
			// When landscape was requested, the size message waits 500 ms, giving the rotation
			// time before changeVideoSize reads the screen metrics.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (isLandscape){
							Thread.sleep(500);
						}
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt("width", mWidth);
						bundle.putInt("height", mHeight);
						message.setData(bundle);
						message.what = 257;
						VideoPlayActivity.this.mHandler.sendMessage(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
		mVideoView.setMediaController(mc);
		mVideoView.setVideoPath(videopath);
        mVideoView.start();
    }
	/**
	 * This handler is built during construction on the main thread, so message 257 from the worker
	 * runs changeVideoSize on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==257){
				Bundle bundle=msg.getData();
				changeVideoSize(bundle.getInt("width"),bundle.getInt("height"));
			}
		}
	};
	/**
	 * Example: a 2160x1080 video on a 1080x1920 screen gives scale = max(2.0, 0.5625) = 2.0, so
	 * the view becomes 1080x540, centred vertically; ceil rounds fractional sizes up. If there are
	 * no usable screen metrics, the layout is left unchanged.
	 */
	public void changeVideoSize(int mWidth,int mHeight){
		int[] results=getScreenSize();
		if (results==null){
			return;
		}

		int sWidth=results[0];
		int sHeight=results[1];
		// 取较大的缩放比例，使视频完整显示在屏幕内
		float scale = Math.max(mWidth/(float)sWidth, mHeight/(float)sHeight);
		float changeWidth = (float) Math.ceil(mWidth/scale);
		float changeHeight = (float) Math.ceil(mHeight/scale);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)changeWidth,(int)changeHeight);
		lp.addRule(RelativeLayout.CENTER_VERTICAL,mParent.getId());
		mVideoView.setLayoutParams(lp);
	}
	/**
	 * Returns {width, height} in pixels of the default display, or null if there is no
	 * WindowManager or either side is not positive.
	 */
	public int[] getScreenSize(){
		WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		if (wm!=null){
			wm.getDefaultDisplay().getMetrics(dm);
			int sWidth=dm.widthPixels;
			int sHeight=dm.heightPixels;
			
			if (sWidth>0&&sHeight>0){
				return new int[]{sWidth, sHeight};
			}
		}
		return null;
	}
	
	@Override
	protected void onStop(){
		// This runs on every stop, including going to the background, so the file is gone
		// afterwards.
		mVideoView.stopPlayback();
		//删除播放的文件
		new File(path).delete();
		super.onStop();
	}
}
