/*
 * Backs a ListView of episodes: each row splits the episode title into an episode label and a
 * voice-over name, shows a marker when the database records the episode as last viewed, and clears
 * that record and marker on a long press of the marker. Tapping a row records it as last viewed
 * and runs AsyncHttpTask, which shows the row's progress bar and the overlay layout, then builds a
 * VideoUrlFormatter on a background thread. Before the first play a dialog asks for a player and
 * stores the choice in shared preferences, so later taps skip the dialog.
 */
package ru.elrelix.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.holder.Episode;
import ru.elrelix.app.model.EpisodeModel;
import ru.elrelix.app.util.VideoUrlFormatter;

public class EpisodeAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Overlay made visible by AsyncHttpTask before work starts and handed to VideoUrlFormatter
     * along with the row's progress bar.
     */
    private FrameLayout mHideLayout;
    private ArrayList<EpisodeModel> listData;
    private ArrayList<String> data;
    /**
     * One Animation instance is shared by every row, so only the listener attached by the latest
     * long press is active on it.
     */
    private final Animation mRightToLeftAnimation;

    /**
     * Reloaded from preferences in every getView; row click listeners read this field when
     * clicked, so they see the value from the most recent getView call.
     */
    private boolean isNoFirstPlay;
    private int playerType;
    private SharedPreferences sp;
    private SharedPreferences.Editor spEditor;

    private final DBHelper dbHelper;
    private final SQLiteDatabase mDb;
    private AlertDialog.Builder builder;
    private SingleListAdapter adapter;

    public EpisodeAdapter(Context context, ArrayList<EpisodeModel> listData, FrameLayout hideListview, DBHelper dbhelper, SQLiteDatabase db, Animation rightToLeftAnimation) {
        this.listData = listData;
        this.mContext = context;
        this.mHideLayout = hideListview;
        this.dbHelper = dbhelper;
        this.mDb = db;
        this.mRightToLeftAnimation = rightToLeftAnimation;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Preferences are read again for each row, so a player chosen in the dialog is picked up
        // by rows bound after it.
        sp = mContext.getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        isNoFirstPlay = sp.getBoolean("is_no_first_play", false);
        // Holds the list index picked in the player dialog, stored as a string; a non-numeric
        // stored value makes parseInt throw.
        playerType = Integer.parseInt(sp.getString("video_player", "0"));
        spEditor = sp.edit();

        final Episode holder;

        // Rows are recycled: a new view gets its child views looked up once and cached in an
        // Episode tag, a reused view takes them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_episode, null);
            holder = new Episode();
            holder.title = (TextView) convertView.findViewById(R.id.ruTitle);
            holder.dubber = (TextView) convertView.findViewById(R.id.dubber);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.lastViewFlag = (FrameLayout) convertView.findViewById(R.id.lastViewFlag);
            holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (Episode) convertView.getTag();

        }

        final EpisodeModel episodeItem = listData.get(position);

        // For a title such as "Name - 12 серия Voice", the first pattern captures "12 серия" and
        // the second captures "Voice"; ranges like "1-2 серия" are also taken as the episode
        // label.
        Matcher titleMatches = Pattern.compile(" - (\\d* серия|\\d*-\\d* серия)").matcher(episodeItem.getTitle());
        Matcher dubberMatches = Pattern.compile("серия (.*)").matcher(episodeItem.getTitle());

        if (titleMatches.find()) {
            if (dubberMatches.find()) {
                holder.title.setText(titleMatches.group(1));
                holder.dubber.setText(dubberMatches.group(1));
                holder.dubber.setVisibility(View.VISIBLE);
            } else {
                holder.title.setTextSize(16);
                holder.title.setText(episodeItem.getTitle());
                holder.dubber.setVisibility(View.GONE);
            }
        } else {
            holder.title.setTextSize(16);
            holder.title.setText(episodeItem.getTitle());
            holder.dubber.setVisibility(View.GONE);
        }

        // The id and number strings must parse as integers; the same parsing is repeated for
        // delete and insert below and throws NumberFormatException on other text.
        Boolean isLastView = dbHelper.getLastviewFromDB(mDb, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
        if (isLastView) {
            holder.lastViewFlag.setVisibility(View.VISIBLE);
        } else {
            holder.lastViewFlag.setVisibility(View.GONE);
        }

        final Episode episode = holder;
        holder.lastViewFlag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dbHelper.deleteLastview(mDb, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
                episode.lastViewFlag.startAnimation(mRightToLeftAnimation);
                // The listener is attached to the shared Animation on each long press, replacing
                // the previous one, so the marker hidden at the end is this row's.
                mRightToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        episode.lastViewFlag.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        });

        holder.item.setOnClickListener(new View.OnClickListener() {
            // Index picked in the player dialog; starts at 0 to match the row pre-checked at
            // setItemChecked(0) when the user confirms without tapping a row.
            int selectedPlayer = 0;
            @Override
            public void onClick(View v) {
                // Once a player has been chosen, the tap marks the row, records it as last viewed
                // and starts loading without showing the dialog.
                if (isNoFirstPlay) {
                    episode.lastViewFlag.setVisibility(View.VISIBLE);
                    dbHelper.insertLastview(mDb, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
                    new AsyncHttpTask(episode.progressBar).execute(
                            episodeItem.getId(),
                            episodeItem.getTitle(),
                            episodeItem.getUrl(),
                            episodeItem.getNumber());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Выберите плеер");
                    View dialoglayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_choice_player, null);
                    builder.setView(dialoglayout);

                    List<String> namePlayer = Arrays.asList(mContext.getResources().getStringArray(R.array.name_player));
                    List<String> descPlayer = Arrays.asList(mContext.getResources().getStringArray(R.array.desc_player));

                    adapter = new SingleListAdapter(mContext, namePlayer, descPlayer);
                    ListView lvMain = (ListView) dialoglayout.findViewById(R.id.list);
                    lvMain.setAdapter(adapter);
                    // Pre-checks the first player so the dialog opens with the same choice that
                    // selectedPlayer holds by default.
                    lvMain.setItemChecked(0, true);
                    lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedPlayer = position;
                        }
                    });

                    builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saves the first-play flag and the chosen index together; getView
                            // reads both keys back for rows bound afterwards.
                            spEditor.putBoolean("is_no_first_play", true).apply();
                            spEditor.putString("video_player", String.valueOf(selectedPlayer)).apply();
                            episode.lastViewFlag.setVisibility(View.VISIBLE);
                            dbHelper.insertLastview(mDb, Integer.parseInt(episodeItem.getId()), Integer.parseInt(episodeItem.getNumber()));
                            new AsyncHttpTask(episode.progressBar).execute(
                                episodeItem.getId(),
                                episodeItem.getTitle(),
                                episodeItem.getUrl(),
                                episodeItem.getNumber())
                            ;
                        }
                    });

                    // The dialog has only a positive button, so closing it any other way starts
                    // nothing and leaves the first-play flag unset.
                    builder.show();
                }
            }
        });

        return convertView;
    }

    /**
     * Runs one playback lookup per tap; its arguments must be given in the order id, title, url,
     * number.
     */
    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        private ProgressBar progressBar;

        public AsyncHttpTask(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so both views are visible before the
            // background work begins.
            progressBar.setVisibility(View.VISIBLE);
            mHideLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The four strings are passed on in the order they were given to execute, together
            // with the views and the full episode list.
            new VideoUrlFormatter(mContext,
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    progressBar,
                    mHideLayout,
                    listData
            );
            // The result is always 1 and onPostExecute ignores it.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

}
