/*
 * Sets an app-wide handler for uncaught exceptions. Through a foreground/background listener, it
 * also calls exit on the ActivityManager instance whenever the app goes to the background while
 * Util.isLogin is true.
 */
package com.fentelix.safebox;

import android.app.Application;

public class CustomApplication extends Application {
    private ZKUncaughtExceptionHandler mUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mUncaughtExceptionHandler = ZKUncaughtExceptionHandler.getInstance(
                getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        new AppFrontBackHelper().register(this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
            }
            @Override
            public void onBack() {
                //应用进入后台，判断用户是否登录了
                if(Util.isLogin) {
                    ActivityManager.getInstance().exit();
                }
            }
        });
    }
}
