/*
 * Fills a detail screen entirely from the launching Intent's extras. onCreate applies the theme,
 * sets up a toolbar with a close icon and binds the views, then colors or hides a rating block and
 * fills country, translation, title, grade, votes and description. A numeric "type" extra decides
 * whether the rating block can appear at all, and the parsed "rating" string picks its color band.
 * Both the toolbar icon and the back key close through onBackPressed, so they share one closing
 * fade.
 */
package ru.elrelix.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ThemeHelper;
import ru.elrelix.app.util.ActivityOnCrash;

public class DetailFullInfo extends ActionBarActivity {

    private TextView country, translation, rating, grade, votes, description, toolbarTitle;

    private LinearLayout ratingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick up its attributes;
        // views inflated earlier would keep the old theme.
        ThemeHelper.onActivityCreateSetTheme(this);

        ActivityOnCrash.install(this);
        setContentView(R.layout.activity_detail_full_info);
        overridePendingTransition(R.anim.fade_in_300, R.anim.fade_out_300);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle("");

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        country = (TextView) findViewById(R.id.country);
        translation = (TextView) findViewById(R.id.translation);
        rating = (TextView) findViewById(R.id.rating);
        grade = (TextView) findViewById(R.id.grade);
        votes = (TextView) findViewById(R.id.votes);
        description = (TextView) findViewById(R.id.description);
        ratingLayout = (LinearLayout) findViewById(R.id.ratingLayout);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A NullPointerException anywhere in the rating logic is swallowed, so the country,
            // translation and text fields below are still filled.
            try {
                // Bundle.getInt returns 0 when the key is absent, so a missing "type" is treated
                // like type 0 and hides the rating block.
                Integer type = extras.getInt("type");

                // A missing "rating" string counts as empty and hides the block.
                if (type != 0) {

                    if (extras.getString("rating", "").isEmpty())
                        ratingLayout.setVisibility(View.GONE);
                    else {

                        // Bands by the parsed value: "4.2" gets the green colors, "3.5" orange,
                        // "2" red, and "0" hides the block. A negative value matches no branch and
                        // leaves the colors untouched.
                        Float mGrade = Float.valueOf(extras.getString("rating"));

                        if (mGrade == 0) {
                            ratingLayout.setVisibility(View.GONE);
                        } else if (mGrade >= 4) {
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greenLight));
                            rating.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                            grade.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                            votes.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                        } else if (mGrade >= 3) {
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.orangeLight));
                            rating.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                            grade.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                            votes.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                        } else if (mGrade > 0) {
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.redLight));
                            rating.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                            grade.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                            votes.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                        }
                    }
                } else {
                    ratingLayout.setVisibility(View.GONE);
                }
            } catch (NullPointerException ignored) {
            }

            if (extras.containsKey("country")) {
                // The literal "Неизвестно" marks an unknown value, and both it and an absent key
                // hide the row. Otherwise the value is put into the detail_country format string
                // and rendered through Html.fromHtml, so markup in the resource takes effect.
                if (!extras.getString("country").equals("Неизвестно")) {
                    country.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_country), extras.getString("country"))));
                } else {
                    country.setVisibility(View.GONE);
                }
            } else {
                country.setVisibility(View.GONE);
            }

            // Follows the country rule: an absent key or the "Неизвестно" literal hides the row,
            // otherwise the detail_translation format is filled and rendered as HTML.
            if (extras.containsKey("translation")) {
                if (!extras.getString("translation").equals("Неизвестно")) {
                    translation.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_translation), extras.getString("translation"))));
                } else {
                    translation.setVisibility(View.GONE);
                }
            } else {
                translation.setVisibility(View.GONE);
            }

            toolbarTitle.setText(extras.getString("title"));
            // The grade text is set from "rating" even when the block was hidden above; hiding
            // changes only visibility.
            grade.setText(String.format(getResources().getString(R.string.detail_grade), extras.getString("rating")));
            votes.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_votes), extras.getString("votes"))));
            description.setText(extras.getString("desc"));
        }

        // A TextView runs a marquee only while it is selected, so selecting the title 1000 ms
        // after onCreate starts any marquee scrolling after that delay rather than at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbarTitle.setSelected(true);
            }
        }, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home button shows the close icon set in onCreate, and routing it through
            // onBackPressed gives it the same closing fade as the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This applies to the finish started by super.onBackPressed(), so it has to follow that
        // call.
        overridePendingTransition(R.anim.fade_in_100, R.anim.fade_out_100);
    }
}
