/*
 * Stand-in for the phone that hosts the app: Robolectric. It starts the install server stand-in,
 * points the app at it, starts the app from its manifest, prints what the screen shows and saves
 * a picture of it as target/screen.png. Run by the README's start command. See README.md.
 */
package com.miviza.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miviza.v2programmer.help.Constants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints the texts of the shown views, an empty field's hint in brackets. */
    public static void printScreen(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printScreen(((ViewGroup) view).getChildAt(i));
        }
    }

    public static void savePicture(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Phone {
        @Test
        public void start() throws Exception {
            Constants.BASE_URL = InstallServer.shared().url();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            shadowOf(getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            printScreen(screen);
            savePicture(screen, "target/screen.png");
            System.out.println("Screen saved as target/screen.png");
        }
    }
}
