/*
 * Drives another user's profile screen end to end: each test builds a fresh Phone with Bella and
 * Anna signed up and Bella's device registered as bellaphone, logs Anna in, taps a grid tile and
 * waits until the profile shows a username. The tests then act on the screen through the small
 * helpers below and check three things: what the screen shows, the server's tables read by
 * reflection, and the pushes queued for Bella. Helpers that wait poll through Phone.waitFor, so
 * network answers arriving on later turns are seen before anything is asserted.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.LolaServer;

/**
 * Another user's profile through the real screen, from the app's start: Anna logs in on this phone and
 * taps a tile of the grid. The other users are played over the API and their push queues.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * A new Phone is made for each test and shut down after it; anna and bella hold the ids signUp
     * returned.
     */
    private Phone phone;
    private int anna, bella;
    private ProfileActivity profile;

    @Before
    public void setUp() {
        phone = new Phone();
        bella = phone.signUp("bella");
        anna = phone.signUp("anna");
        // Registering the token bellaphone for Bella is what lets bellasPushes read her queue by
        // that name.
        phone.api("Userdevices", 0, "userid", bella, "devicetoken", "bellaphone");
    }

    @After
    public void tearDown() {
        // JUnit runs this after failed tests as well as passing ones.
        phone.shutDown();
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // Up to 20 seconds of polling; the description becomes the failure message when the
        // condition never holds.
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    /** Waits for this toast, then forgets the toasts shown so far. */
    private void toast(String text) {
        // Only the latest toast is compared. The reset then clears it, so a later wait for the
        // same text needs a new toast: the favourites loop waits for "Added to Favorites!" twice.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private ViewGroup grid() {
        // Looked up on whichever activity is on top, so this is null while a screen without the
        // grid is showing; tile guards against that.
        return (ViewGroup) phone.top().findViewById(R.id.grid_view);
    }

    /** The grid's tile of this user. */
    private View tile(String name) {
        // The grid and its tiles can appear after later turns, so this waits for both before
        // returning the tile.
        waitFor("tile " + name, () -> grid() != null && tileOrNull(name) != null);
        return tileOrNull(name);
    }

    private View tileOrNull(String name) {
        // Scans only the grid's current children and matches the username text exactly; a child
        // without a tile_username view is skipped.
        for (int i = 0; i < grid().getChildCount(); i++) {
            TextView t = (TextView) grid().getChildAt(i).findViewById(R.id.tile_username);
            if (t != null && name.equals(t.getText().toString())) return grid().getChildAt(i);
        }
        return null;
    }

    /** Logs Anna in and taps the tile of this user; her profile loaded. */
    private void open(String name) {
        phone.logIn("anna");
        tile(name).performClick();
        // Waits for the activity, then treats a non-empty username as the sign that the profile's
        // data has arrived.
        profile = phone.waitForActivity(ProfileActivity.class);
        waitFor("profile loaded", () -> text(R.id.main_username_text).length() > 0);
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        profile.findViewById(id).performClick();
    }

    /** Taps a button of the dialog the screen shows now. */
    private void answer(int button) {
        // Always the most recently shown dialog, so after a chain of dialogs this taps the newest
        // one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    /** What the server keeps in this table (favorites, blocks, reports, verifications). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> stored(String table) throws Exception {
        // The table argument must be the exact name of a private field of LolaServer.
        Field f = LolaServer.class.getDeclaredField(table);
        f.setAccessible(true);
        // The list is copied while the server object's monitor is held, so callers iterate a
        // snapshot rather than the live list.
        synchronized (phone.server) {
            return new java.util.ArrayList<>((List<Map<String, Object>>) f.get(phone.server));
        }
    }

    private boolean has(String table, String key, Object value) throws Exception {
        for (Map<String, Object> rec : stored(table)) {
            // Only Anna's records count. Both sides are compared as strings because stored values
            // may be numbers or text: has("verifications", "havemet", 1) matches a stored 1 or
            // "1".
            if (String.valueOf(rec.get("fromuserid")).equals(String.valueOf(anna)) && String.valueOf(rec.get(key)).equals(String.valueOf(value))) return true;
        }
        return false;
    }

    /** The pushes queued for Bella's phone since the last look. */
    private String bellasPushes() throws Exception {
        // Reads Bella's queue over HTTP, then reserialises it as compact JSON so callers can match
        // fragments such as "action":"block" without any whitespace.
        try (InputStreamReader in = new InputStreamReader(new URL(phone.server.gcmBase() + "bellaphone").openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).toString();
        }
    }

    @Test
    public void opensAProfileWithPhotosDetailsLastSeenAndDistanceButNotOneOfWhoBlockedMe() {
        int carla = phone.signUp("carla");
        // Carla blocks Anna, so at the end of this test Carla's profile must refuse to stay open
        // for Anna.
        phone.api("BlockedUsers", carla, "fromuserid", carla, "touserid", anna);
        phone.api("UsersLolas/" + bella, 0, "aboutuser", "I like long walks by the sea", "picturepath", "bella_prof.jpg");
        phone.api("UsersLolas/login", 0, "inputusername", "bella", "inputpassword", "secret1", "androidVersion", "30");
        // Bella logs in and reports a position 0.01 degrees of latitude north of Phone's, which is
        // about 0.01 × 111 km ≈ 1.11 km and is shown as "1.1 Km".
        phone.api("UsersLolas/updateLocation", bella, "latitude", String.valueOf(Phone.LAT + 0.01), "longitude", String.valueOf(Phone.LNG), "locationame", "Athens");
        open("bella");
        assertEquals("bella", text(R.id.main_username_text));
        // The expected age is the number of whole years since the expected birth date, worked out
        // the same way here so the check holds on any day the test runs.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 5, 5), LocalDate.now()).getYears()), text(R.id.age_text));
        assertEquals("1.70 m", text(R.id.height_text));
        assertEquals("Slim", text(R.id.shape_text));
        assertEquals("Feeling Friendly", text(R.id.mood_text));
        assertEquals("I like long walks by the sea", text(R.id.main_aboutme));
        assertEquals("Last seen : Just now", text(R.id.lastseen_tv));
        assertEquals("1.1 Km", text(R.id.km_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.online_iv).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.video_calls).getVisibility());
        // The pager page is given the picture path as its "url" argument.
        assertEquals("bella_prof.jpg", page().getArguments().getString("url"));

        profile.onBackPressed();
        tile("carla").performClick();
        // The tap only records an intent; phone.start launches it, so the test can check that this
        // profile finishes straight away.
        Activity hers = phone.start(shadowOf(phone.app).getNextStartedActivity());
        assertTrue(hers.isFinishing());
    }

    private Fragment page() {
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImagePagerFragment) return f;
        }
        return null;
    }

    @Test
    public void showsThePhotoAndTheAboutTextFullScreen() {
        phone.api("UsersLolas/" + bella, 0, "aboutuser", "I like long walks by the sea");
        open("bella");
        View photo = profile.findViewById(R.id.profile_full_layout);
        // Tapping the pager's page opens the full-screen photo, and tapping the photo closes it
        // again.
        page().getView().performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        assertEquals(View.GONE, photo.getVisibility());
        page().getView().performClick();
        // With the photo open, Back closes the photo first; the screen itself stays open.
        profile.onBackPressed();
        assertEquals(View.GONE, photo.getVisibility());
        assertFalse(profile.isFinishing());

        View about = profile.findViewById(R.id.profile_full_aboutme_layout);
        // Tapping the about text opens it full screen as a copy of the profile's text.
        tap(R.id.main_aboutme);
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals("I like long walks by the sea", text(R.id.profile_full_aboutme));
        about.performClick();
        assertEquals(View.GONE, about.getVisibility());
    }

    @Test
    public void favouritesAndUnfavouritesUpToFourTaps() throws Exception {
        open("bella");
        // Two rounds make four taps, alternately adding and removing Bella; the fifth tap below is
        // refused.
        for (int i = 0; i < 2; i++) {
            tap(R.id.fav_icon);
            toast("Added to Favorites!");
            assertTrue(has("favorites", "touserid", bella));
            tap(R.id.fav_icon);
            toast("Removed from Favorites!");
            assertFalse(has("favorites", "touserid", bella));
        }
        tap(R.id.fav_icon);
        // The refusal shows at once, without a wait.
        assertEquals("You favored the user too many times. Try again in a while!", ShadowToast.getTextOfLatestToast());
        // A condition that never holds turns this into a one-second pause, leaving time for any
        // stray request to reach the server before nothing stored is checked.
        phone.waitFor(() -> false, 1000);
        assertFalse(has("favorites", "touserid", bella));
    }

    @Test
    public void blocksAndReportsAndBlocks() throws Exception {
        int carla = phone.signUp("carla");
        phone.api("Userdevices", 0, "userid", carla, "devicetoken", "carlaphone");
        open("bella");
        tap(R.id.report_bt);
        assertEquals("User will be blocked. Do you also want to report user ?", title());
        // The negative button blocks without reporting.
        answer(R.id.negative_button);   // Only block
        toast("User is blocked!");
        assertEquals("Unblock user", text(R.id.report_bt));
        assertTrue(has("blocks", "touserid", bella));
        // Bella is told of the block, with Anna's id sent as a string.
        assertTrue(bellasPushes().contains("\"action\":\"block\",\"foruserid\":\"" + anna + "\""));

        profile.onBackPressed();
        tile("carla").performClick();
        profile = phone.waitForActivity(ProfileActivity.class);
        waitFor("carla loaded", () -> text(R.id.main_username_text).equals("carla"));
        tap(R.id.report_bt);
        // The positive button goes on to the report dialog, and that path blocks as well.
        answer(R.id.possitive_button);   // Report user
        assertEquals("Please select a reason ", title());
        // The first radio button is the reason stored as "1".
        answer(R.id.radiobutton1);
        Dialog report = ShadowDialog.getLatestDialog();
        EditText reason = (EditText) report.findViewById(R.id.reason_editext);
        reason.setText("a b c d e f g h i j");
        // This text is refused: a toast and a new title appear, and the same dialog stays open so
        // the reason can be edited.
        answer(R.id.possitive_button);
        toast("Please try again");
        assertEquals("Sorry you have to be more specific with your reason.Please try again", title());
        assertTrue(report.isShowing());
        reason.setText("She sends insults");
        answer(R.id.possitive_button);
        toast("User is reported and blocked!");
        assertEquals("Unblock user", text(R.id.report_bt));
        assertTrue(has("reports", "reportdesc", "She sends insults"));
        assertTrue(has("reports", "reason", "1"));
        assertTrue(has("blocks", "touserid", carla));
    }

    @Test
    public void unblocks() throws Exception {
        // A block seeded beforehand makes the button start as "Unblock user".
        phone.api("BlockedUsers", anna, "fromuserid", anna, "touserid", bella);
        open("bella");
        assertEquals("Unblock user", text(R.id.report_bt));
        tap(R.id.report_bt);
        assertEquals("Are you sure you want to unblock user?", title());
        answer(R.id.possitive_button);
        toast("User unblocked!");
        assertEquals("Block user", text(R.id.report_bt));
        assertFalse(has("blocks", "touserid", bella));
    }

    @Test
    public void aVerifiedUserVerifiesHerAfterTheFourQuestions() throws Exception {
        int carla = phone.signUp("carla");
        // Carla verifies Anna, which is what lets Anna verify others.
        phone.api("Verifiedusers", carla, "verifieduserid", anna, "fromuserid", carla);
        open("bella");
        tap(R.id.verify_icon);
        assertEquals("Is bella a female ? ", title());
        answer(R.id.possitive_button);
        assertEquals("Have you met her in person ? ", title());
        answer(R.id.possitive_button);
        assertEquals("Does she match the profile ? ", title());
        // Each answer is stored as 1 for yes and 0 for no: havemet becomes 1 and matchesprofile
        // becomes 0.
        answer(R.id.negative_button);
        assertEquals("Do you want to verify her ? ", title());
        answer(R.id.possitive_button);
        waitFor("badge", () -> text(R.id.verify_title).equals("Verified"));
        assertTrue(has("verifications", "havemet", 1));
        assertTrue(has("verifications", "matchesprofile", 0));
        // Bella's own record gains the femverified flag.
        assertTrue(phone.api("UsersLolas/getUserById", 0, "userid", bella).toString().contains("\"femverified\":1"));
    }

    @Test
    public void onlyAVerifiedUserMayVerify() throws Exception {
        open("bella");
        Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.verify_icon);
        assertEquals("Oops! Only verified users can verify other users :(", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the same object as before the tap, so no dialog was opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(stored("verifications").isEmpty());
    }

    /** Sets a date through the picker the invitation's date field opens. */
    private void pickDate(Dialog invite, LocalDate d) {
        invite.findViewById(R.id.invitation_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero and LocalDate months from one, so March (3) is passed
        // as 2.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.pump();   // the dialog's button answers through the main looper
    }

    @Test
    public void sendsAnInvitation() throws Exception {
        open("bella");
        tap(R.id.profile_invite_image);
        Dialog invite = ShadowDialog.getLatestDialog();
        // Yesterday is refused when the invitation is sent.
        pickDate(invite, LocalDate.now().minusDays(1));
        invite.findViewById(R.id.possitive_button).performClick();
        assertEquals("Not valid date/time!", ShadowToast.getTextOfLatestToast());

        LocalDate day = LocalDate.now().plusDays(3);
        pickDate(invite, day);
        invite.findViewById(R.id.invitation_hour).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 20 hours and 5 minutes are reported back as "20:05".
        clock.updateTime(20, 5);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.pump();
        assertEquals("Time choosen is 20:05", ShadowToast.getTextOfLatestToast());
        invite.findViewById(R.id.possitive_button).performClick();
        assertEquals("You haven't specified the place!", ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.inv_where_edt)).setText("Cafe");
        invite.findViewById(R.id.possitive_button).performClick();
        assertEquals("You haven't specified the purpose!", ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.inv_what_edt)).setText("Coffee");
        invite.findViewById(R.id.possitive_button).performClick();

        toast("Invitation sent!");
        ConversationActivity conv = phone.waitForActivity(ConversationActivity.class);
        // The chat is opened with Bella's id, passed as a string extra.
        assertEquals(String.valueOf(bella), conv.getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"));
        JsonElement latest = phone.api("Messages/latestChats", bella).getAsJsonArray().get(0);
        assertEquals(1, latest.getAsJsonObject().get("type").getAsInt());
        // Date, time, place and purpose are joined with '+', and the date has no zero padding: the
        // 5th of July is written "5/7/" followed by the year.
        assertEquals(day.getDayOfMonth() + "/" + day.getMonthValue() + "/" + day.getYear() + " 20:05+Cafe+Coffee",
                latest.getAsJsonObject().get("text").getAsString());
        assertTrue(bellasPushes().contains("\"action\":\"message\""));
    }

    @Test
    public void startsAChatFromTheProfile() {
        open("bella");
        tap(R.id.chat_icon);
        ConversationActivity conv = phone.waitForActivity(ConversationActivity.class);
        assertEquals(String.valueOf(bella), conv.getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"));
        assertEquals("bella", conv.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSo() {
        phone.logIn("anna");
        // No user has id 9999, so loading the profile fails and the screen reports that.
        phone.start(new Intent(phone.app, ProfileActivity.class).putExtra("fenlavel.lola.gr.userid", "9999")
                .putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", "zoe"));   // no such user on the server
        toast("Something went wrong. Please try reloading the profile.");
    }
}
