/*
 * Dialog that fetches the chronology list for the id given in its arguments and shows it in a
 * ListView, or shows an empty-state text. onCreateView removes the dialog title, wires the toolbar
 * close button to dismiss and starts AsyncHttpTask. The task shows a progress bar, downloads and
 * parses JSON into chronologyList on a worker thread, and then sets a ChronologyAdapter or the
 * empty text. onStart stretches the dialog window to full width.
 */
package ru.elrelix.app.ui.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.adapter.ChronologyAdapter;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.model.ChronologyItem;

public class Chronology extends DialogFragment {

    private ArrayList<ChronologyItem> chronologyList = new ArrayList<>();
    private String id;
    /**
     * Set to 1 by parseUrl when Status is "666". It then makes onPostExecute show the empty text
     * instead of the list.
     */
    private int nullList;
    private TextView emptyChronology;
    private ListView listView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to run before the dialog's content is set. onCreateView is called
        // before the dialog content is installed, so the call is made here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if(getArguments()!=null)
            id = getArguments().getString("id");

        View view = inflater.inflate(R.layout.fragment_chronology, null);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        emptyChronology = (TextView)view.findViewById(R.id.empty_chronology);
        listView = (ListView)view.findViewById(R.id.listView);
        // A new fetch starts each time the view is created. Without arguments, id stays null when
        // passed to API.chronology.
        new AsyncHttpTask().execute(API.chronology(id));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // getDialog() can return null, for example when the fragment is shown as an ordinary
        // embedded fragment. The window is then sized to full width and wraps its height.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Integer doInBackground(String... sUrl) {
            // result becomes 1 once the fetch returns and before parsing. A NullPointerException
            // from either step yields 0, and onPostExecute then only logs the failure.
            Integer result = 0;
            String urlString = null;
            try {
                urlString = sUrl[0];
                String resultJSON = Helper.JSONParse(true, urlString, "GET", null)[1];
                result = 1;
                parseUrl(resultJSON);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            progressBar.setVisibility(View.GONE);
            // When result is 1 but parsing hit a JSONException, nullList stays 0. The list is then
            // shown with whatever items parseUrl had added before the exception.
            if (result == 1) {
                if(nullList != 1) {
                    ChronologyAdapter arrayAdapter = new ChronologyAdapter(getActivity(), chronologyList);
                    listView.setAdapter(arrayAdapter);
                    listView.setVisibility(View.VISIBLE);
                }
                else {
                    listView.setVisibility(View.GONE);
                    emptyChronology.setVisibility(View.VISIBLE);
                }

                Log.i("INFO", "success");
            } else {
                Log.e("INFO", "Failed to fetch data!");
            }
        }
        private void parseUrl(String url) {
            String status;

            try {
                JSONObject jsonRootObject = new JSONObject(url);
                // A missing "Responce" array makes jsonArray null, so length() throws a
                // NullPointerException, which doInBackground turns into result 0.
                JSONArray jsonArray = jsonRootObject.optJSONArray("Responce");
                status = jsonRootObject.optString("Status");

                // The list is replaced on every parse, so items from an earlier run are not
                // carried over.
                chronologyList = new ArrayList<>();

                if(!status.equals("666")) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        ChronologyItem item = new ChronologyItem();
                        // optString returns "" for a missing Id or Title instead of throwing, so
                        // incomplete entries are still added.
                        item.setId(jsonObject.optString("Id"));
                        item.setTitle(jsonObject.optString("Title"));

                        chronologyList.add(item);
                    }
                } else {
                    nullList = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
