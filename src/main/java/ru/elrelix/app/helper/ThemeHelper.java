/*
 * Picks and reads theme values based on one boolean preference, "night_mode", stored in the
 * private ConstHelper.PREFS_NAME preferences and defaulting to false (day).
 * onActivityCreateSetTheme applies a light or dark style to each activity. The badge, title and
 * icon getters then read attributes from the theme the activity ends up with, so they match the
 * chosen mode only after that call. isNightMode, getAccentColor and the two chronology getters
 * read the preference again on each call instead of asking the theme, so they follow a changed
 * preference at once, even before the activity is recreated.
 */
package ru.elrelix.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;

import ru.elrelix.app.R;

public class ThemeHelper {

    private static SharedPreferences.Editor spEditor;

    /**
     * Call this early in onCreate, before the activity inflates its layout, because setTheme does
     * not restyle views that already exist. The choice is keyed on getLocalClassName, the class
     * name relative to the application package. Moving or renaming an activity therefore drops it
     * into the default case without any error.
     */
    public static void onActivityCreateSetTheme(Activity activity){
        boolean nightMode = activity
                .getSharedPreferences(ConstHelper.PREFS_NAME,Context.MODE_PRIVATE)
                .getBoolean("night_mode",false);

        Log.e("getLocalClassName", activity.getLocalClassName());

        // Both switches list the same names, so a new activity needs a case in each one, or it
        // gets the main style in only one mode. Settings and its two setting sub-screens share one
        // style.
        if(nightMode) {
            switch (activity.getLocalClassName()) {
                case "ui.activity.Main":
                    activity.setTheme(R.style.MainThemeDark);
                    break;
                case "ui.activity.Details":
                    activity.setTheme(R.style.DetailsThemeDark);
                    break;
                case "ui.activity.DetailFullInfo":
                    activity.setTheme(R.style.DetailFullInfoDark);
                    break;
                case "ui.activity.NewsPost":
                    activity.setTheme(R.style.NewsThemeDark);
                    break;
                case "ui.activity.Torrents":
                    activity.setTheme(R.style.TorrentsDark);
                    break;
                case "ui.activity.Comments":
                    activity.setTheme(R.style.CommentsDark);
                    break;
                case "ui.activity.QuestionPage":
                    activity.setTheme(R.style.QuestionPageDark);
                    break;
                case "ui.activity.QuestionsTitle":
                    activity.setTheme(R.style.QuestionsTitleDark);
                    break;
                case "ui.activity.QuestionAdd":
                    activity.setTheme(R.style.QuestionAddDark);
                    break;
                case "ui.activity.Settings":
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case "ui.activity.setting.Notify":
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case "ui.activity.setting.Account":
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case "ui.activity.Donations":
                    activity.setTheme(R.style.DonationsDark);
                    break;
                case "ui.activity.Search":
                    activity.setTheme(R.style.SearchActivityDark);
                    break;
                // Any activity not listed, for example one named ui.activity.Foo, gets the main
                // dark style.
                default:
                    activity.setTheme(R.style.MainThemeDark);
                    break;
            }
        }else{
            switch (activity.getLocalClassName()) {
                case "ui.activity.Main":
                    activity.setTheme(R.style.MainTheme);
                    break;
                case "ui.activity.Details":
                    activity.setTheme(R.style.DetailsTheme);
                    break;
                case "ui.activity.DetailFullInfo":
                    activity.setTheme(R.style.DetailFullInfo);
                    break;
                case "ui.activity.NewsPost":
                    activity.setTheme(R.style.NewsTheme);
                    break;
                case "ui.activity.Torrents":
                    activity.setTheme(R.style.Torrents);
                    break;
                case "ui.activity.Comments":
                    activity.setTheme(R.style.Comments);
                    break;
                case "ui.activity.QuestionPage":
                    activity.setTheme(R.style.QuestionPage);
                    break;
                case "ui.activity.QuestionsTitle":
                    activity.setTheme(R.style.QuestionsTitle);
                    break;
                case "ui.activity.QuestionAdd":
                    activity.setTheme(R.style.QuestionAdd);
                    break;
                case "ui.activity.Settings":
                    activity.setTheme(R.style.Settings);
                    break;
                case "ui.activity.setting.Notify":
                    activity.setTheme(R.style.Settings);
                    break;
                case "ui.activity.setting.Account":
                    activity.setTheme(R.style.Settings);
                    break;
                case "ui.activity.Donations":
                    activity.setTheme(R.style.Donations);
                    break;
                case "ui.activity.Search":
                    activity.setTheme(R.style.SearchActivity);
                    break;
                default:
                    activity.setTheme(R.style.MainTheme);
                    break;
            }
        }

    }

