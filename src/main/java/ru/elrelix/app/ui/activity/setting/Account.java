/*
 * Shows the account settings screen: it reads the stored login and avatar from the app's
 * preference file, loads the avatar into a round image, shows the URL-decoded login as the toolbar
 * title and hosts a preference fragment for the badge, cover and logout options. The static prefs,
 * spEditor and view fields are set in the activity's onCreate and used later by the fragment's
 * listeners. A custom cover is picked in two steps: the fragment starts the system image picker
 * through the activity, and the activity's onActivityResult stores the picked file path and
 * switches pref_cover to 1. Nested preference screens open as new fragments on the back stack
 * through onPreferenceStartScreen.
 */
package ru.elrelix.app.ui.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.ui.activity.Login;
import ru.elrelix.app.util.UserLogoutPref;
import ru.elrelix.app.view.MediumTextView;

/**
 * Implementing the start-screen callback lets the activity, not the fragment, decide how a nested
 * PreferenceScreen is shown.
 */
public class Account extends ActionBarActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private View acLine;
    private String dblogin;
    private String dbavatar;
    private String dbpassword;
    private String dbLoginId;
    /**
     * These three fields are static so the static nested fragment can reach them; each new Account
     * instance overwrites them in onCreate.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor spEditor;
    private static View view;
    /**
     * Holds the last picked cover path; it is also written to the preference file, which is what
     * the rest of the app reads.
     */
    private String selectedImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with the chosen
        // theme's attributes.
        ThemeHelper.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_settings_account);

        view = findViewById(android.R.id.content);

        // This is the same file name the fragment gives its PreferenceManager, so values written
        // here and values written by the preference widgets end up in one file.
        prefs = getSharedPreferences(ConstHelper.PREFS_NAME, MODE_PRIVATE);
        spEditor = prefs.edit();
        dblogin = prefs.getString("acc_login", "");
        dbLoginId = prefs.getString("acc_user", "");
        dbpassword = prefs.getString("acc_password", "");
        dbavatar = prefs.getString("acc_avatar", "");

        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
        Picasso.with(this).load(dbavatar).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(avatar);

        acLine = findViewById(R.id.gradientShadow);

        // The gradient shadow view is only kept below API 21; from Lollipop on it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            acLine.setVisibility(View.GONE);
        }

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        MediumTextView toolbarTitle = (MediumTextView) toolbar.findViewById(R.id.toolbar_title);

        // The login is stored URL-encoded, so for example "john%20doe" is shown as "john doe";
        // UTF-8 is always supported, so the catch is not expected to run.
        try {
            toolbarTitle.setText(URLDecoder.decode(dblogin, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The built-in title is blanked because the custom MediumTextView inside the toolbar shows
        // the text.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // SRC_ATOP keeps the arrow's shape and alpha but replaces its color with the theme's
        // accent color.
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // On recreation the fragment manager restores the fragment by itself; adding it again here
        // would stack a second copy on top.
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
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any successful result is taken as a picked cover image, and a cancelled picker leaves
        // the stored cover unchanged.
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            selectedImagePath = getPath(selectedImageUri);
            spEditor.putString("cover", selectedImagePath);
            //Далее устанавливаем второй вариант cover
            spEditor.putInt("pref_cover", 1);
            spEditor.apply();
            // The new cover only takes effect after a restart, so the user is told to restart.
            Snackbar.make(view, R.string.need_restart, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a picked image URI to a file path by asking its content provider for the MediaStore
     * DATA column and reading the first row; when the query returns no cursor, the path part of
     * the URI itself is returned. The cursor comes from managedQuery, so the activity handles its
     * lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return uri.getPath();
    }

    /**
     * Builds a new fragment whose preference root is the tapped screen's key and adds it over the
     * current one, using the key both as the fragment tag and as the back-stack name, so Back
     * returns to the parent screen.
     */
    @Override
    public boolean onPreferenceStartScreen(
            PreferenceFragmentCompat preferenceFragmentCompat,
            PreferenceScreen preferenceScreen) {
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
                // The up arrow simply finishes this activity instead of navigating to a declared
                // parent.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Preference UI for the account screen; the same class serves the root screen and, through
     * rootKey, any nested screen.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        public static final String FRAGMENT_TAG = "preference_fragment";

        private SQLiteDatabase db;
        private DBHelper dbHelper;
        private PreferenceScreen preferenceScreen;
        /**
         * Read once when the preferences are built, so a later change to privileged_user is only
         * seen the next time this fragment is created.
         */
        private boolean privilegedUser;

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            final PreferenceManager prefMgr = getPreferenceManager();
            // These two calls must come before setPreferencesFromResource so the inflated widgets
            // read and write the shared app file instead of the default one.
            prefMgr.setSharedPreferencesName(ConstHelper.PREFS_NAME);
            prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
            setPreferencesFromResource(R.xml.preferences_account, rootKey);

            // Crash reporting is started here too, because the fragment can be created before
            // anything else in the process has started it.
            if (!Fabric.isInitialized()) {
                Fabric.with(getActivity(), new Crashlytics());
            }

            dbHelper = new DBHelper(getActivity());
            db = dbHelper.getWritableDatabase();

            preferenceScreen = getPreferenceScreen();

            // Read from the manager's file, the same as prefs: a fragment restored after the
            // process was killed is created inside super.onCreate, before prefs is assigned.
            privilegedUser = prefMgr.getSharedPreferences().getBoolean("privileged_user", false);

            final SwitchPreference badgeClient = (SwitchPreference) findPreference("badge_privileged_user");
            Preference cover = findPreference("cover");
            final UserLogoutPref logout = (UserLogoutPref) findPreference("logout");


            // Значок доступен только привилегированному пользователю
            if (!privilegedUser) {
                // A non-privileged user still sees the badge switch and its stored value but
                // cannot change it.
                badgeClient.setEnabled(false);
            }
            // Logout asks for confirmation first; only the positive button changes anything.
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity()).setTitle(R.string.attention)
                            .setMessage(R.string.logout_confirm)
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Сбрасываем настройки аккаунта
                                    spEditor.putBoolean("skip_auth", false).apply();
                                    spEditor.putBoolean("privileged_user", false).apply();
                                    spEditor.putBoolean("badge_privileged_user", false).apply();
                                    spEditor.putInt("pref_cover", 0).apply();
                                    // Login is started and this activity finished, so Back from
                                    // the login screen does not return to the account settings.
                                    startActivity(new Intent(getActivity(), Login.class));
                                    getActivity().finish();
                                }
                            }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Закрываем окно
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    return true;
                }
            });

            // Turning the switch on also sets badge_client to true, while turning it off leaves
            // badge_client as it was; returning true lets the switch save its own
            // badge_privileged_user key.
            badgeClient.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        spEditor.putBoolean("badge_client", true);
                        spEditor.apply();
                    }
                    Snackbar.make(view, R.string.need_restart, Snackbar.LENGTH_LONG).show();
                    return true;
                }
            });

            cover.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The item index equals the stored pref_cover value: 0 is the blurred avatar,
                    // 1 is the personal image.
                    final String[] names = {"Размытый аватар", "Персональная"};
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.pref_cover, null);
                    builder.setView(convertView);
                    // The current pref_cover value picks which radio item starts checked.
                    Integer value = prefs.getInt("pref_cover", 0);
                    if (value == null) {
                        value = 0;
                    }
                    builder.setTitle(R.string.select_cover).setSingleChoiceItems(names, value, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case 0:
                                    // The restart notice is shown only when moving from the
                                    // personal cover (1) back to the blurred avatar (0); choosing
                                    // 0 again when it is already 0 changes nothing visible.
                                    if (prefs.getInt("pref_cover", 0) == 1) {
                                        Snackbar.make(view, R.string.need_restart, Snackbar.LENGTH_LONG).show();
                                    }
                                    spEditor.putInt("pref_cover", 0);
                                    spEditor.apply();
                                    dialog.cancel();
                                    break;
                                case 1:
                                    // pref_cover is not set to 1 here; that only happens in the
                                    // activity once an image has actually been picked.
                                    showFileChooser();
                                    dialog.cancel();
                                    break;
                            }
                        }
                    }).setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    return true;
                }
            });

        }

        private void showFileChooser() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The picker is started on the activity, not on the fragment, so the result arrives in
            // Account.onActivityResult with request code 0.
            getActivity().startActivityForResult(Intent.createChooser(intent, "Открыть с помощью"), 0);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list background follows the night-mode setting: a dark color in night mode,
            // plain white otherwise.
            if (ThemeHelper.isNightMode((Activity) getContext())) {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bluewood_dark));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            }
        }
    }
}
