// Stand-in for MaterialDrawer's profile: name, e-mail line, avatar URL and a badge icon.
package com.mikepenz.materialdrawer.model;

import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class ProfileDrawerItem implements IProfile<ProfileDrawerItem> {
    private long identifier = -1;
    private StringHolder name;
    private StringHolder email;
    private String icon;
    private int accountBadgeIcon;

    public ProfileDrawerItem withIdentifier(long identifier) {
        this.identifier = identifier;
        return this;
    }

    public ProfileDrawerItem withName(String name) {
        this.name = new StringHolder(name);
        return this;
    }

    public ProfileDrawerItem withEmail(String email) {
        this.email = new StringHolder(email);
        return this;
    }

    public ProfileDrawerItem withIcon(String url) {
        this.icon = url;
        return this;
    }

    @Override
    public ProfileDrawerItem withAccountBadgeIcon(int iconRes) {
        this.accountBadgeIcon = iconRes;
        return this;
    }

    @Override
    public int getAccountBadgeIcon() {
        return accountBadgeIcon;
    }

    @Override
    public StringHolder getName() {
        return name;
    }

    @Override
    public StringHolder getEmail() {
        return email;
    }

    /**
     * This stub returns the URL string exactly as withIcon stored it, whereas MaterialDrawer's
     * profiles return an ImageHolder.
     */
    @Override
    public String getIcon() {
        return icon;
    }
}
