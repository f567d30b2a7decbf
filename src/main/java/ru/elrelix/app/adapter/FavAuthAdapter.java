/*
 * Shows a list of anime items in a RecyclerView as either large cards or compact rows; tapping an
 * item opens the Details screen, and its menu button opens a favorites and watch-status popup. The
 * popup is built in two steps. The checkFavorite task first asks the server whether the item is a
 * favorite, and only then does showPopupMenu build the menu with the matching add or remove entry
 * and the locally stored watch status checked. Menu actions either send add or remove requests to
 * the server or write a status code to the local database. A scroll listener fires the load-more
 * callback near the end of the list and stays quiet until setLoaded clears the loading flag.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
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

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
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
import ru.elrelix.app.holder.TitleList;
import ru.elrelix.app.holder.TitleListHeader;
import ru.elrelix.app.interfaces.OnLoadMoreListener;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.ui.activity.Details;
import ru.elrelix.app.ui.activity.Main;

/**
 * Used without a header row in onCreateViewHolder: the layout is chosen only by compactStyle, so
 * every position, including position 0, gets the same holder type.
 */
public class FavAuthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Re-read on every bind, so the saved account credentials are always picked up fresh for the
     * favorite requests.
     */
    SharedPreferences sp;
    private TitleListHeader TitleListHeaderRowHolder;
    private TitleList TitleListRowHolder;
    private Favorite TitleListFavRowHolder;
    PagerAdapter pagerAdapter;
    private EditPlayerAdapterCallback callback;
    /**
     * Filled by the scroll listener on each scroll event and compared against visibleThreshold to
     * decide when to request more items.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set to true once load-more fires and cleared only by setLoaded, so the callback runs at most
     * once per batch.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private List<AnimeItem> feedItemList;
    private Context mContext;
    private final boolean compactStyle;
    /**
     * Chooses what the Details intent carries: false passes the whole AnimeItem as "feed", true
     * passes only its id.
     */
    private final Boolean mLoad;
    /**
     * When this is 0, removing a favorite also removes the row from this list.
     */
    private final Integer category;
    /**
     * Account name and password from preferences, captured at bind time and sent with each
     * favorite check, add and remove request.
     */
    private String dbLoginId;
    private String dbPassword;
    /**
     * Number of items from the end of the list at which load-more is triggered.
     */
    private int visibleThreshold = 5;
    private DBHelper dbHelper;
    /**
     * Writable database opened each time a popup is shown and shared with its menu actions for
     * status reads and writes.
     */
    private SQLiteDatabase db;

    public FavAuthAdapter(Context context, List<AnimeItem> feedItemList, RecyclerView recyclerView, Boolean load, boolean compact, Integer category) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.mLoad = load;
        this.compactStyle = compact;
        this.category = category;
        // Infinite scrolling needs a LinearLayoutManager for findLastVisibleItemPosition; with any
        // other layout manager no scroll listener is installed and load-more never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Example: with 20 items and the last visible position at 15, 20 <= 15
                            // + 5 holds and load-more fires; at position 14 it does not.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // Set even when no listener is registered, so later scrolls do
                                // nothing until setLoaded is called.
                                loading = true;
                            }
                        }
                    });
        }
    }

    /**
     * Card style inflates item_anime_card into a TitleList holder, and compact style inflates
     * item_anime_list into a Favorite holder; the viewType argument plays no part in the choice.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        if (!compactStyle) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_anime_card, null);
            viewHolder = new TitleList(v);
        } else if (compactStyle) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_anime_list, viewGroup, false);
            viewHolder = new Favorite(v);
        }else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    /**
     * Fills the holder for position i and wires its click listeners. The holder is cast to the
     * type that onCreateViewHolder produced for the same compactStyle value, so both methods must
     * keep the same branch condition.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");
        if (!compactStyle) {
            TitleListRowHolder = (TitleList) holder;
            TitleListRowHolder.cardView.setPreventCornerOverlap(false);
            final AnimeItem feedItem = feedItemList.get(i);
            final Integer pos = i;
            if (feedItem.getThumbnail() != null) {
                Glide.with(mContext).load(feedItem.getThumbnail())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(TitleListRowHolder.image);
            }
            // Takes the text before the first " /", or the whole title if there is none: "Name /
            // Other [1-12]" gives "Name".
            final Matcher titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(feedItem.getTitleFull());
            // Captures from the first "[" to the last "]" with the brackets kept, so "Name [1-12]"
            // shows "[1-12]"; with no brackets the episode view is hidden.
            final Matcher episodeMatches = Pattern.compile("(\\[.*\\])").matcher(feedItem.getTitleFull());
            // Both views are made visible first because recycled holders may still be hidden from
            // an earlier item.
            TitleListRowHolder.title.setVisibility(View.VISIBLE);
            TitleListRowHolder.episode.setVisibility(View.VISIBLE);
            if (titleMatches.find()) {
                TitleListRowHolder.title.setText(Html.fromHtml(titleMatches.group(1)));
            } else {
                TitleListRowHolder.title.setVisibility(View.GONE);
            }
            if (episodeMatches.find()) {
                TitleListRowHolder.episode.setText(Html.fromHtml(episodeMatches.group(1)));
            } else {
                TitleListRowHolder.episode.setVisibility(View.GONE);
            }

            TitleListRowHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaStreamIntent;
                    mediaStreamIntent = new Intent(mContext, Details.class);
                    // mLoad decides whether Details gets the full item or just the id to work
                    // from.
                    if (!mLoad) {
                        mediaStreamIntent.putExtra("feed", feedItem);
                    } else {
                        mediaStreamIntent.putExtra("id", feedItem.getId());
                    }
                    mContext.startActivity(mediaStreamIntent);
                }
            });

            TitleListRowHolder.popupmenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is not shown directly: checkFavorite first fetches the server's
                    // favorite status and then calls showPopupMenu with it. The title passed is
                    // the part parsed by titleMatches.
                    new checkFavorite(v, feedItem.getId(), titleMatches.group(1), feedItem.getDescription(), feedItem.getGenre(), feedItem.getYear(), feedItem.getDuber(), feedItem.getCountry(), feedItem.getThumbnail(), pos).execute(API.favCheck(feedItem.getId(), dbLoginId, dbPassword));
                }
            });
        } else {
            // The compact row adds labelled episode, rating, year and genre lines, each hidden
            // when its value is missing.
            TitleListFavRowHolder = (Favorite) holder;
            TitleListFavRowHolder.cardView.setPreventCornerOverlap(false);
            final AnimeItem feedItem = feedItemList.get(i);
            final Integer pos = i;
            if (feedItem.getThumbnail() != null) {
                Picasso.with(mContext)
                        .load(feedItem.getThumbnail())
                        .error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder)
                        .into(TitleListFavRowHolder.image);
            }
            final Matcher titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(feedItem.getTitleFull());
            // Unlike the card style, this keeps only the text inside the brackets: "Name [1-12]"
            // gives "1-12", shown after the "Эпизодов:" label.
            final Matcher episodeMatches = Pattern.compile("\\[(.*)\\]").matcher(feedItem.getTitleFull());
            TitleListFavRowHolder.title.setVisibility(View.VISIBLE);
            if (titleMatches.find()) {
                TitleListFavRowHolder.title.setVisibility(View.VISIBLE);
                TitleListFavRowHolder.title.setText(Html.fromHtml(titleMatches.group(1)));
            } else {
                TitleListFavRowHolder.title.setVisibility(View.GONE);
            }

            if (episodeMatches.find()) {
                TitleListFavRowHolder.episode.setVisibility(View.VISIBLE);
                // The label is wrapped in a font tag using the theme's title color, and the value
                // follows in the default color.
                TitleListFavRowHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов:</font> %s", ThemeHelper.getTitleColor(mContext), episodeMatches.group(1))));
            } else {
                TitleListFavRowHolder.episode.setVisibility(View.GONE);
            }

            // Rating is shown only when both grade and vote count differ from "0". For example,
            // grade "7.5" with votes "0" hides the line.
            if (!feedItem.getGrade().equals("0") && !feedItem.getVotes().equals("0")) {
                TitleListFavRowHolder.grade.setVisibility(View.VISIBLE);
                TitleListFavRowHolder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Рейтинг:</font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getGrade())));
            } else {
                TitleListFavRowHolder.grade.setVisibility(View.GONE);
            }

            Log.e("getYear", "[" + i + "] " + feedItem.getYear());
            // A year of "0" means no year, and the line is hidden.
            if (!feedItem.getYear().equals("0")) {
                TitleListFavRowHolder.year.setVisibility(View.VISIBLE);
                TitleListFavRowHolder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год:</font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getYear())));
            } else {
                Log.e("getYear", "[" + i + "] GONE");
                TitleListFavRowHolder.year.setVisibility(View.GONE);
            }

            if (!feedItem.getGenre().isEmpty()) {
                TitleListFavRowHolder.genre.setVisibility(View.VISIBLE);
                TitleListFavRowHolder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getGenre())));
            } else {
                TitleListFavRowHolder.genre.setVisibility(View.GONE);
            }

            TitleListFavRowHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaStreamIntent;
                    mediaStreamIntent = new Intent(mContext, Details.class);
                    if (!mLoad) {
                        mediaStreamIntent.putExtra("feed", feedItem);
                    } else {
                        mediaStreamIntent.putExtra("id", feedItem.getId());
                    }
                    mContext.startActivity(mediaStreamIntent);
                }
            });

            TitleListFavRowHolder.popupmenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new checkFavorite(v, feedItem.getId(), titleMatches.group(1), feedItem.getDescription(), feedItem.getGenre(), feedItem.getYear(), feedItem.getDuber(), feedItem.getCountry(), feedItem.getThumbnail(), pos).execute(API.favCheck(feedItem.getId(), dbLoginId, dbPassword));
                }
            });
        }
    }

    /**
     * Builds and shows the overflow popup for one item. status is the server's favorite flag,
     * where 1 means it is already a favorite. The checked radio item comes from the local
     * database, and each menu choice either calls the server or stores a status code locally.
     */
    private void showPopupMenu(View v, final String id, final String title, final String desc, final String genre, final String year, final String duber, final String country, final String image, final Integer pos, Integer status) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.inflate(R.menu.menu_popup_title);
        // The helper is created lazily on the first popup and reused afterwards.
        if (dbHelper == null) dbHelper = new DBHelper(mContext);
        db = dbHelper.getWritableDatabase();

        try {
            // Reads PopupMenu's private mPopup field so menu icons can be shown. If the field is
            // missing or not accessible, the exception is only printed and the menu appears
            // without icons.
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
        // Only one of add and remove stays in the menu: status 1 removes "add", and any other
        // value removes "delete".
        if (status == 1)
            menu.removeItem(R.id.addfav);
        else
            menu.removeItem(R.id.delfav);
        // Relies on the menu order after that removal, where index 1 must be the item holding the
        // watch-status submenu.
        SubMenu radiomenu = menu.getItem(1).getSubMenu();
        // The stored status code is used directly as the submenu position to check, so codes 0 to
        // 6 must line up with the order of submenu items.
        radiomenu.getItem(dbHelper.getFavStatus(db, id)).setChecked(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addfav:
                        // Sends the add request to the server in the background, then casts the
                        // context to Main to refresh its badge, so this action needs the adapter
                        // to run inside Main.
                        new Helper.deladdFavorite().execute(API.favAdd(id, dbLoginId, dbPassword));
                        ((Main) mContext).updateBadge();
                        Toast.makeText(mContext, "\"" + title + mContext.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        return true;

                    // Each status choice below writes the item's details with a fixed code:
                    // watching 1, completed 2, plan to watch 3, dropped 4, on hold 5, rewatching
                    // 6, and empty 0.
                    case R.id.watching:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 1);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.completed:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 2);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.plan_to_watch:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 3);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.dropped:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 4);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.on_hold:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 5);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.rewatching:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 6);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;

                    // Removal follows the same pattern as adding: a background server request, a
                    // badge update on Main, and a toast with the title.
                    case R.id.delfav:
                        new Helper.deladdFavorite().execute(API.favDel(id, dbLoginId, dbPassword));
                        ((Main) mContext).updateBadge();
                        Toast.makeText(mContext, "\"" + title + mContext.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                        // In category 0 the list shows only favorites, so the row is dropped right
                        // away. pos is the position captured when the row was bound.
                        if (category == 0){
                            removeAt(pos);
                        }
                        return true;
                    case R.id.empty:
                        dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 0);
                        Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;


                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Removes the item from the backing list and tells the RecyclerView. The range change makes
     * the rows after it rebind, so their captured positions are refreshed.
     */
    private void removeAt(int position) {
        feedItemList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, feedItemList.size());
    }

    public void setCallback(EditPlayerAdapterCallback callback) {
        this.callback = callback;
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Treats only position 0 as a header.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    public interface EditPlayerAdapterCallback {
        public void deletePressed();
    }

    /**
     * A null list is counted as empty, not an error.
     */
    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Must be called by the owner once a load-more batch has been added; until then the scroll
     * listener will not fire again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Runs the favorite-check request off the UI thread and carries the item's fields to
     * showPopupMenu. status starts at 0 and is set by parseUrl: the server's Message value, or -1
     * when the response is not valid JSON.
     */
    private class checkFavorite extends AsyncTask<String, Void, Integer> {
        private final View mView;
        private final String mId;
        private final String mTitle;
        private final String mDesc;
        private final String mGenre;
        private final String mYear;
        private final String mDubber;
        private final String mCountry;
        private final String mThumbnail;
        private final int mPos;
private int status;
        public checkFavorite(View v, String id, String title, String description, String genre, String year, String duber, String country, String thumbnail, int pos) {
            mView = v;
            mId = id;
            mTitle = title;
            mDesc = description;
            mGenre = genre;
            mYear = year;
            mDubber = duber;
            mCountry = country;
            mThumbnail = thumbnail;
            mPos = pos;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                // Helper.JSONParse returns an array whose element 1 holds the response body; a
                // NullPointerException from any step here leaves result at 0.
                String[] responseJson = Helper.JSONParse(true, params[0], "GET", null);
                String response = responseJson[1];
                result = 1;
                parseUrl(response);
                Log.e("RESPONSE", response);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        /**
         * Shows the popup when the item is a favorite (status 1), or when it is not a favorite and
         * the request succeeded. For example, a failed request leaves status 0 and result 0, and a
         * parse failure sets status -1; both show the "Произошла ошибка" toast.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.e("Status", "=> " + status);
            Log.e("Result", "=> " + result);
            if (status == 1 || (status == 0 && result != 0)) {
                showPopupMenu(mView, mId, mTitle, mDesc, mGenre, mYear, mDubber, mCountry, mThumbnail, mPos, status);
            } else {
                Toast.makeText(mContext, "Произошла ошибка", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects a body like {"Responce":{"Message":1}}, with the key spelled exactly "Responce",
         * and reads the integer flag into status.
         */
        void parseUrl(String result) {
            try {
                JSONObject rootObject = new JSONObject(result);
                rootObject = rootObject.getJSONObject("Responce");
                status = rootObject.getInt("Message");
            } catch (JSONException e) {
                status = -1;
                e.printStackTrace();
            }
        }
    }
}
