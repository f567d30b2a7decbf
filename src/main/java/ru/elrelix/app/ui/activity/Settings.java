package ru.elrelix.app.ui.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.ui.activity.setting.Account;
import ru.elrelix.app.view.MediumTextView;

/**
 * Settings screen opened from the drawer header: the user, night mode, list style, server, video
 * quality and the notification settings. Same toolbar and fragment setup as setting.Notify.
 */
public class Settings extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.gradientShadow).setVisibility(android.view.View.GONE);
        }

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        ((MediumTextView) toolbar.findViewById(R.id.toolbar_title)).setText("Настройки");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeHelper.getAccentColor(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MyPreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MyPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(ConstHelper.PREFS_NAME);
            setPreferencesFromResource(R.xml.preferences_settings, rootKey);

            // a guest logs in, a user opens the account settings (as the drawer's avatar does)
            findPreference("account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean guest = getPreferenceManager().getSharedPreferences().getString("acc_user", "").isEmpty();
                    startActivity(new Intent(getActivity(), guest ? Login.class : Account.class));
                    return true;
                }
            });
            // the theme and the list style are read when a screen is created
            Preference.OnPreferenceChangeListener restart = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.need_restart, Snackbar.LENGTH_LONG).show();
                    return true;
                }
            };
            findPreference("night_mode").setOnPreferenceChangeListener(restart);
            findPreference("compact_style").setOnPreferenceChangeListener(restart);
        }
    }
}
