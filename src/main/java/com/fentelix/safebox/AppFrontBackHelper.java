/*
 * Turns activity lifecycle callbacks into app-level onFront and onBack events. register() stores
 * the listener and hooks the callback object into the Application. onActivityStarted raises the
 * started count and fires onFront when it reaches 1. onActivityStopped lowers the count and fires
 * onBack when it reaches 0. A stop caused by a configuration change instead adds to
 * changingConfigurations, and the next start uses that up without firing onFront.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app comes to the foreground or goes to the background, by counting the
 * started activities. An activity stopped for a configuration change (rotation) is being
 * recreated and does not count as leaving the app.
 */
public class AppFrontBackHelper {

    private OnAppStatusListener mOnAppStatusListener;
    private int activityStartCount = 0;
    //因配置变更(旋转屏幕)而停止的页面数，重建后启动时不再算作回到前台
    private int changingConfigurations = 0;

    /**
     * The listener is replaced on every call; the callbacks count only activities started after
     * this registration.
     */
    public void register(Application application, OnAppStatusListener listener) {
        mOnAppStatusListener = listener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Rotation trace: count 1 → stop gives count 0 and changing 1, with no onBack → the
            // recreated activity's start gives changing 0 and count 1, with no onFront.
            if (changingConfigurations > 0) {
                // 旋转后重建的页面，应用一直在前台
                changingConfigurations--;
                activityStartCount++;
                return;
            }
            activityStartCount++;
            if (activityStartCount == 1) {
                if (mOnAppStatusListener != null) mOnAppStatusListener.onFront();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop with no counted start (an activity started before register) would otherwise
            // push the count below zero.
            if (activityStartCount > 0) activityStartCount--;
            if (activity.isChangingConfigurations()) {
                changingConfigurations++;
                return;
            }
            // While a recreated activity is still pending, reaching zero is not treated as leaving
            // the app.
            if (activityStartCount == 0 && changingConfigurations == 0) {
                if (mOnAppStatusListener != null) mOnAppStatusListener.onBack();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }
}
