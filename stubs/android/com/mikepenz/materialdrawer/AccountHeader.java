// Stand-in for MaterialDrawer's account header: the header view on top of the drawer panel.
package com.mikepenz.materialdrawer;

import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class AccountHeader {
    /**
     * MaterialDrawer exposes this view through getView(); this stub has no public getter.
     */
    final View view;

    AccountHeader(View view) {
        this.view = view;
    }

    public interface OnAccountHeaderProfileImageListener {
        boolean onProfileImageClick(View view, IProfile profile, boolean current);

        boolean onProfileImageLongClick(View view, IProfile profile, boolean current);
    }

    public interface OnAccountHeaderSettingsListener {
        boolean onSettingsClick(View view, IProfile profile, boolean current);

        boolean onSettingsLongClick(View view, IProfile profile, boolean current);
    }
}
