/*
 * Process-wide crash handler kept as a single instance. On an uncaught exception it renders the
 * stack trace to text, copies it to the clipboard and uploads it on a new thread, along with
 * device model, OS version, app version and a six-character hash. Then it closes every activity
 * through ActivityManager. A trace identical to the last one reported is only logged before
 * System.exit(0).
 */
package com.fentelix.safebox;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ZKUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {   
    /**
     * Each getInstance call replaces this context, so the handler uses whichever context was
     * passed last.
     */
    private static Context mContext; 
    String errorLog="";
    // 单例模式，保证只有一个ZKUncaughtExceptionHandler实例   
    private static ZKUncaughtExceptionHandler INSTANCE;   
       
    private ZKUncaughtExceptionHandler() {
    	
    }
       
    public static ZKUncaughtExceptionHandler getInstance(Context context) {   
        mContext = context;  
        // The instance is created on the first call, and later calls return the same one.
        if(INSTANCE == null)   
        {  
            INSTANCE = new ZKUncaughtExceptionHandler();
        }   
        return INSTANCE;   
    }
    
    @Override   
    public void uncaughtException(Thread thread, Throwable ex) {   
        try {   
            StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
            ex.printStackTrace();
			// errorLog holds the last trace handled, so an identical repeat skips the clipboard
			// and the upload.
			if (this.errorLog.equals(writer.toString())){
				Log.e("errlog","已提交过");
				System.exit(0);
			}else {
				this.errorLog=writer.toString();
				ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE); // 获取系统剪贴板
				cm.setText(errorLog);

				String version = Util.getVersion(mContext)+"("+Util.getVersionCode(mContext)+")";
				// The hash is the first six characters of Util.stringToMD5 applied to the trace
				// followed by the version string.
				String md5 = Util.stringToMD5(errorLog+version).substring(0,6);
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new NameValuePair("log", errorLog));
				params.add(new NameValuePair("model", Util.getModel()));
				params.add(new NameValuePair("osVer", Build.VERSION.RELEASE));
				params.add(new NameValuePair("type", "SAFE_BOX"));
				params.add(new NameValuePair("ver", version));
				params.add(new NameValuePair("user", "c"));
				params.add(new NameValuePair("md5", md5));
				// The exit call runs only after http_post returns, so the activities stay open
				// until the upload finishes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String r = Util.http_post("http://errors.example/safe_err.php",params);
						Log.e("http",r);
						ActivityManager.getInstance().exit();
					}
				}).start();
			}
        }   
        catch (Exception e) {   
            e.printStackTrace();   
            // If anything in the reporting fails, the activities are closed without an upload.
            ActivityManager.getInstance().exit();
        }
	}

}
