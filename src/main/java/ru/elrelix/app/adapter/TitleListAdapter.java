/*
 * Binds a list of AnimeItem entries to RecyclerView rows, using either a large card layout or a
 * compact list layout chosen once in the constructor. Scrolling near the end calls an
 * OnLoadMoreListener once, and it is not called again until setLoaded clears the loading flag.
 * Tapping a row opens Details. Tapping its menu button shows a popup that adds or removes a
 * favorite and sets a watch status. Without a stored account login, favorites live in the local
 * database; with one, a checkFavorite task asks the API for the favorite flag before the popup is
 * built, and favorite changes go through the API.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class TitleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Receives deletePressed after any favorite add or remove. It must be set through setCallback
   * before a user picks those menu items, because the click handler calls it without a null check.
   */
  private EditPlayerAdapterCallback callback;
  private SQLiteDatabase db;
  private DBHelper dbHelper;
    SharedPreferences sp;
  /**
   * Read from preferences on every bind. An empty login selects the local-database path for
   * favorites; a non-empty one selects the API path.
   */
  private String dbLoginId, dbPassword;

  private List<AnimeItem> feedItemList;
  PagerAdapter pagerAdapter;
  private Context mContext;

  /**
   * The number of rows left below the last visible one at which more data is requested.
   */
  private int visibleThreshold = 5;
  private int lastVisibleItem, totalItemCount;
  /**
   * Set once a load-more request fires and cleared only by setLoaded, so further scrolling does
   * not repeat the request while a page is loading.
   */
  private boolean loading;
  private OnLoadMoreListener onLoadMoreListener;
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;
  /**
   * When false, Details receives the whole item as the "feed" extra; when true, it receives only
   * the id.
   */
  private final Boolean mLoad;
  /**
   * Chooses the layout and holder type for every row. False gives item_anime_card with TitleList
   * holders; true gives item_anime_list with Favorite holders.
   */
  private final boolean compactStyle;

  /**
   * Hold the holder from the most recent bind; each bind overwrites them.
   */
  private Favorite TitleListFavRowHolder;
  private TitleList TitleListRowHolder;
  private TitleListHeader TitleListHeaderRowHolder;

  public TitleListAdapter(Context context, List<AnimeItem> feedItemList, RecyclerView recyclerView, Boolean load, boolean compact) {
    this.feedItemList = feedItemList;
    this.mContext = context;
    this.mLoad = load;
    this.compactStyle = compact;
    // The load-more listener is attached only for a LinearLayoutManager, because it relies on
    // findLastVisibleItemPosition.
    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
      final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
          .getLayoutManager();

      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);

          totalItemCount = linearLayoutManager.getItemCount();
          lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
          // Example: with 20 items and position 15 last visible, 20 <= 15 + 5, so the listener
          // fires and the loading flag blocks further calls until setLoaded.
          if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
            if (onLoadMoreListener != null) {
              onLoadMoreListener.onLoadMore();
            }
            loading = true;
          }
        }
      });
    }
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;

    // The layout depends only on the style, not on the view type
    if (!compactStyle) {
      View itemViewA = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_anime_card, null);
      viewHolder = new TitleList(itemViewA);
    } else {
      if (!compactStyle) {
        throw new RuntimeException("there is no type that matches the type "
            + viewType + " + make sure your using types correctly");
      }
      View itemViewB = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_anime_list, viewGroup, false);
      viewHolder = new Favorite(itemViewB);
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    final TypedValue mTypedValue = new TypedValue();
    mContext.getTheme().resolveAttribute(R.attr.title_color, mTypedValue, true);
    // Login details are reloaded on each bind, so a login or logout takes effect on rows bound
    // afterwards.
    sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
    dbLoginId = sp.getString("acc_user", "");
    dbPassword = sp.getString("acc_password", "");

    if (!compactStyle) {
      TitleListRowHolder = (TitleList) viewHolder;
      TitleListRowHolder.cardView.setPreventCornerOverlap(false);

      final AnimeItem feedItem = feedItemList.get(i);

      // Picasso rejects an empty path with IllegalArgumentException. The exception is swallowed,
      // so the image view keeps whatever it showed before.
      try {
        if (feedItem.getThumbnail() != null) {
          Picasso.with(mContext).load(feedItem.getThumbnail())
              .error(R.drawable.placeholder)
              .placeholder(R.drawable.placeholder)
              .into(TitleListRowHolder.image);

        }
      } catch (IllegalArgumentException ignored) {
      }
        // Group 1 is the text before the first " /", or the whole title if there is none. For
        // example, "Name / Other [1 из 12]" gives "Name".
        final Matcher titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(feedItem.getTitleFull());
        // Keeps the brackets: the same title gives "[1 из 12]". The greedy .* runs to the last
        // closing bracket.
        final Matcher episodeMatches = Pattern.compile("(\\[.*\\])").matcher(feedItem.getTitleFull());

      // Both views are reset to visible first because a recycled holder may still have them hidden
      // from an earlier row.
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


        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        TitleListRowHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaStreamIntent = new Intent(mContext, Details.class);
                if (!mLoad) {
                    mediaStreamIntent.putExtra("feed", feedItem);
                } else {
                    mediaStreamIntent.putExtra("id", feedItem.getId());
                }
                mContext.startActivity(mediaStreamIntent);
            }
        });
      // Without a login, the popup opens at once from local data. With one, checkFavorite queries
      // the server first and opens the popup with the returned status. Only the logged-in path
      // passes the title cut before " /" instead of the full title.
      TitleListRowHolder.popupmenu.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (dbLoginId.equals("")) {
            showPopupMenu(v, feedItem.getId(), feedItem.getTitleFull(), feedItem.getDescription(),
                feedItem.getGenre(), feedItem.getYear(), feedItem.getDuber(), feedItem.getCountry(),
                feedItem.getThumbnail(), null);
          } else {
            new checkFavorite(v, feedItem.getId(), titleMatches.group(1), feedItem.getDescription(),
                feedItem.getGenre(), feedItem.getYear(), feedItem.getDuber(), feedItem.getCountry(),
                feedItem.getThumbnail()).execute(API.favCheck(feedItem.getId(), dbLoginId, dbPassword));
          }
        }
      });


    } else if (compactStyle) {

        TitleListFavRowHolder = (Favorite) viewHolder;
        TitleListFavRowHolder.cardView.setPreventCornerOverlap(false);

        final AnimeItem feedItem = feedItemList.get(i);

        if (!feedItem.getThumbnail().equals("")) {
            Picasso.with(mContext).load(feedItem.getThumbnail())
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(TitleListFavRowHolder.image);
        }
        final Matcher titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(feedItem.getTitleFull());
        // Unlike the card layout, this drops the brackets: "[1 из 12]" gives "1 из 12".
        final Matcher episodeMatches = Pattern.compile("\\[(.*)\\]").matcher(feedItem.getTitleFull());

        TitleListFavRowHolder.title.setVisibility(View.VISIBLE);
        if (titleMatches.find()) {
            TitleListFavRowHolder.title.setVisibility(View.VISIBLE);
            TitleListFavRowHolder.title.setText(Html.fromHtml(titleMatches.group(1)));
        } else {
            TitleListFavRowHolder.title.setVisibility(View.GONE);
        }
        // An item with year "0" and an empty genre, or with both fields "Не известно" (unknown),
        // shows only its description in place of the year, genre, episode and grade lines.
        if ((feedItem.getYear().equals("0") && feedItem.getGenre().equals(""))
                || (feedItem.getYear().equals("Не известно") &&
                feedItem.getGenre().equals("Не известно"))) {
            TitleListFavRowHolder.desc.setVisibility(View.VISIBLE);
            TitleListFavRowHolder.desc.setText(feedItem.getDescription());
            TitleListFavRowHolder.year.setVisibility(View.GONE);
            TitleListFavRowHolder.episode.setVisibility(View.GONE);
            TitleListFavRowHolder.grade.setVisibility(View.GONE);
            TitleListFavRowHolder.genre.setVisibility(View.GONE);
        } else {
            TitleListFavRowHolder.desc.setVisibility(View.GONE);
            TitleListFavRowHolder.year.setVisibility(View.VISIBLE);
            TitleListFavRowHolder.genre.setVisibility(View.VISIBLE);
            if (episodeMatches.find()) {
                TitleListFavRowHolder.episode.setVisibility(View.VISIBLE);

                // Splits "N из M" (N of M). For "12 из 12" both groups are "12", so only "12" is
                // shown; for "1 из 12" they differ, so the full "1 из 12" is shown. Group 1 takes
                // a digit plus at most one more character.
                final Matcher identEpisodeMatches = Pattern.compile("(\\d.?) из (.*)").matcher(episodeMatches.group(1));

                if (identEpisodeMatches.find()) {
                    if (identEpisodeMatches.group(1).equals(identEpisodeMatches.group(2))) {
                        TitleListFavRowHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов: %s", ThemeHelper.getTitleColor(mContext), identEpisodeMatches.group(1))));
                    } else {
                        TitleListFavRowHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов:</font> %s", ThemeHelper.getTitleColor(mContext), episodeMatches.group(1))));
                    }
                } else {
                    TitleListFavRowHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов:</font> %s", ThemeHelper.getTitleColor(mContext), episodeMatches.group(1))));
                }
            } else {
                TitleListFavRowHolder.episode.setVisibility(View.GONE);
            }
            // The grade line is hidden when either the grade or the vote count is the string "0".
            if (feedItem.getGrade().equals("0") || feedItem.getVotes().equals("0")) {
                TitleListFavRowHolder.grade.setVisibility(View.GONE);
            } else {
                TitleListFavRowHolder.grade.setVisibility(View.VISIBLE);
                TitleListFavRowHolder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Рейтинг:</font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getGrade())));
            }
            TitleListFavRowHolder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год:</font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getYear())));
            TitleListFavRowHolder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeHelper.getTitleColor(mContext), feedItem.getGenre())));
        }
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        TitleListFavRowHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaStreamIntent = new Intent(mContext, Details.class);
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
                if (dbLoginId.equals("")) {
                    showPopupMenu(v, feedItem.getId(), feedItem.getTitleFull(),
                            feedItem.getDescription(), feedItem.getGenre(), feedItem.getYear(),
                            feedItem.getDuber(), feedItem.getCountry(), feedItem.getThumbnail(), null);
                } else {
                    new checkFavorite(v, feedItem.getId(), titleMatches.group(1),
                            feedItem.getDescription(), feedItem.getGenre(), feedItem.getYear(),
                            feedItem.getDuber(), feedItem.getCountry(), feedItem.getThumbnail()).execute(API.favCheck(feedItem.getId(), dbLoginId, dbPassword));
                }
            }
        });
    }

  }

  /**
   * Builds and shows the favorites-and-status popup for one item. The status argument is read only
   * when a login is stored, where 1 marks the item as a server favorite. The writable database
   * opened here is kept in db, which the menu listener uses later.
   */
  private void showPopupMenu(View v, final String id, final String title, final String desc, final String genre,
                             final String year, final String duber, final String country, final String image,
                             Integer status) {
    PopupMenu popupMenu = new PopupMenu(mContext, v);
    popupMenu.inflate(R.menu.menu_popup_title);
    if (dbHelper == null) dbHelper = new DBHelper(mContext);
    db = dbHelper.getWritableDatabase();
    // Force the popup to show menu icons
    try {
      // PopupMenu has no public switch for icons, so its private mPopup helper is read by
      // reflection. If the field is absent or inaccessible, the menu still shows, just without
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
    // Only one of add and remove stays in the menu. The local table decides without a login; the
    // server status decides with one.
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
    // The watch-status submenu is taken at index 1. The stored status code from getFavStatus is
    // used directly as the index of the item to check, so the codes 0 to 6 written below must
    // follow the submenu's item order.
    SubMenu radiomenu = menu.getItem(1).getSubMenu();
    radiomenu.getItem(dbHelper.getFavStatus(db, id)).setChecked(true);

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.addfav:
            if (dbLoginId.equals("")) {
              dbHelper.insertFavorite(db, id, title, desc,
                  genre, year, duber, country, image, 1);
            } else {
              new Helper.deladdFavorite().execute(API.favAdd(id, dbLoginId, dbPassword));
            }
            // Called after both local and remote changes; the remote request started just above
            // may still be running at this point.
            callback.deletePressed();
            Toast.makeText(mContext, "\"" + title + mContext.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            return true;
          case R.id.delfav:
            if (dbLoginId.equals("")) {
              dbHelper.deleteFavorite(db, id);
            } else {
              new Helper.deladdFavorite().execute(API.favDel(id, dbLoginId, dbPassword));
            }
            callback.deletePressed();
            Toast.makeText(mContext, "\"" + title + mContext.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
            return true;
          // Each status item stores its own code, 0 to 6, in the local database through
          // insertStatus, whether or not a login is stored.
          case R.id.empty:
            dbHelper.insertStatus(db, id, title, desc, genre, year, duber, country, image, 0);
            Toast.makeText(mContext, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
            return true;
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

          default:
            return false;
        }
      }
    });
    popupMenu.show();
  }

  /**
   * Fetches the server's favorite flag for one item off the main thread, then opens the popup with
   * it. The constructor arguments are only carried through to showPopupMenu.
   */
  private class checkFavorite extends AsyncTask<String, Void, Integer> {
    private final View mView;
    private final String mId, mTitle, mDesc, mGenre, mYear, mDubber, mCountry, mThumbnail;
    private int status;

    public checkFavorite(View v, String id, String title, String description,
                         String genre, String year, String duber, String country, String thumbnail) {
      mView = v;
      mId = id;
      mTitle = title;
      mDesc = description;
      mGenre = genre;
      mYear = year;
      mDubber = duber;
      mCountry = country;
      mThumbnail = thumbnail;

    }

    @Override
    protected Integer doInBackground(String... params) {
      // result reports whether a response arrived, and status (set by parseUrl) what it said. A
      // NullPointerException anywhere in the try block leaves result at 0.
      int result = 0;
      try {
        String response = Helper.JSONParse(true, params[0], "GET", null)[1];
        result = 1;
        parseUrl(response);
        Log.e("RESPONSE", response);
      } catch (NullPointerException e) {
        result = 0;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
      Log.e("Status", "=> " + status);
      Log.e("Result", "=> " + result);
      // The popup opens for a favorite (1), or for a non-favorite (0) that came from a real
      // response. A parse failure (-1) or a missing response shows the "an error occurred" toast.
      if (status == 1 || (status == 0 && result != 0)) {
        showPopupMenu(mView, mId, mTitle, mDesc, mGenre, mYear, mDubber, mCountry, mThumbnail, status);
      } else {
        Toast.makeText(mContext, "Произошла ошибка", Toast.LENGTH_SHORT).show();
      }
    }

    void parseUrl(String result) {
      try {
        // Expects a body shaped like {"Responce": {"Message": <int>}}; any other shape sets status
        // to -1.
        JSONObject jsonObj = new JSONObject(result).getJSONObject("Responce");
        status = jsonObj.getInt("Message");

      } catch (JSONException e) {
        status = -1;
        e.printStackTrace();
      }
    }
  }


  public void setCallback(EditPlayerAdapterCallback callback) {
    this.callback = callback;
  }


  public interface EditPlayerAdapterCallback {
    void deletePressed();
  }


  public boolean isHeader(int position) {
    return position == 0;
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 is reported as TYPE_HEADER and every other position as TYPE_ITEM.
    return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
  }


  @Override
  public int getItemCount() {
    // A null list counts as empty.
    return (feedItemList != null ? feedItemList.size() : 0);
  }


  /**
   * The owner must call this once a requested page has arrived; otherwise no further load-more
   * calls fire.
   */
  public void setLoaded() {
    loading = false;
  }

  public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
    this.onLoadMoreListener = onLoadMoreListener;
  }


}
