/*
 * Shows one title's detail screen, filling the f-prefixed fields either straight from a serialized
 * AnimeItem extra or, for a deep link or a bare "id" extra, from a POST to titles.info whose
 * successful JSON reply fills the same fields. Either way initUI then binds those fields to views,
 * splits fTitle with regexes, wires every button and posts the question, comment and rating
 * fragments. Favorite state lives in isFav and favStatus, which updateFav, the long-press toggle,
 * showAlert and checkFavorite all read or write. When acc_user is empty that state goes to the
 * local SQLite database; otherwise it goes to the server and only the status stays local.
 * onActivityResult posts a new question through askService for request code 1 and may show an
 * interstitial ad for request code 2.
 */
package ru.elrelix.app.ui.activity;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.model.AnimeItem;
import ru.elrelix.app.ui.fragment.BestComments;
import ru.elrelix.app.ui.fragment.Chronology;
import ru.elrelix.app.ui.fragment.DetailRating;
import ru.elrelix.app.ui.fragment.Episodes;
import ru.elrelix.app.ui.fragment.RecentQuestions;
import ru.elrelix.app.util.Drawer;

/**
 * initUI calls methods on fThumbnail, fTitle, fYear and fCountry without null checks, so every
 * path that reaches it must fill these fields first.
 */
