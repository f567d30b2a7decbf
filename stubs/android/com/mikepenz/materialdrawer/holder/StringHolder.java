// Stand-in for MaterialDrawer's text holder (the served library lacks members the app calls).
package com.mikepenz.materialdrawer.holder;

public class StringHolder {
    private final String text;

    public StringHolder(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
