/*
 * Runs as a JUnit test but serves as a command-line tool. It starts the local test server and
 * builds either the launcher activity or the one named by the activity property, with extras and
 * preferences parsed from system properties. After a wall-clock wait it can open the drawer, tap
 * views by id and follow to the activity they started. It then prints the visible texts of the
 * screen and of any open dialog, and saves each as a PNG under target. Every pause uses the wait
 * property, 3000 ms by default.
 */
package ru.elrelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the launcher activity, or -Dactivity=ui.activity.X with
 * -Dextras=key=value,key=int:N,key=bool:true, against the stand-in server; prints the visible
 * text of the screen and of a dialog, and saves target/start-X.png. -Ddrawer=open opens the drawer,
 * -Dclick=id,... taps views, -Dfollow=true goes on to the activity they started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // An empty activity property falls back to the package's launch intent. Otherwise the
        // value is a class name relative to the app package, such as ui.activity.Main.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(context, Class.forName("ru.elrelix.app." + name));
        // Each entry is split at its first '=', so a value may itself contain '='. Entries without
        // '=' are skipped, including the empty default. For example "id=9,ep=int:3" puts the
        // string "9" and the int 3.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else intent.putExtra(key, value);
        }
        // -Dprefs=key=value,...: the app's settings before the start (night_mode=bool:true, acc_user=7, ...)
        android.content.SharedPreferences.Editor prefs = TestSupport.prefs().edit();
        // Same format as the extras, but only bool: has a type. Every other value, numbers
        // included, is stored as a string.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (!pref.contains("=")) continue;
            String key = pref.substring(0, pref.indexOf('=')), value = pref.substring(pref.indexOf('=') + 1);
            if (value.startsWith("bool:")) prefs.putBoolean(key, Boolean.parseBoolean(value.substring(5)));
            else prefs.putString(key, value);
        }
        // commit writes synchronously, so the activity reads these values when it starts.
        prefs.commit();
        // The class comes from the intent's component, so the launch-intent path and the named
        // path build the same way.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        if ("open".equals(System.getProperty("drawer"))) TestSupport.openDrawer(activity);
        // -Dclick=id,id,...: taps each view (the latest open dialog first; android:id/x for the framework's)
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            Dialog shown = ShadowDialog.getLatestDialog();
            // A dialog that is still showing takes the taps; otherwise they go to the activity's
            // window.
            View root = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView();
            // getIdentifier accepts a plain name for the app's own ids and the "android:id/x" form
            // for the framework's.
            root.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
            long until = System.currentTimeMillis() + Long.getLong("wait", 3000);
            TestSupport.idleUntil(() -> System.currentTimeMillis() > until);
        }
        // -Dfollow=true: the activity this one started becomes the screen (streams play as long media)
        Intent started = Boolean.getBoolean("follow") ? shadowOf(activity).getNextStartedActivity() : null;
        if (started != null) {
            // Gives every media source a duration of 1500000 ms and no preparation delay, so
            // players see a long stream.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500000, 0));
            activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            long until = System.currentTimeMillis() + Long.getLong("wait", 3000);
            TestSupport.idleUntil(() -> System.currentTimeMillis() > until);
        }
        String label = activity.getClass().getSimpleName();
        System.out.println("== screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), label);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), label + "-dialog");
        }
        // Only the next started activity is printed; it is not built.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started next: " + next);
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint, so empty input fields still print what they
            // ask for.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View view, String label) throws Exception {
        // A view that was never laid out has no size, and creating a zero-sized bitmap would
        // throw, so nothing is saved.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + label + ".png");
        // Creates the target directory when the tool runs before it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getPath());
    }
}
