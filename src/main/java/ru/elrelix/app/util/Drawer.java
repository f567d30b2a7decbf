/*
 * Builds the navigation drawer for an activity. It has an account header drawn from the saved
 * account in shared preferences, a fixed list of menu items, and badges on the bookmarks and news
 * entries. init must run first, because it opens the database, loads the account fields and builds
 * the drawer that updateBadge and every listener use. Tapping a menu item restarts Main with the
 * item's identifier and name as extras, and tapping the profile image leads to Login or Account
 * depending on whether a user id is saved. updateBadge counts bookmarks from the local database
 * for a guest, or through the background task getFavCount for a signed-in account.
 */
package ru.elrelix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.ui.activity.Login;
import ru.elrelix.app.ui.activity.Main;
import ru.elrelix.app.ui.activity.Settings;
import ru.elrelix.app.ui.activity.setting.Account;

public class Drawer {

    /**
     * Avatar used when acc_avatar is empty, both as the profile icon and, when there is no cover,
     * as the header background.
     */
    private static final String URL_NO_AVATAR = "http://tr.elrelix.com/templates/Elrelix/dleimages/noavatar.png";

    /**
     * Both are built in init and are null before it runs. updateBadge and the click listeners
     * dereference drawer, so they depend on init having completed.
     */
    private AccountHeader headerResult = null;
    private com.mikepenz.materialdrawer.Drawer drawer = null;

    /**
     * Bookmark count from the server. It stays null until parseResult reads one and keeps its last
     * value when a later response fails to parse. It is written on the background thread and read
     * in onPostExecute.
     */
    private Integer favCount = null;

    /**
     * Opened writable in init and kept for updateBadge, which hands it to dbHelper to count local
     * bookmarks.
     */
    private SQLiteDatabase db;
    DBHelper dbHelper;
    SharedPreferences sp;

    /**
     * Header cover decoded from the path stored under cover. It stays null unless pref_cover is 1,
     * and BitmapFactory also yields null when the file can't be decoded.
     */
    private Bitmap cover;

    // crown badge on the profile when badge_privileged_user is set
    private boolean badgePrivilegedUser;

    /**
     * Snapshot of the account keys taken in init, so later preference changes are not seen until
     * init runs again. dblogin becomes the guest name when empty, and updateBadge relies on that
     * value to pick the local count.
     */
    private String dbLoginId;
    private String dblogin;
    private String dbpassword;
    private String dbavatar;

    /**
     * The context must be an Activity, since it is cast for the builders, the dialogs and finish.
     * fullscreen only decides whether the drawer layout stops fitting system windows on KitKat and
     * later.
     */
    public void init(final Context context, boolean fullscreen) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();

        sp = context.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dblogin = sp.getString("acc_login", "");
        dbLoginId = sp.getString("acc_user", "");
        dbpassword = sp.getString("acc_password", "");
        dbavatar = sp.getString("acc_avatar", "");

        // Empty values fall back to the guest name and the default avatar. The literal "Гость" is
        // compared again in updateBadge.
        dblogin = !dblogin.equals("") ? dblogin : "Гость";
        dbavatar = !dbavatar.equals("") ? dbavatar : URL_NO_AVATAR;

        badgePrivilegedUser = sp.getBoolean("badge_privileged_user", false);

        // The stored login passes through Helper.deladdFavorite.decodeUTF8 before display, and the
        // single profile gets identifier 100.
        IProfile<ProfileDrawerItem> profile = new ProfileDrawerItem()
                .withName(Helper.deladdFavorite.decodeUTF8(dblogin))
                .withEmail("Пользователь").withIcon(dbavatar)
                .withIdentifier(100);

        // enable badge_privileged_user
        if (badgePrivilegedUser)
            profile.withAccountBadgeIcon(R.drawable.ic_crown);

