/*
 * Runs the launch screen: it clears shared session state, checks location permission, network and
 * GPS, and then either logs in the most recently stored user or sends the user to Login. The
 * onCreate checks and two broadcast receivers set the flags networkFlag and thereIsNetConn, and
 * login starts through autologinCheck and continueWithLogin once both are true. A successful login
 * arrives back as an EventBus event and starts a message fetch and an in-app fetch. The activity
 * moves on to MainActivity or ConversationActivity when both messagesfound and inappsarranged are
 * set, whichever event arrives last. Meanwhile a Google API client streams location fixes into the
 * stored user and the current Lola, and saved in-app packages are checked against owned billing
 * products.
 */
package gr.fenlavel.lola;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.gson.JsonParser;
import com.splunk.mint.Mint;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Services.RegistrationIntentService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Singletons.TagManagerSingleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.Inapps;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.StrawJson;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import pub.devrel.easypermissions.EasyPermissions;

public class Splash extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BillingProcessor.IBillingHandler, LocationListener,
        EasyPermissions.PermissionCallbacks{

    /**
     * Set when message loading is done or not needed. Together with inappsarranged it decides when
     * to leave the splash: each of the two event handlers sets one flag and checks the other.
     */
    private boolean messagesfound=false;
    /**
     * Set when the in-app fetch has answered, whatever its result. This is the other half of the
     * handoff with messagesfound.
     */
    private boolean inappsarranged=false;
    private static final int GPS_ENABLED=1;
    /**
     * True once autologinCheck has run. The receivers test it so that they start login at most
     * once.
     */
    private boolean gotIntoLogin=false;
    /**
     * Despite its name, holds whether the GPS provider is enabled. It is set in onCreate, in the
     * GPS receiver and in onPermissionsGranted, and autologinCheck requires it along with
     * networkFlag.
     */
    private boolean thereIsNetConn;

    private MaterialDialog mMaterialDialog;
    private GoogleApiClient mGoogleApiClient;

    private CurrUser user;
    private Lolas currUserLoggedin;

    /**
     * Starts true so that onConnected starts location updates. It is saved and restored across
     * recreation, and nothing in this class sets it false.
     */
    private boolean mRequestingLocationUpdates = true;

    private String mLastUpdateTime;

    private Location mCurrentLocation;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest.Builder mLocationRequestBuilder;

    private static final int RC_SIGN_IN = 0;
    private static final String TAG = "Splash";
    private static final int RC_LOCATION_PERM=100;
    private static final int RC_PHONESTATE_PERM=101;

    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";

    private PendingResult<LocationSettingsResult> mResult;

    private String regid;
    private GoogleCloudMessaging gcm;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Network state as last seen by onCreate or the connectivity receiver. It is the second
     * condition tested by autologinCheck.
     */
    private boolean networkFlag;

    private double mlat,mlon;

    private boolean noDoubleEntry=false;

    private BillingProcessor bp;

    /**
     * Last GPS dialog shown. It is kept so the GPS receiver can dismiss it once GPS comes on, and
     * so onCreate can avoid showing a second one.
     */
    private AlertDialog GPSalert;

    /**
     * Last network dialog shown. The connectivity receiver dismisses it on reconnect, and onCreate
     * and the receiver check isShowing before building another.
     */
    private AlertDialog netalert;

    private int flag=0;

    /**
     * Built during field initialization with this activity as context, before onCreate runs.
     */
    Utilities util=new Utilities(Splash.this);

    /**
     * Keeps onConnectionFailed from launching a second resolution while one is already in
     * progress.
     */
    private boolean mIntentInProgress;

    private Dialog dialog;

    /**
     * Mirrors network changes into networkFlag and the network dialog.
     */
    private BroadcastReceiver mNetworkStateChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // A null active network counts as disconnected, and a network that is still connecting
            // counts as connected.
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            Bundle bundle = intent.getExtras();
            // Acts only when the broadcast has extras. Connected dismisses the network dialog and
            // may start login. Not connected shows the network dialog unless it is already showing.
            if (bundle != null)
            {
                if (isConnected){
                    networkFlag = true;
                    if (netalert!=null) netalert.dismiss();
                    // Login also needs GPS, so it starts here only when thereIsNetConn is already
                    // true and login has not been attempted. Otherwise the GPS receiver or
                    // onCreate starts it.
                    if (!gotIntoLogin && thereIsNetConn) {
                        autologinCheck();
                    }
                }else{
                    networkFlag=false;
                  if ((netalert == null) || (!netalert.isShowing())) createNetErrorDialog();
                }
            }
        }
    };

    /**
     * Mirrors GPS changes into thereIsNetConn and the GPS dialog. With the network receiver, it
     * starts login when the second of the two comes up. Example: the network is on and GPS is off
     * at start; the user enables GPS, and this receiver calls autologinCheck.
     */
    private BroadcastReceiver mGPSStateChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // PROVIDERS_CHANGED arrives for changes to any location provider, so the GPS state is
            // read again here rather than taken from the intent.
            LocationManager lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d("gpsreceiver","gps enabled");
                thereIsNetConn =true;
                if (GPSalert!=null) GPSalert.dismiss();
                if (!gotIntoLogin && networkFlag) {
                    autologinCheck();
                }
            }else{
                thereIsNetConn=false;
               // Each broadcast with GPS off builds and shows a new dialog and replaces GPSalert,
               // without checking whether one is already showing.
               buildAlertMessageNoGps(lm);
                Log.d("internetreceiver","no gps");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is launched into a task that already has activities, it closes at
        // once, before registering anything. onDestroy relies on bp being null in that case.
        if (!isTaskRoot()) {

            finish();
            return;
        }

        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.splash_layout);

        // Both receivers are registered before the checks below, so state changes after this point
        // reach the flags. They are unregistered in onDestroy.
        registerReceiver(mNetworkStateChange,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mGPSStateChange,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Clears session data that the app-wide singleton may hold from an earlier run, so later
        // screens do not see a stale user, location, user id or message state.
        Singleton.getInstance(this).setCurrLola(null);
        Singleton.getInstance(this).setNearUsers(null);
        Singleton.getInstance(this).setCurrLoc(null);
        Singleton.getInstance(this).setLastUseridLogged("0");
        Singleton.getInstance(this).setMessagesLoaded(false);

        //Give access to TagManager data
        TagManagerSingleton.getInstance(this).resetTagManager();
        TagManagerSingleton.getInstance(getApplicationContext());

        bp=new BillingProcessor(this,"YOUR_GOOGLE_PLAY_LICENSE_KEY",this);
        // Must follow the BillingProcessor creation, because checkInAppsinShared reads owned
        // products from bp.
        checkInAppsinShared();

        Log.e("Manytimes in create!","No :(");

        // A failure to set up the SSL connection is only logged, and startup continues.
        try {
            util.setUpSSLConn();
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException
                | KeyManagementException e) {

            e.printStackTrace();
            Log.e(this.getClass().getSimpleName(), "Exception:" + e.getMessage());
        }

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // The guard keeps this instance from being registered twice. The LoginSuccessEvent,
        // GetInAppSuccess and FiftyFirstMessagesFound handlers below only run while it is
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The local database is deleted rather than migrated whenever the stored version differs
        // from current_db_version. Example: a first launch reads the default 0, stores 4 and
        // deletes; later launches read 4 and skip this. After a delete there are no CurrUser rows,
        // so continueWithLogin goes to Login.
        SharedPreferences shared = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);
        int migratedversion = shared.getInt("realm_migrated",0);
        int current_db_version = 4;
        if (migratedversion != current_db_version) {
            shared.edit().putInt("realm_migrated",current_db_version).apply();
            Realm.deleteRealmFile(this);
            Log.e("RealmMigrate","realm file is deleted");
        }

        ImageView lolalogo = (ImageView)findViewById(R.id.lola_logo);
        ImageView vanderlogo = (ImageView)findViewById(R.id.fenlavel_logo);
        ImageView footer = (ImageView)findViewById(R.id.footer);

        lolalogo.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.splashscreenlogo_lola));
        vanderlogo.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.fenlavel_logo));
        footer.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.footer_pattern));

        Constants con = new Constants(this);
        Singleton.getInstance(this).setCon(con);

        // Without fine location, startup waits for the permission dialog. onPermissionsGranted
        // then runs the same setup as the else branch, except restoring the saved bundle.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            showMessageForRequestingPerms("Location",getResources().getString(R.string.location_perms));

        } else {

            createLocationRequest();
            buildGoogleApiClient();
            updateValuesFromBundle(savedInstanceState);

            //Check for Network and Gps connection.
            thereIsNetConn = checkGpsConnection();
            if ((util.isConnectedToTheInternet()) && (util.isGpsEnabled())) {
                thereIsNetConn = true;
                networkFlag = true;
                autologinCheck();
            } else {

                // Each dialog is shown only if it is not already up. The receivers pick up the
                // later change and start login.
                if ((!util.isConnectedToTheInternet()) && ((netalert == null) || (!netalert.isShowing()))) {
                    createNetErrorDialog();
                }
                if ((!util.isGpsEnabled()) && ((GPSalert == null) || (!GPSalert.isShowing()))) {
                    checkGpsConnection();
                }
            }
        }
    }

    private void autologinCheck(){

        // gotIntoLogin is set before the flags are tested, so after the first call the receivers
        // do not call this again, even if the flags were false here.
        gotIntoLogin=true;

        if (thereIsNetConn && networkFlag){
            continueWithLogin();
        }
    }

    private void continueWithLogin() {

        // Takes the stored user with the latest logindate: the results are sorted ascending and
        // the last element is read.
        Realm realm = Realm.getInstance(this);
        RealmResults<CurrUser> result = realm.where(CurrUser.class).findAll();

        result.sort("logindate",true);
        // Fetch results
        if (result.size() > 0) {
            user = result.get(result.size() - 1);

            // Only a user whose verified value is exactly "1" can be logged in automatically. Any
            // other user goes to Login after a delay.
            if (user.getVerified().equals("1")){

                Log.d("Splash Autologin:", "userid found-----------------> " + user.getUserid()+" -->"+user.getUsername());
                Singleton.getInstance(this).setLastUseridLogged(user.getUserid());
                int autologin = user.getAutologinEnabled();
                if (autologin == 1) {

                    // The credentials are sent as one "username,password" string. The outcome
                    // comes back as a LoginSuccessEvent, and the splash stays on screen until
                    // then.
                    NetworkOperationsService.startUserLogin(this, user.getUsername() + "," + user.getPassword(), autologin, util.findSdkVersion());

                } else {
                    // The timer only adds a delay: its one-second ticks do nothing, and onFinish
                    // opens Login after 3 seconds and closes the splash.
                    CountDownTimer cd = new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            startActivity(new Intent(Splash.this, Login.class));
                            finish();
                        }
                    };
                    cd.start();
                }

            }else{

                CountDownTimer cd = new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        startActivity(new Intent(Splash.this, Login.class));
                        finish();
                    }
                };
                cd.start();
            }

        } else {

            Log.d("Splash Autologin", "NO userid found---------");

            // With no stored user the delay is 2 seconds instead of 3.
            CountDownTimer cd = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    startActivity(new Intent(Splash.this, Login.class));
                    finish();
                }
            };
            cd.start();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // connect() is asynchronous, so the client is usually not connected yet right after it. In
        // that case location updates start in onConnected instead of the next check.
        if (mGoogleApiClient!=null && !mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }

        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
            if (!mRequestingLocationUpdates) {startLocationUpdates();}
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Updates are removed before disconnecting, because removing them needs a connected
        // client.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    protected void stopLocationUpdates() {

        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // onPause normally disconnects already. This covers a client that is still connected at
        // stop.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.e(this.getClass().getSimpleName(),"Destroyed");
        Realm.getInstance(this).close();
        //Receivers and billing are only set up when this was the task root
        if (bp != null) {
            unregisterReceiver(mNetworkStateChange);
            unregisterReceiver(mGPSStateChange);
            bp.release();
        }
    }

    @Subscribe
    public void onEventMainThread(EventsProvider.LoginSuccessEvent event){

        // Result 0 is success. Result 4 shows a toast before going to Login, result 10 goes to
        // Login silently, and any other value leaves the splash on screen.
        if(event.result==0) {

            // currUserLoggedin must be non-null here, because its user id is used right away below
            // and in the phone state grant.
            currUserLoggedin=Singleton.getInstance(this).getCurrLola();
            // Both flags are reset so that the handoff waits for the fetches of this login.
            inappsarranged = false;
            messagesfound = false;

            // For a launch intent with the action "Gcm", only the conversation with the sender is
            // fetched, and messagesfound waits for FiftyFirstMessagesFound. Otherwise both fetches
            // start and messagesfound is set at once, so the in-app answer alone finishes the
            // splash.
            if(getIntent().getAction()!=null && getIntent().getAction().equals("Gcm")){

                    String useridSentMsg = getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE");
                    Log.e("MessagesFound Splash"," got gcm intent, user who sent the message is "+useridSentMsg);
                    NetworkOperationsService.startFindFirstFiftyMsgs(this, currUserLoggedin.getUserid(),useridSentMsg,"initial");

            }else{

                NetworkOperationsService.startFindFirstFiftyMsgs(this, currUserLoggedin.getUserid(),null,"initial");
                NetworkOperationsService.startFindFlatMessages(this,currUserLoggedin.getUserid());
                messagesfound=true;

            }

            //REGID CHECK
            String registrationId = getRegistrationId(this);

            // An empty id from getRegistrationId means none is stored or the app version changed.
            // In that case RegistrationIntentService is started to obtain a new one.
            if (registrationId != null && !registrationId.isEmpty()) {

                Log.i(TAG, "registration id is " + registrationId);

                //Send the reg id if it isn't among the known ones
                if (!Singleton.getInstance(this).getRegids().contains(registrationId)) {

                    NetworkOperationsService.startUserCompletingRegistration(getApplicationContext(), registrationId);
                }

            } else {

                Log.i(TAG, "user didn't have a reg id so we will have one now...");
                startService(new Intent(this, RegistrationIntentService.class));
            }

            //PHONE_STATE CHECK
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {

                showMessageForRequestingPerms("Phone State",getResources().getString(R.string.phone_state_perms));

            } else {

                IASingleton.getInstance(this).setisSet(true);
                NetworkOperationsService.startGetInApp(this, currUserLoggedin.getUserid());
            }

        } else if (event.result==4) {

            startActivity(new Intent(this, Login.class));
            Toast.makeText(this,"Error in sign in. Try again later",Toast.LENGTH_LONG).show();
            Log.e("Splash Autologin", "Json Null");
            finish();

        } else if (event.result==10){

            startActivity(new Intent(this, Login.class));
            Log.e("Splash Autologin","Json Null");
            finish();
        }

    }

    @Subscribe
    public void onEventMainThread(EventsProvider.GetInAppSuccess event){
        /**result 0 with jsonresult: store the in-app json
         * result 0 with null jsonresult, or any other result: set isSet to false */

        if (event.result==0) {

            if (event.jsonresult!=null) {

                Singleton.getInstance(this).setInAppsJson(event.jsonresult);
                Log.e("NewMessagesFound", "Splash got inapp");

            }else{
                IASingleton.getInstance(getApplicationContext()).setisSet(false);
            }

        }else{
            IASingleton.getInstance(getApplicationContext()).setisSet(false);
        }

       // Set whatever the result, so a failed in-app fetch still lets the splash move on.
       inappsarranged = true;
       if (messagesfound){

            Log.e("MessagesFound Splash","messages found before in apps");

            Intent i;
            // Requires a "Gcm" launch intent to carry extras, because getExtras() is read without
            // a null check. The three extras are copied over for the conversation screen.
            if(getIntent().getAction()!=null && getIntent().getAction().equals("Gcm")){
                i = new Intent(this,ConversationActivity.class);
                i.setAction("Gcm");
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE",getIntent().getExtras().getString("fenlavel.lola.gr.EXTRA_MESSAGE"));
                i.putExtra("fenlavel.lola.gr.TEMP",getIntent().getExtras().getString("fenlavel.lola.gr.TEMP"));
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE2",getIntent().getExtras().getString("fenlavel.lola.gr.EXTRA_MESSAGE2"));

            } else {
                i = new Intent(this, MainActivity.class);
            }

            startActivity(i);
            finish();
         }
    }

    @Subscribe
    public void onEventMainThread(EventsProvider.FiftyFirstMessagesFound event){

       Log.e("MessagesFound Splash","event result is "+event.getResult());

        // Results 0 and 1 mark messages as loaded, and any other result marks them not loaded.
        // messagesfound is set either way, so navigation still proceeds.
        if (event.getResult()==0 || event.getResult()==1){
            Singleton.getInstance(this).setMessagesLoaded(true);

        }else{
            Singleton.getInstance(this).setMessagesLoaded(false);
        }

        Log.e("MessagesFound Splash","----->"+event.getNewMsgsNo());
        messagesfound=true;

        // Same handoff as in GetInAppSuccess: whichever of the two events arrives second starts
        // the next screen. Example: on a "Gcm" launch where the in-app answer comes first, that
        // handler waits, and this one navigates.
        if (inappsarranged){

            Log.e("MessagesFound Splash","messages found after in apps");

            Intent i;
            if(getIntent().getAction()!=null && getIntent().getAction().equals("Gcm")){
                   i= new Intent(this,ConversationActivity.class);
                i.setAction("Gcm");
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE",getIntent().getExtras().getString("fenlavel.lola.gr.EXTRA_MESSAGE"));
                i.putExtra("fenlavel.lola.gr.TEMP",getIntent().getExtras().getString("fenlavel.lola.gr.TEMP"));
                i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE2",getIntent().getExtras().getString("fenlavel.lola.gr.EXTRA_MESSAGE2"));
               } else {
                i = new Intent(this, MainActivity.class);
            }
            startActivity(i);
            finish();
        }

    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no stored
     *         registration ID or the app version has changed.
     */
    public String getRegistrationId(Context context) {
        // Reads from its own prefs file; context is used only for the version lookup. A missing
        // stored version reads as Integer.MIN_VALUE, which a positive versionCode never matches,
        // so no id is returned until a version has been stored.
        final SharedPreferences prefs = getSharedPreferences("Gcm_Pref_Key", MODE_PRIVATE);
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        String registrationId;
        // Example: stored version 5 and current version 6 give "", so the caller starts a new
        // registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            registrationId = "";
        } else {
            registrationId = prefs.getString(PROPERTY_REG_ID, "");
            Log.e("Splash-regid", registrationId);
            if (registrationId == null || registrationId.isEmpty()) {
                Log.i(TAG, "Registration not found.");
            }
        }
        return registrationId;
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
            // Looks up the app's own package. The checked exception is rethrown unchecked, so
            // callers need no handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    //  Check for GPS connection.
    public boolean checkGpsConnection(){

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean flag;

        // Returns true at once when GPS is on. Otherwise it shows the dialog and returns the
        // provider state at that moment, which was just found off, because showing the dialog does
        // not block.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            flag = buildAlertMessageNoGps(lm);

        }else {
            flag = true;
        }

        return flag;

    }

    private boolean buildAlertMessageNoGps(LocationManager lm) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS must be enabled, so that Lola can find users near you.")
                .setCancelable(false)
                .setPositiveButton("Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opens location settings. The GPS receiver dismisses this dialog
                                // and continues login once GPS is turned on.
                                startActivityForResult(i, GPS_ENABLED);
                                flag = GPS_ENABLED;
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // Cancel closes the splash, since startup does not go on without
                                // GPS.
                                finish();
                            }
                        });
        GPSalert = builder.create();
        GPSalert.show();

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected void createNetErrorDialog(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cannot be cancelled. Pressing Settings leaves the dialog showing, and the connectivity
        // receiver dismisses it once a network is up. Cancel closes the splash.
        builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                .setTitle("No Internet Connection")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                startActivity(i);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
        netalert = builder.create();
        netalert.show();


    }

    protected synchronized void buildGoogleApiClient() {

        // The client is only built here. onResume connects it, and its callbacks return to this
        // activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates start here while mRequestingLocationUpdates is true: from the start, and after a
        // recreate as saved.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

            showMessageForRequestingPerms("Location",getResources().getString(R.string.location_perms));

        } else {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // Reconnects right away after a suspension; updates then restart in onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        // Starts only one resolution at a time. RC_SIGN_IN is the request code for the resolution
        // activity.
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                result.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }


    /**
     * caseofPerms sets the title and chooses the permission. "Location" requests fine location
     * with RC_LOCATION_PERM, and "Phone State" requests READ_PHONE_STATE with RC_PHONESTATE_PERM.
     * For any other value, Accept only dismisses the dialog. Decline ends the activity and the
     * process.
     */
    private void showMessageForRequestingPerms(final String caseofPerms,String prompt) {

        mMaterialDialog = new MaterialDialog(this);

        mMaterialDialog.setTitle(caseofPerms + " "+getResources().getString(R.string.access_needed))
                .setMessage(prompt+" "+getResources().getString(R.string.permissionsButtons))
                .setPositiveButton(getResources().getString(R.string.Accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        switch (caseofPerms){
                            case "Location":
                                EasyPermissions.requestPermissions(Splash.this,getString(R.string.location_perms),RC_LOCATION_PERM,Manifest.permission.ACCESS_FINE_LOCATION);
                                break;

                            case "Phone State":
                                EasyPermissions.requestPermissions(Splash.this,getString(R.string.phone_state_perms),RC_PHONESTATE_PERM,Manifest.permission.READ_PHONE_STATE);
                                break;
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Decline), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        System.exit(0);
                    }
                });

        mMaterialDialog.show();
    }


    /**
     * Asks for high-accuracy fixes about every 10 seconds, accepting them no faster than every 8
     * seconds.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(8000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These three keys must match the ones read back in updateValuesFromBundle.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            // Update the value of mLastUpdateTime from the Bundle and update the UI.
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
            // Called from onCreate before login, while user and currUserLoggedin are both null, so
            // nothing is written at that point.
            updateUI();
        }
    }
    /**
     * The billing callbacks do nothing. The splash only reads owned products, in
     * checkInAppsinShared.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }

    //Method to compare packages that user has and has expired, with the actual packages that user has purchased
    public void checkInAppsinShared() {

        // Compares owned billing products with the packages saved as JSON under
        // packages_purchased. An empty saved string skips the whole check.
        List<String> listOfPurchases = bp.listOwnedProducts(); //packages(in-app) user has bought
        SharedPreferences shared4 = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);
        String packages = shared4.getString("packages_purchased","");

        if (packages.length() > 0) { //our shared packages search

            StrawJson straw = new StrawJson(new JsonParser().parse(packages).getAsJsonObject());

            ArrayList<Inapps> inAppsArray = straw.getInapps();
            for(int i=0;i<inAppsArray.size();i++){

                String packageName = inAppsArray.get(i).getPackagename();
                String packageDate = inAppsArray.get(i).getDate();
                String transactionid = inAppsArray.get(i).getTransactionid();

                Log.d("SofTime","--------------------------");
                Log.d("SofTime","package is "+packageName);
                Log.d("SofTime","date is "+packageDate);
                Log.d("SofTime","transactionid is "+transactionid);

                // A package that is owned and older than three days is removed from straw and
                // consumed, so it can be bought again. An owned package that is newer is kept. A
                // package that is not owned is reported to the server as cancelled.
                if (listOfPurchases.contains(packageName)) {

                    if (appDatePassed(packageDate)){

                        Log.d("SofTime","finally the inapp time has passed! we consume it");
                        straw.removeInappfromStraw(packageName);
                        bp.consumePurchase(packageName); //consume the passed inapp

                    }else{
                        Log.d("SofTime","inapp hasn't passed");
                    }
                } else {

                    Log.d("SofTime", "finally the inapp was canceled so we remove it from db"); //mark the purchase as cancelled
                    NetworkOperationsService.startUpdateStatusOfIAP(this, transactionid,"cancelled");
                }
            }
            Log.e("SofTime","straw now has the packages below : "+straw.getToString());
        }else{
            Log.d("SofTime","no packages in shared Preferences");
        }

    }

    //Compare user's date of package and current dates to find if inapp has expired
    protected boolean appDatePassed(String date){

        boolean passed=false;
        // Parsing uses the device's default time zone and exactly this pattern. A ParseException
        // leaves passed false, so an unreadable date keeps the package.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        try {
            Date inAppdate = simpleDateFormat.parse(date);
            Date currentdate = new java.util.Date();

            Interval interval = new Interval(inAppdate.getTime(), currentdate.getTime());
            //Only days and smaller fields, so the total below covers the whole interval
            Period periodfrom2 = interval.toPeriod(PeriodType.dayTime());

            Log.d("SofTime", "time passed in seconds is " + periodfrom2.getSeconds());
            Log.d("SofTime", "time passed in minutes is " + periodfrom2.getMinutes());
            Log.d("SofTime", "time passed in hours is " + periodfrom2.getHours());
            Log.d("SofTime", "time passed in days is " + periodfrom2.getDays());

            // Total seconds from the parts. Example: 3 days, 0 hours, 0 minutes and 1 second give
            // 3*86400+1 = 259201.
            int timepassed=periodfrom2.getDays()*24*3600+periodfrom2.getHours()*3600+periodfrom2.getMinutes()*60+periodfrom2.getSeconds();
            Log.d("SofTime", "total time passed in seconds is " + timepassed);

            // 259200 seconds is three days (3*24*3600). Exactly three days does not count as
            // passed; one second more does.
            if (timepassed>259200){

                Log.d("SofTime","time has passed!");
                passed=true;

            }else{
                Log.d("SofTime","time hasnt passed!");
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("SofTime", "didnt get in");
        }

        return passed;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is kept, stamped with the local time, and pushed to the stored user and the
        // current Lola.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateUI();
    }

    private void updateUI() {
        // user is a Realm object from continueWithLogin, so its setters must run inside a write
        // transaction. mCurrentLocation must be non-null whenever user or currUserLoggedin is set.
        if (user!=null){
            Realm realm = Realm.getInstance(this);
            realm.beginTransaction();
            user.setLatitude(mCurrentLocation.getLatitude());
            user.setLongitude(mCurrentLocation.getLongitude());
            realm.commitTransaction();
        }
       if (currUserLoggedin!=null){
            // The updated Lola is put back into the singleton for later screens.
            currUserLoggedin.setLocation(mCurrentLocation);
            Singleton.getInstance(this).setCurrLola(currUserLoggedin);
        }
    }

    /**EasyPermissions Methods*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the result into a call to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions, grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        switch (requestCode){
            // Repeats the setup that onCreate skips when location is not yet granted, but does not
            // restore the saved bundle.
            case RC_LOCATION_PERM:
                createLocationRequest();
                buildGoogleApiClient();

                //Check for Network and Gps connection.
                thereIsNetConn = checkGpsConnection();
                if ((util.isConnectedToTheInternet()) && (util.isGpsEnabled())) {
                    thereIsNetConn = true;
                    networkFlag = true;
                    autologinCheck();
                } else {

                    if ((!util.isConnectedToTheInternet()) && ((netalert == null) || (!netalert.isShowing()))) {
                        createNetErrorDialog();
                    }
                    if ((!util.isGpsEnabled()) && ((GPSalert == null) || (!GPSalert.isShowing()))) {
                        checkGpsConnection();
                    }
                }
                break;

            case RC_PHONESTATE_PERM:
                // currUserLoggedin is set by then, because the phone state request is raised only
                // after a successful login or from its own Retry.
                IASingleton.getInstance(this).setisSet(true);
                NetworkOperationsService.startGetInApp(this, currUserLoggedin.getUserid());
                break;
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Each denial offers Retry, which asks for the permission again directly without the
        // explanation dialog, or Exit, which ends the process.
        switch (requestCode){
            case RC_LOCATION_PERM:

                mMaterialDialog = new MaterialDialog(this);
                mMaterialDialog.setTitle("Denied access to Location")
                    .setMessage("Lola can't find users near you, if we don't have your location. Select Retry, to give us access to your location, or Exit to leave the app.")
                    .setPositiveButton("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMaterialDialog.dismiss();
                            EasyPermissions.requestPermissions(Splash.this,getString(R.string.location_perms),RC_LOCATION_PERM,Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    })
                    .setNegativeButton("Exit", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            System.exit(0);
                        }
                    });
                mMaterialDialog.show();

                break;

            case RC_PHONESTATE_PERM:

                mMaterialDialog = new MaterialDialog(this);
                mMaterialDialog
                        .setTitle("Denied access to Phone state")
                        .setMessage("Lola can't download the packages of features you may have added,\n" +
                                    "if we don't have access to your phone state.\n" +
                                    "Select Retry and give Lola the permissions needed,\n"+
                                    "or Exit to exit the app.")
                        .setPositiveButton("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                EasyPermissions.requestPermissions(Splash.this,getString(R.string.phone_state_perms),RC_PHONESTATE_PERM,Manifest.permission.READ_PHONE_STATE);
                            }
                        })
                        .setNegativeButton("Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                System.exit(0);
                            }
                        });
                mMaterialDialog.show();

        break;
        }
    }
}
