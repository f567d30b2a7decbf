package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;

/**
 * The user's rating of the title in the "id" argument: shows the title's grade and votes, sends
 * the user's vote (1-5 stars) once and remembers it in the ratings table.
 */
public class DetailRating extends Fragment {

    private String id, loginId, password;
    private TextView ratingInfo, userRatingInfo;
    private RatingBar userRating;
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_rating, container, false);

        ratingInfo = (TextView) rootView.findViewById(R.id.ratingInfo);
        userRatingInfo = (TextView) rootView.findViewById(R.id.userRatingInfo);
        userRating = (RatingBar) rootView.findViewById(R.id.userRating);

        dbHelper = new DBHelper(getActivity());
        db = dbHelper.getWritableDatabase();

        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
            loginId = bundle.getString("loginId");
        }
        password = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE).getString("acc_password", "");

        String[] myRating = dbHelper.getRatingFromDB(db, id);
        if (myRating[1] != null) {
            showMyRating(Integer.valueOf(myRating[1]), myRating[2]);
        } else {
            userRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser && rating > 0) {
                        new rateService(Math.round(rating)).execute(API.setRating(Math.round(rating), id));
                    }
                }
            });
        }

        new LoadRating().execute(API.getRating(id));
        return rootView;
    }

    private void showMyRating(Integer rating, String date) {
        userRating.setRating(rating);
        userRating.setIsIndicator(true);
        userRatingInfo.setText("Ваша оценка: " + rating + " (" + date + ")");
    }

    private class LoadRating extends AsyncTask<String, Void, Integer> {
        private String grade, votes;

        @Override
        protected Integer doInBackground(String... sUrl) {
            try {
                JSONObject response = new JSONObject(Helper.JSONParse(true, sUrl[0], "GET", null)[1]).getJSONObject("Responce");
                grade = response.getString("Grade");
                votes = response.getString("Votes");
                return 1;
            } catch (NullPointerException | JSONException e) {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1 && isAdded()) {
                ratingInfo.setText(Html.fromHtml(getString(R.string.detail_grade, grade) + ", " + getString(R.string.detail_votes, votes)));
            }
        }
    }

    /**
     * Sends the vote with the stored cookies; only an accepted vote is remembered.
     */
    private class rateService extends AsyncTask<String, Void, Integer> {
        private int rating;

        rateService(int rating) {
            this.rating = rating;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestProperty("Cookie", "dle_user_id=" + loginId + "; dle_password=" + password + ";");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // An accepted vote is answered with the new grade in a styled span.
                    Scanner reply = new Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    if (reply.hasNext() && Pattern.compile("<span style=\".*\">(.*?)<\\/span>").matcher(reply.next()).find())
                        return 1;
                }
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (!isAdded()) return;
            if (result == 1) {
                String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
                dbHelper.insertRating(db, id, rating, date);
                userRating.setOnRatingBarChangeListener(null);
                showMyRating(rating, date);
                Toast.makeText(getActivity(), "Ваш голос учтён", Toast.LENGTH_SHORT).show();
                new LoadRating().execute(API.getRating(id));
            } else {
                userRating.setRating(0);
                Toast.makeText(getActivity(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
