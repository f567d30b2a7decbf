/*
 * Entry activity that installs crash reporting and then checks the app signature before anything
 * else. A failed check leaves the user on a dialog that cannot be dismissed. A passing check loads
 * preferences and, on Android 6.0 and later, asks for storage write permission before routing.
 * startApp sends the user to Login when no login is saved and the skip flag is unset, otherwise to
 * Main, and then finishes this activity. Every permission outcome, granted or not, still ends in
 * startApp.
 */
package ru.elrelix.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.activity.Login;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.util.ActivityOnCrash;

public class Splash extends Activity {

    private Intent intent;
    private SharedPreferences sp;
    private String dblogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Install CrashActivity
        ActivityOnCrash.install(this);

        // The guard keeps a later launch of this activity from initialising Fabric a second time.
        if (!Fabric.isInitialized())
            Fabric.with(this, new Crashlytics());

        // A modified (re-signed) build gets a blocking warning dialog instead of the app
        Boolean isValidPK = Helper.isValidSignature(this);
        // On failure sp is never set, so startApp must not run in this branch; it would
        // dereference null.
        if (!isValidPK) {
            dialog();
        } else {
            // Start app
            sp = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestNecessaryPermissions();
            } else {
                startApp();
            }
        }
    }

    private void dialog() {
        new AlertDialog.Builder(this)
                .setTitle("Ошибка безопасности")
                .setMessage("Похоже, вы используете модифицированную версию приложения. Рекомендуем загрузить приложение с официального сайта.")
                .setPositiveButton("Перейти на сайт", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "http://service.example/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        // Reopens the dialog after launching the browser, because a button click
                        // dismisses it. With cancel disabled, the user cannot get past it.
                        dialog();
                    }
                }).setCancelable(false)
                .show();
    }

    public void startApp() {

        // The empty default means a missing key counts as not logged in.
        dblogin = sp.getString("acc_login", "");
        Boolean authSkip = sp.getBoolean("skip_auth", false);
        // Login is shown only when both conditions hold: no stored login and no earlier choice to
        // skip auth.
        if (dblogin.equals("") && !authSkip) {
            intent = new Intent(this, Login.class);
        } else {
            intent = new Intent(this, Main.class);
        }

        startActivity(intent);
        // Finishing here removes the splash, so Back from the next screen does not return to it.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestNecessaryPermissions() {
        int storage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // 110 is the request code checked in onRequestPermissionsResult; changing one requires
            // changing the other.
            requestPermissions(permissions, 110);
        } else {
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 110) {
            // Only one permission is requested, so exactly one result is expected. An empty array,
            // as when the request is interrupted, falls through to the dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startApp();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Необходимы разрешения")
                        .setMessage("Для нормальной работы приложения необходимо разрешение доступа к файловой системе.")
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startApp();
                            }
                        })
                        .setNegativeButton("Настройки", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // startApp runs first and finishes this activity; the settings
                                // screen is then opened right after through the same activity
                                // reference.
                                startApp();
                                startInstalledAppDetailsActivity(Splash.this);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                startApp();
                            }
                        })
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the system details screen for this package, where the user can grant the permission by
     * hand. A null activity makes it return without doing anything.
     */
    public static void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));

        // These three flags put the settings screen in its own task, drop it from history once it
        // is left, and keep it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }


}
