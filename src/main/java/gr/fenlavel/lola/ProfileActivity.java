/*
 * Shows another member's profile and fills it in as results arrive. onCreate finds the current
 * user. If that user is gone, it rebuilds the user from saved state and restarts the main screen.
 * It then reads the visited member's id from the intent and asks NetworkOperationsService for the
 * profile. The profile and the outcomes of favorite, block/report and invitation requests come
 * back as EventBus events to the @Subscribe methods, which bind views, build the picture pager and
 * update shared lists held by Singleton. Profile actions open chained popups through showDialog,
 * whose mode string decides each button's next step, while the invite popup uses legacy managed
 * date and time pickers over a blurred snapshot of the main layout.
 */
package gr.fenlavel.lola;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import gr.fenlavel.lola.Views.CustomSwipeToRefresh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

/**
 * Becomes the swipe container's refresh listener once the views are bound; a refresh only asks the
 * server again after a failed load.
 */
public class ProfileActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Id passed to the managed showDialog(int)/onCreateDialog pair for the time picker; the date
     * picker uses the literal 999 in both places, so the two ids must stay different.
     */
    private static final int TIME_DIALOG_ID = 0;
    private static final String TAG = "ProfileActivity";
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NetworkOperationsService.startFindingProfileInfo(getApplicationContext(), visitedUserID);
        }
    };
    ArrayList<Bitmap> btlolas;
    ArrayList<Lolas> lolasArrayList;
    TextView kmTextView;
    private ScreenSlidePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Drawable resource ids for the visited user's mood, read by key ("favorite_icon",
     * "verify_icon", "positive_icon"). Each read unboxes to int, so a missing key throws
     * NullPointerException. The map is set only by a successful profile event, and the dialogs and
     * favorite handlers read it, so they need that event first.
     */
    private HashMap<String, Integer> moodHashmap;
    private ImageView chatImgView;
    private ImageView favImageView;
    private ImageView verifiedImageView;
    private ImageView mInvite;
    /**
     * Blurred snapshot of the main layout, made the first time any popup opens and reused by every
     * later popup, so it keeps showing the layout as it looked at that moment.
     */
    private Bitmap mScreenshot;
    private View moodlayout;
    /**
     * Maps a mood name to the color resource id that editProfile paints behind the mood text.
     */
    private HashMap<String, Integer> color;
    private Button mReport;
    private TextView mAboutme, mAgeTitle, mShapeTitle, mHeightTitle, mChatTitle, mInviteTitle, mFavoriteTitle;
    private Constants con;
    private CoordinatorLayout SnackbarView;
    private SlidingUpPanelLayout child;
    private ImageView mOneProfileImage, online, mBlurBackImage, arrow_down, arrow_up, cameraView;
    private LinearLayout move, mFullLocation_tv;
    private CirclePageIndicator indicator;
    private SimpleDraweeView mFullImageview;
    private TextView lastseen_tv, videoCalls_tv;

    private TextView usernameTextView, ageTextView, shapeTextView, heightTextView, moodTextView, locationTextView, dateofInv, hourofInv;
    private Dialog dialog;
    private RelativeLayout mFullImageLayout;
    private TextView mFullAboutme, verText;
    private CustomSwipeToRefresh mSwipeRefresh_l;
    private RelativeLayout mFullAboutmeLayout;
    private Lolas visitedUser;
    private Lolas currUser;

    private LinearLayout mMainLayout;
    /**
     * Laid-out size of the main layout in pixels, recorded by the one-shot pre-draw listener. Both
     * stay 0 until the first draw, and Bitmap.createBitmap rejects a zero width or height, so
     * snapshots need a drawn screen.
     */
    private int mHeight, mWidth;

    /**
     * pHour holds 0–23 and pMinute 0–59; showInvite resets both to the current time each time the
     * popup opens, and the time picker overwrites them.
     */
    private int pHour, pMinute; // used int for time
    /**
     * month is zero-based, as Calendar returns it; showDate adds 1 only for display.
     */
    private int year, month, day; // used int for date
    private TextView where_edt;
    private TextView what_edt;

    /**
     * r1–r5 point at the reason buttons of whichever popup showDialog built last;
     * reportreasonButton compares ids against them and restyles them.
     */
    private Button r1, r2, r3, r4, r5, positiveInvButton, negativeInvButton;
    private String mood;
    /**
     * havemet and matchprofile are the 0/1 answers of the verify2 and verify3 steps. Every pass
     * through those steps sets both before the verify request sends them.
     */
    private int position, havemet, matchprofile;
    /**
     * faved tells the favorite icon whether to send unfavorite or favorite. reportAndBlock tells
     * the report/block result handler whether a report was included. reloaded turns true only when
     * a profile load fails, which keeps the bound views on the next result and lets
     * swipe-to-refresh ask again.
     */
    private boolean faved, reportAndBlock, reloaded;

    private String visitedUserID, uuid, sentUsername;
    private Utilities mUtilities = new Utilities(ProfileActivity.this);
    /**
     * reportReason is set by reportreasonButton to a code from "0" to "4". If the user skips the
     * reason step, it keeps its earlier value, which is null on the first report.
     */
    private String reportDesc, reportReason;
    /**
     * Counts favorite-icon taps over the whole life of this activity; nothing in this class resets
     * it.
     */
    private int favclickCounter = 0;
    private Toolbar mToolbar;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        position = 0;
        havemet = 0;
        matchprofile = 0;
        reportAndBlock = false;
        reloaded = false;

        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_profileactivity);
        // Registering before the request below lets its result event reach this screen; onResume's
        // isRegistered guard then skips a second registration.
        EventBus.getDefault().register(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        LinearLayout mChangeMainFragment = (LinearLayout) findViewById(R.id.change_main_screen_ll);
        mChangeMainFragment.setVisibility(View.GONE);

        // The field starts null on every new instance, so the Utilities lookup always runs here;
        // the saved-state branch below acts only if that lookup also returned null.
        if (currUser == null)
            currUser = mUtilities.getCurrentUser();

        if (savedInstanceState != null) {
            Log.e("ProfileActivity SavedInstance", "Not null!");
            if (currUser == null) {
                // Rebuilds the current user from the Bundle written by onSaveInstanceState. The
                // location comes from the GPS tracker's present fix rather than the saved
                // "lat"/"lng" strings. The rebuilt user goes into Singleton with singletonReset
                // set, and MainActivity is started with CLEAR_TOP, which removes the activities
                // above it.
                GPSTracker gpsTracker = new GPSTracker(this);
                Location loc = new Location("");
                double lat, lng;
                lat = gpsTracker.getLatitude();
                lng = gpsTracker.getLongitude();
                loc.setLatitude(lat);
                loc.setLongitude(lng);
                currUser = new Lolas(savedInstanceState.getString("userid"), savedInstanceState.getString("username"), savedInstanceState.getString("email") , loc, savedInstanceState.getString("locationName"), savedInstanceState.getString("mood"), savedInstanceState.getString("aboutme"), savedInstanceState.getString("shape"), savedInstanceState.getString("age"), savedInstanceState.getString("birthday"), savedInstanceState.getString("height"), savedInstanceState.getString("pic"), savedInstanceState.getString("thumbName"), savedInstanceState.getStringArrayList("restPictureNames"));
                Singleton.getInstance(ProfileActivity.this).setCurrLola(currUser);
                Singleton.getInstance(ProfileActivity.this).singletonReset = true;
                startActivity(new Intent(ProfileActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
        con = Singleton.getInstance(this).getCon();
        // uuid becomes the Authorization header of the direct Ion requests for verifying and
        // unblocking.
        uuid = currUser.getUuid();
        //Get the intent with the selected visited User's ID
        Intent i = getIntent();
        // The visited id drives every request made here; the username extra is only checked for
        // presence.
        visitedUserID = i.getStringExtra("fenlavel.lola.gr.userid");
        sentUsername = i.getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE");
        if (sentUsername == null)
            finish();
        ArrayList<String> whoBlockedMe = Singleton.getInstance(this).getWhoBlockedMe();
        if(whoBlockedMe != null){
            if (whoBlockedMe.contains(visitedUserID)){
                finish();
            }
        }
        getProfileInfo(visitedUserID);
        progress = new ProgressDialog(ProfileActivity.this);
        progress.setMessage("Loading..");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
    }

    private void getProfileInfo(String visitedUserID) {
        NetworkOperationsService.startFindingProfileInfo(ProfileActivity.this, visitedUserID);
    }

    @Subscribe
    public void onEventMainThread(EventsProvider.ProfileInfoFound event) {
        Log.e(TAG, "user's profile info received ." + event.getProfInfo());
        // The spinner may be running from onRefresh, so it stops as soon as any result arrives;
        // the field is null until the first binding below.
        if (mSwipeRefresh_l != null){
            if (mSwipeRefresh_l.isRefreshing())
                mSwipeRefresh_l.setRefreshing(false);
        }
        if (!reloaded){
            mMainLayout = (LinearLayout) findViewById(R.id.movingLayout);
            mPager = (ViewPager) findViewById(R.id.profile_picture);
            indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            mOneProfileImage = (ImageView) findViewById(R.id.one_profile_picture);
            favImageView = (ImageView) findViewById(R.id.fav_icon);
            verifiedImageView = (ImageView) findViewById(R.id.verify_icon);
            chatImgView = (ImageView) findViewById(R.id.chat_icon);
            online = (ImageView) findViewById(R.id.online_iv);
            move = (LinearLayout) findViewById(R.id.movingLayout);
            arrow_down = (ImageView) findViewById(R.id.drag_arrow);
            arrow_up = (ImageView) findViewById(R.id.drag_arrow2);
            verText = (TextView) findViewById(R.id.verify_title);
            mFullLocation_tv = (LinearLayout) findViewById(R.id.l_location);
            mReport = (Button) findViewById(R.id.report_bt);
            mAgeTitle = (TextView) findViewById(R.id.age_title);
            mShapeTitle = (TextView) findViewById(R.id.shape_title);
            mHeightTitle = (TextView) findViewById(R.id.height_title);
            mChatTitle = (TextView) findViewById(R.id.chat_me_title);
            mInviteTitle = (TextView) findViewById(R.id.invite_title);
            mFavoriteTitle = (TextView) findViewById(R.id.favorite_title);
            mInvite = (ImageView) findViewById(R.id.profile_invite_image);
            usernameTextView = (TextView) findViewById(R.id.main_username_text);
            ageTextView = (TextView) findViewById(R.id.age_text);
            shapeTextView = (TextView) findViewById(R.id.shape_text);
            heightTextView = (TextView) findViewById(R.id.height_text);
            moodTextView = (TextView) findViewById(R.id.mood_text);
            locationTextView = (TextView) findViewById(R.id.location_text);
            kmTextView = (TextView) findViewById(R.id.km_text);
            mFullImageLayout = (RelativeLayout) findViewById(R.id.profile_full_layout);
            mFullImageview = (SimpleDraweeView) findViewById(R.id.profile_full_image);
            mFullAboutmeLayout = (RelativeLayout) findViewById(R.id.profile_full_aboutme_layout);
            mSwipeRefresh_l = (CustomSwipeToRefresh) findViewById(R.id.swipe_container_profile);
            mFullAboutme = (TextView) findViewById(R.id.profile_full_aboutme);
            mAboutme = (TextView) findViewById(R.id.main_aboutme);
            cameraView = (ImageView) findViewById(R.id.camera_prof_iv);
            videoCalls_tv = (TextView) findViewById(R.id.video_calls);
            lastseen_tv = (TextView) findViewById(R.id.lastseen_tv);
            mReport.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(), 1, R.drawable.reportuserbutton)));
            mSwipeRefresh_l.setOnRefreshListener(this);
            // Schemes for our SwipeRefreshLayout
            mSwipeRefresh_l.setColorSchemeColors(
                    android.R.color.holo_purple,
                    android.R.color.holo_blue_dark,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_blue_bright);
        }

        // Each call adds a fresh pre-draw listener. It removes itself the first time it runs and
        // records the size that getScreenViewBitmap uses. Returning true lets that frame draw.
        ViewTreeObserver vto = mMainLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mMainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                mWidth = mMainLayout.getWidth();
                mHeight = mMainLayout.getHeight();
                return true;
            }
        });


        if (!event.isSuccess()){
            reloaded = true;
            showMessage("Something went wrong. Please try reloading the profile.", "short");
        } else {
            visitedUser = event.getProfInfo();
            // A successful event with no profile closes the screen, and the return keeps the code
            // below from reading a null visitedUser.
            if (visitedUser == null){
                finish();
                return;
            } else {
                // Banned or inactive profiles close the screen; getStatus() must not return null
                // here.
                if (visitedUser.getStatus().equals("banned") || visitedUser.getStatus().equals("inactive")){
                    finish();
                }
            }

            // Setup the swipable images
            arrangeUserPics(event.getPics());
            if (visitedUser.isAvailable()){
                online.setVisibility(View.VISIBLE);
            }

            // The last-seen value must be a timestamp string that Joda's DateTime constructor can
            // parse; getTimeDiff turns it into an "ago" phrase.
            lastseen_tv.setText("Last seen : " + getTimeDiff(visitedUser.getLastseentime()));

            mAboutme.setText(visitedUser.getAboutMe());
            videoCalls_tv.setText(visitedUser.getUsername() + " " + getString(R.string.video_calls_text));
            if (mUtilities.isVideoAvailable(visitedUser.getSdkVersion())){
                videoCalls_tv.setVisibility(View.VISIBLE);
            }

            mood = visitedUser.getMood();
            // Both maps must be set before editProfile and any popup, since both read them.
            moodHashmap = con.getHashmap(mood);
            color = con.getColHashmap();
            // faved starts from the server's answer; only the favored state changes the icon here,
            // and otherwise the layout's default icon stays.
            faved = event.isUserFav();
            if (faved){
                favImageView.setImageResource(moodHashmap.get("favorite_icon"));
            }
            // A flag of "1" switches the icon to the mood's verified art and changes the label.
            if(visitedUser.getFemverified().equals("1")){
                verifiedImageView.setImageResource(moodHashmap.get("verify_icon"));
                verifiedImageView.setClickable(false);
                verText.setText("Verified");
            }
            // The button text carries the block state, and the click handler in setClickListeners
            // branches on it.
            if (event.isUserBlocked()){
                mReport.setText("Unblock user");
            }
            editProfile();
            setClickListeners();
        }
        setFonts();
    }

    /**
     * Builds the pager list from the picture names in the profile result, with the profile picture
     * first. With no pictures, the list holds only the default avatar, which also becomes the
     * profile picture. The first entry swaps places with the profile picture's slot: for
     * ["a","b","c"] and profile "b", pos is 1, the list becomes ["a","a","c"], then ["b","a","c"].
     * If the profile picture is absent, pos is 0 and it overwrites the first entry.
     */
    private void arrangeUserPics(JsonArray pics){
        ArrayList<String> totalPicsFound = new ArrayList<>();
        boolean nopics = false;
        String pic = "defaultAvatar.jpeg";
        if (pics.size() == 0){
            nopics = true;
            totalPicsFound.add(pic);
            visitedUser.setPicture(pic);
        } else {
            for (JsonElement picElement: pics){
                pic = picElement.getAsString();
                totalPicsFound.add(pic);
            }
        }
        if (!totalPicsFound.contains(visitedUser.getPicture())){
            if (nopics){
                totalPicsFound.add(visitedUser.getPicture());
            }
        }
        // The adapter keeps this same list object, so the swap done through mUrls also reorders
        // totalPicsFound, and that reordered list is what setRestPictureNames receives.
        mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),totalPicsFound, ProfileActivity.this);
        int pos = mAdapter.mUrls.indexOf(visitedUser.getPicture());
        if (pos == -1)
            pos = 0;
        mAdapter.mUrls.set(pos, mAdapter.mUrls.get(0));
        mAdapter.mUrls.set(0, visitedUser.getPicture());
        mAdapter.notifyDataSetChanged();
        visitedUser.setRestPictureNames(totalPicsFound);
        mPager.setAdapter(mAdapter);
        indicator.setViewPager(mPager);
    }

    /**
     * Attaches the screen's click handlers. It runs after every successful profile load, so each
     * call replaces the earlier listeners. The handlers read visitedUser and currUser when
     * clicked, not when attached.
     */
    private void setClickListeners(){
        mReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact text "Block user" starts the block/report chain; any other text
                // opens the unblock confirmation. The text becomes "Unblock user" after the
                // profile result or a full block success, and returns to "Block user" after a
                // successful unblock.
                if (mReport.getText().toString().equals("Block user")){
                    showDialog("blockfirst", ProfileActivity.this.getApplicationContext(), "User will be blocked. Do you also want to report user ?", "*by clicking yes you agree to our Terms and Conditions", "Report user" , "Only block" , "Cancel", true, false);
                } else {
                    showDialog("unblock", ProfileActivity.this.getApplicationContext(), "Are you sure you want to unblock user?","", "Yes" , "Cancel", "", false, false);
                }
            }
        });

        favImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter rises before the check, so the first four taps send requests and the
                // fifth and later ones only show the toast. faved picks unfavorite or favorite,
                // and it flips only when the result event reports success.
                countClickOnFavicon();
                if (getClicksonFavicon() > 4) {
                    Toast.makeText(ProfileActivity.this, "You favored the user too many times. Try again in a while!", Toast.LENGTH_LONG).show();
                } else {
                    if (getFaved()) {
                        NetworkOperationsService.startUnfavorite(ProfileActivity.this, currUser.getUserid(), visitedUser.getUserid());
                    } else {
                        NetworkOperationsService.startFavorite(ProfileActivity.this, currUser.getUserid(), visitedUser.getUserid());
                    }
                }
            }
        });

        verifiedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A current user whose flag is "0" just gets a message. For other current users,
                // the three-step verify chain starts only if the visited user is not already "1";
                // otherwise the tap does nothing.
                if(currUser.getFemverified().equals("0")){
                    showMessage("Oops! Only verified users can verify other users :(", "long");
                }else if(!visitedUser.getFemverified().equals("1")){
                    showDialog("verify1", ProfileActivity.this, "Is "+visitedUser.getUsername()+" a female ? ", "By clicking Yes you agree to the Terms & Conditions of Lola.", "Yes", "No", "",false, false);
                }
            }
        });

        // The launching intent must carry an action, because getAction() is compared with equals.
        // Coming from messages, finishing returns there; otherwise a new ConversationActivity
        // opens.
        chatImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If action of the last activity was messages, just close the profile and return to.
                if (getIntent().getAction().equals("fenlavel.lola.gr.ACTIONSMESS")){
                    finish();
                } else {
                    // The visited user is passed through Singleton as well as through the id, name
                    // and thumbnail extras.
                    Singleton.getInstance(ProfileActivity.this).setTempMsgUser(visitedUser);
                    Intent i = new Intent(ProfileActivity.this, ConversationActivity.class);
                    //Should display the messageActivity
                    i.setAction("ProfileActivity");
                    Bundle extras = new Bundle();
                    extras.putString("fenlavel.lola.gr.EXTRA_MESSAGE", visitedUser.getUserid());
                    extras.putString("fenlavel.lola.gr.EXTRA_MESSAGE2", visitedUser.getUsername());
                    extras.putString("fenlavel.lola.gr.TEMP", visitedUser.getThumbName());
                    i.putExtras(extras);
                    startActivity(i);
                }
            }
        });

        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvite();
            }
        });

        mFullImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullImageLayout.setVisibility(View.GONE);
            }
        });

        mAboutme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullAboutmeLayout.setVisibility(View.VISIBLE);
                mFullAboutme.setText(visitedUser.getAboutMe());
            }
        });

        mFullAboutmeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullAboutmeLayout.setVisibility(View.GONE);
            }
        });

        mFullLocation_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.getInstance(getApplicationContext()).setTempMsgUser(visitedUser);
                // Switching on a String throws NullPointerException for a null action. The grid
                // action and any unlisted action post the middle location event and close. From
                // messages, the screen closes only when the navigate extra is true; otherwise the
                // tap does nothing. Sticky posting keeps the event for a subscriber that registers
                // later, so finish() can run at once.
                String actionTaken = getIntent().getAction();
                switch (actionTaken) {
                    case "fenlavel.lola.gr.ACTIONSGRID":
                    default:
                        EventBus.getDefault().postSticky(new EventsProvider.ShowLocationMiddleStickyEvent(visitedUser.getLocation(), false));
                        finish();
                        break;
                    case "fenlavel.lola.gr.ACTIONSMESS":
                        if (getIntent().getBooleanExtra("fenlavel.lola.gr.navigate", false)){
                            EventBus.getDefault().postSticky(new EventsProvider.ShowLocationStickyEvent(visitedUser.getLocation(), true));
                            finish();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Writes the current user's fields under the keys that onCreate reads when it rebuilds the
     * user. currUser and its location must be non-null when the system calls this, and latitude
     * and longitude are stored as strings.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        String lat, lng;
        lat = String.valueOf(currUser.getLocation().getLatitude());
        lng = String.valueOf(currUser.getLocation().getLongitude());
        savedInstanceState.putString("username",currUser.getUsername());
        savedInstanceState.putString("userid",currUser.getUserid());
        savedInstanceState.putString("pic",currUser.getPicture());
        savedInstanceState.putString("lat",lat);
        savedInstanceState.putString("lng",lng);
        savedInstanceState.putString("locationName",currUser.getLocationName());
        savedInstanceState.putString("mood",currUser.getMood());
        savedInstanceState.putString("shape",currUser.getShape());
        savedInstanceState.putString("age",currUser.getAge());
        savedInstanceState.putString("birthday",currUser.getBirthday());
        savedInstanceState.putString("height",currUser.getHeight());
        savedInstanceState.putString("verified",currUser.getVerified());
        savedInstanceState.putString("femverified",currUser.getFemverified());
        savedInstanceState.putStringArrayList("blocked",currUser.getBlocked());
        savedInstanceState.putString("thumbName",currUser.getThumbName());
        savedInstanceState.putString("email",currUser.getEmail());
        savedInstanceState.putString("aboutme",currUser.getAboutMe());
        savedInstanceState.putStringArrayList("restPictureNames", currUser.getRestPictureNames());
    }

    /**
     * Writes the chosen time as zero-padded 24-hour HH:mm, so pHour 9 and pMinute 5 give "09:05".
     * hourofInv must already be bound by showInvite.
     */
    private void updateDisplay() {
        hourofInv.setText(
                new StringBuilder()
                        .append(pad(pHour)).append(":")
                        .append(pad(pMinute)));
    }

    /**
     * Echoes whatever text the hour field holds right now, which updateDisplay has just written.
     */
    private void displayToast() {
        Toast.makeText(this, new StringBuilder().append("Time choosen is ")
                .append(hourofInv.getText()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Two-digit form for clock values: 7 becomes "07", and values of 10 or more, such as 12, pass
     * through unchanged.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Applies the Utilities typefaces to the labels, with the third one used only for the
     * username. It runs after every profile result, even a failed one, so it relies on the views
     * bound by the first result.
     */
    private void setFonts(){
        Typeface roboto = mUtilities.getFont(getApplicationContext(),1);
        Typeface roboto_l = mUtilities.getFont(getApplicationContext(),2);
        Typeface roboto_bold = mUtilities.getFont(getApplicationContext(),3);
        mReport.setTypeface(roboto);
        mAgeTitle.setTypeface(roboto);
        mShapeTitle.setTypeface(roboto);
        mHeightTitle.setTypeface(roboto);
        mChatTitle.setTypeface(roboto);
        mInviteTitle.setTypeface(roboto);
        mFavoriteTitle.setTypeface(roboto);
        verText.setTypeface(roboto);
        usernameTextView.setTypeface(roboto_bold);
        ageTextView.setTypeface(roboto);
        shapeTextView.setTypeface(roboto);
        heightTextView.setTypeface(roboto);
        moodTextView.setTypeface(roboto);
        locationTextView.setTypeface(roboto);
        kmTextView.setTypeface(roboto);
        mFullAboutme.setTypeface(roboto);
        mAboutme.setTypeface(roboto);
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
     * Re-registers after onPause unregistered. The isRegistered guard matters on the first resume,
     * since onCreate already registered and EventBus throws on a second registration of the same
     * subscriber.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Unregisters while paused, so non-sticky results posted during a pause never reach this
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        finish();
    }

    /**
     * Rebuilds the pager from a list of picture paths, using the same profile-first swap as
     * arrangeUserPics. If the profile still shows the default avatar and paths exist, the first
     * path is adopted and sent to the server with startUserUpdate. A null path list falls back to
     * a pager holding only the default avatar. Any showing progress dialog is dismissed at the end
     * in every branch.
     */
    @Subscribe
    public void onEvent(EventsProvider.FindUserPicsEvent event){
        boolean found = false;
        if (event.paths != null){
            String profilePicture = visitedUser.getPicture();
            switch (event.paths.size()) {
                // No paths: the current profile picture becomes the only entry.
                case 0:
                    event.paths.add(0, profilePicture);
                    break;
                case 1:
                    // One path that differs from the profile picture replaces the default avatar
                    // locally and on the server; a real profile picture is left as it is.
                    if (!event.paths.get(0).equals(profilePicture)) {
                        if (profilePicture.equals("defaultAvatar.jpeg")) {
                            visitedUser.setPicture(event.paths.get(0));
                            profilePicture = event.paths.get(0);
                            NetworkOperationsService.startUserUpdate(ProfileActivity.this, 0, visitedUser.getUserid(), visitedUser.getMood(), visitedUser.getAboutMe(), visitedUser.getBirthday(), visitedUser.getHeight(), visitedUser.getShape(), event.paths.get(0));
                        }
                    } else {
                        // One path equal to the profile picture: if that picture is the default
                        // avatar, the same name is sent to the server and the list stays
                        // unchanged.
                        if (profilePicture.equals("defaultAvatar.jpeg")) {
                            NetworkOperationsService.startUserUpdate(ProfileActivity.this, 0, visitedUser.getUserid(), visitedUser.getMood(), visitedUser.getAboutMe(), visitedUser.getBirthday(), visitedUser.getHeight(), visitedUser.getShape(), event.paths.get(0));
                        }
                    }
                    break;
                default:
                    // Two or more paths: a default avatar is replaced by the first path. Then the
                    // profile picture is appended when no path matches it, so the swap below finds
                    // it and does not overwrite slot 0.
                    if (profilePicture.equals("defaultAvatar.jpeg")) {
                        visitedUser.setPicture(event.paths.get(0));
                        profilePicture = event.paths.get(0);
                        NetworkOperationsService.startUserUpdate(ProfileActivity.this, 0, visitedUser.getUserid(), visitedUser.getMood(), visitedUser.getAboutMe(), visitedUser.getBirthday(), visitedUser.getHeight(), visitedUser.getShape(), event.paths.get(0));
                    }
                    for (String path: event.paths){
                        if (path.equals(profilePicture)){
                            found = true;
                            break;
                        }
                    }
                    if (!found){
                        event.paths.add(visitedUser.getPicture());
                    }
                    break;
            }

            // The adapter shares event.paths, so the swap edits the event's own list, which then
            // becomes the visited user's rest-picture list.
            mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), event.paths, ProfileActivity.this);
            int pos = mAdapter.mUrls.indexOf(visitedUser.getPicture());
            if (pos == -1)
                pos = 0;
            mAdapter.mUrls.set(pos, mAdapter.mUrls.get(0));
            mAdapter.mUrls.set(0, visitedUser.getPicture());
            mAdapter.notifyDataSetChanged();
            visitedUser.setRestPictureNames(event.paths);
            mPager.setAdapter(mAdapter);
            indicator.setViewPager(mPager);
        } else {
            ArrayList<String> defaultPath = new ArrayList<String>();
            defaultPath.add("defaultAvatar.jpeg");

            mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), defaultPath, ProfileActivity.this);
            mPager.setAdapter(mAdapter);
            indicator.setViewPager(mPager);
        }
        if (progress != null && progress.isShowing()){
            progress.dismiss();
        }
    }

    /**
     * Reports the combined outcome of startReportBlockUser. Only when both flags are true does the
     * button flip to "Unblock user" and the id join currUser's blocked list. With only blockres
     * true, a message appears only if a report was requested; with only reportRes true, the
     * blocking-failed message shows.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.ReportBlockSuccessEvent event) {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        if (event.blockres && event.reportRes){
            if (reportAndBlock)
                showMessage("User is reported and blocked!", "short");
            else
                showMessage("User is blocked!", "short");
            mReport.setText("Unblock user");
            currUser.getBlocked().add(visitedUser.getUserid());
        } else if (event.blockres){
            if (reportAndBlock)
                showMessage("Reporting the user was unsuccessful. Please try again later.", "long");
        } else if (event.reportRes){
            showMessage("Blocking the user was unsuccessful. Please try again later.", "long");
        } else {
            showMessage("Something went wrong. Please try again later.", "long");
        }
    }

    /**
     * A result of 0 counts as success: the icon takes the mood's favorite art, the visited user is
     * appended to Singleton's favorites, and faved flips so the next tap unfavorites. Any other
     * result leaves faved unchanged.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.FavoriteSuccessEvent event) {
        if (event.result == 0){
            favImageView.setImageResource(moodHashmap.get("favorite_icon"));
            addAFav();
            setFaved(true);
            showMessage("Added to Favorites!", "short");
        } else {
            showMessage("An error occured. Please Try again later.", "long");
        }
    }

    /**
     * A result of 0 counts as success: the plain star returns, the user leaves Singleton's
     * favorites, and faved flips back. Any other result leaves faved unchanged.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.UnfavoriteSuccessEvent event){
        if (event.result == 0){
            favImageView.setImageResource(R.drawable.star_prof);
            remAFav();
            setFaved(false);
            showMessage("Removed from Favorites!", "short");
        } else {
            showMessage("An error occured. Please Try again later.", "long");
        }
    }

    /**
     * A result of 1 counts as success for the invitation sent from showInvite. The dialog field
     * holds that invite popup, because showDialog uses its own local Dialog, so this closes the
     * invite before opening ConversationActivity with the same extras the chat icon uses.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.SendMessageEvent event){
        if(event.getResult()==1) {
            showMessage("Invitation sent!", "short");
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            Intent in = new Intent(ProfileActivity.this, ConversationActivity.class);
            Bundle extras = new Bundle();
            in.setAction("ProfileActivity");
            extras.putString("fenlavel.lola.gr.EXTRA_MESSAGE", visitedUser.getUserid());
            extras.putString("fenlavel.lola.gr.TEMP", visitedUser.getThumbName());
            extras.putString("fenlavel.lola.gr.EXTRA_MESSAGE2", visitedUser.getUsername());
            in.putExtras(extras);
            startActivity(in);
        } else {
            showMessage("An error occured. Please Try again later.", "long");
        }
    }

    private boolean getFaved() {
        return faved;
    }

    private void setFaved(boolean fv) {
        faved = fv;
    }

    private void countClickOnFavicon() {
        favclickCounter++;
    }

    private int getClicksonFavicon() {
        return favclickCounter;
    }

    private void showMessage(String msg, String length) {
        if (length.equals("short"))
            Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Appends the visited user to the list Singleton returns, but only when both users exist;
     * otherwise it logs which user is missing.
     */
    private void addAFav(){
        if (currUser != null){
            if (visitedUser != null){
                Singleton.getInstance(this).getFavedUsers().add(visitedUser);
            } else
                Log.e("Profile Error", "visiteduser isn't created yet");
        } else
            Log.e("Profile Error", "currUser isn't created yet");
    }
    /**
     * Removes the first entry whose id matches the visited user. The loop breaks right after a
     * successful remove, before the for-each iterator advances again, which keeps ArrayList from
     * throwing ConcurrentModificationException. The list is then stored back into Singleton.
     */
    private void remAFav(){
        ArrayList<Lolas> favUsers = Singleton.getInstance(this).getFavedUsers();
        boolean rem = false;
        String id = visitedUser.getUserid();
        if (!favUsers.isEmpty()){
            for (Lolas fav: favUsers){
                if (fav.getUserid().equals(id)){
                    rem = favUsers.remove(fav);
                    if (rem) break;
                }
            }
            Singleton.getInstance(this).setFavedUsers(favUsers);
        } else {
            Log.e("Profile", "empty favs");
        }
    }

    /**
     * Builds a fresh invite popup over the blurred snapshot and seeds the date and time fields
     * with now. Each call rebinds the dialog field and the date, hour, what and where fields,
     * which the picker callbacks and the send handler read later.
     */
    public void showInvite() {
        dialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_invite);
        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
        // The snapshot is shared with showDialog, so whichever popup opens first decides the
        // background for all of them.
        if (mScreenshot == null)
            mScreenshot = mUtilities.blurBitmap(getScreenViewBitmap(mMainLayout));
        mainLayout.setBackground(new BitmapDrawable(mScreenshot));
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dateofInv = (TextView) dialog.findViewById(R.id.invitation_date);
        hourofInv = (TextView) dialog.findViewById(R.id.invitation_hour);
        what_edt = (EditText) dialog.findViewById(R.id.inv_what_edt);
        where_edt = (EditText) dialog.findViewById(R.id.inv_where_edt);
        pHour = calendar.get(Calendar.HOUR_OF_DAY);
        pMinute = calendar.get(Calendar.MINUTE);
        positiveInvButton = (Button) dialog.findViewById(R.id.possitive_button);
        negativeInvButton = (Button) dialog.findViewById(R.id.negative_button);
        dateofInv.setTypeface(mUtilities.getFont(ProfileActivity.this,1));
        hourofInv.setTypeface(mUtilities.getFont(ProfileActivity.this,1));
        what_edt.setTypeface(mUtilities.getFont(ProfileActivity.this,1));
        where_edt.setTypeface(mUtilities.getFont(ProfileActivity.this,1));
        where_edt.setHint(Html.fromHtml("<i>Write where..</i>"));
        what_edt.setHint(Html.fromHtml("<i>Write what..</i>"));
        int buttondrawable=moodHashmap.get("positive_icon");
        positiveInvButton.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        negativeInvButton.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, R.drawable.cancelbutton)));

        positiveInvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message date is the two field texts joined by a space; the date text is
                // filled only by showDate, and the hour text by updateDisplay.
                String date = dateofInv.getText().toString() +" "+hourofInv.getText().toString();
                Log.d("Mia",date);
                String where = where_edt.getText().toString();
                String what = what_edt.getText().toString();
                // The Utilities time check runs first, and when it rejects the text, none of the
                // empty-field checks below run.
                boolean allowed = mUtilities.getTimeDiffForInvitation(date);
                if(allowed){
                    //check date and time
                    if (dateofInv.getText().toString().length() == 0) {
                        showMessage("Please submit the invitation date", "short");
                        dateofInv.requestFocus();
                    } else if (hourofInv.getText().length() == 0) {
                        showMessage("Please submit the invitation time", "short");
                        hourofInv.requestFocus();
                    } else if (where.length() == 0) {
                        showMessage("You haven't specified the place!", "short");
                        where_edt.requestFocus();
                    } else if (what.length() == 0) {
                        showMessage("You haven't specified the purpose!", "short");
                        what_edt.requestFocus();
                    } else {
                        Singleton.getInstance(ProfileActivity.this).setTempMsgUser(visitedUser);
                        // The body joins date, place and purpose with "+", for example "<date>
                        // 09:05+park+walk". The result returns as SendMessageEvent, which opens
                        // the conversation.
                        NetworkOperationsService.startSendingMessage(ProfileActivity.this, currUser.getUserid(), visitedUser.getUserid(), "1", date+"+"+where+"+"+what, 0L, 0, 0);
                        dialog.dismiss();
                    }
                }else{showMessage("Not valid date/time!", "short");
                dateofInv.requestFocus();
                }

            }
        });

        negativeInvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Shows the current time in the hour field as soon as the popup is built.
        updateDisplay();

        hourofInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activity.showDialog(int) creates a managed dialog only once per id through
                // onCreateDialog. Later openings reuse that same picker instead of seeding it
                // again from pHour and pMinute.
                showDialog(TIME_DIALOG_ID);
            }
        });

        dateofInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(999);
            }


        });


        dialog.show();

    }

    /**
     * Has the View-argument signature that a layout's android:onClick attribute requires. It opens
     * the managed date picker under id 999, the same as tapping the date field, and shows a short
     * toast.
     */
    public void setDate(View view) {
        showDialog(999);
        Toast.makeText(getApplicationContext(), "ca",
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Called by Activity.showDialog(int) only for an id with no cached dialog, and it seeds the
     * pickers from the current fields. The time picker shows a 12-hour face, but its callback
     * still reports hourOfDay in 0–23. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, mTimeSetListener, pHour,
                        pMinute, false);
            case 999:
                return new DatePickerDialog(this, myDateListener, year, month,
                        day);
        }
        return null;
    }

    /**
     * Stores the picked time, rewrites the hour field with updateDisplay and echoes the result in
     * a toast; hourofInv must be bound by an open invite popup.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minute) {
            pHour = hourOfDay;
            pMinute = minute;
            updateDisplay();
            displayToast();
        }
    };

    /**
     * Hands the picked date, with its month still zero-based, to showDate.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker pickerView, int selectedYear,
                              int selectedMonth, int selectedDay) {

            showDate(selectedYear, selectedMonth, selectedDay);
        }
    };

    /**
     * Writes day/month/year with the month shifted from zero-based, so month 2 and day 5 show as
     * "5/3/<year>".
     */
    private void showDate(int year, int month, int day) {
        Calendar cal = new GregorianCalendar(year, month, day);
        dateofInv.setText(new StringBuilder()
                .append(day).append("/")
                .append(month + 1).append("/").append(year));
        String finaldate = String.valueOf(year) +"-"+ String.valueOf(month+1)+"-"+String.valueOf(day+1);
        Log.d("Mia", "final date of invitation is " +finaldate);

    }

    /**
     * Marks the tapped reason button with the mood's pressed drawable, resets the other four to
     * the mood's normal art, and stores the reason code: r1–r4 give "1"–"4" and r5 gives "0". An
     * unlisted mood leaves drawablePressed at 0, and setBackgroundResource(0) clears the tapped
     * button's background. Ids are compared with the r1–r5 fields, so this only matches buttons of
     * the newest popup.
     */
    public void reportreasonButton(View v) {
        int drawablePressed =0;
        int buttondrawable = moodHashmap.get("positive_icon");
        switch (visitedUser.getMood()) {
            case "Friendly":
                drawablePressed=R.drawable.moodbuttonpressed1;
                break;
            case "Curious":
                drawablePressed=R.drawable.moodbuttonpressed2;
                break;
            case "Flirty":
                drawablePressed=R.drawable.moodbuttonpressed3;
                break;
            case "Naughty":
                drawablePressed=R.drawable.moodbuttonpressed4;
                break;
            default:
                break;
        }


        if (v.getId() == r1.getId()) {
            reportReason = "1";
            v.setBackgroundResource(drawablePressed);
            r2.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r3.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r4.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r5.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        } else if (v.getId() == r2.getId()) {
            reportReason = "2";
            v.setBackgroundResource(drawablePressed);
            r1.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r3.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r4.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r5.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        } else if (v.getId() == r3.getId()) {
            reportReason = "3";
            v.setBackgroundResource(drawablePressed);
            r2.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r1.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r4.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r5.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        } else if (v.getId() == r4.getId()) {
            reportReason = "4";
            v.setBackgroundResource(drawablePressed);
            r2.setBackground(getResources().getDrawable(buttondrawable));
            r3.setBackground(getResources().getDrawable(buttondrawable));
            r5.setBackground(getResources().getDrawable(buttondrawable));
            r1.setBackground(getResources().getDrawable(buttondrawable));
        } else if (v.getId() == r5.getId()) {
            reportReason = "0";
            v.setBackgroundResource(drawablePressed);
            r2.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r3.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r1.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
            r4.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        }
    }

    /**
     * Shows one step of a popup chain, where mode decides what each button does and which step
     * follows. Blocking runs blockfirst, then category (optional reason buttons), then report
     * (required text), then startReportBlockUser; blockfirst's negative button blocks without a
     * report. Verifying runs verify1, verify2, verify3, then verify, and the verify step posts the
     * answers. unblock posts at once.
     */
    public void showDialog(final String mode, Context context, String titleText, String footerText, String possitiveText, String negativeText, String thirdButtonText, boolean thirdButton, boolean editext) {
        // This local Dialog shadows the dialog field, so each popup's listeners close their own
        // window and the invite popup held in the field stays separate.
        Dialog dialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_window);
        dialog.getWindow().getAttributes().windowAnimations = R.style.custom_popup;
        mBlurBackImage = (ImageView) dialog.findViewById(R.id.blur_back_imageview);
        if (mScreenshot == null)
            mScreenshot = mUtilities.blurBitmap(getScreenViewBitmap(mMainLayout));
        mBlurBackImage.setImageBitmap(mScreenshot);
        EditText reasonEdit = (EditText) dialog.findViewById(R.id.reason_editext);
        LinearLayout reason = (LinearLayout) dialog.findViewById(R.id.edittext_layout);
        LinearLayout category = (LinearLayout) dialog.findViewById(R.id.category_layout);
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        TextView footer = (TextView) dialog.findViewById(R.id.footer_text);
        Button possitive = (Button) dialog.findViewById(R.id.possitive_button);
        Button negative = (Button) dialog.findViewById(R.id.negative_button);
        Button third = (Button) dialog.findViewById(R.id.third_button);
        r1 = (Button) dialog.findViewById(R.id.radiobutton1);
        r2 = (Button) dialog.findViewById(R.id.radiobutton2);
        r3 = (Button) dialog.findViewById(R.id.radiobutton3);
        r4 = (Button) dialog.findViewById(R.id.radiobutton4);
        r5 = (Button) dialog.findViewById(R.id.radiobutton5);
        r1.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        r2.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        r3.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        r4.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        r5.setTypeface(mUtilities.getFont(getApplicationContext(),1));

        // The positive button always takes the mood's positive art.
        int buttondrawable = moodHashmap.get("positive_icon");

        possitive.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));

        // The verify steps and the category step get cancel art on the negative button, and report
        // gets it in the switch below; blockfirst and unblock keep the mood's art there.
        if (mode.equals("verify1") || mode.equals("verify2") || mode.equals("verify3") || mode.equals("verify") || mode.equals("category"))
            negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, R.drawable.cancelbutton)));
        else
            negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));

        third.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, R.drawable.cancelbutton)));
        r1.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        r2.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        r3.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        r4.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        r5.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, buttondrawable)));
        title.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        footer.setTypeface(mUtilities.getFont(getApplicationContext(),2));
        possitive.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        negative.setTypeface(mUtilities.getFont(getApplicationContext(),1));
        reasonEdit.setTypeface(mUtilities.getFont(getApplicationContext(),2));

        title.setText(titleText);
        footer.setText(footerText);
        possitive.setText(possitiveText);
        negative.setText(negativeText);


        // Report reason buttons
        r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping any reason stores it, closes this popup and opens the report text step.
                // The buttons sit in the category layout, which only category mode makes visible.
                reportreasonButton(v);
                dialog.dismiss();
                showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
            }
        });
        r2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportreasonButton(v);
                dialog.dismiss();
                showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
            }
        });
        r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportreasonButton(v);
                dialog.dismiss();
                showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
            }
        });
        r4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportreasonButton(v);
                dialog.dismiss();
                showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
            }
        });
        r5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportreasonButton(v);
                dialog.dismiss();
                showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
            }
        });

        // editext reveals the reason text box, and thirdButton reveals a third button that only
        // closes the popup.
        if (editext)
            reason.setVisibility(View.VISIBLE);
        if (thirdButton) {
            third.setText(thirdButtonText);
            third.setVisibility(View.VISIBLE);
        }

        // MODE needs different button colors than the rest
        switch (mode) {
            // Reporting
            case "report":
                negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(),1, R.drawable.cancelbutton)));
                break;
            case "category":
                category.setVisibility(View.VISIBLE);
                break;
        }

        possitive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case "report": // report
                        reasonEdit.setClickable(true);
                        // Only spaces are stripped before counting, so "bad user" counts 7 and is
                        // rejected, while tabs and newlines still count; more than 10 remaining
                        // characters are needed.
                        if (reasonEdit.getText().toString().replace(" ", "").length() <= 10) {
                            showMessage("Please try again", "short");
                            title.setText("Sorry you have to be more specific with your reason.Please try again");
                        } else {
                            dialog.dismiss();
                            // Setting the flag first lets the result handler know a report was
                            // included; the request carries the last stored reportReason.
                            reportAndBlock = true;
                            reportDesc = reasonEdit.getText().toString();
                            NetworkOperationsService.startReportBlockUser(ProfileActivity.this, reportAndBlock, reportReason, reportDesc, currUser.getUserid(), visitedUser.getUserid());
                        }
                        break;
                    case "blockfirst": // block
                        dialog.dismiss();
                        showDialog("category", getApplicationContext(), "Please select a reason ", "*This step is optional in order to continue.", "Next", "Cancel", "", false,false);
                        break;
                    case "category": // categories
                        dialog.dismiss();
                        showDialog("report", getApplicationContext(), "Please describe the reason you want to report this user", "*Reports are taken into serious consideration, so please be as detailed as possible.", "Report", "Cancel", "", false, true);
                        break;
                    case "verify": // verify
                        verifiedImageView.setClickable(false);
                        // Verification is posted straight to the API with Ion rather than through
                        // NetworkOperationsService. The visited user counts as verified only when
                        // a non-null reply lacks the substring "error". A reply containing "error"
                        // changes nothing and shows no message, while a null reply shows the error
                        // toast.
                        String URL = Constants.api() + "Verifiedusers";
                        JsonObject json = new JsonObject();
                        json.addProperty("verifieduserid", visitedUser.getUserid());
                        json.addProperty("fromuserid", currUser.getUserid());
                        json.addProperty("verdate", mUtilities.getDateCorrectly());
                        json.addProperty("havemet", havemet);
                        json.addProperty("matchesprofile", matchprofile);
                        Ion.with(ProfileActivity.this)
                                .load(URL)
                                .setHeader("Authorization",uuid)
                                .setJsonPojoBody(json)
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        Log.d(TAG, "Verified a User:" + result);
                                        if(result != null){
                                            Log.e("FemVerified", "result is " + result);
                                            if(!result.contains("error")){
                                                verifiedImageView.setImageResource(moodHashmap.get("verify_icon"));
                                                verText.setText("Verified");
                                                visitedUser.setFemVerified("1");
                                            }
                                        } else {
                                            showMessage("An error occured. Please Try again later.", "long");
                                        }
                                    }
                                });
                        dialog.dismiss();
                        break;
                    case "verify1": // 1
                        // The next step is shown before this one closes; each step is its own
                        // Dialog, built again from scratch.
                        showDialog("verify2",ProfileActivity.this,"Have you met her in person ? ", "*By clicking Yes you agree to the Terms & Conditions of Lola.", "Yes", "No", "", false, false);
                        dialog.dismiss();
                        break;
                    case "verify2": // 2
                        havemet = 1;
                        showDialog("verify3",ProfileActivity.this,"Does she match the profile ? ", "*By clicking Yes you agree to the Terms & Conditions of Lola.", "Yes", "No", "", false, false);
                        dialog.dismiss();
                        break;
                    case "verify3": // 3
                        matchprofile = 1;
                        showDialog("verify",ProfileActivity.this,"Do you want to verify her ? ", "*Falsely verifying a user can lead to you getting banned!", "Verify", "Cancel", "", false, false);
                        dialog.dismiss();
                        break;
                    case "unblock":
                        // Unblock is posted straight to the API. On a non-null reply without
                        // "error", the button text returns to "Block user" and the id leaves
                        // currUser's blocked list.
                        String URL2 = Constants.api() + "Blockedusers/deleteRecord";
                        JsonObject json2 = new JsonObject();
                        json2.addProperty("fromuserid", currUser.getUserid());
                        json2.addProperty("touserid", visitedUser.getUserid());

                        Ion.with(ProfileActivity.this)
                                .load(URL2)
                                .setHeader("Authorization",uuid)
                                .setJsonPojoBody(json2)
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        Log.d(TAG, "Unblock User:" + result);
                                        if(result != null){
                                            if(!result.contains("error")){
                                                mReport.setText("Block user");
                                                if (currUser.getBlocked().contains(visitedUser.getUserid())){
                                                    currUser.getBlocked().remove(visitedUser.getUserid());
                                                }
                                                showMessage("User unblocked!", "short");
                                            }
                                        } else {
                                            showMessage("An error occured. Please Try again later.", "long");
                                        }
                                    }
                                });
                        dialog.dismiss();
                        break;
                }
            }
        });
        // blockfirst's negative button ("Only block") blocks with reason "0" and no description.
        // At verify2 and verify3 the negative answer records 0 and still moves on, so only
        // verify1's negative and the final step's Cancel end the verify chain.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case "blockfirst": // block
                        reportAndBlock = false;
                        Log.i("TESTS", "in blocking");
                        NetworkOperationsService.startReportBlockUser(ProfileActivity.this, reportAndBlock, "0", null, currUser.getUserid(), visitedUser.getUserid());
                        dialog.dismiss();
                        break;
                    case "report": // report
                        possitive.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        break;
                    case "verify1":
                        dialog.dismiss();
                        break;
                    case "verify2": // VERIFY2
                        havemet = 0;
                        showDialog("verify3", ProfileActivity.this,"Does she match the profile ? ", "By clicking Yes you agree blah blah blah..","Yes" ,"No" , "",false, false);
                        dialog.dismiss();
                        break;
                    case "verify3"://VERIFY3
                        matchprofile = 0;
                        showDialog("verify", ProfileActivity.this, "Do you want to verify her ? ", "Falsely verifying a user can lead to you getting banned","Verify" ,"Cancel" , "",false, false);
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });

        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profileactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void setDetails() {
    }

    /**
     * Reverse-geocodes the visited user's position, asking for one result, into "Locality,
     * Country". String.valueOf turns a null locality into "null", which selects the "somewhere in
     * <country>" form. No result gives "somewhere in the world", and an IOException leaves the
     * empty string, so the label reads "at ". Geocoder runs synchronously on the calling thread.
     */
    private String getLocationCurrName() {
        String locationName = "";
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        String state = "";
        List<Address> listAddresses = null;
        try {
            listAddresses = geocoder.getFromLocation(visitedUser.getLocation().getLatitude(), visitedUser.getLocation().getLongitude(), 1);
            if (null != listAddresses && listAddresses.size() > 0) {
                if (String.valueOf(listAddresses.get(0).getLocality()).equals("null")) {
                    state = "somewhere in ";
                    locationName = state + listAddresses.get(0).getCountryName();
                } else {
                    locationName = listAddresses.get(0).getLocality() + ", " + listAddresses.get(0).getCountryName();
                }
                Log.d("Location Name", locationName);
            } else
                locationName = "somewhere in the world";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return locationName;
    }

    /**
     * Fills the text fields from visitedUser. color must hold an entry for the mood, or the
     * unboxing throws. The distance label is whatever Utilities.getDistance returns for the two
     * locations, followed by " Km".
     */
    private void editProfile() {
        usernameTextView.setText(visitedUser.getUsername());
        ageTextView.setText(visitedUser.getAge());
        heightTextView.setText(visitedUser.getHeight());
        shapeTextView.setText(visitedUser.getShape());
        moodTextView.setText("Feeling " + visitedUser.getMood());
        moodlayout = findViewById(R.id.moodlayout);
        moodlayout.setBackgroundColor(getResources().getColor(color.get(mood)));
        locationTextView.setText("at " + getLocationCurrName());
        kmTextView.setText(mUtilities.getDistance(currUser.getLocation(), visitedUser.getLocation()) + " Km");
    }

    /**
     * Renders v into a new ARGB_8888 bitmap of the recorded size. Calling layout with that size
     * first makes the draw use those bounds, and mWidth and mHeight must both be above zero.
     */
    private Bitmap getScreenViewBitmap(View v) {
        Log.d("jdoescreenshot", "width is " + mWidth + " height is " + mHeight);
        Bitmap b = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, mWidth, mHeight);
        v.draw(c);
        return b;
    }

    /**
     * Shows the full-screen overlay and lets the Fresco view load the url; tapping the overlay or
     * pressing back hides it.
     */
    public void setFullScreen(String url) {
        mFullImageLayout.setVisibility(View.VISIBLE);
        mFullImageview.setImageURI(Uri.parse(url));
    }

    /**
     * The first back press closes an open image overlay; only when no overlay is open does normal
     * back handling run.
     */
    @Override
    public void onBackPressed() {
        if (mFullImageLayout != null && mFullImageLayout.getVisibility() == View.VISIBLE) {
            mFullImageLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * A refresh asks the server again only after a failed load (reloaded true) and while no
     * profile is held; every other case just stops the spinner. The result event stops the spinner
     * too.
     */
    @Override
    public void onRefresh() {
        mSwipeRefresh_l.setRefreshing(true);
        if (!reloaded)
            mSwipeRefresh_l.setRefreshing(false);
        else {
            if (visitedUser == null)
                NetworkOperationsService.startFindingProfileInfo(ProfileActivity.this,visitedUserID);
            else {
                if (mSwipeRefresh_l == null)
                    mSwipeRefresh_l = (CustomSwipeToRefresh) findViewById(R.id.swipe_container_profile);
                mSwipeRefresh_l.setRefreshing(false);
            }
        }
    }

    /**
     * Turns a timestamp into a rough "ago" phrase through cascading tests: more than 60 seconds,
     * then more than 60 minutes, then more than 24 hours. So 3 minutes gives "3 minutes ago",
     * while 90 seconds gives "Just now" because 1 minute is not above 1. 61 minutes gives "1 hour
     * ago", exactly 24 hours gives "24 hours ago", and 30 hours gives "1 day ago". A future time
     * yields negative counts, which fail the first test and return "Just now".
     */
    public static String getTimeDiff(String time){
        DateTime created = new DateTime(time);
        DateTime now = new DateTime();
        Days days = Days.daysBetween(created, now);
        Hours hours;
        Minutes minutes;
        minutes = Minutes.minutesBetween(created, now);
        hours = Hours.hoursBetween(created, now);
        Seconds seconds = Seconds.secondsBetween(created,now);

        if (seconds.getSeconds() > 60){
            if (minutes.getMinutes() > 60){
                if (hours.getHours() > 24){
                    if (days.getDays() > 1)
                        return String.valueOf(Math.abs(days.getDays()) + " days ago");
                    else
                        return String.valueOf(Math.abs(days.getDays()) + " day ago");
                } else { // hours <= 24
                    if (hours.getHours() > 1)
                        return String.valueOf(Math.abs(hours.getHours()) + " hours ago");
                    return String.valueOf(Math.abs(hours.getHours()) + " hour ago");
                }
            } else { // minutes <= 60
                if (minutes.getMinutes() > 1)
                    return String.valueOf(Math.abs(minutes.getMinutes()) + " minutes ago");
                return "Just now";
            }
        } else { // where seconds <= 60
            return "Just now";
        }
    }
    /**
     * Pager adapter over a list of picture names that it holds by reference; callers reorder mUrls
     * in place and then call notifyDataSetChanged. Each page is a new ImagePagerFragment whose
     * "url" argument is the name at that position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> mUrls;
        private Activity mActivity;

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<String> urls, Activity activity) {
            super(fm);
            mUrls = urls;
            mActivity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            ImagePagerFragment frag = new ImagePagerFragment(mActivity,"profile");
            Bundle bundle = new Bundle();
            bundle.putString("url", mUrls.get(position));
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        /**
         * Returning null saves no fragment states, so after a state restore the pages are rebuilt
         * through getItem instead of restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
