/*
 * A preference row that only adds the pref_user_logout widget layout, leaving all binding to the
 * base Preference class.
 */
package ru.elrelix.app.util;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import ru.elrelix.app.R;

public class UserLogoutPref extends Preference
{
    private Context mContext;

    public UserLogoutPref(Context context, AttributeSet attrs)
    {
        this(context,attrs,0);
        mContext = context;
    }

    private UserLogoutPref(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Preference places this layout in the widget area of the row, beside the title.
        setWidgetLayoutResource(R.layout.pref_user_logout);
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
    }
}