public class Details extends ActionBarActivity {
    private TextView tvTitle, tvEnTitle, tvInfo, tvDescription, onRating;
    private RatingBar mRatingBar;
    private RelativeLayout rvFullInfo, header, btnWatch, popup;
    private ImageView thumbnail, placeholder, favIcon;
    /**
     * Filled either from the intent's AnimeItem in onCreate or from the JSON in LoadInfo; later
     * click handlers read the current values, not copies taken at bind time.
     */
    private String fId, fTitle, fThumbnail, fDuber, fGenre, fYear, fCountry, fVotes, fGrade, fTranslator, fDescription, fEpisodes, sRating;
    private Integer fRType, statusInt;
    /**
     * Built in initUI from fTitle; the handlers that later call titleMatches.group(1) rely on the
     * find() that initUI already ran on it.
     */
    private Matcher titleMatches, enTitleMatches, episodeMatches;
    private Animation pbFadeOut, rFadeIn, fvFadeOut, fvFadeIn;
    private AnimeItem feedItem;
    private SharedPreferences sp;
    private DBHelper dbHelper;
    private LinearLayout chronologyLayout, favoriteLayout, downloadLayout;
    private FrameLayout loadLayout;
    private ProgressBar favProgressBar;
    private SQLiteDatabase db;
    /**
     * Used both as an index into arrayStatus and as the spinner position, so it must stay within
     * the bounds of the status string array.
     */
    private int favStatus;
    /**
     * isFav is the shown favorite flag shared by every favorite path; isFavChecked only holds the
     * dialog's checkbox until Apply is pressed.
     */
    private boolean privilegedUser, isFav, nightMode, isFavChecked;
    private String[] arrayStatus;
    private TextView favTStatus;
    /**
     * Loaded on every watch tap and, for users who are not privileged, reloaded after each close;
     * it is shown only from onActivityResult.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Empty strings mean no account; each check of dbLoginId.equals("") chooses between local
     * database calls and server requests.
     */
    private String dbLoginId, dbPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it applies to the activity is already in place
        // when the layout inflates.
        ThemeHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_details);

        // Skips setup when another activity already initialized Fabric, so Crashlytics is
        // registered only once per process.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        sp = getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        privilegedUser = sp.getBoolean("privileged_user", false);
        // Reloading in onAdClosed means a fresh ad starts loading as soon as the previous one is
        // dismissed.
        if(!privilegedUser) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }
            });
        }

        fvFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        Drawer drawer = new Drawer();
        drawer.init(this, true);

        // Read up front but used only when the intent carries no "feed" extra.
        final Uri deepLinkData = getIntent().getData();

        dbHelper = new DBHelper(this);
        // One writable handle kept for the activity's lifetime and passed to every DBHelper call.
        db = dbHelper.getWritableDatabase();

        String API_DOMAIN;
        // The preference defaults to true, so the first domain is used unless alt_server was
        // explicitly saved as false.
        if(sp.getBoolean("alt_server", true)) {
            API_DOMAIN = "http://api-alt.example/method/";
        } else {
            API_DOMAIN = "http://api.example/method/";
        }

        dbLoginId = sp.getString("acc_user", "");
        dbPassword = sp.getString("acc_password", "");

        nightMode = sp.getBoolean("night_mode", false);

        header = (RelativeLayout) findViewById(R.id.header);
        popup = (RelativeLayout) findViewById(R.id.popup);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        placeholder = (ImageView) findViewById(R.id.placeholder);
        btnWatch = (RelativeLayout) findViewById(R.id.watch);
        tvTitle = (TextView) findViewById(R.id.ruTitle);
        tvEnTitle = (TextView) findViewById(R.id.entitle);
        tvInfo = (TextView) findViewById(R.id.info);
        tvDescription = (TextView) findViewById(R.id.description);
        onRating = (TextView) findViewById(R.id.onRating);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        rvFullInfo = (RelativeLayout) findViewById(R.id.rvFullInfo);
        rFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        pbFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        fvFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        chronologyLayout = (LinearLayout) findViewById(R.id.chronology);
        favoriteLayout = (LinearLayout) findViewById(R.id.favorite);
        favProgressBar = (ProgressBar)findViewById(R.id.favProgressBar);
        downloadLayout = (LinearLayout) findViewById(R.id.download);
        loadLayout = (FrameLayout) findViewById(R.id.loadLayout);

        favIcon = (ImageView) findViewById(R.id.favIcon);
        favTStatus = (TextView) findViewById(R.id.favStatus);
        // Add padding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            header.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        // Three sources are tried in order: the serialized item (no network, initUI runs at once),
        // a hierarchical deep link, then an "id" extra; the last two run initUI only after
        // LoadInfo succeeds.
        feedItem = (AnimeItem) getIntent().getSerializableExtra("feed");
        if (feedItem != null) {
            fId = feedItem.getId();
            fTitle = feedItem.getTitle();
            fThumbnail = feedItem.getThumbnail();
            fDescription = feedItem.getDescription();
            fGenre = feedItem.getGenre();
            fRType = feedItem.getRType();
            fVotes = feedItem.getVotes();
            fGrade = feedItem.getGrade();
            fYear = feedItem.getYear();
            fCountry = feedItem.getCountry();
            fEpisodes = feedItem.getEpisodes();
            fDuber = feedItem.getDuber();
            fTranslator = feedItem.getTranslator();

            initUI();

        } else if (deepLinkData != null && deepLinkData.isHierarchical()) {
            String uri = this.getIntent().getDataString();
            Log.e("LINK", uri);

            Matcher m = Pattern.compile("\\/*(,|(\\w*))-").matcher(uri);
            if (m.find()) {
                RequestParams params = new RequestParams();
                params.put("id", m.group(1));
                LoadInfo(API_DOMAIN + "titles.info", params);
                Log.e("ID", m.group(1));

            }
        } else {
            // Without extras nothing is loaded and the views keep their layout defaults.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String id = bundle.getString("id");
                RequestParams params = new RequestParams();
                params.put("id", id);
                LoadInfo(API_DOMAIN + "titles.info", params);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries "title", "question" and "anime" extras, which are form-encoded
        // into the body that askService posts; a null intent sends nothing.
        if (requestCode == 1) {
            if (data != null) {
                new askService().execute(API.addQuestion(),
                        String.format("title=%s&myquestion=%s&quest=1&news_id=%s",
                                formEncode(data.getStringExtra("title")),
                                formEncode(data.getStringExtra("question")),
                                formEncode(data.getStringExtra("anime"))));
            }
        }
        // For request code 2 the ad is shown only if the load started by the watch tap has already
        // finished; otherwise the chance is just logged and skipped.
        if (requestCode == 2) {
            if (!privilegedUser) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        }
    }

    // Encodes a value for an x-www-form-urlencoded body
    private static String formEncode(String value) {
        // Null becomes the literal text "null", the same text String.format would have printed for
        // a null argument.
        if (value == null) {
            return "null";
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch that
            // returns the raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Called once from onCreate or from LoadInfo's success handler; every call attaches new
     * listeners and commits new fragment transactions.
     */
    public void initUI() {
        try {
            // A non-zero type parses fGrade as a float for the star bar, so "4.5" shows four and a
            // half of 5 stars; type 0 shows fGrade as raw text. Any exception here, including a
            // non-numeric grade or a null fRType, is swallowed and the rating stays hidden.
            if (fRType != 0) {
                if (!fGrade.isEmpty()) {
                    mRatingBar.setVisibility(View.VISIBLE);
                    mRatingBar.setRating(Float.parseFloat(fGrade));
                    mRatingBar.setNumStars(5);
                    mRatingBar.setStepSize(0.5f);
                    mRatingBar.setIsIndicator(true);
                }
            } else {
                onRating.startAnimation(rFadeIn);
                onRating.setVisibility(View.VISIBLE);
                onRating.setText(fGrade);
            }

        } catch (Exception e) {
        }

        // The status always comes from the local database, even for logged-in users; arrayStatus
        // must be loaded before updateFav indexes it.
        favStatus = dbHelper.getFavStatus(db, fId);
        arrayStatus = getResources().getStringArray(R.array.status);

        // Local mode reads the favorite flag synchronously and refreshes the views at once;
        // account mode hides the favorite control until checkFavorite hears from the server.
        if (dbLoginId.equals("")) {
            isFav = dbHelper.checkFavExists(db, fId);
            updateFav();
        } else {
            new checkFavorite().execute(API.favCheck(fId, dbLoginId, dbPassword));
        }


        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts loading a new interstitial, which onActivityResult may show
                // later for request code 2.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);

                final FragmentManager fm = getSupportFragmentManager();
                Episodes episodes = new Episodes();
                Bundle bundle = new Bundle();

                bundle.putString("id", fId);
                episodes.setArguments(bundle);
                episodes.show(fm, "episodes");
            }
        });

        // The same image is loaded into both views; an empty URL, which optString yields for a
        // missing poster, skips loading and leaves both views at their layout defaults.
        if (!fThumbnail.equals("")) {
            Picasso.with(this).load(fThumbnail).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).
                    into(thumbnail);
            Picasso.with(this).load(fThumbnail).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).
                    into(placeholder);
        }
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Lollipop on, the thumbnail is passed as a shared element under the
                // transitionThumbnail name so it animates into ImageFull; older versions start the
                // same intent without the transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Intent intent = new Intent(Details.this, ImageFull.class);
                    intent.putExtra("url", fThumbnail);
                    ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(Details.this, thumbnail, getString(R.string.transitionThumbnail));
                    startActivity(intent, transitionActivityOptions.toBundle());
                } else {
                    Intent intent = new Intent(Details.this, ImageFull.class);
                    intent.putExtra("url", fThumbnail);
                    startActivity(intent);
                }
            }
        });

        // Example: for "Alpha / Beta [12 из 24]", titleMatches gives "Alpha", enTitleMatches gives
        // "Beta" and episodeMatches gives "12 из 24"; a title without " /" makes group 1 of
        // titleMatches the whole title.
        titleMatches = Pattern.compile("(.*?)( \\/|$)").matcher(fTitle);
        enTitleMatches = Pattern.compile("\\/ (.*?)(?:$| \\[)").matcher(fTitle);
        episodeMatches = Pattern.compile("\\[(.*)\\]").matcher(fTitle);


        if (titleMatches.find()) {
            tvTitle.setText(titleMatches.group(1));
            // Returning false leaves the long click unconsumed, so other long-click handling on
            // the view still runs after the copy and toast.
            tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(tvTitle.getText());
                    Toast.makeText(getApplicationContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (enTitleMatches.find()) {
            tvEnTitle.setText(enTitleMatches.group(1));
            tvEnTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(tvEnTitle.getText());
                    Toast.makeText(getApplicationContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } else {
            tvEnTitle.setVisibility(View.GONE);
        }

        // The whole info line is hidden when either year or country equals the fixed text
        // "Неизвестно".
        if (fYear.equals("Неизвестно") || fCountry.equals("Неизвестно")) {
            tvInfo.setVisibility(View.GONE);
        } else {
            // With a bracketed episode part, detail_info_ep gets the episode text in place of the
            // country. Example: "24 из 24" has equal groups, so only "24" is shown, while "12 из
            // 24" is shown in full. Because (\d.?) takes at most two characters, "120 из 120"
            // matches as "20" and "120", which differ, so the full text appears.
            if (episodeMatches.find()) {
                Matcher identEpisodeMatches = Pattern.compile("(\\d.?) из (.*)").matcher(episodeMatches.group(1));
                if (identEpisodeMatches.find()) {
                    if (identEpisodeMatches.group(1).equals(identEpisodeMatches.group(2))) {
                        tvInfo.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_info_ep), fYear, identEpisodeMatches.group(1), fGenre, fDuber)));
                    } else {
                        tvInfo.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_info_ep), fYear, episodeMatches.group(1), fGenre, fDuber)));
                    }
                } else {
                    tvInfo.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_info_ep), fYear, episodeMatches.group(1), fGenre, fDuber)));
                }
            } else {
                tvInfo.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_info), fYear, fCountry, fGenre, fDuber)));
            }
        }
        tvDescription.setText(fDescription);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
        rvFullInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DetailFullInfo.class);
                // Relies on titleMatches having found a match in initUI; group(1) is reused as the
                // plain title.
                i.putExtra("title", titleMatches.group(1));
                i.putExtra("episodes", fEpisodes);
                i.putExtra("translation", fTranslator);
                // Country is passed only when the title has a bracketed episode part, the same
                // case in which the info line omits the country.
                if(Pattern.compile("\\[(.*)\\]").matcher(fTitle).find()) {
                    i.putExtra("country", fCountry);
                }
                i.putExtra("type", fRType);
                i.putExtra("rating", fGrade);
                i.putExtra("votes", fVotes);
                i.putExtra("desc", fDescription);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in_100, R.anim.fade_out_100);
            }
        });

        // Built once from the field values at this point and shared by the question, comment and
        // rating fragments.
        final Bundle args = new Bundle();
        args.putString("id", fId);
        args.putString("title", fTitle);
        args.putString("loginId", dbLoginId);

        chronologyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fm = getSupportFragmentManager();
                Chronology chronology = new Chronology();
                Bundle bundle = new Bundle();

                bundle.putString("id", fId);
                chronology.setArguments(bundle);
                chronology.show(fm, "chronology");
            }
        });

        // A tap edits status and favorite through the dialog, while a long press below flips the
        // favorite flag directly.
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(isFav, favStatus);
            }
        });

        favoriteLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // In local mode the database changes and updateFav redraws at once; in account
                // mode the request is fired and the icon is switched without waiting for the
                // server's answer. Returning true consumes the event, so the tap listener does not
                // also fire.
                if (isFav) {
                    isFav = false;
                    if (dbLoginId.equals("")) {
                        dbHelper.deleteFavorite(db, fId);
                        updateFav();
                    } else {
                        new Helper.deladdFavorite().execute(API.favDel(fId, dbLoginId, dbPassword));
                        if (nightMode) {
                            favIcon.setImageResource(R.drawable.ic_star_fav_outline_night);
                        } else {
                            favIcon.setImageResource(R.drawable.ic_star_fav_outline);
                        }
                    }
                    Toast.makeText(Details.this, "\"" + titleMatches.group(1) + "\" удален из списка избранного", Toast.LENGTH_SHORT).show();
                } else {
                    isFav = true;
                    if (dbLoginId.equals("")) {
                        dbHelper.insertFavorite(db, fId, titleMatches.group(1), fDescription, fGenre, fYear, fDuber, fCountry, fThumbnail, 1);
                        updateFav();
                    } else {
                        new Helper.deladdFavorite().execute(API.favAdd(fId, dbLoginId, dbPassword));
                        favIcon.setImageResource(R.drawable.ic_star_fav_active);
                    }
                    Toast.makeText(Details.this, "\"" + titleMatches.group(1) + "\" добавлен в список избранного", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSearch = new Intent(Details.this, Torrents.class);
                intentSearch.putExtra("title", fTitle);
                startActivity(intentSearch);
            }
        });

        // Posting delays the commit until the current message, onCreate or the JSON callback, has
        // returned. commitAllowingStateLoss permits a commit after state is saved, and any
        // IllegalStateException still thrown is ignored, so the screen goes on without that
        // section.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    RecentQuestions mRecentQuestionsFragment = new RecentQuestions();
                    mRecentQuestionsFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.question, mRecentQuestionsFragment).commitAllowingStateLoss();
                } catch (IllegalStateException ignored) {}
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    BestComments mCommentsFragment = new BestComments();
                    mCommentsFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.comment, mCommentsFragment).commitAllowingStateLoss();
                } catch (IllegalStateException ignored) {}
            }
        });

        // The rating fragment is added only for logged-in users and non-zero rating types, and it
        // is committed immediately rather than posted.
        try {
            if (!dbLoginId.equals("")) {
                if (fRType != 0) {
                    DetailRating mRatingFragment = new DetailRating();
                    mRatingFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.rating, mRatingFragment).commitAllowingStateLoss();
                }
            }
        } catch (IllegalStateException ignored) {}

        // Reports one content view per initUI run, tagged with the title id.
        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Title Id", fId));

    }

    /**
     * The dialog edits only statusInt and isFavChecked; isFav and favStatus change only when Apply
     * is pressed, so dismissing the dialog leaves them as they were.
     */
    public void showAlert(boolean fav, Integer status) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View alertDialogView = getLayoutInflater().inflate(R.layout.dialog_favorite, null);
        alertDialog.setView(alertDialogView);

        statusInt = status;
        isFavChecked = fav;
        CheckBox mCheckBox = (CheckBox)alertDialogView.findViewById(R.id.checkBox);
        mCheckBox.setChecked(isFavChecked);
        Spinner spinner = (Spinner)alertDialogView.findViewById(R.id.spinner);

        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.status, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The incoming status must be a valid position in the status array, or setSelection will
        // reject it.
        spinner.setSelection(status);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                statusInt = selectedItemPosition;
                Log.e("position", String.valueOf(statusInt));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFavChecked = isChecked;
            }
        });
        alertDialog.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The status is always stored locally, whether or not an account is set; only the
                // favorite flag goes to the server in account mode.
                dbHelper.insertStatus(db, fId, titleMatches.group(1), fDescription, fGenre, fYear, fDuber, fCountry, fThumbnail, statusInt);
                favStatus = statusInt;
                if (isFavChecked) {
                    isFav = true;
                    if (dbLoginId.equals("")) {
                        dbHelper.insertFavorite(db, fId, titleMatches.group(1), fDescription, fGenre, fYear, fDuber, fCountry, fThumbnail, 1);
                        updateFav();
                    } else {
                        new Helper.deladdFavorite().execute(API.favAdd(fId, dbLoginId, dbPassword));
                        favIcon.setImageResource(R.drawable.ic_star_fav_active);
                    }
                } else {
                    isFav = false;
                    if (dbLoginId.equals("")) {
                        dbHelper.deleteFavorite(db, fId);
                        updateFav();
                    } else {
                        new Helper.deladdFavorite().execute(API.favDel(fId, dbLoginId, dbPassword));
                        if (nightMode) {
                            favIcon.setImageResource(R.drawable.ic_star_fav_outline_night);
                        } else {
                            favIcon.setImageResource(R.drawable.ic_star_fav_outline);
                        }
                    }
                }
                Toast.makeText(Details.this, "Сохранено", Toast.LENGTH_SHORT).show();
                dialog.cancel();
                // This final call redraws the status text in both modes and, in account mode, sets
                // the icon from the new isFav.
                updateFav();
            }
        });
        alertDialog.show();
    }
    /**
     * Reads favStatus and isFav, so both must be set first, and arrayStatus must already be loaded
     * by initUI; an out-of-range favStatus throws.
     */
    public void updateFav() {
        favTStatus.setText(arrayStatus[favStatus]);
        if (isFav) {
            favIcon.setImageResource(R.drawable.ic_star_fav_active);
        } else {
            if (nightMode) {
                favIcon.setImageResource(R.drawable.ic_star_fav_outline_night);
            } else {
                favIcon.setImageResource(R.drawable.ic_star_fav_outline);
            }
        }
    }

    /**
     * The status field is written in parseUrl on the background thread and read in onPostExecute;
     * AsyncTask makes writes in doInBackground visible to onPostExecute.
     */
    private class checkFavorite extends AsyncTask<String, Void, Integer> {
        private int status;

        @Override
        protected void onPreExecute() {
            favoriteLayout.setVisibility(View.GONE);
            favProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;

            try {
                // Element 1 of the returned array is used as the response body; a
                // NullPointerException raised in these steps leaves result at 0.
                String tempResponse = Helper.JSONParse(true, params[0], "GET", null)[1];
                result = 1;
                parseUrl(tempResponse);
                Log.e("RESPONSE", tempResponse);
            } catch (NullPointerException ignored) {
                result = 0;
            }

            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Example: Message 1 marks the title as a favorite. Message 0 with a completed request
            // clears the flag. If the request failed, status stays at its default 0 and result is
            // 0, so the progress bar stays and the favorite control stays hidden; any other
            // Message value also skips the update.
            if (status == 1 || (status == 0 && result != 0)) {
                favProgressBar.startAnimation(fvFadeOut);
                fvFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation arg0) {
                        favProgressBar.setVisibility(View.GONE);
                        favoriteLayout.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                isFav = status == 1;

                updateFav();
            }
        }

        void parseUrl(String result) {
            try {
                JSONObject json = new JSONObject(result);

                // Expects {"Responce": {"Message": int}}, with the key spelled as it stands; a
                // JSONException leaves status at 0.
                JSONObject response = json.getJSONObject("Responce");
                status = response.getInt("Message");

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the form body in params[1] to the URL in params[0]; result is 1 only when the server
     * answers HTTP 200, and any exception yields 0.
     */
    private class askService extends AsyncTask<String, Void, Integer> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(Details.this, "", getString(R.string.progress_wait_msg), true);
        }

        @Override
        protected Integer doInBackground(String... params) {

            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                // The stored account values are sent as cookies with the request.
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + dbLoginId + "; dle_password=" + dbPassword + ";");

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // Writing to the output stream opens the connection, and getResponseCode then
                // waits for the reply; the body is UTF-8 bytes to match the declared charset.
                urlConnection.getOutputStream().write(params[1].getBytes("UTF-8"));

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The body is read in full but only logged; success depends on the status code
                    // alone.
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());
                    result = 1;
                }

            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress dialog is dismissed before either outcome is handled.
            pDialog.dismiss();
            if (result == 0) {
                Toast.makeText(Details.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
                return;
            }
            // On success the recent-questions fragment is replaced with a fresh instance, so it
            // loads again after the post, and QuestionsTitle is then opened for the same title.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle args = new Bundle();
                        args.putString("id", fId);
                        args.putString("title", fTitle);
                        args.putString("loginId", dbLoginId);

                        RecentQuestions mRecentQuestionsFragment = new RecentQuestions();
                        mRecentQuestionsFragment.setArguments(args);
                        getSupportFragmentManager().beginTransaction().replace(R.id.question, mRecentQuestionsFragment).commitAllowingStateLoss();
                    } catch (IllegalStateException ignored) {}
                }
            });

            Intent intentQuestions = new Intent(Details.this, QuestionsTitle.class);
            intentQuestions.putExtra("id", fId);
            intentQuestions.putExtra("title", fTitle);
            startActivity(intentQuestions);
        }
    }


    /**
     * Sends the POST with a 30-second timeout and shows the loading layout in onStart. The result
     * path is chosen by the reply's "Error" value and by which failure overload the client calls.
     */
    public void LoadInfo(String url, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30 * 1000);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                loadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Starts as true, so a reply with a missing or non-boolean "Error" key keeps the
                // loading layout visible and never runs initUI.
                Boolean error = true;

                try {
                    error = response.getBoolean("Error");

                    if (!error) {
                        // Expects Response.Data to hold Title, Information and Rating objects;
                        // getString and getInt throw JSONException when a key is absent.
                        JSONObject anime = response.getJSONObject("Response");
                        JSONObject post = anime.getJSONObject("Data");

                        JSONObject title = post.getJSONObject("Title");
                        String tFull = title.getString("Full");
                        String tRussian = title.getString("Russian");
                        String tOriginal = title.getString("Original");
                        String tEpisodes = title.getString("Episodes");

                        JSONObject info = post.getJSONObject("Information");
                        String iYear = info.getString("Year");
                        String iGenres = info.getString("Genres");
                        String iCountry = info.getString("Country");
                        String iEpisodes = info.getString("Episodes");
                        String iDubbers = info.getString("Dubbers");
                        String iTranslators = info.getString("Translators");
                        String iDescription = info.getString("Description");

                        JSONObject rating = post.getJSONObject("Rating");
                        Integer rType = rating.getInt("Type");
                        String rVotes = rating.getString("Votes");
                        String rGrade = rating.getString("Grade");

                        AnimeItem item = new AnimeItem();

                        // optString returns an empty string for a missing key, which makes initUI
                        // skip image loading for a missing poster.
                        fId = post.optString("ID");
                        fThumbnail = post.optString("Poster");
                        fTitle = tFull;
                        item.setTitleOriginal(tOriginal);
                        item.setTitleRussian(tRussian);
                        item.setTitleEpisodes(tEpisodes);
                        fRType = rType;
                        fVotes = rVotes;
                        fGrade = rGrade;
                        fGenre = iGenres;
                        fYear = iYear;
                        fCountry = iCountry;
                        fEpisodes = iEpisodes;
                        fDuber = iDubbers;
                        fTranslator = iTranslators;
                        fDescription = iDescription;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The fade-out only hides the loading layout once the animation ends; initUI runs
                // immediately and binds the views underneath.
                if (!error) {
                    loadLayout.startAnimation(pbFadeOut);
                    pbFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation arg0) {
                            loadLayout.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    initUI();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Hides the loading layout at once, without the fade used on success, and leaves
                // the fields unfilled.
                loadLayout.setVisibility(View.GONE);
                Toast.makeText(Details.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }

            // A network error or timeout has no body and comes here
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Passing a null string funnels this overload into the one above, so both failure
                // kinds end the same way.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    // A method to find height of the status bar
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimen; result then stays 0 and
        // the header gets no extra padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up button in the action bar is handled exactly like Back.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.menu_popup_details);
        // Force icons to show
        try {
            // Reaches PopupMenu's private mPopup field by reflection; if the field is absent or
            // inaccessible the stack trace is printed and the menu shows without icons.
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                boolean result;

                if (id == R.id.action_share) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The share text is built from the share_text resource with the plain title
                    // and the id, and it is offered through the system chooser.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, titleMatches.group(1), fId));
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                    result = true;
                } else if (id == R.id.action_browser) {
                    // The page address is a fixed URL with the title id as its newsid query value,
                    // opened through Helper.openCustomTabs.
                    Uri uri = Uri.parse("http://site.example/?newsid=" + fId);
                    Helper.openCustomTabs(Details.this, uri);
                    result = true;
                } else
                    result = false;
                return result;
            }
        });
        popupMenu.show();
    }
}
