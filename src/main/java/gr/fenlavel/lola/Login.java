/*
 * Runs the sign-in screen: logging in, signing up, resetting a password and prompting for email
 * verification. A connectivity receiver keeps networkFlag current, and both the login and sign-up
 * paths check it before doing any work. A login tap first checks the phone-state permission, then
 * passes through startLoginProcess and loginUser to NetworkOperationsService. The replies come
 * back as EventBus events, which are only delivered between onResume and onPause. A verified login
 * starts the messaging-id handling and the message and in-app requests, and the in-app reply opens
 * MainActivity. Starting the activity with the "finish" action resets both singletons, clears the
 * stored user, message and texted-user records, and then closes it.
 */
package gr.fenlavel.lola;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Services.RegistrationIntentService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import gr.fenlavel.lola.Views.ShownEditText;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that a permission answer, forwarded from
 * onRequestPermissionsResult, reaches onPermissionsGranted or onPermissionsDenied.
 */
public class Login extends Activity implements
        EasyPermissions.PermissionCallbacks {
    private final static String TAG = "Login";
    /**
     * Request code passed to EasyPermissions and matched in both permission callbacks, so that
     * their answer can be tied back to the phone-state request.
     */
    public final static int RC_PHONE_STATE = 102;
    private Boolean thereIsNetConn;
    /**
     * username and pass hold the values last read from whichever form was submitted; both the
     * login and sign-up paths share them. They start as "" so the getters return a string even
     * before any tap.
     */
    private String username = "", regid, pass = "";
    private EditText usernameTxt, usernameTxt2, emailTxt;
    private String email = "";
    /**
     * The three hint strings are wrapped in <i> and passed through Html.fromHtml in onCreate, so
     * the hints show in italics.
     */
    private String usernameHint = "username";
    private String passwordHint = "password";
    private String emailHint = "email";
    private GoogleCloudMessaging gcm;
    /**
     * onCreate sets finalUserID to "0" and finalUsername to ""; getUserID returns finalUserID.
     */
    public String finalUsername, finalUserID;
    /**
     * The verify popup and the forgot-password popup share this field, so it always holds the most
     * recently built popup; the RestorePassword handler dismisses whatever it holds.
     */
    private Dialog dialog;
    private Realm realm;
    private ProgressDialog progress;
    /**
     * Shared by the permission explanation and the permission-denied dialogs. Their button
     * handlers dismiss through this field, so it must hold the dialog that is currently shown.
     */
    private MaterialDialog mMaterialDialog;

    /*
          Used to know if the login messages were requested
          and if we downloaded all the In App Packages.
           */
    private boolean messagesfound = false, inappfound = false;
    /**
     * Filled from GPSTracker during sign-up and sent to the server as one "lat+lon" string.
     */
    private double mlat, mlon;
    /**
     * Starts false, so until the receiver sees a connected network, a login tap or a sign-up tap
     * only shows the offline toast.
     */
    private boolean networkFlag = false;
    private Location location;
    /**
     * Set from the Singleton when a login result arrives; the verify popup reads its mood and user
     * id.
     */
    private Lolas currUser;

    private boolean mIntentInProgress;
    /**
     * Both keys live in the private "Gcm_Pref_Key" preferences. A registration id is only returned
     * when the version stored beside it matches the current version code.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private ShownEditText passwordLog, passwordSign;
    private Utilities util;
    private CheckBox mAutologin;
    private ViewSwitcher mSwitcher;
    private TextView mLogin;
    private View backView;
    private TextView forgot;
    private TextView loginbutton, signupbutton;
    /**
     * Recomputes networkFlag on each connectivity broadcast. All the online/offline checks in this
     * activity read that flag rather than querying the system again.
     */
    private BroadcastReceiver mNetworkStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Reads the currently active network, which is independent of the network the
            // broadcast describes.
            boolean isConnected = activeNetwork != null
                    && activeNetwork.isConnectedOrConnecting();
            // A broadcast without extras leaves networkFlag unchanged.
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras()
                        .get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null) {
                    Log.d("internetreceiver", ni.getTypeName());
                }
                // && binds tighter than ||, so this reads (ni connected) || isConnected. For
                // example, when mobile data drops while Wi-Fi is active, ni reports DISCONNECTED
                // but isConnected is true, so the flag stays true.
                if (ni != null
                        && ni.getState() == NetworkInfo.State.CONNECTED || isConnected) {
                    networkFlag = true;
                } else if (intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("internetreceiver", "There's no network connectivity");
                    networkFlag = false;
                } else {
                    networkFlag = false;
                }
            }
        }
    };

    /**
     * The suppression covers the BitmapDrawable(Bitmap) constructor used for the background below.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // Paired with unregisterReceiver in onDestroy; the flag is updated for the whole life of
        // the activity, not only while it is visible.
        registerReceiver(mNetworkStateChange,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setContentView(R.layout.activity_login);
        util = new Utilities(this);

        // SSL setup runs only while the Singleton reports it as not done. A failure is logged, and
        // the screen still loads.
        if (!Singleton.getInstance(this).isSslSet())
            try {
                util.setUpSSLConn();
            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
                Log.e(this.getClass().getSimpleName(), "Exception:" + e.getMessage());
            }

        // Logout path. Both singletons are reset and a fresh Constants object is installed. All
        // CurrUser, Messages and UsersTexted rows are then deleted before the activity closes.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals("finish")) {

                Singleton.getInstance(this).resetSingleton(this);
                IASingleton.getInstance(this).resetSingleton(this);

                Constants con = new Constants(this);
                Singleton.getInstance(this).setCon(con);

                // This local Realm shadows the realm field.
                Realm realm = Realm.getInstance(this);
                RealmResults<CurrUser> user = realm.where(CurrUser.class).findAll();
                RealmResults<Messages> msgs = realm.where(Messages.class).findAll();
                RealmResults<UsersTexted> usersTexted = realm.where(UsersTexted.class).findAll();
                // Realm only allows deletions inside a write transaction, so the three clear()
                // calls sit between begin and commit.
                realm.beginTransaction();
                user.clear();
                msgs.clear();
                usersTexted.clear();
                realm.commitTransaction();
                // finish() does not return from onCreate, so the view setup below still runs
                // before the activity closes.
                this.finish();
            }
        }
        forgot = (TextView) findViewById(R.id.forgot);

        ImageView loginqueen = (ImageView) findViewById(R.id.iv_queen);
        loginqueen.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.lola_logo_white));

        ImageView usericon = (ImageView)findViewById(R.id.usericon);
        usericon.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.user_icon));

        ImageView lockicon = (ImageView)findViewById(R.id.lockicon);
        lockicon.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.password_icon));

        ImageView footer = (ImageView)findViewById(R.id.footer_login);
        footer.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.footer_pattern));

        RelativeLayout loginback = (RelativeLayout) findViewById(R.id.logBackground);
        BitmapDrawable bt = new BitmapDrawable(util.downscaleBitmapUsingDensities(this, 1, R.drawable.login_image3));
        loginback.setBackground(bt);

        usernameTxt = (EditText) findViewById(R.id.username_editxt);
        usernameTxt.setTypeface(util.getFont(this, 1));
        usernameTxt.setHint(Html.fromHtml("<i>" + usernameHint + "</i>"));

        usernameTxt2 = (EditText) findViewById(R.id.et_username);
        usernameTxt2.setTypeface(util.getFont(this, 1));
        usernameTxt2.setHint(Html.fromHtml("<i>" + usernameHint + "</i>"));

        emailTxt = (EditText) findViewById(R.id.et_email);
        emailTxt.setTypeface(util.getFont(this, 1));
        emailTxt.setHint(Html.fromHtml("<i>" + emailHint + "</i>"));

        // These are the initial values that getUserID reports.
        finalUserID = "0";
        finalUsername = "";
        mSwitcher = (ViewSwitcher) findViewById(R.id.vs_loginform);
        mLogin = (TextView) findViewById(R.id.tv_signup);
        backView = findViewById(R.id.logBackground);
        mAutologin = (CheckBox) findViewById(R.id.autologin_check);

        location = Singleton.getInstance(this).getCurrLoc();

        loginbutton = (TextView) findViewById(R.id.login_btn);
        signupbutton = (TextView) findViewById(R.id.signup_btn);

        // Each tap moves the switcher to its other form and flips the label. Any label text other
        // than "LOGIN" becomes "LOGIN".
        mLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLogin.getText().equals("LOGIN"))
                    mLogin.setText("SIGN UP");

                else
                    mLogin.setText("LOGIN");

                mSwitcher.showNext();

            }
        });


        loginbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another login. It is re-enabled by
                // the permission dialog's Accept, the timer or the offline warning in
                // startLoginProcess, or a failed login event.
                loginbutton.setClickable(false);
                // Without READ_PHONE_STATE, the explanation dialog is shown and the tap ends
                // there. The button stays unclickable until the dialog's Accept re-enables it.
                if (ActivityCompat.checkSelfPermission(Login.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    showMessageForRequestingPerms("Phone State", getResources().getString(R.string.phone_state_perms));
                    return;
                } else {
                    startLoginProcess();
                }
            }
        });

        signupbutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The sign-up password view is looked up again on each tap. Without a network, the
                // values are not read at all.
                if (networkFlag) {
                    setUsername(usernameTxt2.getText().toString());
                    passwordSign = (ShownEditText) findViewById(R.id.et_password);
                    setPass(passwordSign.getText().toString());
                    signupUser();
                } else {
                    Toast.makeText(Login.this, "Check your internet connection and try again!", Toast.LENGTH_LONG).show();
                }
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showForgotPopup();

            }
        });

    }

    /**
     * Builds a two-button explanation dialog. caseofPerms is used both in the title and as the
     * switch key, and only "Phone State" leads to a permission request. Decline closes the
     * activity and ends the process with System.exit(0).
     */
    private void showMessageForRequestingPerms(final String caseofPerms, String prompt) {
        mMaterialDialog = new MaterialDialog(this)
                .setTitle(caseofPerms + " " + getResources().getString(R.string.access_needed))
                .setMessage(prompt + " " + getResources().getString(R.string.permissionsButtons))
                .setPositiveButton(getResources().getString(R.string.Accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-enabled before the request, so the button works again even if the
                        // permission flow ends without a login.
                        loginbutton.setClickable(true);
                        mMaterialDialog.dismiss();
                        switch (caseofPerms) {
                            case "Phone State":
                                EasyPermissions.requestPermissions(Login.this, getString(R.string.phone_state_perms), RC_PHONE_STATE, android.Manifest.permission.READ_PHONE_STATE);
                                break;
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.Decline), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Login.this.finish();
                        System.exit(0);
                    }
                });
        mMaterialDialog.show();
    }

    /**
     * Continues a login tap once the permission is held. It is called both from the button and
     * from onPermissionsGranted.
     */
    private void startLoginProcess() {
        if (networkFlag) {
            // block repeated taps for a few seconds
            loginbutton.setClickable(false);
            // Runs for 3000 ms with a 1000 ms tick that does nothing. onFinish re-enables the
            // button about three seconds later, whatever the outcome of the login.
            CountDownTimer c = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    loginbutton.setClickable(true);
                }
            }.start();
            Toast.makeText(this, "Logging in..Please wait", Toast.LENGTH_LONG).show();
            // The fields are read here, after the network check, so the values that are sent are
            // those at the moment of the tap.
            usernameTxt = (EditText) findViewById(R.id.username_editxt);
            setUsername(usernameTxt.getText().toString());
            passwordLog = (ShownEditText) findViewById(R.id.password_editxt);
            setPass(passwordLog.getText().toString());

            hideKeyboard();
            loginUser();
        } else {
            loginbutton.setClickable(true);
            Toast.makeText(this, "Check your internet connection and try again!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Uses the focused view's window token. When nothing has focus, the keyboard is left alone.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager =
                    (InputMethodManager)
                            this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Register here and unregister in onPause. Login, registration and reset results that are
     * posted while the activity is paused do not reach these handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(mNetworkStateChange);
        Realm.getInstance(this).close();

    }

    /**
     * Gets the current registration id for application on GCM service, if there
     * is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    public String getRegistrationId(Context context) {
        // A stored id counts only if it was saved under the current version code. The
        // Integer.MIN_VALUE default makes a missing entry count as a version change. The context
        // argument only supplies the version; the preferences belong to this activity.
        final SharedPreferences prefs = getSharedPreferences("Gcm_Pref_Key", MODE_PRIVATE);
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = 0;
        String registrationId;

        currentVersion = getAppVersion(context);
        // For example, an id saved under version code 7 is ignored once the app reports 8. The
        // method then returns "", and a login success starts RegistrationIntentService.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        Log.e("Login-regid", registrationId);
        // An empty id is only logged here; the caller treats "" as having no registration.
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
        }
        return registrationId;
    }

    /**
     * Result 0 is a successful login. Result 4 shows the sign-up error toast, result 5 shows the
     * missing-fields toast, and every other value is shown as a wrong username or password. The
     * login button is re-enabled only in the failure branches; on success the 3-second timer
     * re-enables it.
     */
    @Subscribe
    public void onEvent(EventsProvider.LoginSuccessEvent event) {
        currUser = Singleton.getInstance(this).getCurrLola();
        realm = Realm.getInstance(this);
        if (event.result == 0) {
            /*
            A user who hasn't verified the email is asked to do so first.
             */
            if (currUser.getVerified().equals("0")) {
                // While the user is unverified, no messages or in-app data are requested.
                // messagesfound stays false, so an in-app result cannot open MainActivity.
                showVerifyPopup();
            } else {
                /*
                Store the GCM reg id of this user remotely so we can send push messages.
                 */
                String tmpreg_id = getRegistrationId(this);

                // A non-empty id is sent to the server only when the Singleton's regids list does
                // not already contain it. An empty id starts RegistrationIntentService to get a
                // new one.
                if (tmpreg_id != null && !tmpreg_id.isEmpty()) {
                    Log.d("Login regid", "registration id is " + tmpreg_id);
                    if(!Singleton.getInstance(this).getRegids().contains(tmpreg_id)) {
                        NetworkOperationsService.startUserCompletingRegistration(getApplicationContext(), tmpreg_id);
                    }
                } else {
                    Log.d("Login regid", "user didn't have a reg id so we will have one now...");
                    startService(new Intent(this, RegistrationIntentService.class));
                }


                Log.d(TAG, "InLogin1---------------------");
                // The three requests are only started here. messagesfound is set as soon as they
                // are started, not when messages arrive, so MainActivity opens once the in-app
                // reply comes in.
                NetworkOperationsService.startFindFlatMessages(this, currUser.getUserid());
                NetworkOperationsService.startFindFirstFiftyMsgs(this, currUser.getUserid(), null, "initial");
                NetworkOperationsService.startGetInApp(this, currUser.getUserid());
                messagesfound = true;
            }
        } else if (event.result == 4) {
            resultFound(4);
            loginbutton.setClickable(true);
        } else if (event.result == 5) {
            resultFound(5);
            loginbutton.setClickable(true);
        } else {
            resultFound(2);
            loginbutton.setClickable(true);
        }

    }

    public void onEventMainThread(EventsProvider.FindUserMessages event) {

    }

    /**
     * Every branch sets inappfound. Whenever messagesfound is true, every branch also shows the
     * success toast, opens MainActivity and finishes. The branches differ only in what they store:
     * a non-empty result-0 JSON goes into the Singleton, and results other than 0 and 100 mark the
     * IASingleton as not set.
     */
    @Subscribe
    public void onEvent(EventsProvider.GetInAppSuccess event) {
        if (event.result == 0) {
            // The JSON is stored only when its string form is non-empty. An empty result still
            // counts as found.
            if (event.jsonresult != null && !event.jsonresult.toString().isEmpty()) {
                Singleton.getInstance(this).setInAppsJson(event.jsonresult);
                inappfound = true;
                if (messagesfound) {
                    Toast.makeText(this, "Successful Login!", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(Login.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

            } else {
                inappfound = true;
                if (messagesfound) {
                    Toast.makeText(this, "Successful Login!", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(Login.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
                //someone didn't have any inapps
            }
        } else if (event.result == 100) {
            inappfound = true;
            if (messagesfound) {
                Toast.makeText(this, "Successful Login!", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(Login.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        } else {
            // For example, result 3 clears the IASingleton flag, yet login still continues to
            // MainActivity.
            inappfound = true;
            IASingleton.getInstance(this).setisSet(false);
            if (messagesfound) {
                Toast.makeText(this, "Successful Login!", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(Login.this, MainActivity.class);
                startActivity(i);
                finish();
                Log.e("StartGetInApp", "InLogin-----------------------");
            }

        }

    }


    /**
     * The spinner from signupUser is dismissed first and the sign-up button re-enabled, whatever
     * the outcome.
     */
    @Subscribe
    public void onEvent(EventsProvider.RegistrationResult event) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        signupbutton.setClickable(true);
        if (event.result == 0) {
            Intent i = new Intent(this, Registration.class);

            // The Registration screen gets the extra "incomplete" only when the server reason says
            // so, and "" otherwise.
            if (event.reason.equals("incomplete")) {
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", "incomplete");
            } else {
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", "");
            }

            startActivity(i);
            finish();

        } else {
            // On failure, the server's reason text is shown as it is.
            Toast.makeText(this, event.reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown for unverified accounts. The positive button's image comes from the Constants map for
     * the user's mood under "positive_icon".
     */
    protected void showVerifyPopup() {
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_window);
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
        final TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
        final TextView footer = (TextView) dialog.findViewById(R.id.footer_text);

        mTitle.setTypeface(util.getFont(this));
        mTitle.setText("You haven't verified your\n email yet. A confirmation email\n has been sent to you.\nPlease check your inbox and follow\nthe instructions!");
        footer.setVisibility(View.GONE);
        final Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        final Button negative = (Button) dialog.findViewById(R.id.negative_button);

        int buttondrawable = Singleton.getInstance(this).getCon().getHashmap(currUser.getMood()).get("positive_icon");
        positive.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(this, 1, buttondrawable)));
        negative.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(this, 1, R.drawable.cancelbutton)));
        positive.setTypeface(util.getFont(this));
        negative.setTypeface(util.getFont(this));
        positive.setText("Resend the email");
        negative.setText("Exit");

        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends one verification email and then hides the button, so each popup can only
                // resend once.
                NetworkOperationsService.startVerifyUserEmail(Login.this, currUser.getUserid());
                mTitle.setText("Email was sent again. Please check your inbox :)");
                positive.setVisibility(View.GONE);

            }
        });

        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exit dismisses the popup and closes the whole login screen.
                dialog.dismiss();
                Login.this.finish();
            }
        });
        dialog.show();

    }

    /**
     * Writes the id together with the current version code, which is the pair getRegistrationId
     * needs to accept the id.
     */
    @SuppressWarnings("unused")
    protected void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(
                "Gcm_Pref_Key",
                MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    protected static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Only the id is written here. getRegistrationId still compares it with the version entry that
     * storeRegistrationId writes.
     */
    protected void sendRegistrationIdToBackend(String id) {
        Log.e(TAG, id + " ---------regid");

        final SharedPreferences prefs = getSharedPreferences(
                "Gcm_Pref_Key",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, id).apply();

        // The same service call that onEvent(LoginSuccessEvent) makes for an id that is stored but
        // not yet known.
        NetworkOperationsService.startUserCompletingRegistration(getApplicationContext(), id);

    }

    /**
     * The empty-field test uses the raw strings, so a username of only spaces passes it. On valid
     * input, the trimmed username and the untouched password are joined with a comma; " anna " and
     * "secret1" become "anna,secret1". autologin is sent as 1 when the box is checked and 0
     * otherwise.
     */
    private void loginUser() {
        if (networkFlag) {
            Log.e("Connection", "There is internet Connection");
            if (getUsername().equals("") || getPass().equals("")) {
                Toast.makeText(this, "Both fields must be filled.", Toast.LENGTH_LONG).show();
                // Focus goes to the username field when it is empty, and to the password field
                // otherwise.
                if (getUsername().isEmpty()) {
                    usernameTxt.requestFocus();
                } else
                    passwordLog.requestFocus();

                // progress is only created by signupUser, so here it hides a sign-up spinner if
                // one is still showing.
                if (progress != null && progress.isShowing())
                    progress.dismiss();

            } else {
                int autologin = 0;
                if (mAutologin.isChecked()) {
                    autologin = 1;
                }
                NetworkOperationsService
                        .startUserLogin(this, getUsername().trim() + "," + getPass(), autologin, util.findSdkVersion());

            }
        } else {
            // Offline only logs here; startLoginProcess has already shown the toast and re-enabled
            // the button.
            Log.e("Error", "Connection Failure");

        }
    }

    /**
     * The suppression covers the deprecated APIs used on the sign-up path.
     */
    @SuppressWarnings("deprecation")
    private void signupUser() {

        if (networkFlag) {

            GPSTracker track = new GPSTracker(this);
            mlat = track.getLatitude();
            mlon = track.getLongitude();
            email = emailTxt.getText().toString();
            // checkFields also stores the normalized email and username, so the getters below send
            // those while the password stays raw.
            int check = checkFields(getUsername(), email, getPass());
            if (check == 1) {
                // Disabled until the RegistrationResult event re-enables it. The non-cancelable
                // spinner blocks other input in the meantime.
                signupbutton.setClickable(false);

                progress = new ProgressDialog(this);
                progress.setMessage("Loading..");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.setIndeterminate(true);
                progress.show();

                // The location is sent as "lat+lon"; latitude 37.5 and longitude 23.25 become
                // "37.5+23.25".
                NetworkOperationsService.startUserRegistration(this, getUsername(),
                        getPass(), getEmail(), String.valueOf(mlat) + "+" + String.valueOf(mlon));
            }
        } else {
            Log.e("Login Error", "Connection Failure");
        }

    }

    private void setUsername(String username) {
        this.username = username;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    private String getEmail() {
        return this.email;
    }

    private String getUsername() {
        return this.username;
    }

    private void setPass(String pass) {
        this.pass = pass;
    }

    private String getPass() {
        return this.pass;
    }

    /**
     * Maps a result code to a toast, and for some codes moves focus to the matching field. Codes
     * 2, 4, 5, 100 and 101 are handled; any other code does nothing.
     */
    public void resultFound(int state) {
        if (state == 2) {
            Toast.makeText(this, "Wrong Username/Password",
                    Toast.LENGTH_SHORT).show();
            usernameTxt.requestFocus();
        } else if (state == 5) {
            Toast.makeText(this, "You have to submit both username and password",
                    Toast.LENGTH_LONG).show();
            usernameTxt.requestFocus();
        } else if (state == 4) {
            Toast.makeText(this, "Error in sign up. Try again later",
                    Toast.LENGTH_LONG).show();
            Log.e("Login", "Json Null");
        } else if (state == 100) {
            Toast.makeText(this,
                    "Email already exists", Toast.LENGTH_LONG)
                    .show();
            emailTxt.requestFocus();
        } else if (state == 101) {
            Toast.makeText(this,
                    "Username already exists", Toast.LENGTH_LONG)
                    .show();
            usernameTxt.requestFocus();
        }
    }

    public String getUserID() {
        return this.finalUserID;
    }

    /*
    * Validates the sign up fields; returns 1 if they are valid, 0 otherwise.
     */
    public int checkFields(String username, String email, String password) {

        int result = 1;
        String Email = email.replaceAll(" ", "");
        setEmail(Email);
        username = username.trim();
        setUsername(username);

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(Email).matches() || (Email.length() <= 0)) {
            Toast.makeText(this,
                    "Email has not the appropriate form (example@example.com). Try again",
                    Toast.LENGTH_LONG).show();
            result = 0;
            emailTxt.requestFocus();
        } else if (!username.matches("^[a-zA-Z]+[0-9]*$")) {
            Toast.makeText(this,
                    "Username must contain only letters and numbers",
                    Toast.LENGTH_LONG).show();
            result = 0;
            usernameTxt.requestFocus();
        } else if (username.length() < 3 || username.length() > 16) {
            Toast.makeText(this,
                    "Username must have 3-16 characters", Toast.LENGTH_LONG)
                    .show();
            result = 0;
            usernameTxt.requestFocus();
        } else if (password.length() < 6) {
            Toast.makeText(
                    this,
                    "Password must have at least 6 characters",
                    Toast.LENGTH_LONG).show();
            result = 0;
            usernameTxt.requestFocus();
        }

        return result;
    }

    /**
     * Builds the reset popup in the shared dialog field. Send passes the trimmed text to
     * startRestoringPassword and leaves the popup open until the RestorePassword event arrives, so
     * each tap sends another request.
     */
    protected void showForgotPopup() {
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_forgot);
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
        final TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
        final TextView footer = (TextView) dialog.findViewById(R.id.footer_text);
        final EditText email_edtx = (EditText) dialog.findViewById(R.id.reason_editext);
        mTitle.setTypeface(util.getFont(this));
        footer.setTypeface(util.getFont(this));

        final Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        final Button negative = (Button) dialog.findViewById(R.id.negative_button);

        positive.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(this, 1, R.drawable.moodbutton3)));
        negative.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(this, 1, R.drawable.cancelbutton)));
        positive.setTypeface(util.getFont(this));
        negative.setTypeface(util.getFont(this));

        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String submission = email_edtx.getText().toString().trim();
                NetworkOperationsService.startRestoringPassword(Login.this, submission);
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    /**
     * Result 1 is success and any other value is failure. Both branches act only while the popup
     * is showing, so a reply that arrives after Cancel shows no toast.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.RestorePassword event) {
        if (event.result == 1) {
            if (dialog.isShowing()) {
                Toast.makeText(this, "Please check your inbox and follow the instructions to reset your password.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }

        } else {
            if (dialog.isShowing()) {
                Toast.makeText(this, "The given email/username wasn't found. Please try again.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }
    }

    /**
     * Non-cancelable, so the user has to pick a button. Settings opens the system settings screen,
     * and Cancel closes the login screen.
     */
    protected void createNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                .setTitle("No Internet Connection")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(i);
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Login.this.finish();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings("unused")
    public boolean checkNetworkConnection() {

        if (!isNetworkAvailable()) {
            createNetErrorDialog();
        }
        return true;
    }

    // Check Network Connection
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions is what leads to onPermissionsGranted or
        // onPermissionsDenied being called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_PHONE_STATE:
                // Resumes the login tap that was paused for the permission request.
                startLoginProcess();
                break;
        }
    }

    /**
     * Retry asks for the permission again with the same request code, so a grant still continues
     * into startLoginProcess. Exit closes the activity and ends the process.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_PHONE_STATE:
                mMaterialDialog = new MaterialDialog(this)
                        .setTitle("Denied access to Phone state")
                        .setMessage("Lola can't download the packages of features you may have added,\n" +
                                "if we don't have access to your phone state.\n" +
                                "Select Retry and give Lola the permissions needed,\n" +
                                "or Exit to exit the app.")
                        .setPositiveButton("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                EasyPermissions.requestPermissions(Login.this, getString(R.string.phone_state_perms), RC_PHONE_STATE, android.Manifest.permission.READ_PHONE_STATE);

                            }
                        })
                        .setNegativeButton("Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Login.this.finish();
                                System.exit(0);
                            }
                        });
                mMaterialDialog.show();
                break;
        }
    }

}
