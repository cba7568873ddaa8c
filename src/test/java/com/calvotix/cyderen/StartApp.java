/*
 * Boots the app from whatever the manifest names as launcher and reports its first screen on
 * standard output. The launcher class is resolved by name from the package manager's launch
 * intent, so nothing here is fixed to one activity. After setup the main looper is drained, then
 * printTexts walks the decor view depth first and skips hidden subtrees. Native graphics mode lets
 * root.draw render real pixels into the bitmap.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (application from the manifest, then the launcher activity),
 * prints the texts of the first screen and saves its screenshot to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, which
        // stops the run before any output.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible, so its
        // window is attached and laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Draining the main looper runs work that startup posted to the main thread, so the texts
        // and screenshot show the settled screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " — " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws if the width or height is zero, so this relies on setup having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist there.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children, so only text
        // a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with no text, such as unlabeled buttons, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
