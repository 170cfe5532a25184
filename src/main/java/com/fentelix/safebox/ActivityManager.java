package com.fentelix.safebox;

import android.app.Activity;
import android.os.Process;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry of the app's open activities, used to close them all and end the process
 * ("exit the app"). Activities are held weakly and dropped once finished or collected,
 * since nothing unregisters them. exit() may be called from any thread.
 */
public class ActivityManager {

    private static final ActivityManager INSTANCE = new ActivityManager();

    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        if (activity == null) return;
        synchronized (activities) {
            Iterator<WeakReference<Activity>> it = activities.iterator();
            while (it.hasNext()) {
                Activity a = it.next().get();
                // 清理已回收、已销毁或正在结束的页面，避免泄漏
                if (a == null || a == activity || a.isFinishing() || a.isDestroyed()) {
                    it.remove();
                }
            }
            activities.add(new WeakReference<Activity>(activity));
        }
        //禁止截屏、录屏
        if (Util.isNoScr(activity)) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Finishes every registered activity that is still open, then kills the app's process.
     */
    public void exit() {
        List<Activity> list = new ArrayList<Activity>();
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity a = ref.get();
                if (a != null) list.add(a);
            }
            activities.clear();
        }
        for (Activity a : list) {
            try {
                if (!a.isFinishing()) a.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Process.killProcess(Process.myPid());
    }
}
