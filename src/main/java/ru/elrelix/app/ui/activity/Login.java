/*
 * Shows the sign-in screen, clears any stored account details when it is created, and wires four
 * ways forward: a registration page opened in a custom tab, a VK sign-in dialog, a confirmed skip,
 * and login/password sign-in. Sign-in runs in AsyncAuthTask: onPreExecute shows a progress dialog
 * kept in pDialog, doInBackground posts the credentials and hands the reply to parseUrl, which
 * fills the task's fields, and onPostExecute switches on the parsed message. On "Success" the
 * account values are written to the shared preferences through ed and Main is started; every other
 * outcome logs a failed Answers event and shows an error alert. The skip path and the success path
 * both finish this activity after starting Main.
 */
package ru.elrelix.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elrelix.app.API;
import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.ui.fragment.VKAuth;
import ru.elrelix.app.util.ActivityOnCrash;

public class Login extends AppCompatActivity {

    private TextView tvReg;
    private TextView tvRules;

    private String etStrLogin;
    private String etStrPassword;

    private ProgressDialog pDialog;

    private Button bSkip;
    private Button bAuth;
    private LinearLayout bVKAuth;
    private EditText etLogin;
    private EditText etPassword;

    /**
     * sp and ed refer to the same preferences file; ed is one editor reused by the success branch
     * of onPostExecute, while the removals in onCreate each open a fresh editor.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityOnCrash.install(this);
        setContentView(R.layout.activity_login);


        // Fabric.with runs only when Fabric is not yet initialized, so recreating this activity
        // does not repeat the setup.
        if(!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        // Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sp = getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        ed = sp.edit();

        // The four account keys are removed every time this screen is created, so reaching Login
        // acts as a sign-out; the success branch of AsyncAuthTask writes the same four keys back.
        // Each removal applies its own editor asynchronously.
        sp.edit().remove("acc_login").apply();
        sp.edit().remove("acc_user").apply();
        sp.edit().remove("acc_password").apply();
        sp.edit().remove("acc_avatar").apply();

        this.tvReg = (TextView) findViewById(R.id.tvReg);
        this.tvRules = (TextView) findViewById(R.id.tvRules);
        this.bSkip = (Button) findViewById(R.id.skipAuth);
        this.bAuth = (Button) findViewById(R.id.authButton);
        this.bVKAuth = (LinearLayout) findViewById(R.id.VKAuth);
        this.etLogin = (EditText) findViewById(R.id.loginField);
        this.etPassword = (EditText) findViewById(R.id.passwordField);

        // The underline flag is OR-ed into the existing paint flags, so any flags already set on
        // the view are kept.
        this.tvRules.setPaintFlags(tvRules.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.tvRules.setText(getString(R.string.auth_rules));

        this.tvReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://online.portal.example/index.php?do=register");
                Helper.openCustomTabs(Login.this, uri);
            }
        });

        // The VK button first asks whether the user has already registered through VK on the site;
        // the positive choice shows the VKAuth dialog fragment under the tag "vk_auth", the
        // negative one opens the site's VK registration page in a custom tab.
        this.bVKAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setTitle("Внимание")
                        .setMessage("Чтобы войти в приложение через учетную запись ВКонтакте, для начала вы должны быть зарегистрированы через неё на сайте.")
                        .setPositiveButton("Уже зарегистрирован, Войти", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FragmentManager fm = getSupportFragmentManager();
                                VKAuth vkAuth = new VKAuth();
                                vkAuth.show(fm, "vk_auth");
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Регистрация",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Uri uri = Uri.parse("http://online.portal.example/engine/modules/vauth/auth.php?auth_site=vkontakte");
                                        Helper.openCustomTabs(Login.this, uri);
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        this.bSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this)
                        .setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.attention_skip_auth_msg))
                        .setPositiveButton("Пропустить",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The skip flag is stored before Main starts; the account
                                        // keys stay removed, as onCreate left them.
                                        sp.edit().putBoolean("skip_auth", true).apply();
                                        Answers.getInstance().logContentView(new ContentViewEvent()
                                                .putCustomAttribute("Auth", "skip"));
                                        // Main is started and this activity finished, so the back
                                        // button from Main does not return to the login screen.
                                        startActivity(new Intent(Login.this, Main.class));
                                        Login.this.finish();
                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.setCancelable(true);
                builder.show();
            }
        });

        this.bAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Login.this, Main.class));
                Login.this.finish();
            }
        });

        this.bAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                etStrLogin = etLogin.getText().toString();
                etStrPassword = etPassword.getText().toString();

                // Both fields must be non-empty; a field holding only spaces passes, because the
                // text is not trimmed.
                if(!etStrLogin.equals("") && !etStrPassword.equals("")) {
                    Log.e("login", Helper.deladdFavorite.encodeUTF8(etStrLogin));
                    // Login and password each pass through Helper.deladdFavorite.encodeUTF8 into
                    // the two-argument API.doAuth; the result of API.doAuth() becomes params[0]
                    // and that call's result becomes params[1] of the task.
                    new AsyncAuthTask().execute(API.doAuth(), API.doAuth(Helper.deladdFavorite.encodeUTF8(etStrLogin), Helper.deladdFavorite.encodeUTF8(etStrPassword)));
                }else{
                    Helper.Alert(getString(R.string.error_auth),getString(R.string.error_empty_field_msg), Login.this);
                }

            }
        });
    }

    /**
     * Runs one sign-in request; its fields are written by parseUrl on the background thread and
     * read by onPostExecute on the main thread after doInBackground returns.
     */
    private class AsyncAuthTask extends AsyncTask<String, Void, Integer> {

