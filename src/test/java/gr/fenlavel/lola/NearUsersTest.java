/*
 * Drives the app through Robolectric from its start, checking the near-users grid and its
 * pull-to-refresh, the map's mood markers and pan loading, username and place search, a profile's
 * location link, and location sharing on resume. Each test gets a fresh Phone in setUp, which
 * signs up bella and then anna and puts bella 0.03 degrees north of the phone's fix. tearDown
 * shuts the phone down. Helpers read views, and the map's private fields by reflection, and poll
 * through phone.waitFor, which pumps the main looper, started services and activities between
 * checks.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Finding people near me from the app's start against the replacement server: Anna logs in on
 * this phone in Athens, Bella (feeling Naughty) is 3.3 km north. The map's taps and pans go to the listeners
 * the app set on the stand-in GoogleMap, as the map would call them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearUsersTest.Places.class)
public class NearUsersTest {
    /**
     * Places returns this point for any latitude above 39, and the place-search and profile tests
     * compare the camera target to it within 1e-9.
     */
    static final double SKG_LAT = 40.6401, SKG_LNG = 22.9444;
    Phone phone;
    /**
     * Server ids from signUp; anna is the one who logs in, and bella is the only other user near
     * her at start.
     */
    int anna, bella;
    /**
     * Set by logIn; the view and map helpers need it, so they cannot run before a test logs in.
     */
    MainActivity main;

    /** The phone's geocoding service (the host's part): Athens and Thessaloniki, by name and by position. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Only a case-insensitive match of "Thessaloniki" gives an address; any other name, such
         * as "Atlantis", gives an empty list, which the place test expects to end in the not-found
         * toast.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return name.equalsIgnoreCase("Thessaloniki") ? getFromLocation(SKG_LAT, SKG_LNG, max) : new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Latitude 39 splits the two cities: the phone's 37.98 maps to Athens and 40.64 to
            // Thessaloniki. max is ignored, and exactly one address comes back.
            boolean north = lat > 39;
            Address a = new Address(Locale.ENGLISH);
            a.setLocality(north ? "Thessaloniki" : "Athens");
            a.setCountryName("Greece");
            a.setLatitude(north ? SKG_LAT : Phone.LAT);
            a.setLongitude(north ? SKG_LNG : Phone.LNG);
            return new ArrayList<>(Arrays.asList(a));
        }
    }

    @Before
    public void setUp() {
        phone = new Phone();
        // bella signs up first; signUp gives each user a full profile at the phone's fix with mood
        // Friendly.
        bella = phone.signUp("bella");
        anna = phone.signUp("anna");
        // As user 0, with no Authorization header, a PUT on bella's record sets the mood that her
        // tile and bubble show.
        phone.api("UsersLolas/" + bella, 0, "mood", "Naughty");
        // 0.03 degrees of latitude is about 0.03 × 111.2 km ≈ 3.34 km, which the grid's first tile
        // shows as "3.3 Km".
        moveOnServer(bella, Phone.LAT + 0.03, Phone.LNG);
    }

    @After
    public void tearDown() {
        // Without this, screens, EventBus sticky events, pending Ion requests and the app's
        // singletons would carry over into the next test.
        phone.shutDown();
    }

    void moveOnServer(int who, double lat, double lng) {
        // Posts as that user, with her key. The location name is always Athens whatever the
        // coordinates, so only a share from the app can change it.
        phone.api("UsersLolas/updatelocation", who, "userid", who, "latitude", String.valueOf(lat), "longitude", String.valueOf(lng),
                "locationame", "Athens");
    }

    JsonObject onServer(int who) {
        return phone.api("UsersLolas/getUserById", 0, "userid", who).getAsJsonObject().getAsJsonObject("user");
    }

    /** The phone's GPS gets a new fix. */
    void movePhone(double lat, double lng) {
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix, so whichever one the app asks for its last known
        // location sees the new position.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Up to 20 seconds of pumping; on timeout the assertion fails with the given label.
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    StaggeredGridView grid() {
        return (StaggeredGridView) main.findViewById(R.id.grid_view);
    }

    List<String> tiles() {
        List<String> out = new ArrayList<>();
        // The grid is looked up again on each pass and checked for null, so this returns an empty
        // list before the grid exists. logIn's wait then keeps polling rather than throwing.
        for (int i = 0; grid() != null && i < grid().getChildCount(); i++) {
            View t = grid().getChildAt(i);
            // Each tile becomes "username mood location", e.g. "bella feeling Naughty 3.3 Km";
            // only child views that are currently laid out are read.
            out.add(text(t, R.id.tile_username) + " " + text(t, R.id.tile_mood) + " " + text(t, R.id.tile_location));
        }
        return out;
    }

    void logIn() {
        main = phone.logIn("anna");
        waitFor("the grid", () -> !tiles().isEmpty());
    }

    GoogleMap map() {
        MapLolaFragment screen = (MapLolaFragment) main.getFragmentManager().findFragmentByTag("map_frag");
        // Null until the map fragment is added with tag map_frag. mMap is the GoogleMap the app
        // holds, and its listeners and state are read by field name below.
        return screen == null ? null : ReflectionHelpers.getField(screen, "mMap");
    }

    <T> T mapState(String field) {
        // The type parameter is unchecked, so a wrong T fails at the caller's use with a
        // ClassCastException.
        return ReflectionHelpers.getField(map(), field);
    }

    /** What the map draws over a marker: the bubble that the app's info window adapter fills. */
    String bubble(Marker m) {
        // Calls the adapter the app registered, as the map does before drawing an info window.
        View w = this.<GoogleMap.InfoWindowAdapter>mapState("infoWindowAdapter").getInfoWindow(m);
        return text(w, R.id.bubble_username) + " " + text(w, R.id.bubble_mood_text);
    }

    List<String> bubbles() {
        List<String> out = new ArrayList<>();
        // Kept in the map's own order, which the assertions rely on: bella's marker first, then
        // dora's.
        for (Marker m : this.<List<Marker>>mapState("markers")) out.add(bubble(m));
        return out;
    }

    void openMap() {
        logIn();
        main.findViewById(R.id.change_main_screen_ll).performClick();
        // A map alone is not enough: markers come after it loads, so this waits for at least one
        // bubble.
        waitFor("markers", () -> map() != null && !bubbles().isEmpty());
    }

    void search(String what) {
        ((EditText) main.findViewById(R.id.search_edittext)).setText(what);
        main.findViewById(R.id.find_my_loc).performClick();
    }

    @Test
    public void gridShowsNearUsersAndRefreshes() {
        logIn();
        // Only bella at start: anna is not listed herself, and bella is 3.3 km away.
        assertEquals(Arrays.asList("bella feeling Naughty 3.3 Km"), tiles());

        int carla = phone.signUp("carla");
        // Signed up with no verificationnum and no profile PUT, at the phone's position; the wait
        // below expects 2 tiles, not 3.
        int dora = phone.api("UsersLolas/signup", 0, "username", "dora", "password", "secret1", "email", "dora@mail.example",
                "lastlocation", Phone.LAT + "," + Phone.LNG).getAsJsonObject().get("userid").getAsInt();   // no profile yet: not shown
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout_grid);
        // The listener is taken from the layout's private field so the refresh runs as a pull
        // would, without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        waitFor("carla's tile", () -> tiles().size() == 2);
        // carla sits at the phone's exact fix, so she shows 0.0 Km and comes before bella at 3.3
        // km.
        assertEquals("carla feeling Friendly 0.0 Km", tiles().get(0));
        assertFalse(swipe.isRefreshing());

        // nobody left near: all three hide from the map
        moveOnServer(bella, 0, 0);
        moveOnServer(carla, 0, 0);
        moveOnServer(dora, 0, 0);
        pull.onRefresh();
        // An empty answer brings the toast, and the spinner must still stop.
        waitFor("nobody", () -> "No users were found. Try to refresh the screen.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void mapShowsMoodMarkersLoadsWhatAPanShowsAndOpensProfiles() {
        logIn();
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.findViewById(R.id.swipe_layout_grid), "mListener");
        main.findViewById(R.id.change_main_screen_ll).performClick();
        // The grid refresh and the map load answer in overlap; the second of pumping afterwards
        // lets any late answer land, and bella must still appear once.
        pull.onRefresh();   // the grid under the map answers while the map loads: no user twice
        waitFor("markers", () -> map() != null && !bubbles().isEmpty());
        phone.waitFor(() -> false, 1000);
        assertEquals(Arrays.asList("bella feeling Naughty"), bubbles());

        phone.signUp("dora");
        // The pan calls the app's camera listeners and should load dora, who signed up after the
        // first load.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Phone.LAT + 0.01, Phone.LNG), 12));
        waitFor("dora's marker", () -> bubbles().size() == 2);
        phone.waitFor(() -> false, 500);
        assertEquals(Arrays.asList("bella feeling Naughty", "dora feeling Friendly"), bubbles());

        Marker hers = this.<List<Marker>>mapState("markers").get(0);
        // Listeners are called straight from the map's fields, as the map would call them on a
        // tap.
        this.<GoogleMap.OnMarkerClickListener>mapState("onMarkerClickListener").onMarkerClick(hers);
        assertTrue(hers.isInfoWindowShown());
        this.<GoogleMap.OnInfoWindowClickListener>mapState("onInfoWindowClickListener").onInfoWindowClick(hers);
        ProfileActivity profile = phone.waitForActivity(ProfileActivity.class);
        // The profile intent carries the tapped marker's user id as a string extra.
        assertEquals(String.valueOf(bella), profile.getIntent().getStringExtra("fenlavel.lola.gr.userid"));
    }

    /** Taps the button with this text on the dialog on top. */
    void tap(String text) {
        // Finds the view with that text in the latest dialog's decor view and clicks it.
        UpgradeActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void theGridComesBackOverMapAndListsAndTheMapNeedsLocationAccess() {
        openMap();
        for (int i = 0; i < 3; i++) {   // her messages over the map, opened again and again
            main.navigateByPosition(4);
            phone.pump();
        }
        main.navigateByPosition(3);
        // Position 3 brings the grid back, leaving the fragment container empty however often
        // position 4 was opened.
        assertNull(main.getFragmentManager().findFragmentById(R.id.fragmentsContainer));

        // she has taken back the location access, denies it when the map asks, and leaves
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main.findViewById(R.id.change_main_screen_ll).performClick();
        // With access denied, the map switch first shows a dialog; Accept leads on to the system
        // permission request.
        tap("Accept");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric records the request but does not answer it, so the result is delivered by
        // hand with a single DENIED entry.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        tap("Exit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchByUsernameNeedsThreeLettersAndListsOrSaysNothing() {
        openMap();
        // Four characters with the spaces, but the toast still comes, so the spaces do not count
        // toward the three.
        search(" be ");
        assertEquals("Type at least 3 characters to search for a username", ShadowToast.getTextOfLatestToast());

        search("zzz");
        TextView nothing = (TextView) main.findViewById(R.id.platanas_message);
        waitFor("nothing found", () -> nothing.getVisibility() == View.VISIBLE);
        assertFalse(nothing.getText().toString().trim().isEmpty());

        search("bel");
        ListView list = (ListView) main.findViewById(R.id.list);
        // "bel" matches bella only, so exactly one row is expected.
        waitFor("a result list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        assertEquals("bella", text(list.getChildAt(0), R.id.user_found_username));
        // The click goes to the row's list_item child, not to the row itself.
        list.getChildAt(0).findViewById(R.id.list_item).performClick();
        assertEquals(String.valueOf(bella), phone.waitForActivity(ProfileActivity.class).getIntent().getStringExtra("fenlavel.lola.gr.userid"));
    }

    @Test
    public void searchByPlaceMovesTheMapThereAndLoadsItsUsers() {
        openMap();
        int carla = phone.signUp("carla");
        // carla is moved to Thessaloniki, so her marker can only come from a search that moves the
        // map there.
        moveOnServer(carla, SKG_LAT, SKG_LNG);
        main.findViewById(R.id.search_by_image).performClick();
        search("Atlantis");
        assertEquals("We didn't find the place you are looking for.. Try again!", ShadowToast.getTextOfLatestToast());

        search("Thessaloniki");
        waitFor("carla's marker", () -> bubbles().contains("carla feeling Friendly"));
        CameraPosition camera = mapState("camera");
        // The camera centers on the geocoded point itself.
        assertEquals(SKG_LAT, camera.target.latitude, 1e-9);
        assertEquals(SKG_LNG, camera.target.longitude, 1e-9);
    }

    @Test
    public void herProfilesLocationRowShowsHerOnTheMap() {
        logIn();
        grid().getChildAt(0).performClick();
        ProfileActivity profile = phone.waitForActivity(ProfileActivity.class);
        // The profile must finish loading before its location row is tapped.
        waitFor("her profile", () -> text(profile.getWindow().getDecorView(), R.id.location_text).equals("at Athens, Greece"));
        profile.findViewById(R.id.l_location).performClick();
        waitFor("her bubble open", () -> map() != null && mapState("infoWindowMarker") != null);
        assertEquals("bella feeling Naughty", bubble(mapState("infoWindowMarker")));
        CameraPosition camera = mapState("camera");
        // Centered on bella's server position, 0.03 degrees north of the phone.
        assertEquals(Phone.LAT + 0.03, camera.target.latitude, 1e-9);
        assertEquals(Phone.LNG, camera.target.longitude, 1e-9);

        // panned elsewhere, the map stays there when the screen comes back
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(SKG_LAT, SKG_LNG), 12));
        // Position 5 opens settings; finishing it resumes MainActivity, whose map must keep the
        // panned camera rather than center on her again.
        main.navigateByPosition(5);
        phone.waitForActivity(SettingsActivity.class).finish();
        waitFor("back on the map", () -> phone.top() == main);
        phone.waitFor(() -> false, 1000);
        assertEquals(SKG_LAT, this.<CameraPosition>mapState("camera").target.latitude, 1e-9);
    }

    @Test
    public void sharesMyLocationAtStartAndResumeUnlessHidden() {
        // Zeroing her server position first shows that the check below comes from the app's share
        // at login.
        moveOnServer(anna, 0, 0);
        logIn();
        waitFor("shared at start", () -> onServer(anna).getAsJsonObject("lastlocation").get("lat").getAsDouble() == Phone.LAT);
        assertEquals("Athens", onServer(anna).get("locationname").getAsString());
        // The drawer header shows the locality that Places gives for the fix.
        assertEquals("Athens", ((TextView) ReflectionHelpers.getField(main, "headerLocation")).getText().toString());

        movePhone(SKG_LAT, SKG_LNG);
        main.navigateByPosition(5);
        phone.waitForActivity(SettingsActivity.class).finish();
        // The resume after settings shares the new fix, which Places names Thessaloniki.
        waitFor("shared at resume", () -> "Thessaloniki".equals(onServer(anna).get("locationname").getAsString()));
        assertEquals(SKG_LNG, onServer(anna).getAsJsonObject("lastlocation").get("lng").getAsDouble(), 1e-9);

        // the GPS has no fix: a resume shares no position
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        main.navigateByPosition(5);
        phone.waitForActivity(SettingsActivity.class).finish();
        phone.waitFor(() -> false, 1000);
        // Still Thessaloniki's latitude: with no fix, nothing was shared.
        assertEquals(SKG_LAT, onServer(anna).getAsJsonObject("lastlocation").get("lat").getAsDouble(), 1e-9);

        // hidden from the map: a resume shares nothing
        phone.app.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE).edit().putBoolean("Show_on_map", false).apply();
        // A fresh fix in Athens means any share would change the name back, so the unchanged name
        // proves nothing was sent.
        movePhone(Phone.LAT, Phone.LNG);
        main.navigateByPosition(5);
        phone.waitForActivity(SettingsActivity.class).finish();
        phone.waitFor(() -> false, 1000);
        assertEquals("Thessaloniki", onServer(anna).get("locationname").getAsString());
    }
}
