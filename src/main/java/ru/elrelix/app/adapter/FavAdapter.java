/*
 * Binds anime entries to RecyclerView cards: it cuts a display title and an episode count out of
 * the raw title, fills year, country and genre, and loads the poster with Picasso. The constructor
 * adds a scroll listener that asks OnLoadMoreListener for more rows near the end and stays quiet
 * until setLoaded is called. Each card's menu button opens a popup to add or remove the favourite
 * and to set a watch status; with no stored account the local DBHelper decides, otherwise
 * checkFavorite first asks the server which favourite action to offer, and add or remove are sent
 * as API requests. Rows that no longer fit the list's category are dropped through removeAt.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.holder.Favorite;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.FavModel;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Main;

public class FavAdapter extends RecyclerView.Adapter<Favorite> {

    /**
     * Updated on every scroll event and compared to decide when to request more data.
     */
    private int lastVisibleItem, totalItemCount;
    private boolean loading;

    /**
     * A load is requested when the last visible row is within this many rows of the end.
     */
    private int visibleThreshold = 1;
    private OnLoadMoreListener onLoadMoreListener;
    private List<FavModel> dbList = new ArrayList<>();
    private Context context;
    /**
     * Decides which rows leave the list: with 0 only favourite removal drops a row, with a
     * positive value a status change to a different value drops it.
     */
    private Integer category;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * An empty login means no account is stored; then favourites are kept only in the local
     * database and no server request is made.
     */
    private String dbLoginId,
            dbPassword
    ;
    private SharedPreferences sp;

    public FavAdapter(final Context context, List<FavModel> dbList, final Integer category, RecyclerView recyclerView) {
        this.context = context;
        this.dbList = dbList;
        this.category = category;

        // Load-more detection needs findLastVisibleItemPosition, so the listener is attached only
        // for a LinearLayoutManager.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // For example with 20 items and last visible position 19, 20 <= 19 + 1
                    // triggers a load; loading then blocks further triggers until setLoaded.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even without a listener, so no request fires until setLoaded resets
                        // it.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public Favorite onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_list, parent, false);
        return new Favorite(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final Favorite holder, int position) {
        // Account values are read again on each bind, so a login or logout changes the path taken
        // by cards bound afterwards.
        sp = context.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        holder.cardView.setPreventCornerOverlap(false);

        // Position and entry values are captured at bind time for the click listeners; removeAt
        // rebinds later rows so these stay aligned.
        final Integer pos = position;
        final String id = dbList.get(position).getId();
        final String title = dbList.get(position).getTitle();

        // Lazily takes text up to the first " /" or the end, so "Name A / Name B [12]" yields
        // "Name A".
        Matcher titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(title);
        // Greedy between the first "[" and the last "]", so "Name [1-12]" yields "1-12".
        Matcher episodeMatches = Pattern.compile("\\[(.*)\\]").matcher(title);

        if (titleMatches.find()) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(Html.fromHtml(titleMatches.group(1)));
        } else if(!title.equals("")) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(title);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        if (episodeMatches.find()) {
            holder.episode.setVisibility(View.VISIBLE);
            // Labels are wrapped in a font tag with the theme's title colour and rendered through
            // Html.fromHtml.
            holder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов:</font> %s", ThemeHelper.getTitleColor(context), episodeMatches.group(1))));
        } else {
            holder.episode.setVisibility(View.GONE);
        }

        holder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год: </font> %s", ThemeHelper.getTitleColor(context), dbList.get(position).getYear())));
        holder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Страна: </font> %s", ThemeHelper.getTitleColor(context), dbList.get(position).getCountry())));
        holder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeHelper.getTitleColor(context), dbList.get(position).getGenre())));

        // Shows the placeholder while loading and also when loading fails.
        Picasso.with(context)
                .load(dbList.get(position).getImage())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        holder.popupmenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without an account the menu is built right away from local data; with one, the
                // server's favourite state is fetched first and the menu opens from checkFavorite.
                if (dbLoginId.equals("")) {
                    showPopupMenu(v, id, title, pos, null);
                } else {
                    new checkFavorite(v, id, title, pos).execute(API.favCheck(id, dbLoginId, dbPassword));
                }
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, Details.class);
                i.putExtra("id", id);
                context.startActivity(i);
            }
        });
    }

    /**
     * status is read only when an account is stored, where checkFavorite supplies it; the null
     * passed on the no-account path is never read.
     */
    private void showPopupMenu(View v, final String id, final String title, final Integer pos, Integer status) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.inflate(R.menu.menu_popup_title);

        // The helper is created on first use, and a writable database is fetched on every menu
        // opening.
        if (dbHelper == null) dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();

        try {
            // Reaches the popup's internal helper by reflection to force icons to show; if the
            // field is absent or inaccessible the error is only printed and the menu opens without
            // icons.
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Menu menu = popupMenu.getMenu();
        menu.setGroupCheckable(R.id.menugroup, false, false);

        // Only one of add and remove stays: locally it depends on whether the entry is in the
        // favourites table, with an account on the server status, where 1 means already a
        // favourite.
        if (dbLoginId.equals("")) {
            if (dbHelper.checkFavExists(db, id)) {
                menu.removeItem(R.id.addfav);
            } else {
                menu.removeItem(R.id.delfav);
            }
        } else {
            if (status == 1) {
                menu.removeItem(R.id.addfav);
            } else {
                menu.removeItem(R.id.delfav);
            }
        }

        // Index 1 is counted after one favourite item was removed; the stored local status is used
        // directly as the index of the radio item to check, so it must lie inside the submenu.
        SubMenu radiomenu = menu.getItem(1).getSubMenu();
        radiomenu.getItem(dbHelper.getFavStatus(db, id)).setChecked(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                // Status codes written per action: watching 1, completed 2, plan to watch 3,
                // dropped 4, on hold 5, rewatching 6, empty 0.
                switch (item.getItemId()) {
                    case R.id.watching:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 1);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        // In a status list the row leaves only when the new status differs, for
                        // example category 3 and choosing completed (2) removes it; category 0
                        // keeps it.
                        if (category > 0 && category != 1) removeAt(pos);
                        result = true;
                        break;
                    case R.id.plan_to_watch:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 3);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (category > 0 && category != 3) removeAt(pos);
                        result = true;
                        break;
                    case R.id.rewatching:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 6);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (category > 0 && category != 6) removeAt(pos);
                        result = true;
                        break;
                    case R.id.completed:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 2);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (category > 0 && category != 2) removeAt(pos);
                        result = true;
                        break;
                    case R.id.dropped:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 4);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (category > 0 && category != 4) removeAt(pos);
                        result = true;
                        break;
                    case R.id.on_hold:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 5);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (category > 0 && category != 5) removeAt(pos);
                        result = true;
                        break;
                    case R.id.delfav:
                        // Both favourite branches then call updateBadge through a cast, so the
                        // context must be a Main activity.
                        if (dbLoginId.equals("")) {
                            dbHelper.deleteFavorite(db, id);
                        } else {
                            new Helper.deladdFavorite().execute(API.favDel(id, dbLoginId, dbPassword));
                        }
                        ((Main) context).updateBadge();
                        // Only the favourites list (category 0) drops the row; status lists keep
                        // it.
                        if (category == 0) removeAt(pos);
                        Toast.makeText(context, "\"" + title + context.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                        result = true;
                        break;
                    case R.id.addfav:
                        if (dbLoginId.equals("")) {
                            // A newly added local favourite is inserted with status 1.
                            dbHelper.insertFavorite(db, id, null, null, null, null, null, null, null, 1);
                        } else {
                            new Helper.deladdFavorite().execute(API.favAdd(id, dbLoginId, dbPassword));
                        }
                        ((Main) context).updateBadge();
                        Toast.makeText(context, "\"" + title + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        result = true;
                        break;
                    case R.id.empty:
                        dbHelper.insertStatus(db, id, null, null, null, null, null,null, null, 0);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        // Clearing the status removes the row from any status list but leaves it
                        // in the favourites list.
                        if (category > 0) removeAt(pos);
                        result = true;
                        break;
                }
                return result;
            }
        });
        popupMenu.show();
    }

    /**
     * Also reached from the menu with the bind-time position; notifyItemRangeChanged rebinds the
     * rows after it so their captured positions move down by one.
     */
    public void removeAt(int position) {
        dbList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, dbList.size());
    }

    @Override
    public int getItemCount() {
        return dbList.size();
    }

    /**
     * Must be called by the owner once more rows are appended, or the scroll listener never
     * requests another load.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Fetches the server's favourite state for one entry and then opens the popup menu for the
     * view that was tapped.
     */
    private class checkFavorite extends AsyncTask<String, Void, Integer> {

        private final View mView;
        private final String mId;
        private final String mTitle;
        private final int mPos;
        private int status;

        public checkFavorite(View v, String id, String title, int pos) {
            mView = v;
            mId = id;
            mTitle = title;
            mPos = pos;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result;
            try {
                // Takes the second element of the parser's result as the response body; a
                // NullPointerException anywhere in this block yields result 0.
                String jsonResult = Helper.JSONParse(true, params[0], "GET", null)[1];
                result = 1;
                parseUrl(jsonResult);
                Log.e("RESPONSE", jsonResult);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.e("Status", "=> " + status);
            Log.e("Result", "=> " + result);

            // A network failure gives result 0 with status still 0, so the toast is shown; Message
            // 1 opens the menu with remove, Message 0 with a valid reply opens it with add, and a
            // JSON error sets -1 and shows the toast.
            if (status == 1 || (status == 0 && result != 0)) {
                showPopupMenu(mView, mId, mTitle, mPos, status);
            } else {
                Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Reads the integer "Message" inside the "Responce" object; any JSON error sets status to
         * -1.
         */
        void parseUrl(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject Response = jsonObject.getJSONObject("Responce");
                status = Response.getInt("Message");
            } catch (JSONException e) {
                status = -1;
                e.printStackTrace();
            }
        }
    }
}
