/*
 * Shows nearby users on a Google map as mood-coloured markers, with a search bar that finds either
 * usernames or places. onCreate registers on EventBus and starts a near-users request from the
 * saved location, while the map loads on its own through getMapAsync. The mapInitialized and
 * usersAreLoaded flags gate seeIfMapIsReady, so setUpMap draws markers only once both the map and
 * a user list exist, whichever arrives last. Camera moves and location fixes ask for users inside
 * the visible bounds, but only after the first request has answered. Markers are tied to users
 * through two maps, which the info window adapter and the profile click read.
 */
package gr.fenlavel.lola;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import gr.fenlavel.lola.Adapters.ListAdapter;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the Play services LocationListener to receive fixes, and LocationSource so it can
 * hand those fixes to the map's my-location layer through mListener.
 */
public class MapLolaFragment extends Fragment implements LocationListener, LocationSource, OnMapReadyCallback {

    private String TAG = "Map";
    private CharSequence mTitle;
    /**
     * True while the request started in onCreate is pending. The camera and location callbacks
     * send no boundary request while it is set, and NearUsersSuccessEvent clears it.
     */
    private boolean checkProgressNear = false;
    private GoogleMap mMap;
    private Context mContext;
    private ListAdapter adapter;
    private InputMethodManager imm,inputMgr;
    private AlertDialog alertDialog,netalert;
    private MapFragment mapFragment;
    private boolean networkFlag = false;
    private boolean inmessages = false;
    private View mapView;
    /**
     * Each marker added in setUpMap, mapped to the user it stands for. The info window adapter and
     * the custom-user zoom read it.
     */
    private HashMap<Marker, Lolas> markerMap;
    /**
     * Holds the same markers as markerMap, mapped only to user ids. The info window click uses it
     * to open the profile.
     */
    private HashMap<Marker, String> markersToIDS;
    /**
     * Result of the last mood lookup. Its keys "marker", "bubble_out" and "bubble_mood" give
     * drawable resource ids.
     */
    private HashMap<String, Integer> moodHashMap;
    private Utilities mUtilities;
    private LocationManager locationManager;
    private RelativeLayout mMapLayout;
    private Marker mCurrentMarker;
    private CircleImageView profileImage;
    private TextView username,bmood,mPlatanas;
    private ImageView online,searchBy,searchCancel,searchLocation;
    private View moodBubble,mInfoWindow;
    private LinearLayout outBubble,searchLayout,userListLayout;
    /**
     * Users to draw on the next setUpMap call, together with use.
     */
    private ArrayList<Lolas> lolasFound;
    private ListView list;
    private EditText searchEditext;
    /**
     * Tag of the request that produced lolasFound. It is "search" for geocoded searches, the
     * event's tag for near-user results and "location" for boundary results.
     */
    private String profpath,use;
    private FrameLayout contentView;
    private ProgressBar proggress;
    /**
     * Camera target for the first zoom and for the custom-user zoom. It is read from the Singleton
     * in onCreate and replaced by ShowLocationStickyEvent.
     */
    private Location locationSaved;
    private MaterialDialog mMaterialDialog;
    /**
     * Pool of messages for an empty username search. One is picked at random for each failure.
     */
    private ArrayList<String> resultMessages;
    private Random mRandom;
    /**
     * Set when another screen asks to show a given user's location. setUpMap then zooms there and
     * opens that user's info window, and clears the flag.
     */
    private boolean customShownLocation = false;
    private PopupWindow pwindow;
    private boolean openGrid = false;
    /**
     * Set when a boundary request is sent and cleared at the end of setUpMap.
     */
    private boolean checkprogresswithboundaries = false;
    private boolean onPause = false;
    /**
     * Set in onMapReady. It is one of the two conditions seeIfMapIsReady needs.
     */
    private boolean mapInitialized = false;
    /**
     * Set when any near-user result arrives. It is the other condition for drawing.
     */
    private boolean usersAreLoaded = false;
    private Location mCustomUserLocation;
    private static final int RC_LOCATION_PERM = 100;
    /**
     * Supplied by the map through activate and cleared in deactivate. onLocationChanged does
     * nothing while it is null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private Lolas currUser;

    /**
     * mRandom is created here so it exists before any failure message is picked.
     */
    public MapLolaFragment() {
        mRandom = new Random();
        Log.e(TAG,"new mapFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the hosting activity. It is passed to the Singleton,
        // Utilities, the services and toasts.
        mContext = getActivity().getApplicationContext();


        // Registering here delivers any sticky events already posted during this call. Their
        // handlers end in seeIfMapIsReady, which waits until onMapReady has run.
        EventBus.getDefault().register(this);
        mUtilities = new Utilities(mContext);
        currUser = mUtilities.getCurrentUser();
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        markerMap= new HashMap<>();
        markersToIDS = new HashMap<>();
        resultMessages = new ArrayList<>();

        resultMessages.add("Welcome to the void. There is nothing here.");
        resultMessages.add("If you are looking for nothing, well, you found it!");
        resultMessages.add("Sincerely, we didn’t find anything.");
        resultMessages.add("Try something similar with different words maybe??");
        resultMessages.add(" Nothing about that here. Sorry...");
        resultMessages.add(" You are pretty good in finding words that don’t exist!");
        resultMessages.add("Tragically, nothing.");
        resultMessages.add("Hmm, we didn’t see anything about that.");
        resultMessages.add("May, just maybe, you spelled it wrong??");
        resultMessages.add("Nope, nothing.");
        resultMessages.add("Sorry, we didn’t 'get' that.");
        resultMessages.add("Sadly, nothing.");
        resultMessages.add("Nothing, nothing, nothing...");
        resultMessages.add("Please don’t get upset, but we didn’t find that.");
        resultMessages.add("Welcome to void. If you were looking for that, congrats, you found it!");

        // Gives the Singleton an empty near-users list before the request. The non-search result
        // handler reads users back from the Singleton, not from the event.
        ArrayList<Lolas> nearUsers = new ArrayList<Lolas>();
        Singleton.getInstance(mContext).setNearUsers(nearUsers);
        Log.d(TAG + " Nears" , "on create getting nears from the beginning");
        // The Singleton must already hold a location here, because its coordinates are read
        // without a null check.
        locationSaved = Singleton.getInstance(mContext).getUserCurrectLocation();
        String lat = String.valueOf(locationSaved.getLatitude());
        String lng = String.valueOf(locationSaved.getLongitude());
        // Coordinates are joined with "+", so latitude 37.98 and longitude 23.72 are sent as
        // "37.98+23.72". The "simple" tag comes back as the event's use.
        NetworkOperationsService.startNearUsersByID(mContext,lat + "+" + lng,currUser.getUserid(),"simple");

        // Blocks boundary requests from the camera listener until this first answer arrives.
        checkProgressNear= true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mapView = inflater.inflate(R.layout.fragment_map, container, false);

        contentView = (FrameLayout) mapView.findViewById(R.id.map_view);
        mMapLayout = (RelativeLayout) mapView.findViewById(R.id.map_layout);
        proggress = (ProgressBar) mapView.findViewById(R.id.search_progressbar);
        searchBy = (ImageView) mapView.findViewById(R.id.search_by_image);
        searchCancel = (ImageView) mapView.findViewById(R.id.searchbar_arrow);
        // The tag records the search bar's mode. "arrow" means idle and "x" means the button
        // clears the field, and both the layout listener and the click handler test it.
        searchCancel.setTag("arrow");
        searchEditext = (EditText) mapView.findViewById(R.id.search_edittext);
        searchLocation = (ImageView) mapView.findViewById(R.id.find_my_loc);
        searchLayout = (LinearLayout) mapView.findViewById(R.id.search_main_layout);
        userListLayout = (LinearLayout) mapView.findViewById(R.id.userList_main_layout);
        mPlatanas = (TextView) mapView.findViewById(R.id.platanas_message);
        // The info window view is inflated once and reused for every marker. getInfoWindow
        // rewrites its fields on each call.
        mInfoWindow = getActivity().getLayoutInflater().inflate(
                R.layout.map_info_window, null);
        profileImage = (CircleImageView) mInfoWindow.findViewById(R.id.bubble_profile_pic);
        username = (TextView) mInfoWindow.findViewById(R.id.bubble_username);
        bmood = (TextView) mInfoWindow.findViewById(R.id.bubble_mood_text);
        moodBubble = mInfoWindow.findViewById(R.id.mood_bubble);
        online = (ImageView) mInfoWindow.findViewById(R.id.bubble_online_iv);

        //set fonts
        searchEditext.setTypeface(mUtilities.getFont(mContext, 2));
        mPlatanas.setTypeface(mUtilities.getFont(mContext, 1));

        return mapView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Map setup looks up the child MapFragment in the inflated layout, so it has to run after
        // onCreateView.
        setUpMapIfNeeded();
        setOnClickListeners();
    }


    @Override
    public void onResume(){
        super.onResume();
        // Re-registers after onPause has unregistered. Sticky events posted in the meantime are
        // delivered now, while non-sticky ones posted during the pause are not.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        Log.e(TAG,"----------------------------------!");
        Log.e(TAG,"on map resume!");
    }

    @Override
    public void onPause(){
        super.onPause();
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Removes the nested map fragment. commitAllowingStateLoss is used because the state may
        // already be saved by the time onDestroy runs.
        if (mapFragment != null)
            getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
    }


    //for custom shown user locations
    @Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.ShowLocationStickyEvent event)
    {
        // setUpMap reads this flag on its next run to zoom to this location and open the chosen
        // user's info window.
        customShownLocation = true;
        mCustomUserLocation = event.getUserLocation();
        Singleton.getInstance(mContext).setUserCurrectLocation(mCustomUserLocation);
        locationSaved = mCustomUserLocation;
        // With a map present the camera moves at once. Otherwise map setup starts, and onMapReady
        // later zooms to locationSaved.
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCustomUserLocation.getLatitude(), mCustomUserLocation.getLongitude()), 12));
        }else if (getView() != null){
            setUpMapIfNeeded();
        }

        Log.d("Map EventBus","all sticky events were removed");
        // Removing the sticky event keeps it from replaying when onResume registers again.
        EventBus.getDefault().removeStickyEvent(event);
    }


    @Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.NearUsersSuccessEvent event){
        Log.d(TAG, "nearusers by id found");
        use = event.getUse();
        // Lifts the block on boundary requests that onCreate set.
        checkProgressNear=false;
        usersAreLoaded = true;

        //set the results to the map
        if (use.equals("search")){
            lolasFound = event.getLolasfound();
        }else{
            //public use
            lolasFound= Singleton.getInstance(mContext).getNearUsers();
            if (lolasFound!= null){
                // Drops the current user so no marker is drawn for them. The loop breaks right
                // after the removal, because going on with a for-each loop over a list just
                // changed would throw ConcurrentModificationException.
                for (Lolas l : lolasFound) {
                    if (l.getUserid().equals(currUser.getUserid())) {
                        Singleton.getInstance(mContext).getNearUsers().remove(l);
                        break;
                    }
                }
            }
            // remove(String) takes out the first matching id only.
            ArrayList<String> lolasFoundIDS = Singleton.getInstance(mContext).getNearusersIDS();
            if (lolasFoundIDS.contains(currUser.getUserid())){
                lolasFoundIDS.remove(currUser.getUserid());
            }
        }

        // Draws at once if the map is ready. Otherwise onMapReady draws later.
        seeIfMapIsReady();
        EventBus.getDefault().removeStickyEvent(event);
    }


    @Subscribe
    public void onEvent(EventsProvider.NearUsersSuccessEventPlus event){
        // A "failure" message shows one random text from resultMessages. With 15 entries,
        // nextInt(15) picks an index from 0 to 14. A "success" message fills the list, and any
        // other message is ignored.
        if (event.getMessage().equals("failure")) {
            proggress.setVisibility(View.INVISIBLE);
            mPlatanas.setVisibility(View.VISIBLE);
            mPlatanas.setText(resultMessages.get(mRandom.nextInt(resultMessages.size())));
        }else if(event.getMessage().equals("success")){
            // The list is looked up only on the first success. Until then list stays null, which
            // the layout listener and the cancel click take to mean no results were ever shown.
            list = (ListView)mapView.findViewById(R.id.list);
            adapter = new ListAdapter(mContext,event.getFoundLolas(),"List");
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
            proggress.setVisibility(View.GONE);
            mPlatanas.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onEvent(EventsProvider.NearUsersSuccessBoundaries event){
        Log.d(TAG,"near users with boundaries found");
        if (event.isSuccess()){
            usersAreLoaded = true;

            // Does nothing once mMap is set. It only starts the map if this result arrives first.
            setUpMapIfNeeded();
            use = "location";
            lolasFound = event.getUsersOBJS();

            seeIfMapIsReady();
        }
    }

    @Subscribe
    private void seeIfMapIsReady(){
        if (mapInitialized && usersAreLoaded){
            Log.e(TAG,"map is ready, users are loaded!");
            setUpMap(lolasFound, use);
        }

    }

    /**
     * getMapAsync answers later through onMapReady. Until then mMap stays null, so repeated calls
     * each request the map again.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null)
        {
            boolean servicesOK = servicesAvailable();
            if (servicesOK){
                Log.e(TAG,"services are available. Map starting...");
                mapFragment = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map));
                mapFragment.getMapAsync(this);
            }

        }
    }

    /**
     * Returns false for any result other than SUCCESS. The toast appears only when the error
     * cannot be resolved by the user, so a resolvable error returns false silently.
     */
    private boolean servicesAvailable() {
        boolean avail= true;
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                Toast.makeText(mContext, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            avail= false;
        }
        return avail;
    }




    /**
     * For each user with a usable location it adds a marker whose icon comes from the user's mood,
     * and records it in markerMap and markersToIDS. It then handles any pending custom-user zoom.
     */
    private void setUpMap(ArrayList<Lolas> lolasFound, String use) {
        if (lolasFound != null && lolasFound.size()>0){
            Log.e(TAG,"in setupmap with users " + lolasFound.size());
            for (int u = 0; u < lolasFound.size(); u++) {

                String llocation = lolasFound.get(u).getLocation().toString();
                // Skips users whose location prints as the fixed zero-coordinate text shown here,
                // so no marker is placed for them.
                if (llocation != null && !llocation.contains("Location[ 0,000000,0,000000 acc=??? t=?!? et=?!?]")){
                    // Builds the thumbnail now, because getInfoWindow later reads it with
                    // getThumbnail.
                    lolasFound.get(u).createPicturethumb();
                    String mood = lolasFound.get(u).getMood();
                    moodHashMap = Singleton.getInstance(mContext).getCon().getHashmap(mood);
                    // The "marker" key gives the drawable id for this mood's pin. The Integer is
                    // unboxed, so the mood table must contain the key.
                    int icon = moodHashMap.get("marker");
                    double lat = lolasFound.get(u).getLocation().getLatitude();
                    double lon = lolasFound.get(u).getLocation().getLongitude();
                    Marker m = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lon))
                            .icon(BitmapDescriptorFactory.fromResource(icon)));
                    markerMap.put(m, lolasFound.get(u));
                    markersToIDS.put(m, lolasFound.get(u).getUserid());
                }

 			}
		}else{
			Log.e(TAG,"NO lolas found ");
		}



		//zoom to user
		if (customShownLocation || Singleton.getInstance(mContext).isCustomUserShown()){
			Singleton.getInstance(mContext).setCustomUserShown(false);
			Log.e("Map Eventbus","zooming to new user location");
			customShownLocation = false;
			Lolas customLolaShown = Singleton.getInstance(mContext).getTempMsgUser();
			// Zooms to locationSaved at level 12, not to the marker's own position.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationSaved.getLatitude(),locationSaved.getLongitude()), 12));
			Marker marker = null;
			// Linear search for the first marker whose user id matches the user held in the
			// Singleton.
			for (Marker mark : markerMap.keySet()) {
				if (markerMap.get(mark).getUserid().equals(customLolaShown.getUserid())){
					marker = mark;
					break;
				}
			}
			if (marker!=null && !marker.isInfoWindowShown()){
				marker.showInfoWindow();
			}
		}
		checkprogresswithboundaries = false;
	}



	/**
	 * Forwards each fix to the map's location layer, stores it as the shared current location and
	 * centres on it. It then asks for users within the new visible bounds, unless the first
	 * request is still pending.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (mListener != null) {
			mListener.onLocationChanged(location);
			
            Singleton.getInstance(mContext).setUserCurrectLocation(location);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 12));
			if (checkProgressNear == false){

				Log.d(TAG,"location view changed. we are getting nearby again.");
				checkprogresswithboundaries = true;
				LatLngBounds curScreen = mMap.getProjection()
						.getVisibleRegion().latLngBounds;
				// Bounds are passed as south latitude, north latitude, west longitude and east
				// longitude, each as a string.
				NetworkOperationsService.startFindingNearsWithBoundaries(mContext,String.valueOf(curScreen.southwest.latitude),String.valueOf(curScreen.northeast.latitude),
						String.valueOf(curScreen.southwest.longitude),String.valueOf(curScreen.northeast.longitude),500);

			}
        }
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
        // The map calls this once setMyLocationEnabled is on. From then on, fixes reach it through
        // this listener.
        mListener = listener;
	}

	@Override
	public void deactivate() {
        mListener = null;
	}

	/**
	 * "long" selects LENGTH_LONG. Any other value, such as "short", gives LENGTH_SHORT.
	 */
	private void showMessage(String message, String duration) {
		int dur;
		if (duration.equals("long")){
			dur = Toast.LENGTH_LONG;
		}else{
			dur = Toast.LENGTH_SHORT;
		}
		Toast.makeText(mContext, message, dur).show();
	}




    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e(TAG,"Map ready!");
        // Set before the permission check. Even if permission is missing, a later user event can
        // still reach setUpMap through seeIfMapIsReady.
        mapInitialized = true;

        this.mMap = googleMap;

        // The dialog appears only when neither fine nor coarse location is granted. Either one
        // alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showMessageForRequestingPerms("Location",getResources().getString(R.string.location_perms));
        }else {
            mMap.setMyLocationEnabled(true);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationSaved.getLatitude(),locationSaved.getLongitude()), 12));

            // getInfoWindow returns the whole custom view, so getInfoContents is not used.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Every marker is added by setUpMap, which also puts it in markerMap. The
                    // lookup therefore finds its user.
                    Lolas guythegnetwork = markerMap.get(marker);

                    ImageView shadow = (ImageView) mInfoWindow.findViewById(R.id.bubble_profile_shadow);
                    shadow.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapusershadow));


                    Constants c = Singleton.getInstance(mContext).getCon();
                    String mood = guythegnetwork.getMood();
                    HashMap<String, Integer> moodHashMap = c.getHashmap(mood);
                    int drawableBubble = moodHashMap.get("bubble_out");
                    Bitmap btt = mUtilities.downscaleBitmapUsingDensities(mContext, 1, drawableBubble);
                    BitmapDrawable btDraw = new BitmapDrawable(btt);
                    outBubble = (LinearLayout) mInfoWindow.findViewById(R.id.out_bubble);
                    outBubble.setBackground(btDraw);
                    username.setText(guythegnetwork.getUsername());
                    bmood.setText("feeling " + mood);
                    // bubble_mood is a drawable id from the same mood table as the pin icon.
                    moodBubble.setBackground(getResources().getDrawable(moodHashMap.get("bubble_mood")));

                    if (guythegnetwork.isAvailable()) online.setVisibility(View.VISIBLE);
                    else online.setVisibility(View.GONE);

                    profileImage.setImageBitmap(guythegnetwork.getThumbnail());

                    return mInfoWindow;

                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            // Returning true consumes the click, so the map's default handling does not run.
            // Instead each tap toggles the info window.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (!marker.isInfoWindowShown())
                        marker.showInfoWindow();
                    else
                        marker.hideInfoWindow();
                    return true;
                }
            });

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The user id comes from markersToIDS. The display name is read from the info
                    // window view, which holds the last marker drawn into it.
                    String userid = markersToIDS.get(marker);
                    Intent c = new Intent(getActivity().getBaseContext(),ProfileActivity.class)
                            .setAction("fenlavel.lola.gr.ACTIONSPINS")
                            .putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", username.getText())
                            .putExtra("fenlavel.lola.gr.userid", userid);
                    startActivity(c);
                }
            });

            // Each camera move stores the new centre as the shared current location. It then asks
            // for users within the visible bounds, unless the first request is still pending.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (cameraPosition != null) {
                        LatLng target = cameraPosition.target;
                        Log.d("MAP", String.valueOf(target.latitude)
                                + String.valueOf(target.longitude));
                        // A Location with an empty provider serves only as a holder for the
                        // camera's coordinates.
                        Location cameraLocation = new Location("");
                        cameraLocation.setLatitude(target.latitude);
                        cameraLocation.setLongitude(target.longitude);
                        // If no current user is held, one is rebuilt from Utilities, with its
                        // location and location name taken from a GPSTracker fix.
                        if (currUser == null) {
                            currUser = mUtilities.getCurrentUser();
                            GPSTracker gpsTracker = new GPSTracker(mContext);
                            Location loc = new Location("");
                            loc.setLatitude(gpsTracker.getLatitude());
                            loc.setLongitude(gpsTracker.getLongitude());
                            currUser.setLocation(loc);
                            currUser.setLocationName(mUtilities.getLocationName(loc.getLatitude(),loc.getLongitude(),mContext));
                        }

                        Singleton.getInstance(mContext).setUserCurrectLocation(cameraLocation);

                        if (checkProgressNear == false){
                            Log.d("MapEvents", "camera view changed. we are getting nearby again.");
                            checkprogresswithboundaries = true;
                            LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;
                            NetworkOperationsService.startFindingNearsWithBoundaries(mContext, String.valueOf(curScreen.southwest.latitude), String.valueOf(curScreen.northeast.latitude),
                                    String.valueOf(curScreen.southwest.longitude), String.valueOf(curScreen.northeast.longitude), 500);
                        }
                    }
                    Log.d("MAP zoom is : ", String.valueOf(cameraPosition.zoom));
                }
            });
            seeIfMapIsReady();
        }
    }




    /**
     * Builds the title by appending a resource string to prompt, and the message by appending one
     * to caseofPerms. Accept requests the permission, and Decline closes the app.
     */
    private void showMessageForRequestingPerms(String caseofPerms,String prompt){
        mMaterialDialog =new MaterialDialog(getActivity())
                .setTitle(prompt+getResources().getString(R.string.access_needed))
                .setMessage(caseofPerms+getResources().getString(R.string.permissionsButtons))
                .setPositiveButton(getResources().getString(R.string.Accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                        // Only fine location is requested, under RC_LOCATION_PERM. MainActivity gets
                        // the result and opens the map again once it is granted.
                        EasyPermissions.requestPermissions(
                                getActivity(),
                                getString(R.string.location_perms),
                                RC_LOCATION_PERM,
                                android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Decline), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the task to the back and finishes the activity, so the map is
                        // never shown without permission.
                        getActivity().moveTaskToBack(true);
                        getActivity().finish();

                    }
                });
        mMaterialDialog.show();
    }

    /**
     * Wires the search bar. Keyboard visibility and the button tag "x" or "arrow" decide what the
     * cancel button does. The hint text chooses between username and place search.
     */
    private void setOnClickListeners() {


        // Detects the soft keyboard by comparing the root view's height with the visible display
        // frame after each layout pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // With a 1920 px root and a visible bottom of 1100, keypadHeight is 820. That is
                // above 15% of the root (288), so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    searchCancel.setVisibility(View.VISIBLE);
                    searchCancel.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchdelete));
                    searchCancel.setTag("x");
                }else {
                    // When the keyboard closes, the bar resets only if no search is in progress,
                    // no result list was ever created and the bar is in "x" mode.
                    if (proggress.getVisibility()==View.GONE && list == null && searchCancel.getTag().equals("x")){
                        searchEditext.setText(null);
                        searchCancel.setVisibility(View.INVISIBLE);
                        searchCancel.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchicon));
                        searchCancel.setTag("arrow");
                    }
                }
            }
        });

        searchCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides a visible result list. When no list exists, it hides the progress bar
                // instead.
                if (list != null) {
                    if (list.getVisibility() == View.VISIBLE) {
                        list.setVisibility(View.GONE);
                        mPlatanas.setVisibility(View.GONE);
                    }
                }else {proggress.setVisibility(View.INVISIBLE);}
                // In "x" mode the click also clears the text, restores the search icon, removes
                // the tint, hides the progress bar and message, and closes the keyboard.
                if (searchCancel.getTag().equals("x")){
                    searchEditext.setText(null);
                    searchCancel.setVisibility(View.INVISIBLE);
                    searchCancel.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchicon));
                    searchCancel.setTag("arrow");
                    userListLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    proggress.setVisibility(View.GONE);
                    mPlatanas.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(searchEditext.getWindowToken(), 0);
                }
            }
        });

        searchLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Searches need at least 3 characters after trimming. Shorter input only shows a
                // toast.
                if (searchEditext.getText().toString().trim().length() >= 3) {

                    // The hint text sets the mode. searchBy switches it between "Find username..."
                    // and "Find location...".
                    if (searchEditext.getHint().toString().contains("username")) {
                        if (list!= null && list.getVisibility() == View.VISIBLE){
                            list.setVisibility(View.GONE);
                            mPlatanas.setVisibility(View.GONE);
                        }
                     proggress.setVisibility(View.VISIBLE);
                        // Tints the list area behind the progress spinner while the username
                        // search runs.
                        userListLayout.setBackgroundColor(Color.parseColor("#8C000000"));
                        imm.hideSoftInputFromWindow(searchEditext.getWindowToken(), 0);

						//search by username
                        String searchedUsername = searchEditext.getText().toString().trim();
                        // Username searches are centred on the current user's stored location, not
                        // on the camera.
                        String lat = String.valueOf(currUser.getLocation().getLatitude());
                        String lng = String.valueOf(currUser.getLocation().getLongitude());
                        new NetworkOperationsService();
                        NetworkOperationsService.startNearUsersByUsername(mContext, lat + "+" + lng, searchedUsername, currUser.getUserid());
                    } else {
                        if (searchEditext.getText().toString().length() >= 3){
                            try {
                                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                                // Asks for up to 5 matching addresses and uses the first. An
                                // IOException is only printed, with no message to the user.
                                List<Address> addresses = geocoder.getFromLocationName(searchEditext.getText().toString(), 5);
                                if (!addresses.isEmpty()) {
                                    double lat = addresses.get(0).getLatitude();
                                    double lng = addresses.get(0).getLongitude();
                                    Location lc = new Location("");
                                    lc.setLatitude(lat);
                                    lc.setLongitude(lng);
                                    // The "search" tag makes NearUsersSuccessEvent take the user
                                    // list from the event itself.
                                    NetworkOperationsService.startNearUsersByID(mContext, String.valueOf(lat) + "+" + String.valueOf(lng), currUser.getUserid(), "search");
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
                                    // Also stores the found place as the shared current location,
                                    // as the camera listener does.
                                    Singleton.getInstance(mContext).setUserCurrectLocation(lc);
                                }else {
                                    showMessage("We didn't find the place you are looking for.. Try again!","short");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            showMessage("No locations found","short");

                        }

                    }
                } else {
                    showMessage("Type at least 3 characters to search for a username","short");
                }
            }
        });

        searchBy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap switches the hint and icon between username and place search.
                // searchLocation reads the hint back to pick the mode.
                if (searchEditext.getHint().toString().contains("username")){
                    searchBy.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchbylocation));
                    searchEditext.setHint("Find location...");
                } else {
                    searchBy.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchbyuser));
                    searchEditext.setHint("Find username...");
                }
            }
        });

        searchEditext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the field puts the bar in "x" mode, so the button clears the field
                // instead of only hiding results.
                searchCancel.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.mapsearchdelete));
                searchCancel.setTag("x");
            }
        });
    }



}
