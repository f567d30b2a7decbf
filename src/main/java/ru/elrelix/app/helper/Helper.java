/*
 * Collects static Android helpers used across the app: a blocking HTTP fetch, simple dialogs,
 * Custom Tabs launching, an ads-off purchase dialog, MD5-based signature checks, and background
 * tasks for updates and favourites. JSONParse is the shared network call. getUpdate and
 * deladdFavorite run it off the main thread and treat a NullPointerException from it as failure.
 * getUpdate reads a version JSON and decides whether to offer an update; on confirmation it starts
 * downloadUpdate, which saves the APK, checks it with hasSameSigner and hands it to the installer.
 * Alert and openCustomTabs cast their Context to Activity, so callers must pass an Activity.
 */
package ru.elrelix.app.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.R;

public class Helper {
    // options: [0] url, [1] request method (GET if null), [2] request body (none if null)
    public static String[] JSONParse(Boolean header, String... options)
    {
        // The request body from options[2]. It is written only when options[2] is non-null.
        String body = null;
        String method = null;
        int statusCode = 0;
        StringBuilder outString = null;

        // These reads sit outside the try, so options needs at least three elements or an
        // ArrayIndexOutOfBoundsException reaches the caller.
        if (options[2] != null) body = options[2];
        if (options[1] != null) method = options[1];
        else method = "GET";

        try { URL url = new URL(options[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (header == true) {
                urlConnection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
            }
        urlConnection.setRequestMethod(method);
        // setDoOutput has to come before getOutputStream. The body is sent as UTF-8 bytes only
        // when one was given.
        if (options[2] != null) {
            urlConnection.setDoOutput(true);
            urlConnection.getOutputStream().write(body.getBytes("UTF-8"));
        }

        // A status other than 200 still yields its body whenever getInputStream does not throw,
        // paired with "0".
        statusCode = urlConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            outString = new StringBuilder();
            String line;
            // readLine strips line terminators, so a reply of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                outString.append(line);
            }
        }
            catch(Exception e) { Log.d("INFO", e.getLocalizedMessage()); }
        return new String[] {(statusCode == HttpURLConnection.HTTP_OK) ? "1" : "0", outString.toString()};
    }

    /**
     * Integer division truncates to whole seconds, e.g. 1999 ms gives 1.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static void Alert(String title, String message, Context context){
        // The context must be an Activity, and no dialog is shown once that Activity is finishing.
        // OK, back and tapping outside all just close it.
        if (!((Activity)context).isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Opens uri in a Custom Tab with light grey toolbars and slide exit animations. launchUrl
     * needs the context cast to Activity.
     */
    public static void openCustomTabs(Context context, Uri uri) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.md_grey_50));
        intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.md_grey_400));
        intentBuilder.setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl((Activity)context, uri);
    }

    /**
     * Shows one of two dialogs based on stored preferences: a purchase offer for users without
     * privileged_user, or an ads-disabled notice that shows their login.
     */
    public static void disableAds(final Context context)
    {
        // Initializes Fabric with Crashlytics when needed so the Answers events below are
        // recorded.
        if(!Fabric.isInitialized()) Fabric.with(context, new Crashlytics());
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Disable Ads", "open"));

        SharedPreferences sp = context.getSharedPreferences(ConstHelper.PREFS_NAME, 0);
        final boolean privilegedUser = sp.getBoolean("privileged_user", false);
        // The login passes through decodeUTF8, so percent escapes and '+' are turned back into
        // characters. An empty string is what the click handler treats as not signed in.
        final String dblogin = deladdFavorite.decodeUTF8(sp.getString("acc_login", ""));

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (privilegedUser == false) {
            dialog.setContentView(R.layout.dialog_disable_ads);
            Button button = (Button) dialog.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Disable Ads", "click button"));
                    // With no login the purchase can't be tied to an account. Only an alert asking
                    // the user to sign in is shown, and the offer dialog stays open behind it.
                    if (dblogin.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Внимание");
                        builder.setMessage("Чтобы купить отключение рекламы, Вы должны авторизоваться в приложении.")
                               .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       dialog.dismiss();
                                   }
                               });
                        builder.show();
                    } else {

                        // Uri.encode re-escapes the decoded login for the query string, e.g. "a b"
                        // becomes "a%20b".
                        Uri uri = Uri.parse("http://media-app.example/buy/?name="+Uri.encode(dblogin));
                        openCustomTabs(context, uri);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            dialog.setContentView(R.layout.dialog_ads_disabled);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            name.setText(dblogin);
        }

        dialog.show();
    }

    /**
     * Returns the MD5 of the string's bytes, in the platform default charset, as 32 lowercase hex
     * digits. BigInteger with signum 1 treats the digest as unsigned, and toString(16) drops
     * leading zeros, so the loop pads them back. For example, a digest starting with byte 0x0f
     * gives 31 digits before padding.
     */
    public static String md5Hex(String message) {
        byte[] digest = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        BigInteger bigInt = new BigInteger(1,digest);
        String hashtext = bigInt.toString(16);

        while(hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }
        return hashtext;
    }

    /**
     * Returns true only when the MD5 hex of the first signing certificate's character form equals
     * the constant. An empty signature array or any lookup error lands in the catch and yields
     * false. The computed hash is also logged at error level.
     */
    public static boolean isValidSignature(Context context)
    {
        Boolean result = false;
        String VALID_SIGNATURE = "35305a2b39d94ed0c27851ea2c1a44b7";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            Log.e("LOG", "*************************************");
            Log.e("LOG", "Signature => " + md5Hex(sigs[0].toCharsString()));
            Log.e("LOG", "*************************************");
            if(md5Hex(sigs[0].toCharsString()).equals(VALID_SIGNATURE))
                result = true;
            else {
                Log.e("Security","invalid signature");
                result = false;
            }
        } catch (Exception ignored) {
            Log.e("Security","invalid signature (exception)");
            result = false;
        }
        return result;
    }

    /**
     * True when at least one activity accepting the default category can handle the intent.
     */
    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Accepts the archive only if it parses, declares this app's own package name, and carries the
     * same signatures in the same order as the installed app. Any missing piece returns false
     * instead of throwing.
     */
    private static boolean hasSameSigner(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the APK into the app's files folder, checks its signer and opens the
     * installer. The result is 1 only when the installer activity was started.
     */
    private static class downloadUpdate extends AsyncTask<String, Void, Integer> {
        /**
         * Stays 0 unless the installer was launched, so a non-200 status, the signer check failing
         * or an exception all report failure.
         */
        Integer result = 0;
        private final Context mContext;
        /**
         * Progress dialog created by the caller. onPostExecute dismisses it before showing the
         * outcome.
         */
        private final AlertDialog mAlert;
        private int statusCode;
        private AlertDialog.Builder downloadUpdateBuilder;

        public downloadUpdate (Context context, AlertDialog alert){
            this.mContext = context;
            this.mAlert = alert;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            try {
                URL url = new URL("http://media-app.example/upload/app-release.apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                statusCode = c.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // The app's own folder, so no other app can swap the file after the check.
                    File dir = mContext.getFilesDir();
                    dir.mkdirs();

                    File file = new File(dir, "ElrelixApp.apk");
                    // Any earlier download is removed first so a stale file is never reused.
                    if (file.exists()) {
                        file.delete();
                    }

                    // Copies the response in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    FileOutputStream fos = new FileOutputStream(file);
                    InputStream is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    is.close();

                    // If the file is not this app, signed the same way, it is deleted and nothing
                    // is installed.
                    if (!hasSameSigner(mContext, file)) {
                        Log.e("Update", "package signature mismatch");
                        file.delete();
                        return 0;
                    }
                    // Readable by all so the installer can open it; only this app can write here.
                    file.setReadable(true, false);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(dir, "ElrelixApp.apk")), "application/vnd.android.package-archive");
                    // NEW_TASK lets startActivity work even when mContext is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                    result = 1;
                } else {
                    Log.e("Update", "file not found");
                    result = 0;
                }
            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mAlert.dismiss();

            if (result == 1) {
                downloadUpdateBuilder = new AlertDialog.Builder(mContext);
                downloadUpdateBuilder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
                downloadUpdateBuilder.setTitle("Обновление");
                downloadUpdateBuilder.setMessage("Обновление загружено." +
                        " Если установка не началась автоматически – обновите приложение ещё раз.")
                        .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                downloadUpdateBuilder.setCancelable(true);
                downloadUpdateBuilder.show();
            } else {
                downloadUpdateBuilder = new AlertDialog.Builder(mContext);
                downloadUpdateBuilder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
                downloadUpdateBuilder.setTitle("Обновление");
                downloadUpdateBuilder.setMessage("Не удалось загрузить обновление.")
                        .setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                downloadUpdateBuilder.setCancelable(true);
                downloadUpdateBuilder.show();
            }
        }
    }

    /**
     * Fetches version JSON from the URL passed to execute, then decides on the main thread whether
     * to offer an update.
     */
    public static class getUpdate extends AsyncTask<String, Void, Integer> {
        private final Context mContext;

        /**
         * These are boxed, so they stay null when parsing fails. The comparison in onPostExecute
         * then throws a NullPointerException on unboxing, and its catch shows nothing.
         */
        private Integer versionCode, minVersionCode;
        private String updateInfo;
        private SharedPreferences sp;
        private int skipUpdateVersion;
        private AlertDialog.Builder downloadUpdateBuilder;

        public getUpdate(Context activity) {
            this.mContext = activity;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            Integer result = 0;
            try {
                Log.e("URL", arg0[0]);
                // result becomes 1 only after JSONParse returns; a NullPointerException from a
                // failed request skips that assignment.
                String jsonString = JSONParse(true, arg0[0], "GET", null)[1];
                result = 1;
                parseUrl(jsonString);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (result == 1) {
                    sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
                    skipUpdateVersion = sp.getInt("skip_version", 0);
                    // skip_version holds the version the user chose to hide, and only a newer
                    // server version is offered again. For example, server 200 with skip 200 shows
                    // nothing, while 201 does.
                    if (versionCode > skipUpdateVersion) {
                        // This installed version is fixed in code rather than read from the
                        // package. The offer appears whenever the server version exceeds it.
                        int currentVer = 170820;
                        if (currentVer < versionCode) {
                            AlertDialog.Builder builderV = new AlertDialog.Builder(mContext);
                            builderV.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
                            builderV.setTitle("Доступно обновление");
                            builderV.setMessage(Html.fromHtml(updateInfo));
                            builderV.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                                // Replaces the offer with a non-cancelable progress dialog and
                                // hands that dialog to downloadUpdate, which dismisses it when
                                // done.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    downloadUpdateBuilder = new AlertDialog.Builder(mContext);
                                    AlertDialog alert = downloadUpdateBuilder.create();
                                    alert.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
                                    alert.setTitle("Обновление");
                                    alert.setMessage("Выполняется загрузка обновления...");
                                    alert.setCancelable(false);
                                    alert.show();
                                    new downloadUpdate(mContext, alert).execute();
                                }
                            });
                            // At or below the minimum the update is mandatory: there is no hide
                            // button and back can't close the dialog. For example, a
                            // min_version_code equal to currentVer forces it.
                            if (currentVer <= minVersionCode) {
                                builderV.setCancelable(false);
                            } else {
                                builderV.setNegativeButton("Скрыть", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Storing versionCode here suppresses this version and
                                        // every lower one on later checks.
                                        sp.edit().putInt("skip_version", versionCode).apply();
                                        dialog.cancel();
                                    }
                                });
                            }
                            builderV.show();
                        }
                    }
                }
            } catch (NullPointerException ignored) {
            }

        }

        /**
         * optInt and optString turn missing keys into 0 or an empty string. Invalid JSON leaves
         * all three fields unset.
         */
        private void parseUrl (String s) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(s);

                versionCode = jsonObj.optInt("version_code");
                minVersionCode =  jsonObj.optInt("min_version_code");
                updateInfo = jsonObj.optString("update_info");
                Log.e("UPDATE", "versionCode = " + versionCode);
                Log.e("UPDATE", "minVersionCode = " + minVersionCode);
                Log.e("UPDATE", "updateInfo = " + updateInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET to the URL given to execute and logs whether Responce.Message equals "Success".
     * It also hosts the URL encode and decode helpers used elsewhere.
     */
    public static class deladdFavorite extends AsyncTask<String, Void, Integer> {
        private String status;

        @Override
        protected Integer doInBackground(String... arg0) {
            Integer result = 0;
            try {
                String jsonString = JSONParse(true, arg0[0], "GET", null)[1];
                result = 1;
                parseUrl(jsonString);
                Log.e("RESPONSE", jsonString);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != 0) {
                // status is null when parsing failed, so that case logs "fail".
                if ("Success".equals(status)) {
                    Log.e("DELETE", "success");
                } else {
                    Log.e("DELETE", "fail");
                }
            }
        }

        void parseUrl (String s) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(s);
                // A missing Responce object or Message key throws JSONException and leaves status
                // null.
                status = jsonObj.getJSONObject("Responce").getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Form-encodes s as UTF-8, e.g. "a b&c" becomes "a+b%26c". UTF-8 is always available, so
         * the RuntimeException path is not expected to run.
         */
        public static String encodeUTF8(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        /**
         * Reverses encodeUTF8, so "a+b%26c" becomes "a b&c". A malformed escape such as "%zz"
         * throws IllegalArgumentException to the caller.
         */
        public static String decodeUTF8(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }
    }
}