    /**
     * Reads the same preference as onActivityCreateSetTheme, so it returns the stored choice. That
     * can differ from the running theme if the preference changed after the activity was created.
     */
    public static boolean isNightMode(Activity activity){
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ConstHelper.PREFS_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("night_mode",false);
    }

    public static int getBadgeBgColor(Activity activity){
        TypedValue typedValue = new TypedValue();

        // With resolveRefs set to true, attribute references are followed to the final value, so
        // data holds the packed ARGB color when the attribute is a color. The method returns 0
        // when the current theme does not define the attribute.
        if(activity.getTheme().resolveAttribute(R.attr.badge_bg_color, typedValue, true)){
            return typedValue.data;
        }
        return 0;
    }

    public static int getBadgeNew(Activity activity){
        TypedValue typedValue = new TypedValue();

        // Same lookup as getBadgeBgColor but on colorAccent, so this badge takes the theme's
        // accent color.
        if(activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)){
            return typedValue.data;
        }
        return 0;
    }

    public static int getBadgeTextColor(Activity activity){
        TypedValue typedValue = new TypedValue();

        // Returns 0 when the theme has no badge_text_color.
        if(activity.getTheme().resolveAttribute(R.attr.badge_text_color, typedValue, true)){
            return typedValue.data;
        }
        return 0;
    }

    //title color of the current theme as "#RRGGBB"
    public static String getTitleColor(Context context){

        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(R.attr.title_color, typedValue, true);

        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits with leading
        // zeros. For example, data 0xFF1A2B3C gives "#1A2B3C" and 0xFF00000F gives "#00000F".
        return String.format("#%06X", (0xFFFFFF & typedValue.data));
    }

    /**
     * attrId must be a theme attribute id, not a resource id. The method returns the drawable
     * resource id the attribute refers to, or 0 when the attribute is unresolved.
     */
    public static int getIcon(Activity activity, int attrId){
        TypedValue typedValue = new TypedValue();

        // resourceId is read after references are resolved, so it is the id at the end of any
        // attribute chain.
        if(activity.getTheme().resolveAttribute(attrId, typedValue, true)){
            return typedValue.resourceId;
        }
        return 0;
    }

    /**
     * Returns a color resource id, not a color value, so it must be resolved through resources
     * before it is used as a color. It is yellow in night mode and red otherwise.
     */
    public static int getAccentColor(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ConstHelper.PREFS_NAME,Context.MODE_PRIVATE);
        boolean mode = sharedPreferences.getBoolean("night_mode",false);
        if (mode){
            return R.color.adYellow;
        }else return R.color.adRed;
    }

    /**
     * Active and inactive swap the same two grey resource ids between modes. Active is grey 700 at
     * night and grey 400 by day, and inactive is the reverse, so the two states never share a
     * shade in either mode.
     */
    public static int getChronologyActive(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ConstHelper.PREFS_NAME,Context.MODE_PRIVATE);
        boolean mode = sharedPreferences.getBoolean("night_mode",false);
        if (mode){
            return R.color.md_grey_700;
        }else return R.color.md_grey_400;
    }

    public static int getChronologyInactive(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(ConstHelper.PREFS_NAME,Context.MODE_PRIVATE);
        boolean mode = sharedPreferences.getBoolean("night_mode",false);
        if (mode){
            return R.color.md_grey_400;
        }else return R.color.md_grey_700;
    }
}
