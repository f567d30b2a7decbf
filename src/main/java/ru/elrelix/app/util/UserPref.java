/*
 * A preference row that shows the saved account's nickname, a fixed status label and the avatar
 * inside the pref_user widget layout. The values are re-read from shared preferences on every
 * bind, so changes to the account keys show up the next time the row is bound.
 */
package ru.elrelix.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.view.MediumTextView;

public class UserPref extends Preference
{
    private static final String URL_NO_AVATAR = "http://tr.elrelix.com/templates/Elrelix/dleimages/noavatar.png";

    private SharedPreferences sp;

    private String dblogin;
    private String dbavatar;

    private Context mContext;


    public UserPref(Context context, AttributeSet attrs)
    {
        this(context,attrs,0);
        mContext = context;
    }

    private UserPref(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.pref_user);
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // mContext is set by the public constructor after the private one returns, which happens
        // before any bind, so it is non-null here.
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dblogin = sp.getString("acc_login", "");
        dbavatar = sp.getString("acc_avatar", "");
        dblogin = !dblogin.equals("") ? dblogin : "Гость";
        // Empty values fall back to the guest name and the default avatar, the same rule Drawer
        // applies.
        dbavatar = !dbavatar.equals("") ? dbavatar : URL_NO_AVATAR;

        MediumTextView nickname = (MediumTextView) holder.findViewById(R.id.nickname);
        // The stored login passes through Helper.deladdFavorite.decodeUTF8 before display, as in
        // the drawer header.
        nickname.setText(Helper.deladdFavorite.decodeUTF8(dblogin));

        TextView status = (TextView) holder.findViewById(R.id.status);
        status.setText("Пользователь");

        CircleImageView avatar = (CircleImageView) holder.findViewById(R.id.avatar);
        // The placeholder drawable shows while Picasso loads the image and stays if the load
        // fails.
        Picasso.with(mContext).load(dbavatar).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(avatar);

    }
}