        /**
         * message stays null until a reply is parsed; id, login, password and avatar are set only
         * when message is "Success".
         */
        private String message, id, login, password, avatar;

        @Override
        protected void onPreExecute() {
            // The progress dialog is indeterminate and stored in the activity's pDialog, so each
            // branch of onPostExecute, including the catch, can dismiss it.
            pDialog = ProgressDialog.show(Login.this, "", getString(R.string.progress_wait_msg), true);
        }

        @Override
        protected Integer doInBackground(String... params) {

            int result = 0;
            String response;

            try {
                // Only the second element of the array returned by Helper.JSONParse is used as the
                // reply body. If JSONParse returns null, indexing it throws a
                // NullPointerException, which is caught, leaving result at 0 and parseUrl
                // uncalled.
                response = Helper.JSONParse(true, params[0], "POST", params[1])[1];
                result = 1;
                parseUrl(response);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {

                // A switch on a String throws NullPointerException when message is null, as it is
                // when no reply was parsed or the JSON was malformed; the outer catch then shows
                // the same failure alert as the default branch.
                switch (message) {

                    case "Success":

                        pDialog.dismiss();

                        // The four values are saved with commit, which writes each one
                        // synchronously on the main thread, so all of them are stored before Main
                        // is started.
                        ed.putString("acc_login", login).commit();
                        ed.putString("acc_user", id).commit();
                        ed.putString("acc_password", password).commit();
                        ed.putString("acc_avatar", avatar).commit();

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "success"));

                        startActivity(new Intent(Login.this, Main.class));
                        Login.this.finish();

                        break;
                    // The failure cases differ only in alert text: wrong login and wrong password
                    // get their own messages, while "Invalid Login", "Invalid Password", "Unknown
                    // Error" and any unlisted message share the unknown-error text.
                    case "Wrong Login":

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_wrong_login), Login.this);

                        break;
                    case "Wrong Password":

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_wrong_password), Login.this);

                        break;
                    case "Invalid Login":

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);

                        break;
                    case "Invalid Password":

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);

                        break;
                    case "Unknown Error":

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);

                        break;
                    default:

                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                        pDialog.dismiss();

                        Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);

                        break;
                }

            }catch (Exception e) {

                // Any exception raised in the switch, including one from a null message, lands
                // here and gets the generic failure event, dismissal and alert.
                Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Auth", "fail"));
                pDialog.dismiss();

                Helper.Alert(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
            }
        }

        /**
         * Reads the object under the key "Responce" and its "Message"; only a "Success" message
         * makes it read ID, Login, Password and Avatar. On a JSONException the stack trace is
         * printed and parsing stops, leaving unset fields as they were, so for a reply without
         * "Responce" message stays null and onPostExecute takes the catch path.
         */
        void parseUrl(String json) {

            try {
                JSONObject reader = new JSONObject(json);
                JSONObject response = reader.getJSONObject("Responce");
                this.message = response.getString("Message");
                if (this.message.equals("Success")) {
                    this.id = response.getString("ID");
                    this.login = response.getString("Login");
                    this.password = response.getString("Password");
                    this.avatar = response.getString("Avatar");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
