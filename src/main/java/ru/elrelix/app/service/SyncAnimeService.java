/*
 * Background service that polls a server for new anime episodes and posts notifications about
 * them. Each start command launches a worker thread. It sleeps ten minutes, builds an update URL
 * from the saved timestamp (or the current time in seconds) and, for source 1, a comma-joined list
 * of watched ids, then fetches it synchronously. A successful reply saves the new timestamp and
 * stores each item in the database. On Android N and later each item is posted as its own grouped
 * notification with a group summary; older versions get one inbox-style notification. The
 * result-handling branches call stopSelf. When do-not-disturb is off, onDestroy broadcasts a
 * restart request.
 */
package ru.elrelix.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Main;

public class SyncAnimeService extends Service {
    /**
     * Interpreted in minutes by the sleep in onStartCommand.
     */
    private static final long RETRY_TIME = 10L;
    private static final String GROUP_KEY = "anime";
    /**
     * Id shared by both the group summary and the pre-N inbox notification; getNotificationId
     * never returns 0, so item notifications cannot overwrite it.
     */
    private static final int SUMMARY_ID = 0;
    /**
     * SharedPreferences key for the last notification id handed out, not an id itself.
     */
    private static final String NOTIFICATION_ID = "notification_id";
    /**
     * Read in onCreate and read again in getLastAnime and onDestroy, because the user can toggle
     * it while the worker sleeps.
     */
    private boolean notifyDND;
    private boolean notifySound;
    private boolean notifyVibro;
    private boolean notifyLight;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private SharedPreferences sp;
    private SharedPreferences.Editor spEditor;
    /**
     * Loaded from "last_timestamp" in onCreate, where 0 means none saved. It is replaced by the
     * server's Timestamp after each successful reply.
     */
    private Long savedTimestamp;
    NotificationManager nm;
    /**
     * 0 requests all updates and 1 requests updates for the watched ids only. Any other value
     * makes no request, and the worker thread just ends.
     */
    private int notifySource;
    private int notifyId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service only supports being started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Service", "onCreate");
        sp = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
        spEditor = sp.edit();
        notifyDND = sp.getBoolean("notify_dont_disturb", false);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        dbHelper = new DBHelper(this);
        // One writable database is opened per service instance and shared by the worker thread and
        // the HTTP callbacks.
        db = dbHelper.getWritableDatabase();
        // Called once per service instance, before the worker thread can insert any rows.
        dbHelper.deleteLastAnimeNotify(db);
        savedTimestamp = sp.getLong("last_timestamp", 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Uses the flag captured in onCreate; if it is set, the service stops without polling.
        if (!notifyDND) {
            // Network and database work run off the main thread; every start command spawns its
            // own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delay means a restarted service does not poll immediately. If
                        // interrupted, the stack trace is printed and polling proceeds at once.
                        TimeUnit.MINUTES.sleep(RETRY_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Stored as a string; a non-numeric value would throw NumberFormatException on
                    // this thread.
                    notifySource = Integer.parseInt(sp.getString("notify_source", "0"));
                    notifySound = sp.getBoolean("notify_sound", true);
                    notifyVibro = sp.getBoolean("notify_vibro", true);
                    notifyLight = sp.getBoolean("notify_light", true);
                    if(notifySource == 0) {
                        // 0 means no earlier poll has stored a timestamp.
                        if (savedTimestamp != null && savedTimestamp != 0) {
                            getLastAnime(API.getNotifyUpdates(savedTimestamp));
                        } else {
                            // Converts milliseconds to Unix seconds, e.g. 1700000000123 becomes
                            // 1700000000.
                            Long timestamp = System.currentTimeMillis() / 1000L;
                            getLastAnime(API.getNotifyUpdates(timestamp));
                        }
                    } else if (notifySource == 1) {
                        String ids = "";
                        String[] data = dbHelper.getWatchIds(db);
                        Boolean notFirst = false;
                        // Joins ids with commas, e.g. ["3","17","42"] gives "3,17,42". An empty
                        // array gives "".
                        for (String aData : data) {
                            if (notFirst) {
                                ids += ",";
                            }
                            notFirst = true;
                            ids += aData;
                        }
                        if (savedTimestamp != null && savedTimestamp != 0) {
                            getLastAnime(API.getNotifyUpdates(savedTimestamp, ids));
                        } else {
                            Long timestamp = System.currentTimeMillis() / 1000L;
                            getLastAnime(API.getNotifyUpdates(timestamp, ids));
                        }
                    }
                }
            }).start();
        } else {
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    void sendBundledNotification(String id, String title, String image) {
        // Each item gets a fresh id, so its notification does not replace earlier ones.
        notifyId = getNotificationId();
        Bitmap bmImage = null;

        try {
            // get() blocks the calling thread until the image task ends. On interruption or
            // failure bmImage stays null, and the notification is built without a large icon.
            bmImage = new getBitmap()
                    .execute(image)
                    .get();
        } catch (InterruptedException | ExecutionException ignored) {
        }


        Notification notification = buildNotificationN(id, title, bmImage, GROUP_KEY);

        // These flags come from the preferences read in onStartCommand.
        if (notifySound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (notifyVibro) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (notifyLight) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        // Auto-cancel dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        nm.notify(notifyId, notification);
        // The summary is reposted under SUMMARY_ID after every item, so one group header stands
        // above all of them.
        Notification summary = buildSummary(GROUP_KEY);
        summary.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(SUMMARY_ID, summary);
        stopSelf();

    }

    void sendBundledNotification() {
        notifyId = getNotificationId();
        // Pre-N path: one inbox notification lists every stored item and replaces any earlier one
        // under SUMMARY_ID.
        Notification notification = buildNotification(GROUP_KEY);

        if (notifySound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (notifyVibro) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (notifyLight) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        nm.notify(SUMMARY_ID, notification);
        stopSelf();

    }

    /**
     * Downloads the image at params[0] and returns a centered square crop, or null when decoding
     * or I/O fails.
     */
    public class getBitmap extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;
            Bitmap myBitmap = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                // decodeStream returns null for data it cannot decode.
                if (myBitmap == null) {
                    return null;
                }
                // Square crop from the center of the image
                if (myBitmap.getWidth() >= myBitmap.getHeight()) {
                    // Landscape example: 400x300 gives x = 200 - 150 = 50 and a 300x300 crop.
                    // Portrait example: 300x500 gives y = 250 - 150 = 100 and a 300x300 crop.
                    bitmap = Bitmap.createBitmap(
                            myBitmap,
                            myBitmap.getWidth() / 2 - myBitmap.getHeight() / 2,
                            0,
                            myBitmap.getHeight(),
                            myBitmap.getHeight()
                    );
                } else {
                    bitmap = Bitmap.createBitmap(
                            myBitmap,
                            0,
                            myBitmap.getHeight() / 2 - myBitmap.getWidth() / 2,
                            myBitmap.getWidth(),
                            myBitmap.getWidth()
                    );
                }
            } catch (IOException e) {
                e.printStackTrace();
                // IOException, including a malformed URL, yields null, so the caller falls back to
                // no large icon.
                return null;
            }
            return bitmap;
        }
    }

    private Notification buildNotificationN(String id, String title, Bitmap image, String groupKey) {
        // Captures the whole number inside brackets, e.g. "[12 из 24]" gives "12" and "[5]" gives "5".
        Pattern checkEpisode = Pattern.compile("\\[(\\d+).*\\]");
        Matcher matches = checkEpisode.matcher(title);
        Intent intent = new Intent(this, Details.class);
        // The anime id is handed to the Details screen that opens when the notification is tapped.
        intent.putExtra("id", id);
        // Keeps the low 28 bits of the clock, then subtracts a random 0 to 9998. This gives each
        // PendingIntent its own request code, so the system does not reuse an earlier one carrying
        // another item's id extra under flags 0.
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        uniqueInt = uniqueInt - new Random().nextInt(9999);
        PendingIntent pIntent = PendingIntent.getActivity(this, uniqueInt, intent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(title)
                .setColor(ContextCompat.getColor(this, R.color.adRed))
                .setSmallIcon(R.drawable.ic_notify)
                .setShowWhen(true)
                .setGroup(groupKey)
                .setContentIntent(pIntent);
        if (image != null) {
            mBuilder.setLargeIcon(image);
        }
        if(matches.find()) {
            // Inserts the captured episode number when the title contains one; otherwise the
            // generic text is used.
            mBuilder.setContentText(String.format("Вышла новая %s серия", matches.group(1)));
        } else {
            mBuilder.setContentText("Вышла новая серия");
        }
        return mBuilder.build();
    }

    private Notification buildSummary(String groupKey) {
        // Group summary with no content intent; on N and later it heads the notifications that
        // share groupKey.
        return new NotificationCompat.Builder(this)
                .setContentTitle("Доступны новые серии")
                .setContentText("Обновления в приложении")
                .setColor(ContextCompat.getColor(this, R.color.adRed))
                .setSmallIcon(R.drawable.ic_notify)
                .setShowWhen(true)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .build();
    }

    private Notification buildNotification(String groupKey) {
        Intent intent = new Intent(this, Main.class);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        uniqueInt = uniqueInt - new Random().nextInt(9999);
        PendingIntent pIntent = PendingIntent.getActivity(this, uniqueInt, intent, 0);
        // Number of stored items; the loop reads rows 0 to count-1 by index.
        Integer count = dbHelper.getLastAnimeNotifyCount(db);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Обновлено аниме: " + count)
                .setSmallIcon(R.drawable.ic_notify)
                .setShowWhen(true)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setContentIntent(pIntent);
        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle = new android.support.v4.app.NotificationCompat.InboxStyle();
        String content = "";
        Boolean notFirst = false;
        for (int j = 0; j < count; j++) {
            // Element 2 of each row array is used as the title.
            String aTitle = dbHelper.getLastAnimeNotifyFromDB(db, j)[2];
            // The separator goes before every item after the first, even when that item's title is
            // null.
            if (notFirst) {
                content += " / ";
            }
            notFirst = true;
            if (aTitle != null) {
                // Lazily captures text up to the first " /" or to the end. For "Name / Alt [12 из
                // 24]" the title is "Name" and the episode is "12", giving "[12] Name".
                Pattern checkTitle = Pattern.compile("(.*?)( \\/|$)");
                Pattern checkEpisode = Pattern.compile("\\[(\\d+).*\\]");
                Matcher matchesT = checkTitle.matcher(aTitle);
                Matcher matchesE = checkEpisode.matcher(aTitle);
                if(matchesT.find()) {
                    if (matchesE.find()) {
                        content += String.format("[%s] %s", matchesE.group(1), matchesT.group(1));
                        inboxStyle.addLine(String.format("[%s] %s\n", matchesE.group(1), matchesT.group(1)));
                    } else {
                        content += String.format("%s", matchesT.group(1));
                        inboxStyle.addLine(String.format("%s\n", matchesT.group(1)));
                    }
                } else if (matchesE.find()) {
                    content += String.format("[%s] %s", matchesE.group(1), aTitle);
                    inboxStyle.addLine(String.format("[%s] %s\n", matchesE.group(1), aTitle));
                } else {
                    content += String.format("%s", aTitle);
                    inboxStyle.addLine(String.format("%s\n", aTitle));
                }
            }
        }
        // With two rows whose titles are both null, content is just " / ", and the collapsed text
        // is left unset.
        if (!content.equals(" / ")) {
            mBuilder.setContentText(content);
        }
        // The inbox style shows one line per title when the notification is expanded.
        mBuilder.setStyle(inboxStyle);
        return mBuilder.build();
    }

    private int getNotificationId() {
        // The counter persists across service instances; a stored 5 gives 6.
        int id = sp.getInt(NOTIFICATION_ID, 0) + 1;
        while (id == 0) id += 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(NOTIFICATION_ID, id);
        editor.apply();
        return id;
    }

    private void getLastAnime(String url) {
        // Re-read because the user may have turned on do-not-disturb during the ten-minute sleep.
        notifyDND = sp.getBoolean("notify_dont_disturb", false);
        if (!notifyDND) {
            // SyncHttpClient performs the request and runs these callbacks on the calling worker
            // thread, so the code after this call waits for them.
            SyncHttpClient client = new SyncHttpClient();
            client.get(url, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    Log.e("URL", url);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // called when response HTTP status is "200 OK"
                    try {
                        // A missing "Responce" object throws JSONException, which stops the
                        // service.
                        JSONObject anime = response.getJSONObject("Responce");
                        Integer status = response.optInt("Status");
                        // The new timestamp is saved before the status check, so the next poll
                        // starts from it even when no notification is sent.
                        Long lastTimestamp = anime.optLong("Timestamp");
                        spEditor.putLong("last_timestamp", lastTimestamp);
                        spEditor.apply();
                        savedTimestamp = lastTimestamp;
                        // A status of 666 skips notifications and stops the service; a missing
                        // Status reads as 0.
                        if (status != 666) {
                            JSONArray posts = anime.optJSONArray("Anime");
                            if (posts.length() != 0) {
                                Log.e("NOTIFY", "onSuccess");
                                for (int i = 0; i < posts.length(); i++) {
                                    JSONObject post = posts.optJSONObject(i);
                                    // A post without Image throws JSONException and stops the
                                    // service. Posts before it are already stored and, on N and
                                    // later, already notified.
                                    JSONObject image = post.getJSONObject("Image");
                                    String lastTitleId = post.optString("Id");
                                    String lastTitle = post.optString("Title");
                                    String lastTitleImg = image.getString("Url");
                                    // The row is stored under loop index i, and Id must parse as
                                    // an integer.
                                    dbHelper.insertLastAnimeNotify(db, i, Integer.valueOf(lastTitleId), lastTitle, lastTitleImg);
                                    spEditor.apply();
                                    // On N and later each post is notified as soon as it is
                                    // stored.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Log.e("NOTIFY", "send");
                                        sendBundledNotification(lastTitleId, lastTitle, lastTitleImg);
                                    }
                                }
                                // Before N, one inbox notification is built after all posts are
                                // stored, so it can list every one.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    sendBundledNotification();
                                }
                            } else {
                                // An empty Anime array means there is nothing new, so the service
                                // stops.
                                stopSelf();
                            }
                        } else {
                            stopSelf();
                        }
                    } catch (JSONException e) {
                        stopSelf();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Any HTTP or network failure ends this run; the next run depends on the
                    // restart broadcast in onDestroy.
                    stopSelf();
                }

                // A JSON body (or none) and a top-level array come to these overloads instead.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    stopSelf();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    stopSelf();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // A top-level array is not the expected shape, so nothing is stored.
                    stopSelf();
                }
            });
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Service", "onDestroy");
        // Re-read so that enabling do-not-disturb stops the restart request.
        notifyDND = sp.getBoolean("notify_dont_disturb", false);
        if (!notifyDND) {
            // Просим ресивер снова запустить сервис
            Intent broadcastIntent = new Intent("ru.elrelix.app.receiver.StartSyncAnimeReceiver");
            sendBroadcast(broadcastIntent);
        }
    }
}
