/*
 * Finds the app's launcher activity through the package manager, starts it with that same launcher
 * intent under Robolectric and reports the first screen: the text of every visible TextView in the
 * window's view tree, then a PNG of the window. A dialog still showing after start-up is printed
 * and saved the same way, in its own file.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: with the server stand-in running, opens the app under Robolectric as a launcher
 * does, prints what the first screen shows and saves a screenshot under target/.
 * Run with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only this package's launcher entries are returned; get(0) takes the first and throws if
        // there is none.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // targetActivity is set only when the entry is an activity-alias, whose name is not a
        // loadable class, so name is the fallback for a plain activity.
        String target = found.get(0).activityInfo.targetActivity;
        if (target == null) target = found.get(0).activityInfo.name;
        System.out.println("Launcher: " + found.get(0).activityInfo.name + " -> " + target);
        Class<? extends Activity> cls = Class.forName(target).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Runs work that onCreate and onResume posted to the main thread, so the screen is read
        // after it.
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "start-dialog.png");
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped with all its children, so hidden text is never
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void save(View v, String name) throws Exception {
        // createBitmap throws on a zero width or height, which a view that was never laid out has;
        // the floor of 1 still yields an image.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // A path relative to the working directory; the target folder must already exist or the
        // stream fails.
        File out = new File("target", name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
