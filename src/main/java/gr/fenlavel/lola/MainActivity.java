/*
 * Hosts the app's main screen: a navigation drawer with a sticky profile header, a toolbar switch
 * between a grid fragment and a map fragment, and further fragments or activities opened from the
 * drawer entries. Requests go out through NetworkOperationsService, and results come back as
 * EventBus events whose handlers update the drawer, cache data in Singleton, or add the matching
 * fragment. The flags gridOpen and mapOpen and the back-press counter track which view is showing,
 * and they drive both the toolbar switch and the back button. A connectivity receiver and location
 * permission dialogs gate network and map use, and onDestroy empties the cached Realm tables.
 */
package gr.fenlavel.lola;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import gr.fenlavel.lola.DB.Blocked;
import gr.fenlavel.lola.DB.Favorites;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Singletons.TagManagerSingleton;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;
import gr.fenlavel.lola.Utils.Constants;

/**
 * Implements EasyPermissions callbacks so that the permission results forwarded from
 * onRequestPermissionsResult reach onPermissionsGranted and onPermissionsDenied, keyed by the
 * request codes below.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private final String TAG = "MainActivity";

    //Permission request codes
    private static final int RC_LOCATION_PERM = 100;
    /**
     * The two request codes are matched in the granted and denied callbacks, so each must stay
     * distinct from the other.
     */
    private static final int RC_PHONESTATE_PERM = 101;

    private Toolbar toolbar;
    /**
     * Set only by onSectionAttached, which PlaceholderFragment calls when it attaches.
     */
    private CharSequence mTitle;

    /**
     * Inflated on its own and passed to the drawer as a sticky header, so it stays in place while
     * the drawer items scroll beneath it.
     */
    private View headerView;
    //Header layout elements
    private RelativeLayout headerMoodLayout;
    private TextView headerMood, headerLocation;
    private SimpleDraweeView userpic;

    //Special Navigation Drawer menu items
    private PrimaryDrawerItem messageItem, upgradeItem;
    private Drawer mainDrawer;

    /**
     * gridOpen and mapOpen record whether the grid or the map is the current main view, and
     * inmessages suppresses the no-network dialog while the messages screen is open.
     */
    private boolean checkProgressBlocked = false, inappsarranged = false, networkFlag = false, inmessages = false, customShownLocation = false, openGrid = false, favoritesFound = false, blockedFound = false,
            gridOpen = false, mapOpen = false;
    /**
     * Counts back presses while the grid is showing: the first press shows a hint and the second
     * finishes the activity. Opening the map or another drawer screen resets it to zero.
     */
    private int backpressedCounter = 0;
    private ArrayList<Lolas> favs;
    private MaterialDialog mMaterialDialog;
    private Fragment fragment;
    private ProgressDialog progress;
    private ProgressDialog progressForGrid;
    private FragmentManager mFrManager;
    private String moodchosen;

    private FloatingActionButton fab;
    private FrameLayout mapContainer;
    private ImageView toolbarIcon;
    private LinearLayout changeMainFragment;
    private TextView toolbarMenuText;
    /**
     * The logged-in user, read from Utilities and rebuilt from the saved state when that returns
     * null; most handlers below dereference it without a null check.
     */
    private Lolas currUser;
    private Utilities mUtilities;
    private ProgressBar mainProgressbar;

    /**
     * netalert holds the no-connection dialog so the network receiver can dismiss it or show it
     * again later.
     */
    private AlertDialog netalert, alertDialog;

    /**
     * Maps resource names such as "menu_upgrade" and "positive_icon" to drawable ids styled for
     * the user's current mood; it is built once in onCreate.
     */
    private HashMap<String, Integer> moodHashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fresco is initialised before the drawer header, which contains a SimpleDraweeView, is
        // inflated further down.
        Fresco.initialize(this);

        // Registered here and in onResume, because onPause and onStop unregister; sticky events
        // posted in the meantime are delivered again when the activity registers.
        EventBus.getDefault().register(this);

        // Paired with unregisterReceiver in onDestroy; registering it more than once without
        // unregistering would leak the receiver.
        registerReceiver(mNetworkStateChange, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbarIcon = (ImageView) findViewById(R.id.header_map_iv);
            changeMainFragment = (LinearLayout) findViewById(R.id.change_main_screen_ll);
            toolbarMenuText = (TextView) findViewById(R.id.toolbar_text);

            // The toolbar switch toggles views: while the grid shows it goes to the map through
            // the location permission check, otherwise it rebuilds the grid.
            changeMainFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(gridOpen){
                        showLocationsPermissionsMessage();
                    } else {
                        showGridView();
                    }
                }
            });

            fab = (FloatingActionButton) findViewById(R.id.fab);
            mUtilities = new Utilities(this);
            // SSL setup is done once per process, as tracked by the Singleton flag; onResume
            // repeats the check in case the flag was cleared.
            if (!Singleton.getInstance(this).isSslSet()) {
                setUpSsl();
            }
        }

        Intent mainIntent = getIntent();

        // An intent carrying "exit"=true finishes the activity and ends the process before any UI
        // or network work starts.
        if (mainIntent.getBooleanExtra("exit", false)) {
            finish();
            System.exit(0);
        }

        if (currUser == null) {
            currUser = mUtilities.getCurrentUser();
        }

        // When GPS is off this shows an enable-GPS dialog and, in most cases, skips the location
        // update; onResume later calls getCurrentLocation regardless.
        if (checkGpsConnection()) {
            getCurrentLocation();
        }

        // After the activity is recreated, the user is rebuilt from the keys written in
        // onSaveInstanceState, but only if Utilities could not supply one. The location comes from
        // a fresh GPSTracker reading, not from the bundle.
        if (savedInstanceState != null) {
            Log.e(TAG, "in savedinstance, not null");
            if (currUser == null) {
                Location loc = new Location("");
                GPSTracker gps = new GPSTracker(this);
                loc.setLatitude(gps.getLatitude());
                loc.setLongitude(gps.getLongitude());
                currUser = new Lolas(savedInstanceState.getString("userid"), savedInstanceState.getString("username"), savedInstanceState.getString("email"), loc,
                        savedInstanceState.getString("locationName"), savedInstanceState.getString("mood"), savedInstanceState.getString("aboutme"), savedInstanceState.getString("shape"),
                        savedInstanceState.getString("age"), savedInstanceState.getString("birthday"), savedInstanceState.getString("height"), savedInstanceState.getString("pic"), savedInstanceState.getString("thumbName"), new ArrayList<String>());
                currUser.setBlocked(savedInstanceState.getStringArrayList("blocked"));
                Singleton.getInstance(this).setCurrLola(currUser);
            }
            IASingleton.getInstance(this);
        } else {
            Log.d(TAG, "in savedinstance, null");
            // A singleton reset is only logged and acknowledged here; the flag is cleared so the
            // message appears once.
            if (Singleton.getInstance(this).singletonReset) {
                Log.d(TAG, "there was a reset of the singleton");
                Singleton.getInstance(this).singletonReset = false;
            }
        }
        // Both maps are keyed by the current mood, so every mood-coloured element below assumes
        // currUser holds a mood that both tables contain.
        moodHashMap = Singleton.getInstance(this).getCon().getHashmap(currUser.getMood());
        HashMap<String, Integer> colorHash = Singleton.getInstance(this).getCon().getColHashmap();

        //Create Header
        {
            // Inflated with a null parent because the drawer builder attaches it as the sticky
            // header.
            headerView = LayoutInflater.from(this).inflate(R.layout.nav_header, null);

            TextView userName = (TextView) headerView.findViewById(R.id.nav_username);

            headerMoodLayout = (RelativeLayout) headerView.findViewById(R.id.navigationdrawer_settings_layout);
            headerLocation = (TextView) headerView.findViewById(R.id.drawer_location_text);
            headerMood = (TextView) headerView.findViewById(R.id.navigationDrawer_mood);

            LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.changemood_ll);

            userName.setText(currUser.getUsername());
            headerMoodLayout.setBackgroundColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood())));
            headerMood.setText("Feeling " + currUser.getMood());
            headerLocation.setText(currUser.getLocationName());

            userpic = (SimpleDraweeView) headerView.findViewById(R.id.navigationDrawer_profile_pic);

            // The picture is loaded only when the stored name is non-empty, by joining the media
            // base address with the file name.
            if (!currUser.getPicture().isEmpty()) {
                userpic.setImageURI(Uri.parse(Constants.media("http://media-cdn.example/") + currUser.getPicture()));
            }
        }

        //Create special Menu items
        {
            // The messages entry is created separately so updateMessagesMenuItem can swap in a
            // version that shows the unread count. It starts in the neutral drawer colour.
            messageItem = new PrimaryDrawerItem().withIdentifier(5).withName(R.string.messages).withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menumessagesicon)).
                    withTextColor(ContextCompat.getColor(this, R.color.drawer_colors)).withTypeface(mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors)).withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background));
            // The upgrade entry takes its icon from the mood drawable map and its text colour from
            // the mood colour map, unlike the other entries, which use the fixed drawer colour.
            upgradeItem = new PrimaryDrawerItem().withIdentifier(7).withName(R.string.upgrades).withIcon(ContextCompat.getDrawable(this, moodHashMap.get("menu_upgrade"))).withTextColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood()))).withTypeface(mUtilities.getFont(this, 3)).withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)).withSelectedTextColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood())));

        }

        //Setting up Navigation Drawer
        {
            // Items are added in identifier order 1 to 7: profile, who viewed, favourites, nearby,
            // messages, settings, upgrades. navigateByPosition and updateMessagesMenuItem depend
            // on this order, so the messages entry sits at position 4.
            mainDrawer = new DrawerBuilder().withActivity(this).withStickyHeader(headerView).withToolbar(toolbar).withSelectedItem(5).withSliderBackgroundColor(ContextCompat.getColor(this, R.color.drawer_background))
                    .addDrawerItems(
                            new PrimaryDrawerItem().withIdentifier(1).withName(R.string.profile)
                                    .withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menu_profile_icon)).withTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTypeface(mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)),

                            new PrimaryDrawerItem().withIdentifier(2).withName(R.string.who_viewed_my_profile)
                                    .withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menuwhoviewicon)).withIconColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTextColor(ContextCompat.getColor(this, R.color.drawer_colors)).withTypeface(mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)),

                            new PrimaryDrawerItem().withIdentifier(3).withName(R.string.favorites_menu)
                                    .withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menufavoritesicon)).withIconColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTextColor(ContextCompat.getColor(this, R.color.drawer_colors)).withTypeface
                                    (mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)),

                            new PrimaryDrawerItem().withIdentifier(4).withName(R.string.girls_menu).
                                    withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menu_nearby)).withIconColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTypeface(mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)),

                            messageItem,
                            new PrimaryDrawerItem().withIdentifier(6).withName(R.string.settings).
                                    withIcon(tintMenuIcons("", R.color.drawer_colors, R.drawable.menusettingsicon)).withIconColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withTypeface(mUtilities.getFont(this, 3)).withSelectedTextColor(ContextCompat.getColor(this, R.color.drawer_colors))
                                    .withSelectedColor(ContextCompat.getColor(this, R.color.drawer_background)),

                            upgradeItem)
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                            // Dispatches by list position rather than identifier, so reordering
                            // the items changes which screen each one opens.
                            navigateByPosition(i);
                            return true;
                        }
                    })
                    .build();
        }

        //Update Message num in menu item
        updateMessagesMenuItem(Singleton.getInstance(this).getNewMessages());

        if (getIntent().getAction() != null) {
            Log.e(TAG, "New user inapps added!");
            // On the "Registration" action two gift purchases are recorded for the new user, each
            // with its own random transaction name built from the username. The
            // "packages_purchased" preference is then reset to an empty string.
            if (getIntent().getAction().equals("Registration")) {
                String transname1 = mUtilities.randomFileName(Singleton.getInstance(this).getCurrLola().getUsername());
                String transname2 = mUtilities.randomFileName(Singleton.getInstance(this).getCurrLola().getUsername());
                NetworkOperationsService.startNewIAP(this, currUser.getUserid(), "gr.fenlavel.lola.voice.five", transname1, mUtilities.getIdentifier(), "gift");
                NetworkOperationsService.startNewIAP(this, currUser.getUserid(), "gr.fenlavel.lola.sneaks.five", transname2, mUtilities.getIdentifier(), "gift");

                String packagesAdded = "";
                getSharedPreferences("gr.fenlavel.lola", 0).edit().putString("packages_purchased", packagesAdded).apply();
            }
        }
        mainProgressbar = (ProgressBar) findViewById(R.id.loading_mainprogressbar);


        mFrManager = getFragmentManager();
        // Grid and map views live in R.id.container, while other screens go into
        // R.id.fragmentsContainer. Once a back-stack change leaves R.id.container empty, for
        // example when the back button pops the grid, the activity finishes.
        mFrManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (mFrManager != null) {
                    Fragment f = mFrManager.findFragmentById(R.id.container);
                    if (f == null) {
                        finish();
                    }
                }
            }
        });

        // Shows the grid as the starting screen, which also sets gridOpen and switches the toolbar
        // to its grid state.
        showGridView();

        // The blocked list is cleared before the who-blocked-me request, so only the fresh server
        // result fills it.
        currUser.setBlocked(new ArrayList<String>());
        NetworkOperationsService.startWhoBlockedMe(this, currUser.getUserid());
        NetworkOperationsService.startFindFlatMessages(this, currUser.getUserid());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers after onPause; the isRegistered guard avoids the EventBus exception raised
        // when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!Singleton.getInstance(this).isSslSet()) {
            setUpSsl();
        }

        if (currUser == null) {
            currUser = mUtilities.getCurrentUser();
        }

        // Refreshes and uploads the location on every resume, provided the user allows being shown
        // on the map.
        getCurrentLocation();

        // In-app purchase data is fetched only while IASingleton is unset. The flag is set at
        // once, so a second resume does not start a duplicate request before the first answers.
        if (!IASingleton.getInstance(this).isSet()) {
            Log.e("Map InApps", "Start getting in apps");
            TagManagerSingleton.getInstance(this);

            NetworkOperationsService.startGetInApp(this, currUser.getUserid());
            IASingleton.getInstance(getApplicationContext()).setisSet(true);
            inappsarranged = true;
        }
        // Returning to a grid screen rebuilds the grid fragment and refreshes the unread badge
        // from the cached count.
        if (gridOpen) {
            showGridView();
            updateMessagesMenuItem(Singleton.getInstance(this).getNewMessages());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering in both onPause and onStop is harmless, because each call is guarded by
        // isRegistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Must pair with the registerReceiver call in onCreate, otherwise Android reports a leaked
        // receiver.
        unregisterReceiver(mNetworkStateChange);

        // Cached blocked users, favourites, messages and texted users are all deleted in one
        // transaction, so the next launch loads them from the server again.
        Realm realm = Realm.getInstance(this);

        RealmResults<Blocked> blocked = realm.where(Blocked.class).findAll();
        RealmResults<Favorites> favorites = realm.where(Favorites.class).findAll();
        RealmResults<Messages> messages = realm.where(Messages.class).findAll();
        RealmResults<UsersTexted> usersTexted = realm.where(UsersTexted.class).findAll();

        realm.beginTransaction();
        blocked.clear();
        favorites.clear();
        messages.clear();
        usersTexted.clear();
        realm.commitTransaction();

        SharedPreferences prefs = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);

        // Without autologin, the stored user id is replaced by "none", so the next launch does not
        // reuse this session.
        if (mUtilities.getCurrentUserFromDB(currUser.getUserid()).getAutologinEnabled() == 0) {
            prefs.edit().putString("userid", "none").apply();
        }

        Realm.getInstance(this).close();

    }

    /**
     * Reacts to connectivity broadcasts. A connected network clears networkFlag's error state and
     * dismisses the dialog; an explicit no-connectivity broadcast creates a new dialog unless the
     * messages screen is open; any other disconnect shows the existing dialog again if it is
     * hidden.
     */
    private BroadcastReceiver mNetworkStateChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isConnected;

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // True when the system's currently active network is connected or connecting; it is
            // combined below with the network named in the broadcast.
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.d("internetreceiver", ni.getTypeName());
                // Either the network in the broadcast or the system's active network being up
                // counts as connected.
                if ((ni != null && ni.getState() == NetworkInfo.State.CONNECTED) || isConnected) {
                    networkFlag = true;
                    if (netalert != null) {
                        netalert.dismiss();
                    }
                    Log.d("internetreceiver", "coonected");
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("internetreceiver", "There's no network connectivity");
                    if (!inmessages) {
                        createNetErrorDialog();
                    }
                } else {
                    networkFlag = false;
                    if (netalert != null && !netalert.isShowing()) {
                        netalert.show();
                    }
                }
            }
        }
    };

    /**
     * The menuItem string chooses the source: "Upgrade" and "Messages" load fixed icons tinted
     * with the given colour, while any other value, such as the empty string passed by the drawer
     * setup, loads the given drawable and tints it with the fixed drawer colour. The image is
     * wrapped to apply a compat tint and then unwrapped before it is returned.
     */
    private Drawable tintMenuIcons(String menuItem, int color, int drawable) {
        Drawable tintedIcon;
        switch (menuItem) {
            case "Upgrade":
                tintedIcon = ContextCompat.getDrawable(this, R.drawable.menuupgradeicon);
                tintedIcon = DrawableCompat.wrap(tintedIcon);
                DrawableCompat.setTint(tintedIcon, ContextCompat.getColor(this, color));
                tintedIcon = DrawableCompat.unwrap(tintedIcon);
                break;
            case "Messages":
                tintedIcon = ContextCompat.getDrawable(this, R.drawable.menumessagesicon);
                tintedIcon = DrawableCompat.wrap(tintedIcon);
                DrawableCompat.setTint(tintedIcon, ContextCompat.getColor(this, color));
                tintedIcon = DrawableCompat.unwrap(tintedIcon);
                break;
            default:
                tintedIcon = ContextCompat.getDrawable(this, drawable);
                tintedIcon = DrawableCompat.wrap(tintedIcon);
                DrawableCompat.setTint(tintedIcon, ContextCompat.getColor(this, R.color.drawer_colors));
                tintedIcon = DrawableCompat.unwrap(tintedIcon);
                break;
        }
        return tintedIcon;
    }

    /**
     * Plain strings from other screens: entering messages zeroes the unread count and badge,
     * leaving messages re-enables the network dialog, and the two users strings hide or show the
     * main progress bar.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.CommunicationBetweenActivities event) {
        if (event.message.equals("messagesIN")) {
            inmessages = true;
            Singleton.getInstance(this).setNewMessages(0);
            updateMessagesMenuItem(0);
            // This subscriber is not sticky, so the removal only matters if the same event was
            // also posted as sticky.
            EventBus.getDefault().removeStickyEvent(event);
        } else if (event.message.equals("messagesOUT")) {
            inmessages = false;
        } else if (event.message.equals("usersLoaded")) {
            mainProgressbar.setVisibility(View.GONE);
        } else if (event.message.equals("usersLoading")) {
            mainProgressbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the header after profile data changes. It then removes every sticky event, not
     * just this one, so any other pending sticky event is dropped too.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.DataUpdated event) {
        updateHeaderview(event.getImagepath());
        EventBus.getDefault().removeAllStickyEvents();
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.FindMessagesFlat event) {
        // Only a result of 0 updates the cached count and badge; any other result leaves the
        // previous count showing.
        if (event.getResult() == 0) {
            Singleton.getInstance(this).setNewMessages(event.getNewMsgsNumber());
            updateMessagesMenuItem(event.getNewMsgsNumber());
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.FiftyFirstMessagesFound event) {
        Log.d("MapEvents", "fifty messages found");
        // Results 0 and 1 both count as messages loaded; any other result marks them as not
        // loaded. The event is removed either way so it is not delivered again on re-registration.
        if (event.getResult() == 0 || event.getResult() == 1) {
            Singleton.getInstance(this).setMessagesLoaded(true);
        } else {
            Singleton.getInstance(this).setMessagesLoaded(false);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.FindUserMessages event) {
        // A result of 2 is ignored. Result 0 also requests a fresh flat unread count, whose own
        // event later updates the cache.
        if (event.getResult() != 2) {
            int newMessages = event.getNewMsgs();
            Log.e("MainActivity Messages", "new messages " + newMessages);
            if (event.getResult() == 0) {
                NetworkOperationsService.startFindFlatMessages(this, currUser.getUserid());
            }
            updateMessagesMenuItem(newMessages);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Rebuilds the messages entry at position 4. For 3 it reads "3 New Messages", for 1 it reads
     * "1 New Message", both in the mood colour. For 0 or a negative count it falls back to the
     * plain label in the drawer colour.
     */
    private void updateMessagesMenuItem(int newMessagesNum) {

        HashMap<String, Integer> colorHash = Singleton.getInstance(this).getCon().getColHashmap();

        if (newMessagesNum > 1) {
            mainDrawer.updateItemAtPosition(new PrimaryDrawerItem().withName(newMessagesNum + " New Messages").
                    withTypeface(mUtilities.getFont(this, 3)).withTextColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood()))).withIcon(tintMenuIcons("Messages", colorHash.get
                    (currUser.getMood()), R.drawable.menumessagesicon)), 4);
        } else if (newMessagesNum == 1) {
            mainDrawer.updateItemAtPosition(new PrimaryDrawerItem().withName("1 New Message").
                    withTypeface(mUtilities.getFont(this, 3)).withTextColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood()))).withIcon(tintMenuIcons("Messages", colorHash.get
                    (currUser.getMood()), R.drawable.menumessagesicon)), 4);
        } else {
            mainDrawer.updateItemAtPosition(new PrimaryDrawerItem().withName("Messages").withTypeface(mUtilities.getFont(this, 3)).
                    withTextColor(ContextCompat.getColor(this, R.color.drawer_colors)).withIcon(tintMenuIcons("Messages", R.color.drawer_colors, R.drawable.menumessagesicon)), 4);
        }
    }

    //Map View
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.ShowLocationMiddleStickyEvent event) {
        Log.e("MainActivity EventBus", "event received for map to open");
        // The event is consumed and re-posted as a ShowLocationStickyEvent with its flag set to
        // false, for a subscriber elsewhere. The map then opens through the permission check, and
        // the location is also stored in Singleton.
        Location sentLocation = event.getUserLocation();
        EventBus.getDefault().removeStickyEvent(event);
        Log.d("MainActivity EventBus", "all sticky events were removed");
        Singleton.getInstance(this).setUserCurrectLocation(sentLocation);

        EventBus.getDefault().postSticky(new EventsProvider.ShowLocationStickyEvent(sentLocation, false));
        showLocationsPermissionsMessage();
    }

    @Subscribe
    public void onEvent(EventsProvider.GetInAppSuccess event) {
        Log.d(TAG, "Inapps found");
        Log.d(TAG, "inapps on Event");
        // A successful result with a non-null payload stores the JSON, while success with a null
        // payload does nothing. Any failure starts the request again, which repeats until a
        // success arrives.
        if (event.result == 0) {
            if (event.jsonresult != null) {
                Log.d(TAG, "inapps found");
                Singleton.getInstance(this).setInAppsJson(event.jsonresult);
                inappsarranged = false;
            }
        } else {
            Log.e(TAG, "inapps not found, error. We will try again..");
            NetworkOperationsService.startGetInApp(this, currUser.getUserid());
            IASingleton.getInstance(getApplicationContext()).setisSet(true);
        }
    }

    @Subscribe
    public void onEvent(EventsProvider.FindBlockedUsersSuccessEvent event) {
        Log.d(TAG, "blocked found");
        // Only clears the progress flag; the blocked list itself is not touched here.
        checkProgressBlocked = false;
    }

    /**
     * Completes the who-viewed flow started in navigateByPosition: the fragment is added only
     * after the server answers.
     */
    @Subscribe
    public void onEventMainThread(EventsProvider.SeeWhoViewedMyProfileSuccess event) {
        mainProgressbar.setVisibility(View.GONE);
        changeMainFragment.setVisibility(View.GONE);
        Fragment frag = new WhoFragment();
        String tag = "who_frag";
        addFragment(frag, tag);
    }

    @Subscribe
    public void onEvent(EventsProvider.FindFavoriteUsersSuccessEvent event) {
        changeMainFragment.setVisibility(View.GONE);
        mainProgressbar.setVisibility(View.GONE);
        // An empty result keeps whatever list was cached before, yet the favourites fragment is
        // added in either case.
        if (!event.getResult().isEmpty()) {
            Singleton.getInstance(this).setFavedUsers(event.getResult());
        }
        Fragment frag = new FavoritesFragment();
        String tag = "fav_frag";
        addFragment(frag, tag);
    }


    /**
     * Reapplies the mood colour, mood text and picture to the header views kept from onCreate. The
     * imagepath argument is not read; the picture comes from currUser.
     */
    private void updateHeaderview(String imagepath) {
        HashMap<String, Integer> colorHash = Singleton.getInstance(this).getCon().getColHashmap();
        headerView = LayoutInflater.from(this).inflate(R.layout.nav_header, null);


        headerMoodLayout.setBackgroundColor(ContextCompat.getColor(this, colorHash.get(currUser.getMood())));
        headerMood.setText("Feeling " + currUser.getMood());

        if (!currUser.getPicture().isEmpty()) {
            userpic.setImageURI(Uri.parse(Constants.media("http://media-cdn.example/") + currUser.getPicture()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match those read back in onCreate. verified and femverified are saved as
        // well, though onCreate does not read them.
        savedInstanceState.putString("username", currUser.getUsername());
        savedInstanceState.putString("userid", currUser.getUserid());
        savedInstanceState.putString("pic", currUser.getPicture());
        savedInstanceState.putString("locationName", currUser.getLocationName());
        savedInstanceState.putString("mood", currUser.getMood());
        savedInstanceState.putString("shape", currUser.getShape());

        savedInstanceState.putString("age", currUser.getAge());

        savedInstanceState.putString("birthday", currUser.getBirthday());
        savedInstanceState.putString("height", currUser.getHeight());
        savedInstanceState.putString("verified", currUser.getVerified());
        savedInstanceState.putString("femverified", currUser.getFemverified());
        savedInstanceState.putStringArrayList("blocked", currUser.getBlocked());

        savedInstanceState.putString("thumbName", currUser.getThumbName());

        savedInstanceState.putString("email", currUser.getEmail());
        savedInstanceState.putString("aboutme", currUser.getAboutMe());
    }

    @Override
    public void onBackPressed() {

        // Back order of priority: close the drawer; from the map, pop back to the grid; on the
        // grid, count presses to exit; otherwise pop and, if the grid is now on top, mark it open
        // again.
        if (mainDrawer.isDrawerOpen()) {
            mainDrawer.closeDrawer();
        } else if(mapOpen){
            // The map was pushed as its own back-stack entry, so one pop returns to the grid below
            // it.
            super.onBackPressed();
            gridOpen = true;
            mapOpen = false;
            changeToolbarToShown(true);
        } else if (gridOpen) {
            backpressedCounter++;
            if (backpressedCounter == 1) {
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            } else if (backpressedCounter > 1 ){
                finish();
            }
        } else {
            super.onBackPressed();
            // Checks the top back-stack entry after the pop, so the toolbar switch returns only
            // when the grid is uncovered.
            if(isFragmentActive("grid_frag")){
                gridOpen = true;
                changeToolbarToShown(true);
            }
        }
    }

    /**
     * Asks for confirmation, then resets the singleton, clears the same Realm tables as onDestroy,
     * applies the autologin rule and finishes. Cancel just closes the dialog.
     */
    private void doExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit");
        builder.setMessage("Do you want to exit?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Singleton.getInstance(MainActivity.this).resetSingleton(MainActivity.this);
                Realm realm = Realm.getInstance(MainActivity.this);

                RealmResults<Blocked> blocked = realm.where(Blocked.class).findAll();
                RealmResults<Favorites> favorites = realm.where(Favorites.class).findAll();
                RealmResults<Messages> messages = realm.where(Messages.class).findAll();
                RealmResults<UsersTexted> usersTexted = realm.where(UsersTexted.class).findAll();

                realm.beginTransaction();
                blocked.clear();
                favorites.clear();
                messages.clear();
                usersTexted.clear();
                realm.commitTransaction();

                SharedPreferences prefs = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);

                if (mUtilities.getCurrentUserFromDB(currUser.getUserid()).getAutologinEnabled() == 0) {
                    prefs.edit().putString("userid", "none").apply();
                }
                finish();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    //Permissions

    private void showLocationsPermissionsMessage() {

        // The prompt appears only when both fine and coarse location are missing; holding either
        // one is enough to open the map straight away.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            showMessageForRequestingPerms("Location", getResources().getString(R.string.location_perms));
        } else {
            showMap();
        }

    }

    /**
     * caseofPerms serves as the dialog title prefix and as the switch key, so only "Location" and
     * "Phone State" lead to a request. Declining only shows a toast.
     */
    private void showMessageForRequestingPerms(final String caseofPerms, String prompt) {
        mMaterialDialog = new MaterialDialog(this)
                .setTitle(caseofPerms + " " + getResources().getString(R.string.access_needed))
                .setMessage(prompt + " " + getResources().getString(R.string.permissionsButtons))
                .setPositiveButton(getResources().getString(R.string.Accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();

                        switch (caseofPerms) {
                            case "Location":
                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.location_perms),
                                        RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
                                break;
                            case "Phone State":
                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.phone_state_perms),
                                        RC_PHONESTATE_PERM, Manifest.permission.READ_PHONE_STATE);
                                break;
                            default:
                                break;
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.Decline), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Toast.makeText(MainActivity.this, "Opening Map was suspended, due to lack of permissions.", Toast.LENGTH_SHORT).show();
                    }
                });
        mMaterialDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which sorts it into the granted and denied
        // callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_LOCATION_PERM:
                // Once location is granted, the map opens as if the user had tapped the switch.
                showMap();
                break;
            case RC_PHONESTATE_PERM:
                // Phone-state access unlocks the in-app fetch, and the flag is set first so
                // onResume does not start a second request.
                IASingleton.getInstance(this).setisSet(true);
                NetworkOperationsService.startGetInApp(this, currUser.getUserid());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_LOCATION_PERM:
                // Denying location offers a retry of the same request; Exit finishes the activity.
                mMaterialDialog = new MaterialDialog(this).
                        setTitle("Denied access to Location").
                        setMessage("Lola can't find users near you, if we don't have your location. Select Retry, to give us access to your location, or Exit to leave the app.").
                        setPositiveButton("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();

                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.location_perms),
                                        RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
                            }
                        }).
                        setNegativeButton("Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(MainActivity.this, "Opening Map was suspended, due to lack of permissions.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                mMaterialDialog.show();
                break;
            case RC_PHONESTATE_PERM:
                mMaterialDialog = new MaterialDialog(this).
                        setTitle("Denied access to Phone state").
                        setMessage("Lola can't download the packages of features you may have added,\nif we don't have access to your phone state.\nSelect Retry and give Lola the permissions needed,\nor Exit to exit the app.").
                        setPositiveButton("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();

                                EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.location_perms),
                                        RC_PHONESTATE_PERM, Manifest.permission.READ_PHONE_STATE);
                            }
                        }).
                        setNegativeButton("Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                System.exit(0);
                            }
                        });
                mMaterialDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This menu item opens the map directly and then lets the superclass handle the item as
        // well.
        if (id == R.id.action_example) {

            showMap();

        }
        return super.onOptionsItemSelected(item);
    }

    public void showUpgrade(String message) {
        // Shows the upgrade prompt with the mood's positive icon and the given message.
        mUtilities.showUpgrade(this, moodHashMap.get("positive_icon"), message);
    }

    protected void doInBackground(Context... contexts) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(contexts[0]);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    //Figure out if the fragment is open.
    private boolean isFragmentActive(String tag) {
        if (mFrManager == null) {
            mFrManager = getFragmentManager();
        }
        if (mFrManager.getBackStackEntryCount() > 0) {
            String tagFound = mFrManager.getBackStackEntryAt(mFrManager.getBackStackEntryCount() - 1).getName();
            if (tag.equals(tagFound)) {
                return true;
            }
        }
        return false;
    }

    //Figure out if there's such a fragment added
    private boolean isFragmentContained(String tagGiven) {
        if (mFrManager == null) {
            mFrManager = getFragmentManager();
        }
        if (mFrManager.findFragmentByTag(tagGiven) != null) {
            return true;
        }
        return false;
    }

    //Add fragment to the fragments container.
    public void addFragment(Fragment fragmentGiven, String tagOfFragment) {
        if (mFrManager == null) {
            mFrManager = getFragmentManager();
        }

        mFrManager.beginTransaction()
                .add(R.id.fragmentsContainer, fragmentGiven, tagOfFragment)
                .addToBackStack(tagOfFragment)
                .commit();
    }

    /**
     * Position is the drawer list index, 0 to 6. The profile, settings and upgrade entries start
     * activities, while the others swap fragments. Screens already present are removed and
     * recreated so they reload. Every path ends by closing the drawer.
     */
    public void navigateByPosition(int position) {

        if (position == 0) {
            Intent gotoProfile = new Intent(this, MyProfile.class);
            startActivity(gotoProfile);
        } else if (position == 1) {
            String fragmentTag = "who_frag";

            gridOpen = false;
            backpressedCounter = 0;

            changeToolbarToShown(false);

            // A missing who-viewed screen is only requested when the user owns one of three in-app
            // packages; the fragment itself is added by the success event. A screen already
            // present is recreated at once.
            if (!isFragmentActive(fragmentTag) && !isFragmentContained(fragmentTag)) {
                if (IASingleton.getInstance(this).isWho_viewed_inapp() || IASingleton.getInstance(this).isUnlimited_inapp() || IASingleton.getInstance(this).isPremium_plus_video_inapp()) {
                    NetworkOperationsService.startSeeingWhoViewedMyProfile(this, currUser.getUserid());
                    mainProgressbar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "Loading users..", Toast.LENGTH_SHORT).show();
                } else {
                    showUpgrade("Get the Upgrade Package to see who viewed your profile recently!");
                }
            } else if (isFragmentContained(fragmentTag)) {
                Fragment whofragment = mFrManager.findFragmentByTag(fragmentTag);
                mFrManager.beginTransaction().remove(whofragment).commit();
                fragment = new WhoFragment();
                addFragment(fragment, fragmentTag);
            }
        } else if (position == 2) {

            gridOpen = false;
            backpressedCounter = 0;

            String fragmentTag = "fav_frag";

            changeToolbarToShown(false);

            ArrayList<Lolas> favedUsers = Singleton.getInstance(this).getFavedUsers();
            // Cached favourites open the screen immediately. An empty or null cache starts a
            // fetch, and the FindFavoriteUsersSuccessEvent handler adds the screen when the fetch
            // returns.
            if (favedUsers != null && !favedUsers.isEmpty()) {
                if (!isFragmentActive(fragmentTag) && !isFragmentContained(fragmentTag)) {
                    fragment = new FavoritesFragment();
                    addFragment(fragment, fragmentTag);
                } else if (isFragmentContained(fragmentTag)) {
                    Fragment favfragment = mFrManager.findFragmentByTag(fragmentTag);
                    mFrManager.beginTransaction().remove(favfragment).commit();
                    fragment = new FavoritesFragment();
                    addFragment(fragment, fragmentTag);
                }
            } else {
                mainProgressbar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Loading users..", Toast.LENGTH_SHORT).show();
                NetworkOperationsService.startGetFavs(this, currUser.getUserid());
            }
        } else if (position == 3) {
            // The grid is rebuilt only when it is not already current, which avoids clearing the
            // back stack again.
            if(!gridOpen){
                showGridView();
            }
        } else if (position == 4) {
            gridOpen = false;

            String fragmentTag = "mess_frag";

            backpressedCounter = 0;

            changeToolbarToShown(false);
            // Both message requests go out before the fragment is shown, so the list and the
            // unread badge refresh while it opens.
            NetworkOperationsService.startFindFirstFiftyMsgs(this, currUser.getUserid(), null, "initial");
            NetworkOperationsService.startFindFlatMessages(this, currUser.getUserid());
            if (!isFragmentActive(fragmentTag) && !isFragmentContained(fragmentTag)) {
                fragment = new MessagesFragment();
                addFragment(fragment, fragmentTag);
            } else if (isFragmentContained(fragmentTag)) {
                Fragment messagesFragment = mFrManager.findFragmentByTag(fragmentTag);
                mFrManager.beginTransaction().remove(messagesFragment).commit();
                fragment = new MessagesFragment();
                addFragment(fragment, fragmentTag);
            }
        } else if (position == 5) {
            Intent sett = new Intent(this, SettingsActivity.class);
            startActivity(sett);
        } else if (position == 6) {
            Toast.makeText(this, "Please wait..", Toast.LENGTH_SHORT).show();
            Intent inapp = new Intent(this, UpgradeActivity.class);
            startActivity(inapp);
        }
        mainDrawer.closeDrawer();
    }

    /**
     * Returns the fragment whose tag matches the top back-stack entry's name, or null for an empty
     * stack. It relies on entries being named after their fragment's tag.
     */
    private Fragment getLastFragmentInStack(){
        String str;
        Fragment fragment;
        if (mFrManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(mFrManager.getBackStackEntryCount() - 1);
            str = backEntry.getName();
            fragment = getFragmentManager().findFragmentByTag(str);
            return fragment;
        } else {
            return null;
        }

    }

    /**
     * Numbers 1 to 3 choose a section title; any other number leaves mTitle unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
        }
    }

    private void getCurrentLocation() {
        // Runs only while the "Show_on_map" preference is true, which is the default. A reading of
        // exactly 0,0 is skipped.
        if (getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE).getBoolean("Show_on_map", true)) {
            GPSTracker tracker = new GPSTracker(this);
            Location loc = new Location("");
            loc.setLatitude(tracker.getLatitude());
            loc.setLongitude(tracker.getLongitude());
            if (!(loc.getLatitude() == 0 && loc.getLongitude() == 0) && loc != currUser.getLocation()) {

                if (currUser == null) {
                    currUser = mUtilities.getCurrentUser();
                }
                currUser.setLocation(loc);
                currUser.setLocationName(mUtilities.getLocationName(loc.getLatitude(), loc.getLongitude(), this));
                // The server receives latitude and longitude joined by "+", for example 37.98 and
                // 23.72 become "37.98+23.72".
                NetworkOperationsService.startUpdatingLocation(this, currUser.getUserid(), String.valueOf(loc.getLatitude()) + "+" + String.valueOf(loc.getLongitude()));
                Log.d("Map", "Updating user location in DB");
            }
        }
    }

    public boolean checkGpsConnection() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // If GPS is already on, this returns true without showing any dialog.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            boolean gpsenabled = buildAlertMessageNoGps(manager);
            if (gpsenabled) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean buildAlertMessageNoGps(LocationManager manager) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS must be enabled, so that Lola can find users near you.").setCancelable(false)
                .setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent i = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
        // The dialog does not block, so this reports the provider state before the user has acted
        // on the dialog.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected void createNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable: Settings opens the system settings, and Cancel finishes the activity.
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
                                finish();
                            }
                        }
                );
        // Stored so the connectivity receiver can dismiss the dialog or show it again.
        netalert = builder.create();
        netalert.show();
    }

    private void setUpSsl() {
        // Each exception from the SSL setup is printed and swallowed, so execution carries on even
        // when setup fails.
        try {
            mUtilities.setUpSSLConn();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String message, String duration) {
        int dur = Toast.LENGTH_SHORT;

        // Only the exact string "long" selects the long duration; every other value stays short.
        if (duration.equals("long")) {
            dur = Toast.LENGTH_LONG;
        }

        Toast.makeText(this, message, dur).show();
    }

    /**
     * When true, the switch is labelled with the view it leads to: on the grid it shows the map
     * icon and "MAP VIEW", otherwise the grid icon and "GRID VIEW". When false, it hides the
     * switch and the progress bar. Nothing happens until toolbarIcon has been bound in onCreate.
     */
    public void changeToolbarToShown(boolean mapOrGridShown) {

        if (toolbarIcon != null) {
            if (mapOrGridShown) {
                if(gridOpen){
                    changeMainFragment.setVisibility(View.VISIBLE);
                    toolbarIcon.setVisibility(View.VISIBLE);
                    toolbarIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(), 1, R.drawable.map_actionbar2));
                    toolbarMenuText.setText("MAP VIEW");
                } else {
                    changeMainFragment.setVisibility(View.VISIBLE);
                    toolbarIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(getApplicationContext(), 1, R.drawable.header_grid_icon));
                    toolbarMenuText.setText("GRID VIEW");
                }
            } else {
                if(mainProgressbar.getVisibility() == View.VISIBLE){
                    mainProgressbar.setVisibility(View.GONE);
                }
                changeMainFragment.setVisibility(View.GONE);
            }
        }
    }

    public void showGridView(){
        assert mFrManager != null;
        //Remove all elements if exist
        if (mFrManager.findFragmentById(R.id.fragmentsContainer) != null) {
            // Walks the back stack from the top down and pops the entries that are not the grid.
            // For example, a stack of grid_frag, who_frag and fav_frag loses fav_frag and then
            // who_frag, and stops at grid_frag.
            for (int i = mFrManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                if (!"grid_frag".equals(mFrManager.getBackStackEntryAt(i).getName())) {
                    mFrManager.popBackStackImmediate();
                }
            }
        }

        Fragment gridFrag = new GridFragment();
        // A new grid replaces R.id.container and is pushed under "grid_frag", so the grid checks
        // in onBackPressed and isFragmentActive can find it.
        mFrManager.beginTransaction().replace(R.id.container, gridFrag, "grid_frag").addToBackStack("grid_frag").commit();
        gridOpen = true;
        changeToolbarToShown(true);
    }

    public void showMap(){

        // The flags are set before the toolbar update, so changeToolbarToShown takes its non-grid
        // branch and offers "GRID VIEW".
        gridOpen = false;
        backpressedCounter = 0;
        mapOpen = true;

        changeToolbarToShown(true);
        Fragment mapFrag = new MapLolaFragment();

        // The map's back-stack entry has no name, so isFragmentActive never matches it;
        // onBackPressed relies on mapOpen instead.
        mFrManager.beginTransaction().replace(R.id.fragmentsContainer, mapFrag, "map_frag").addToBackStack(null).commit();

    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the section number in the fragment arguments, which lets it survive recreation;
         * onAttach reads it back.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(
                    R.layout.fragment_main_activity_navigation_drawer, container,
                    false);
        }

        @Override
        public void onAttach(Activity activity) {
            // Casts the host to MainActivity, so this fragment can only be attached to that
            // activity.
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