        // Registers a global loader so that drawer images given as URIs, such as the avatar, are
        // fetched by Picasso with the drawer's placeholder. cancel drops a pending request when
        // the library releases an ImageView.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }

        });

        // загрузка обложки из файла
        Integer pref_cover = sp.getInt("pref_cover", 0);
        // Only value 1 loads a cover. Any other value leaves cover null, and the avatar-background
        // header below is used.
        switch (pref_cover) {
            case 0:
                break;
            case 1:
                File imgFile = new  File(sp.getString("cover", ""));
                cover = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                break;
        }

        // изменяем вид аккаунта (отрисовка)
        if (pref_cover == 1) {
            // Cover mode: the decoded bitmap fills the header, center-cropped. Apart from the
            // background, the dialog title and the stored pref_cover, this header is built like
            // the one in the else branch.
            headerResult = new AccountHeaderBuilder()
                    .withActivity((Activity)context)
                    .withTranslucentStatusBar(true)
                    .withHeaderBackground(cover)
                    .withHeaderBackgroundScaleType(ImageView.ScaleType.CENTER_CROP)
                    .withSelectionListEnabledForSingleProfile(false)
                    .addProfiles(
                            profile
                    )
                    .withOnAccountHeaderSettingsListener(new AccountHeader.OnAccountHeaderSettingsListener() {
                        @Override
                        public boolean onSettingsClick(View view, IProfile profile, boolean current) {
                            // Opens Settings on top of the current activity. Returning false
                            // leaves the library's default handling in place.
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }

                        @Override
                        public boolean onSettingsLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    })
                    .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                            // An empty acc_user means no signed-in account, so a one-action dialog
                            // offers to log in. Otherwise the Account screen opens.
                            if (dbLoginId.isEmpty()) {
                                String[] mActionName = {"Войти в аккаунт"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Действия с аккаунтом").setItems(mActionName, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Before leaving for Login, skip_auth and both privilege
                                        // flags are cleared and pref_cover is stored as 1, the
                                        // mode this header was built in. Each key uses its own
                                        // editor and is applied asynchronously.
                                        sp.edit().putBoolean("skip_auth", false).apply();
                                        sp.edit().putBoolean("privileged_user", false).apply();
                                        sp.edit().putBoolean("badge_privileged_user", false).apply();
                                        sp.edit().putInt("pref_cover", 1).apply();
                                        // The current activity is finished right after Login
                                        // starts, so Back does not return to this screen.
                                        context.startActivity(new Intent(context, Login.class));
                                        ((Activity)context).finish();
                                    }
                                });
                                builder.setCancelable(true);
                                builder.create();
                                builder.show();
                            }
                            else context.startActivity(new Intent(context, Account.class));
                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    }).build();
        }
        else {
            // Default mode: the avatar string, either the user's or the fallback, is passed as the
            // header background instead of a cover bitmap.
            headerResult = new AccountHeaderBuilder()
                    .withActivity((Activity)context)
                    .withTranslucentStatusBar(true)
                    .withHeaderDefaultBackground(dbavatar)
                    .withSelectionListEnabledForSingleProfile(false)
                    .addProfiles(
                            profile
                    )
                    .withOnAccountHeaderSettingsListener(new AccountHeader.OnAccountHeaderSettingsListener() {
                        @Override
                        public boolean onSettingsClick(View view, IProfile profile, boolean current) {
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }

                        @Override
                        public boolean onSettingsLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    })
                    .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                            if (dbLoginId.isEmpty()) {
                                String[] mActionName = {"Войти в аккаунт"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setItems(mActionName, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        sp.edit().putBoolean("skip_auth", false).apply();
                                        sp.edit().putBoolean("privileged_user", false).apply();
                                        sp.edit().putBoolean("badge_privileged_user", false).apply();
                                        // Stores pref_cover 0, keeping the mode this header was
                                        // built in.
                                        sp.edit().putInt("pref_cover", 0).apply();
                                        context.startActivity(new Intent(context, Login.class));
                                        ((Activity)context).finish();
                                    }
                                });
                                builder.setCancelable(true);
                                builder.create();
                                builder.show();
                            }
                            else context.startActivity(new Intent(context, Account.class));
                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    }).build();
        }

        // Create the Drawer
        drawer = new DrawerBuilder()
                .withActivity((Activity)context)
                .withFullscreen(true)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName("Каталог аниме").withVectorIcon(R.drawable.drawer_ic_anicatalog).withIdentifier(1),
                        new PrimaryDrawerItem().withName("Закладки").withVectorIcon(R.drawable.drawer_ic_bookmarks).withBadgeStyle(new BadgeStyle().withTextColorRes(R.color.md_grey_900).withColorRes(R.color.md_grey_300).withCorners(2).withPaddingLeftRightDp(8)).withIdentifier(2),
                        new PrimaryDrawerItem().withName("ТОП 20").withVectorIcon(R.drawable.drawer_ic_recommend).withIdentifier(24),
                        new PrimaryDrawerItem().withName("Вопросы").withVectorIcon(R.drawable.drawer_ic_question).withIdentifier(25),
                        new PrimaryDrawerItem().withName("Случайное").withVectorIcon(R.drawable.drawer_ic_random).withIdentifier(18).withSelectable(false),
                        new PrimaryDrawerItem().withName("Поиск").withVectorIcon(R.drawable.drawer_ic_search).withIdentifier(3),
                        new SectionDrawerItem().withName("Каталог аниме"),
                        new PrimaryDrawerItem().withName("По жанрам").withVectorIcon(R.drawable.drawer_ic_genres).withIdentifier(4),
                        new PrimaryDrawerItem().withName("По дабберам").withVectorIcon(R.drawable.drawer_ic_dubbers).withIdentifier(5),
                        new PrimaryDrawerItem().withName("По годам").withVectorIcon(R.drawable.drawer_ic_years).withIdentifier(6),
                        new ExpandableDrawerItem().withName("Категории").withVectorIcon(R.drawable.drawer_ic_allcategory).withArrowColor(Color.parseColor("#ABAFB4")).withIdentifier(19).withSelectable(false).withIsExpanded(false).withSubItems(
                                new SecondaryDrawerItem().withName("Завершённые").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(14),
                                new SecondaryDrawerItem().withName("Ongoing").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(8),
                                new SecondaryDrawerItem().withName("Фильмы").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(9),
                                new SecondaryDrawerItem().withName("OVA").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(10),
                                new SecondaryDrawerItem().withName("Дорамы").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(11),
                                new SecondaryDrawerItem().withName("Подкасты").withVectorIcon(R.drawable.drawer_ic_category).withIdentifier(13)
                        ),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName("Elrelix Новости").withVectorIcon(R.drawable.drawer_ic_news).withBadgeStyle(new BadgeStyle().withTextColor(Color.parseColor("#FFFFFF")).withColor(ThemeHelper.getBadgeNew((Activity)context)).withCorners(15).withPaddingLeftRightDp(8)).withIdentifier(28),
                        new SectionDrawerItem().withName("Приложение"),
                        new SecondaryDrawerItem().withName("Помощь").withVectorIcon(R.drawable.drawer_ic_faq).withIdentifier(26).withSelectable(false),
                        new SecondaryDrawerItem().withName("Поддержать проект").withVectorIcon(R.drawable.drawer_ic_donate).withIdentifier(27).withSelectable(false)
                ).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                    // Identifier 19 is the expandable Категории item, so it returns at once and
                    // lets the library open or close its sub-items. Any other item starts a new
                    // Main with drawerItemId and drawerItemName and finishes the current activity;
                    // for example, tapping Поиск sends drawerItemId 3. The name is read through a
                    // Nameable cast, so the tapped item has to implement Nameable.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem != null) {
                            if (drawerItem.getIdentifier() == 19) // раскрывающийся пункт меню
                                return false;
                            Intent intent = new Intent(context, Main.class);
                            // getIdentifier returns a long, and the cast stores the extra as an
                            // int.
                            intent.putExtra("drawerItemId", (int) drawerItem.getIdentifier());
                            intent.putExtra("drawerItemName", String.valueOf(((Nameable)drawerItem).getName()));
                            drawer.closeDrawer();
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                        return false;
                    }
                })
                .withOnDrawerItemLongClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemLongClickListener() {
                    // Starts Main with the same extras as a tap but does not finish the current
                    // activity, so the current screen stays behind the new one.
                    @Override
                    public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                        Intent intent = new Intent(context, Main.class);
                        intent.putExtra("drawerItemId", (int) drawerItem.getIdentifier());
                        intent.putExtra("drawerItemName", String.valueOf(((Nameable)drawerItem).getName()));
                        drawer.closeDrawer();
                        context.startActivity(intent);
                        return false;
                    }
                })
                .build();

        // fullscreen 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fullscreen)
            drawer.getDrawerLayout().setFitsSystemWindows(false);

        // убираем скролл бар справа
        drawer.getRecyclerView().setVerticalScrollBarEnabled(false);

        // Runs last because updateBadge needs the built drawer and the loaded account fields.
        updateBadge();
    }

    /**
     * A guest, recognised by the guest name set in init, gets the count from the local database: a
     * count of 3 shows "3" on item 2, and 0 clears the badge. A signed-in account instead starts
     * getFavCount with the URL built from the saved id and password, and its badge changes when
     * that task finishes. Item 28 shows NEW while new_future is true, which is its default.
     */
    public void updateBadge() {
        if (dblogin.equals("Гость"))
        {
            Integer count = dbHelper.getFavoritesCount(db);
            if (count != 0) drawer.updateBadge(2, new StringHolder(dbHelper.getFavoritesCount(db)+""));
            else drawer.updateBadge(2, null);
        }
        else new getFavCount().execute(API.favCount(dbLoginId, dbpassword));

        if (sp.getBoolean("new_future", true)) drawer.updateBadge(28, new StringHolder("NEW"));
        else drawer.updateBadge(28, null);
    }

    // Избранное
    private class getFavCount extends AsyncTask<String, Void, Integer> {

        /**
         * Fetches the URL in params[0] and takes element 1 of Helper.JSONParse's result as the
         * response text. The status becomes 1 once parsing returns and stays 0 if a
         * NullPointerException is raised. onPostExecute ignores this status and reads favCount
         * instead.
         */
        @Override
        protected Integer doInBackground(String... params) {
            Integer status = 0;
            try {
                String result = Helper.JSONParse(true, params[0], "GET", null)[1];
                parseResult(result);
                status = 1;
            } catch (NullPointerException e) {

            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result_status) {
            // Runs on the UI thread after the fetch. A null or zero favCount clears the bookmarks
            // badge, and any other value is shown as text; for example, 12 shows "12". A
            // NullPointerException here is swallowed, leaving the badge as it was.
            try {
                if (favCount == null || favCount == 0) drawer.updateBadge(2, null);
                else drawer.updateBadge(2, new StringHolder(""+favCount));
            } catch (NullPointerException e) {

            }
        }

        /**
         * Stores Responce.Message as an int in favCount unless Status is the string "666". A
         * missing Status reads as an empty string, so parsing goes ahead. A missing Responce or
         * Message throws JSONException, which is printed and leaves favCount unchanged.
         */
        private void parseResult(String result) {
            try {
                JSONObject response = new JSONObject(result);
                if (!response.optString("Status").equals("666")) {
                    JSONObject content = response.getJSONObject("Responce");
                    favCount = content.getInt("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
