/*
 * Shows a dialog listing the episodes of the item whose id arrives in the fragment arguments,
 * fetched by POST from a JSON API. onCreateView reads the stored preferences, builds the view,
 * wires the source switch and starts a first load for whichever source the "second_player" flag
 * selects. LoadEpisodes parses the chosen source's array into episodeItemList, installs an
 * EpisodeAdapter and scrolls to the position DBHelper gives for this id. Toggling the switch saves
 * the choice and reloads, except for the very first toggle, which only shows an explanatory
 * dialog. onStart sizes the window and onResume redraws the list.
 */
package ru.elrelix.app.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.EpisodeAdapter;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.model.EpisodeModel;

public class Episodes extends DialogFragment {

    /**
     * Taken from the "id" argument and stays null without arguments; it is sent as the request
     * parameter, stamped on every EpisodeModel and passed to getLastEpisode.
     */
    private String id;
    private ListView list;
    private ProgressBar progressBar;
    private TextView errorEpisodes;
    private Animation rightToLeftAnimation;
    private FrameLayout hideListview;
    private SwitchCompat mSwitch;
    /**
     * sPlayer mirrors the "second_player" preference and picks source type 2 when true;
     * firstOnClickPlayer mirrors "first_click_second_player" and stays false until the explanatory
     * dialog has been shown once.
     */
    private boolean sPlayer, firstOnClickPlayer;
    /**
     * Opened in onCreateView and handed both to the adapter and to getLastEpisode, so all of them
     * work on the same database instance.
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;
    private SharedPreferences prefs;
    private SharedPreferences.Editor spEditor;
    private EpisodeAdapter arrayAdapter;
    /**
     * Shared across loads: onSuccess only appends to it, so any reload must clear it first.
     */
    private ArrayList<EpisodeModel> episodeItemList = new ArrayList<>();
    private int asyncResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which is why this
        // runs at the top of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (getArguments() != null) {
            id = getArguments().getString("id");
        }
        dbHelper = new DBHelper(getActivity());
        db = dbHelper.getWritableDatabase();
        prefs = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        sPlayer = prefs.getBoolean("second_player", false);
        firstOnClickPlayer = prefs.getBoolean("first_click_second_player", false);
        // One editor is reused for every write; each put is followed by apply, which commits in
        // the background.
        spEditor = prefs.edit();
        if (prefs.getBoolean("alt_server", true)) {

        }
        Log.e("SPLAYER", "=> " + sPlayer);
        View view = inflater.inflate(R.layout.fragment_episodes, null);
        mSwitch = (SwitchCompat) view.findViewById(R.id.mSwitch);
        list = (ListView) view.findViewById(R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        errorEpisodes = (TextView) view.findViewById(R.id.error_no_episodes);
        hideListview = (FrameLayout) view.findViewById(R.id.hideListview);
        rightToLeftAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.right_to_left);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        arrayAdapter = (EpisodeAdapter) list.getAdapter();
        // The checked state is set before the listener is attached, so restoring the saved state
        // does not fire the listener and start a second load.
        mSwitch.setChecked(sPlayer);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Until the dialog has been shown once, a toggle never changes the source or the
                // saved preference; the user has to toggle again afterwards.
                if (!firstOnClickPlayer) {
                    // The revert below calls this listener again, unchecked: the dialog is for the
                    // user's toggle only
                    if (!isChecked) return;
                    // Reverting re-enters this listener with isChecked false, which the guard
                    // above turns into an early return.
                    mSwitch.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alternative_source)
                            .setMessage(R.string.alt_description)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.setCancelable(true);
                    builder.show();

                    // From now on every toggle takes the else branch and actually switches the
                    // source.
                    firstOnClickPlayer = true;
                    spEditor.putBoolean("first_click_second_player", true).apply();
                } else {
                    // Detaching the adapter and clearing the list first keeps the old rows out of
                    // the reload; otherwise 10 Mirror episodes followed by 12 Elrelix ones would
                    // show as 22 rows.
                    list.setAdapter(null);
                    episodeItemList.clear();
                    if (isChecked) {
                        sPlayer = true;
                        spEditor.putBoolean("second_player", true).apply();
                        RequestParams params = new RequestParams();
                        params.put("id", id);
                        LoadEpisodes(API.episodes(), params, 2);
                    } else {
                        sPlayer = false;
                        spEditor.putBoolean("second_player", false).apply();
                        RequestParams params = new RequestParams();
                        params.put("id", id);
                        LoadEpisodes(API.episodes(), params, 1);
                    }

                }
            }
        });
        // The first load follows the stored flag: true loads type 2, false type 1.
        if (sPlayer) {
            Log.e("SWITCH", "LOAD ADCDN");
            RequestParams params = new RequestParams();
            params.put("id", id);
            LoadEpisodes(API.episodes(), params, 2);
        } else {
            Log.e("SWITCH", "LOAD NORMAL");
            RequestParams params = new RequestParams();
            params.put("id", id);
            LoadEpisodes(API.episodes(), params, 1);
        }
        return view;
    }

    // type 1 loads the "Mirror" source, type 2 the "Elrelix" source
    public void LoadEpisodes(String url, RequestParams params, final Integer type) {
        // Each call builds its own client; the timeout is 30000 ms, i.e. 30 seconds.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                errorEpisodes.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("episodes", "=> " + response);
                // Starts as true so that an exception thrown before the assignment inside the
                // condition still ends on the error path; a response with "Error" false sets it to
                // false.
                Boolean error = true;
                try {
                    // Items are built only when "Error" is false; a missing "Error", "Response" or
                    // "Data" key throws JSONException, which is logged and shown like an error.
                    if (!(error = response.getBoolean("Error"))) {
                        if (episodeItemList == null) {
                            episodeItemList = new ArrayList<>();
                        }

                        JSONObject data = response.getJSONObject("Response").getJSONObject("Data");
                        if (data != null) {
                            JSONArray jsonArray = null;
                            // A type other than 1 or 2 leaves jsonArray null, so no items are
                            // added and the empty-list branch shows the error text.
                            if (type == 1) {
                                jsonArray = data.optJSONArray("Mirror");
                            } else if (type == 2) {
                                jsonArray = data.optJSONArray("Elrelix");
                            }
                            // The null check is part of the loop condition, so a missing source
                            // array simply yields zero iterations.
                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                JSONObject post = jsonArray.optJSONObject(i);
                                EpisodeModel item = new EpisodeModel();
                                item.setId(id);
                                item.setUrl(post.optString("Url"));
                                item.setTitle(post.optString("Name"));
                                // Numbers are 1-based positions in the array, not values from the
                                // server: the third element gets "3".
                                item.setNumber(String.valueOf(i + 1));
                                episodeItemList.add(item);
                            }
                            // With items, the progress bar is hidden and a new adapter replaces
                            // the old one. With none, the error text appears instead.
                            if (episodeItemList.size() > 0) {
                                progressBar.setVisibility(View.GONE);
                                arrayAdapter = new EpisodeAdapter(getActivity(), episodeItemList, hideListview, dbHelper, db, rightToLeftAnimation);
                                list.setAdapter(arrayAdapter);
                                // Scrolls to the position DBHelper returns for this id, so the
                                // list reopens where it was left.
                                list.setSelection(dbHelper.getLastEpisode(db, id));
                            } else {
                                progressBar.setVisibility(View.GONE);
                                errorEpisodes.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                } catch (JSONException e) {
                    error = true;
                    e.printStackTrace();
                }
                // Covers both a response whose "Error" is true and a parse failure; the list
                // itself is left untouched.
                if (error) {
                    progressBar.setVisibility(View.GONE);
                    errorEpisodes.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("episodes", "fail");
                Log.e("episodes", "=> " + responseString);
                // Any failure ends the same way as an empty result: the spinner disappears and the
                // error text shows.
                progressBar.setVisibility(View.GONE);
                errorEpisodes.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure without a body (no connection, timeout) or with a JSON body lands here
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog's window exists by then; width fills the screen
            // and height wraps the content. getDialog is null when the fragment is not shown as a
            // dialog, hence the check.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // arrayAdapter is null until a load has installed one; when present, its rows are redrawn
        // with the current data each time the fragment resumes.
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }
}
