/*
 * Decides at each resume whether to show the login form, log in again automatically or go straight
 * to MainActivity, using the local database's user records. The form offers three ways in: online
 * login with a hashed password, offline login checked against local users, and anonymous
 * registration retried up to five times. Online successes go through checkData, which may first
 * show a blocking download popup, then updateData and finally startApplication, which saves the
 * last login and hands over to MainActivity. Network listeners wrap every UI change in
 * runOnUiThread. The application-wide "starting main activity" flag, set before the hand-over,
 * stops onStop from closing the database MainActivity still needs.
 */
package cz.jaldenix.lovcivrcholu.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.FirstLoginPopup;

import java.util.Iterator;

/**
 * Shows the login views and starts MainActivity once a user is logged in
 * and the data are updated.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Form views, bound in onCreate once the layout is set and used by every click handler and
     * callback below.
     */
    EditText et_login;
    EditText et_passwd;
    Button b_login;
    Button b_anonymous;
    LinearLayout ll_login;
    TextView password_reset;

    /**
     * Root view of the inflated layout, kept so onResume can pass it to the data updater as the
     * place to show download status.
     */
    private View mainView;
    /**
     * Number of anonymous registration attempts in the current resume; onResume sets it back to
     * zero and anonymousRegUser stops retrying when it reaches 5.
     */
    private int anonymousRegUserCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("SplashActivity", "onCreate");

        // The helper is created here if absent because the theme lookup just below needs it.
        if ( LovciVrcholu.getDatabaseHelper()==null )
            ((LovciVrcholu)getApplication()).createDatabaseHelper();

        // Night mode is set before super.onCreate so the layout is inflated in the chosen mode;
        // any value other than LIGHT, null included, selects night mode.
        AppTheme theme = LovciVrcholu.getDatabaseHelper().getSelectedTheme();
        if ( theme == AppTheme.LIGHT )
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);


        Log.v("SplashActivity", "onCreate2");

        super.onCreate(savedInstanceState);
        this.mainView = getLayoutInflater().inflate(R.layout.activity_splash, null);
        setContentView(this.mainView);

        et_login = (EditText)findViewById(R.id.et_login);
        et_passwd = (EditText)findViewById(R.id.et_passwd);
        b_login = (Button)findViewById(R.id.b_login);
        b_anonymous = (Button)findViewById(R.id.b_anonymous);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        password_reset = (TextView)findViewById(R.id.password_reset);

        b_anonymous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.hideKeyboard(SplashActivity.this);
                // Without a network the form stays visible and only a toast is shown; with one the
                // form is hidden while registration runs.
                if ( Tools.isNetworkOK(SplashActivity.this) ) {
                    ll_login.setVisibility(View.GONE);
                    anonymousRegUser();
                } else {
                    Toast.makeText(SplashActivity.this, R.string.firstLoginOnlineError, Toast.LENGTH_LONG).show();
                }
            }
        });

        b_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Tools.hideKeyboard(SplashActivity.this);
                if ( Tools.isNetworkOK(SplashActivity.this) ) {
                    ll_login.setVisibility(View.GONE);
                    // The password is hashed before sending, and the same hash is what the offline
                    // branch compares against locally.
                    UserDeviceUpdater.loginUser( SplashActivity.this, new TaskListener() {
                        @Override
                        public void threadComplete(
                                Runnable runnable, int req, int result, String resultString,
                                        String resultAsJSONString, Object details) {

                            // Only result 200 counts as success; checkData(false) then makes a
                            // later failed data update show the form again instead of starting the
                            // app.
                            if ( result == 200 ) {
                                runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_login.setVisibility(View.GONE);
                                    }
                                });

                                LovciVrcholu.getDatabaseHelper().getLoggedUser();

                                SplashActivity.this.checkData(false);

                            } else {
                                // Any other result code brings the form back so the user can
                                // retry.
                                runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_login.setVisibility(View.VISIBLE);
                                        Toast.makeText(SplashActivity.this, R.string.loginError, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void taskMessage(Runnable task, String message) {

                        }
                    }, et_login.getText().toString(), Tools.hashPasswd(et_passwd.getText().toString()));

                } else {
                    // Offline: check the credentials against the local database
                    User u = LovciVrcholu.getDatabaseHelper().
                            getUser(et_login.getText().toString(),
                                    Tools.hashPasswd(et_passwd.getText().toString()));
                    // Offline login succeeds only if a local user matches both the name and the
                    // hashed password; a wrong password and an unknown name give the same toast.
                    if ( u == null ) {
                        Toast.makeText(SplashActivity.this, R.string.loginError, Toast.LENGTH_LONG).show();
                    } else {
                        // Marking the user as logged makes the next onResume take the logged-user
                        // branch instead of showing the form.
                        u.setLogged(true);
                        LovciVrcholu.getDatabaseHelper().updateUser(u);
                        startApplication();
                    }
                }
            }
        });

        password_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reset request needs a login name; with an empty field nothing is sent.
                if ( et_login.getText().length() == 0 ) {
                    Toast.makeText(SplashActivity.this, getString(R.string.passwd_reset_no_login), Toast.LENGTH_SHORT).show();

                } else {
                    UserDeviceUpdater.postPasswordResetRequest(SplashActivity.this, et_login.getText().toString(), Tools.getUserLanguageCodeCode(), new TaskListener() {
                        @Override
                        public void threadComplete(Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                            // The "sent" toast is shown whatever result code the request returned.
                            SplashActivity.this.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SplashActivity.this, getString(R.string.passwd_reset_sended), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                        @Override
                        public void taskMessage(Runnable task, String message) {

                        }
                    });
                }
            }
        });

        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorSplashNavigationBar) );

        // Cleared here and set again only on the way to MainActivity, so leaving the splash screen
        // any other way lets onStop close the database.
        LovciVrcholu.setStartingMainActivity(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When the flag is set, the database stays open for MainActivity.
        if ( !LovciVrcholu.isStartingMainActivity() ) {
            ((LovciVrcholu) getApplication()).closeDB();
        }
    }

    @Override
    protected void onResume() {
        Log.v("SplashActivity", "onResume");

        super.onResume();

        if ( LovciVrcholu.getDatabaseHelper()==null )
            ((LovciVrcholu)getApplication()).createDatabaseHelper();

        // Each resume gets a fresh allowance of five anonymous registration attempts.
        anonymousRegUserCount = 0;
        // The background task immediately posts all of its work back to the UI thread, so the
        // database queries below run there.
        new BackgroundTask(this) {
            @Override
            public void run() {
                SplashActivity.this.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Attaches download progress reporting to this screen's view;
                        // startApplication detaches it before leaving.
                        SplashActivity.this.getDataUpdater().setDownloadStatusListener(SplashActivity.this, SplashActivity.this.mainView, null);
                        // Three cases: no stored users shows the form plus the first-run popup,
                        // users but none logged in shows only the form, and a logged user
                        // continues without the form.
                        if ( LovciVrcholu.getDatabaseHelper().getUsersCount()== 0 ) {
                            Tools.showView(ll_login);
                            showFirstRunInfo();
                        } else
                        if ( LovciVrcholu.getDatabaseHelper().getLoggedUser() == null ) {
                            Tools.showView(ll_login);
                        } else {
                            // Offline, a logged user goes straight to MainActivity with whatever
                            // data is stored locally, skipping the update.
                            if ( Tools.isNetworkOK(SplashActivity.this) )
                                autologinUser();
                            else startApplication();
                        }

                        // Prefills the login field with the name saved by the last
                        // startApplication.
                        CommonSettings cs = LovciVrcholu.getDatabaseHelper().getCommonSettings("last_login");
                        if ( cs != null ) {
                            et_login.setText(cs.VALUE);
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Each call counts one attempt; on failure the listener calls this method again until the
     * limit is reached.
     */
    private void anonymousRegUser() {
        anonymousRegUserCount++;
        UserDeviceUpdater.registerUserAnonymous(this, new TaskListener() {
            @Override
            public void threadComplete(
                    Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {

                // Success is judged by whether a logged user now exists in the local database, not
                // by the result code.
                User loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();
                if ( loggedUser != null ) {
                    // Logs in with the stored name and stored password as is, so no second hash is
                    // applied here.
                    UserDeviceUpdater.loginUser(SplashActivity.this,
                            new TaskListener() {
                                @Override
                                public void threadComplete(Runnable task, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {

                                    LovciVrcholu.getDatabaseHelper().getLoggedUser();
                                    // Continues as an autologin, so a failed data update still
                                    // leads to MainActivity.
                                    checkData(true);
                                }

                                @Override
                                public void taskMessage(Runnable task, String message) {

                                }
                            }, loggedUser.getUserName(), loggedUser.getPasswd());

                    firebase();
                } else {
                    // Retry the anonymous registration a limited number of times
                    if ( anonymousRegUserCount < 5 )
                        anonymousRegUser();
                    else
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // Example: attempts 1 to 4 fail and each retries; attempt 5 fails
                                // with the counter at 5, which is not below 5, so the form
                                // reappears with a network error.
                                ll_login.setVisibility(View.VISIBLE);
                                Toast.makeText(SplashActivity.this, R.string.networkError, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }

            @Override
            public void taskMessage(Runnable task, String message) {

            }
        });
    }

    /**
     * Does nothing when the database holds no users.
     */
    private void autologinUser() {
        if (LovciVrcholu.getDatabaseHelper().getUsersCount() != 0)
        {
            LovciVrcholu.getDatabaseHelper().getLoggedUser();
            checkData(true);
        }
    }

    /**
     * Called from network callbacks, so all UI work is posted to the UI thread.
     */
    private void checkData( final boolean autologin )
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no countries stored, the user must get through the non-cancelable download
                // popup, whose dismissal is the only path to updateData in this branch.
                if ( LovciVrcholu.getDatabaseHelper().getAllCountries().size() == 0 ) {
                    DataDownloadManagerPopup popup = new DataDownloadManagerPopup(
                            SplashActivity.this, null, true );
                    popup.setCanceledOnTouchOutside(false);
                    popup.setCancelable(false);
                    popup.doNotDownload = true;
                    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            updateData(autologin);
                        }
                    });
                    popup.show();
                } else {
                    // An unset or empty mountain selection is replaced by the full list before
                    // updating, so the update has a selection to work with.
                    String s = CommonSettings.getCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD");
                    if (s == null || s.isEmpty())
                        createSelectedMountainsUpdateString();
                    updateData(autologin);
                }
            }
        });

        firebase();
    }

    /** Fills the selected-mountains setting with the ids of all mountains.
     */
    private void createSelectedMountainsUpdateString()
    {
        // Example: mountains with ids 3 and 7 give "-1,3,7"; with no mountains the stored value is
        // just "-1".
        Iterator iterator = LovciVrcholu.getDatabaseHelper().getAllPohori().iterator();
        String s = "-1";
        while (iterator.hasNext()) {
            s = s + "," + ((Mountains) iterator.next()).id;
        }
        CommonSettings.putCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD", s);
    }

    private void updateData(final boolean autologin)
    {
        // Set before the update starts so that stopping the activity during the download does not
        // close the database.
        LovciVrcholu.setStartingMainActivity(true);

        // Start loading data
        this.getDataUpdater().updateAll(SplashActivity.this, autologin, new TaskListener() {
            @Override
            public void threadComplete(
                    Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {

                // A failed update matters only for manual login; an autologin proceeds to
                // MainActivity with the data already stored.
                if ( resultCode != 200 && !autologin ) {
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_login.setVisibility(View.VISIBLE);
                            Toast.makeText(SplashActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else startApplication();
            }

            @Override
            public void taskMessage(Runnable task, String message) {

            }
        } );
    }

    private void startApplication()
    {
        // Stores whatever the login field holds, inserting the setting the first time and updating
        // it afterwards.
        if ( LovciVrcholu.getDatabaseHelper().getCommonSettings("last_login") == null )
            LovciVrcholu.getDatabaseHelper().insertCommonSettings("last_login",
                    et_login.getText().toString());
        else
            LovciVrcholu.getDatabaseHelper().updateCommonSettings("last_login",
                    et_login.getText().toString());

        LovciVrcholu.setStartingMainActivity(true);
        // The download status listener points at this activity's view, so it is removed before the
        // activity finishes.
        this.getDataUpdater().unsetDownloadStatusListener();
        this.startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash screen from the back stack.
        finish();
    }

    private void showFirstRunInfo() {
        CommonSettings cs = LovciVrcholu.getDatabaseHelper().getCommonSettings("first_run");
        Log.v("firstRun", cs==null?"null":""+cs.getBooleanValue());
        // The popup appears only while the first_run setting is missing or has a null value, and
        // cannot be dismissed by touching outside it.
        if ( cs == null || cs.VALUE == null ) {
            FirstLoginPopup d = new FirstLoginPopup(this);
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.show();
        }
    }

    private void firebase()
    {
    }
}
