/*
 * Runs a web sign-in inside a dialog and turns the resulting site session into a stored account.
 * onCreateView clears all WebView cookies and loads the site's external sign-in page.
 * myWebViewClient waits for the redirect back to the site root, reads dle_user_id and dle_password
 * from the cookies and starts AsyncAuthTask with them. That task calls the app API and reads
 * Message, Login and Avatar. On success it saves them in shared preferences and restarts Main; any
 * other outcome closes the dialog and shows an error alert.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.activity.Main;

public class VKAuth extends DialogFragment  {

    private WebView webView;
    private LinearLayout loading;
    private LinearLayout loadingAuth;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private myWebViewClient mWebViewClient;
    private String uId, uPass;
    /**
     * Created in onCreate, which runs before any page loads, so AsyncAuthTask can always write
     * through it.
     */
    private SharedPreferences.Editor ed;
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        ed = sp.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_vk_auth, null);

        if(!Fabric.isInitialized()) Fabric.with(getActivity(), new Crashlytics());

        webView = (WebView) view.findViewById(R.id.webView);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        loadingAuth = (LinearLayout) view.findViewById(R.id.loading_auth);

        // Clearing cookies first makes the cookies read after the redirect belong to this sign-in
        // rather than an earlier session.
        CookieManager.getInstance().removeAllCookie();

        mWebViewClient = new myWebViewClient();
        webView.setWebViewClient(mWebViewClient);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setSaveFormData(false);

        webView.loadUrl("https://online.example/engine/modules/vauth/auth.php?auth_site=vkontakte");

        return view;
    }

    class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returns the default answer, so the WebView itself follows every redirect in the
            // sign-in flow.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Reaching the site root means sign-in finished: the page is hidden and the auth
            // spinner shown while credentials are exchanged; landing on index.php instead closes
            // the dialog.
            if(url.equals("https://online.example/"))
            {
                webView.setVisibility(View.GONE);
                loadingAuth.setVisibility(View.VISIBLE);
            }else if(url.equals("https://online.example/index.php")) getDialog().dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The initial loading view is hidden after the first page completes and stays hidden
            // for the rest of the flow.
            loading.setVisibility(View.GONE);

            if(url.equals("https://online.example/")){
                // After the redirect back to the site, the session credentials are taken from its cookies
                String cookies = CookieManager.getInstance().getCookie(url);
                // The id pattern takes digits only, while the password pattern stops at the next
                // semicolon or the end of the string. Example: "a=1; dle_user_id=42;
                // dle_password=abc; b=2" gives uId "42" and uPass "abc". If either is missing, no
                // task starts and the auth spinner stays.
                Matcher muId = Pattern.compile("dle_user_id=(\\d*)").matcher(cookies);
                Matcher muPass = Pattern.compile("dle_password=(.*?)(;|$)").matcher(cookies);
                if (muId.find() && muPass.find()) {
                    Log.e("USER_ID", "=> " + muId.group(1));
                    uId = muId.group(1);
                    uPass = muPass.group(1);
                    new AsyncAuthTask().execute(API.doVKAuth(uId, uPass));
                }
            }
            System.out.println("URL: " + url);

            super.onPageFinished(view, url);

        }
    }

    /**
     * The number returned only says whether a body came back; the dialog's outcome is decided by
     * message in onPostExecute.
     */
    private class AsyncAuthTask extends AsyncTask<String, Void, Integer> {
        private String message, login, avatar;

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                Log.e("URL", params[0]);
                // response[1] is the body; a null response throws NullPointerException here, which
                // is caught and turned into 0.
                String[] response = Helper.JSONParse(true, params[0], "GET", null);
                Log.e("RESPONSE", response[1]);
                result = 1;

                parseUrl(response[1]);

            } catch (NullPointerException e) {
                result = 0;
            }

            return result;
        }

        /**
         * Fills message, and fills login and avatar only when message is "Success"; a JSON error
         * leaves message null.
         */
        void parseUrl(String result) {
            try {
                JSONObject response = new JSONObject(result);
                JSONObject responseObject = response.getJSONObject("Responce");
                this.message = responseObject.getString("Message");
                if (message.equals("Success")) {
                    this.login = responseObject.getString("Login");
                    this.avatar = responseObject.getString("Avatar");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // A null message makes the switch throw, so network and parse failures end in the
                // same error alert as the default case.
                switch (message) {
                    case "Success":
                        getDialog().dismiss();
                        // Each value is committed synchronously on its own, so the four writes
                        // happen one after another on the UI thread.
                        ed.putString("acc_login", login).commit();
                        ed.putString("acc_user", uId).commit();
                        ed.putString("acc_password", uPass).commit();
                        ed.putString("acc_avatar", avatar).commit();
                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "success vk"));
                        // Main is started fresh and the hosting activity finished, so the
                        // signed-in state is shown from a new main screen.
                        startActivity(new Intent(getActivity(), Main.class));
                        getActivity().finish();
                        break;
                    // "Unknown Error" is handled the same way as every other non-success message.
                    case "Unknown Error":
                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        getDialog().dismiss();
                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), getActivity());
                        break;
                    default:
                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        getDialog().dismiss();
                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), getActivity());
                        break;
                }
            } catch (Exception e) {
                Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                getDialog().dismiss();
                Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), getActivity());
            }
        }
    }
}
