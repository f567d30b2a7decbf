// Stand-in for MaterialDrawer's account profile interface: what the account header shows.
package com.mikepenz.materialdrawer.model.interfaces;

import com.mikepenz.materialdrawer.holder.StringHolder;

public interface IProfile<T> extends Nameable {
    T withAccountBadgeIcon(int iconRes);

    int getAccountBadgeIcon();

    StringHolder getEmail();

    String getIcon();
}
