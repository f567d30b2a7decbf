// Stand-in for MaterialDrawer's account header builder: a header with a background (a bitmap, or
// the given image URL dimmed), the profile's avatar with its badge icon, name and e-mail line,
// and a settings (gear) button; the avatar and the gear call the app's listeners.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

public class AccountHeaderBuilder {
    private Activity activity;
    private Bitmap background;
    private String defaultBackground;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private IProfile profile;
    private AccountHeader.OnAccountHeaderProfileImageListener profileImageListener;
    private AccountHeader.OnAccountHeaderSettingsListener settingsListener;

    public AccountHeaderBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    // the header leaves room at its top for a translucent status bar in any case
    public AccountHeaderBuilder withTranslucentStatusBar(boolean translucentStatusBar) {
        return this;
    }

    public AccountHeaderBuilder withHeaderBackground(Bitmap background) {
        this.background = background;
        return this;
    }

    public AccountHeaderBuilder withHeaderDefaultBackground(String url) {
        this.defaultBackground = url;
        return this;
    }

    public AccountHeaderBuilder withHeaderBackgroundScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    // only one profile is shown, with no profile selection list
    public AccountHeaderBuilder withSelectionListEnabledForSingleProfile(boolean enabled) {
        return this;
    }

    public AccountHeaderBuilder addProfiles(IProfile... profiles) {
        // Keeps only the first profile and drops the rest, unlike MaterialDrawer, which stores
        // every profile given; an empty call throws here.
        this.profile = profiles[0];
        return this;
    }

    public AccountHeaderBuilder withOnAccountHeaderProfileImageListener(AccountHeader.OnAccountHeaderProfileImageListener listener) {
        this.profileImageListener = listener;
        return this;
    }

    public AccountHeaderBuilder withOnAccountHeaderSettingsListener(AccountHeader.OnAccountHeaderSettingsListener listener) {
        this.settingsListener = listener;
        return this;
    }

    public AccountHeader build() {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout header = new FrameLayout(activity);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (168 * density)));
        header.setBackgroundColor(0xFF455A64);

        ImageView backgroundView = new ImageView(activity);
        backgroundView.setScaleType(scaleType);
        if (background != null) {
            backgroundView.setImageBitmap(background);
        } else if (defaultBackground != null) {
            DrawerImageLoader.load(backgroundView, defaultBackground);
            backgroundView.setColorFilter(0x99000000);
        }
        header.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setContentDescription("Профиль");
        DrawerImageLoader.load(avatar, profile.getIcon());
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams((int) (64 * density), (int) (64 * density));
        avatarParams.leftMargin = (int) (16 * density);
        avatarParams.topMargin = (int) (36 * density);
        header.addView(avatar, avatarParams);
        if (profile.getAccountBadgeIcon() != 0) {
            ImageView badge = new ImageView(activity);
            badge.setImageResource(profile.getAccountBadgeIcon());
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams((int) (24 * density), (int) (24 * density));
            badgeParams.leftMargin = (int) (64 * density);
            badgeParams.topMargin = (int) (84 * density);
            header.addView(badge, badgeParams);
        }

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        name.setText(String.valueOf(profile.getName()));
        name.setTextColor(Color.WHITE);
        name.setTextSize(14);
        name.setSingleLine();
        texts.addView(name);
        TextView email = new TextView(activity);
        email.setText(String.valueOf(profile.getEmail()));
        email.setTextColor(Color.WHITE);
        email.setTextSize(14);
        email.setSingleLine();
        texts.addView(email);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        textParams.leftMargin = (int) (16 * density);
        textParams.rightMargin = (int) (56 * density);
        textParams.bottomMargin = (int) (12 * density);
        header.addView(texts, textParams);

        ImageView settings = new ImageView(activity);
        settings.setImageResource(android.R.drawable.ic_menu_preferences);
        settings.setContentDescription("Настройки");
        int padding = (int) (12 * density);
        settings.setPadding(padding, padding, padding, padding);
        header.addView(settings, new FrameLayout.LayoutParams((int) (48 * density), (int) (48 * density), Gravity.BOTTOM | Gravity.END));

        if (profileImageListener != null) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileImageListener.onProfileImageClick(v, profile, true);
                }
            });
            avatar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return profileImageListener.onProfileImageLongClick(v, profile, true);
                }
            });
        }
        if (settingsListener != null) {
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsListener.onSettingsClick(v, profile, true);
                }
            });
            settings.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return settingsListener.onSettingsLongClick(v, profile, true);
                }
            });
        }
        return new AccountHeader(header);
    }
}
