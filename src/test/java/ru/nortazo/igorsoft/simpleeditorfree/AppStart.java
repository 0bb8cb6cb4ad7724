/*
 * Launches the app's first activity under Robolectric against a storage folder, lets the main
 * looper run for about two seconds, then reads back what a user would see. The toolbar title, the
 * visible open-file status, the first ten editor lines and the title of any showing alert go to
 * standard output. The decor view, with any dialog drawn over it, is then rendered at 1080 by
 * 1920. System properties app.storage and app.png choose the folder and the image path.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android would (README: "Start the app"): the manifest's
 * launcher intent, or ACTION_VIEW on the file named by -Dapp.file; runs it to resumed, prints what
 * the screen shows and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("app.storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        // Storage is set up before the activity is built, so the app finds mounted storage and
        // reset static state from its first call.
        AppTestSupport.useStorage(storage);

        Context context = RuntimeEnvironment.getApplication();
        String file = System.getProperty("app.file", "");
        Intent intent;
        if (file.isEmpty()) {
            // The launcher intent comes from the manifest, so the activity started is whichever
            // one the manifest marks as launcher.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
            // An explicit component is needed because the class to build is read from the intent's
            // component just below.
            intent.setClassName(context, MainActivity.class.getName());
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Twenty rounds of a 100 ms sleep and an idle give background threads time to post their
        // results, which each idle then runs.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbarActivityMain);
        TextView status = activity.findViewById(R.id.labelOpenFile);
        TextView editor = activity.findViewById(R.id.editText);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Status: " + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        // The limit of -1 keeps trailing empty strings, so a text ending in a newline still shows
        // its final empty line.
        String[] lines = editor.getText().toString().split("\n", -1);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            TextView dialogTitle = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + (dialogTitle != null ? dialogTitle.getText() : ""));
        }
        System.out.println("Editor:");
        for (int i = 0; i < Math.min(10, lines.length); i++) {
            System.out.println("  " + lines[i]);
        }

        View window = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at a fixed 1080 by 1920, so the image has a
        // known size whatever the test device's configuration.
        int width = 1080;
        int height = 1920;
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialogShown) {
            View dialogWindow = dialog.getWindow().getDecorView();
            // The dialog gets 90% of the width and at most the full height. It is then shifted 5%
            // from the left and centred vertically; for a 600 px tall dialog the shift is (54,
            // 660).
            dialogWindow.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogWindow.layout(0, 0, dialogWindow.getMeasuredWidth(), dialogWindow.getMeasuredHeight());
            canvas.translate(width / 20f, (height - dialogWindow.getMeasuredHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        File png = new File(System.getProperty("app.png", "target/app-start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
