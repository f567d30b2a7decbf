package ru.elrelix.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

// After an uncaught exception the app starts again from its launcher activity
public class ActivityOnCrash implements Thread.UncaughtExceptionHandler {

    private final Context context;

    private ActivityOnCrash(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ActivityOnCrash))
            Thread.setDefaultUncaughtExceptionHandler(new ActivityOnCrash(context.getApplicationContext()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("ActivityOnCrash", "App has crashed, restarting", throwable);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
