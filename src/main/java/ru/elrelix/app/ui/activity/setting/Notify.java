/*
 * Shows the notification settings screen: the activity sets up the themed toolbar and hosts a
 * preference fragment bound to the app's preference file. The fragment greys out the source,
 * sound, vibration and light options while do-not-disturb is on, and drops the light option on
 * devices without a camera flash. Changing the do-not-disturb switch updates those options, writes
 * the notification flag and either restarts the sync service or clears all notifications and stops
 * the service. The static prefs field is assigned by the fragment, not by the activity.
 */
package ru.elrelix.app.ui.activity.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.service.SyncAnimeService;
import ru.elrelix.app.view.MediumTextView;

public class Notify extends ActionBarActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private View acLine;
    /**
     * Static and set in the fragment's onCreatePreferences; the activity itself never reads it.
     */
    private static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_settings);

        acLine = findViewById(R.id.gradientShadow);

        // As on the account screen, the gradient shadow view is hidden from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            acLine.setVisibility(View.GONE);
        }

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        MediumTextView toolbarTitle = (MediumTextView) toolbar.findViewById(R.id.toolbar_title);
        // Fixed title meaning "Notifications"; unlike the account screen, it comes from no stored
        // value.
        toolbarTitle.setText("Уведомления");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Guarded so the fragment restored after recreation is not added a second time.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(MyPreferenceFragment.FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new MyPreferenceFragment();
            }
            final FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.fragment_container, fragment,
                    MyPreferenceFragment.FRAGMENT_TAG);
            ft.commit();

        }
    }

    @Override
    public boolean onPreferenceStartScreen(
            PreferenceFragmentCompat preferenceFragmentCompat,
            PreferenceScreen preferenceScreen) {
        // Each nested screen gets its own fragment rooted at that screen's key, added on top and
        // put on the back stack under the same key.
        final FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        final MyPreferenceFragment fragment = new MyPreferenceFragment();
        final Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT,
                preferenceScreen.getKey());
        fragment.setArguments(args);
        ft.add(R.id.fragment_container, fragment, preferenceScreen.getKey());
        ft.addToBackStack(preferenceScreen.getKey());
        ft.commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes the activity.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        public static final String FRAGMENT_TAG = "preference_fragment";

        private SQLiteDatabase db;
        private DBHelper dbHelper;
        private PreferenceScreen preferenceScreen;
        /**
         * Per-fragment editor, unlike the static one on the account screen.
         */
        private SharedPreferences.Editor spEditor;

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            final PreferenceManager prefMgr = getPreferenceManager();
            // Binds the inflated widgets to the same named file that prefs opens below, so the
            // widgets and the listener code share one set of values.
            prefMgr.setSharedPreferencesName(ConstHelper.PREFS_NAME);
            prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
            setPreferencesFromResource(R.xml.preferences_notify, rootKey);

            if (!Fabric.isInitialized()) {
                Fabric.with(getActivity(), new Crashlytics());
            }

            dbHelper = new DBHelper(getActivity());
            db = dbHelper.getWritableDatabase();

            // Also fills the activity's static prefs field.
            prefs = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
            spEditor = prefs.edit();

            preferenceScreen = getPreferenceScreen();

            final ListPreference notifySource = (ListPreference) findPreference("notify_source");
            final SwitchPreference notifySound = (SwitchPreference) findPreference("notify_sound");
            final SwitchPreference notifyVibro = (SwitchPreference) findPreference("notify_vibro");
            final SwitchPreference notifyLight = (SwitchPreference) findPreference("notify_light");

            // The light option only makes sense on a device with a camera flash, so this check
            // decides whether it stays on the screen.
            boolean hasFlash = getActivity().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            // The starting enabled state of the four options comes from the stored do-not-disturb
            // value, before any listener is attached.
            Boolean notifyDND = prefs.getBoolean("notify_dont_disturb", false);
            if (notifyDND) {
                notifySource.setEnabled(false);
                notifySound.setEnabled(false);
                notifyVibro.setEnabled(false);
                notifyLight.setEnabled(false);
            }
            if (!hasFlash) {
                // Without a flash the light switch is taken off the screen.
                preferenceScreen.removePreference(notifyLight);
            }
            //////////////////////////////////////////////
            //////////////////ОБРАБОТКА НАЖАТИЙ//////////
            ////////////////////////////////////////////
            final SwitchPreference dontDisturb = (SwitchPreference) findPreference("notify_dont_disturb");

            // The listener returns false so the framework does not save the new value itself; each
            // branch calls setChecked, which saves the switch's own key, and then writes the
            // related keys through spEditor.
            dontDisturb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(Boolean) newValue) {
                        dontDisturb.setChecked(false);
                        notifySource.setEnabled(true);
                        notifySound.setEnabled(true);
                        notifyVibro.setEnabled(true);
                        notifyLight.setEnabled(true);
                        // Leaving do-not-disturb sets notification back on and stops the sync
                        // service before starting it again, so a new instance is running
                        // afterwards.
                        spEditor.putBoolean("notification", true);
                        spEditor.apply();
                        getActivity().stopService(new Intent(getActivity(), SyncAnimeService.class));
                        getActivity().startService(new Intent(getActivity(), SyncAnimeService.class));
                    } else {
                        dontDisturb.setChecked(true);
                        notifySource.setEnabled(false);
                        notifySound.setEnabled(false);
                        notifyVibro.setEnabled(false);
                        notifyLight.setEnabled(false);
                        // Entering do-not-disturb resets last_timestamp to 0, turns notification
                        // off, clears every notification this app is showing and stops the sync
                        // service.
                        spEditor.putLong("last_timestamp", 0).putBoolean("notification", false);
                        spEditor.apply();
                        NotificationManager nMgr;
                        nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        nMgr.cancelAll();
                        getActivity().stopService(new Intent(getActivity(), SyncAnimeService.class));
                    }
                    return false;
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closes the helper opened in onCreatePreferences when the fragment goes away.
            dbHelper.close();
        }

        @Override
        public void setDividerHeight(int height) {
            // Whatever height is asked for, the divider is always set to 2 pixels.
            super.setDividerHeight(2);
        }
    }
}
