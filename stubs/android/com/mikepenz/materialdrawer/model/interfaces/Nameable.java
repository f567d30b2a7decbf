// Stand-in for MaterialDrawer's named-item interface.
package com.mikepenz.materialdrawer.model.interfaces;

import com.mikepenz.materialdrawer.holder.StringHolder;

public interface Nameable {
    StringHolder getName();
}
