/*
 * Drives the app under Robolectric to check Anna's lists (favourites, who viewed her, messages)
 * and the notifications that other users' API calls cause. Before each test a new Phone signs up
 * three users, and each test writes its setup data straight through phone.api as Bella or Carla.
 * Anna then logs in, opens a list by its drawer position and waits on conditions, because the
 * screens fill in asynchronously. Helpers find list rows by the exact name text they show, pick
 * notifications from the shadow NotificationManager by title and fire their content intents.
 * Several tests end by checking that no open screen's saved state holds her password.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import io.realm.Realm;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My lists (favourites, who viewed me, messages) and the pushes other users cause, from the app's
 * start: Anna uses this phone; Bella and Carla act over the API.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsAndPushesTest {
    /**
     * Created in setUp and shut down in tearDown, so each test works on its own Phone.
     */
    private Phone phone;
    /**
     * User ids returned by signUp, passed to phone.api both as the acting user and as the
     * fromuserid or touserid fields.
     */
    private int anna, bella, carla;
    /**
     * Set by each test that logs in; drawerShows reads this activity's window, so it must be set
     * before that helper runs.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        phone = new Phone();
        bella = phone.signUp("bella");
        carla = phone.signUp("carla");
        anna = phone.signUp("anna");
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /**
     * Turns a false result from phone.waitFor within the 20000 limit into a failed test that
     * carries the given description.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    /**
     * Sends a text message to Anna as user from. The isread 0 field makes it unread, which the
     * badge and pink preview checks in messagesListShowsTheUnreadBadgeAndRefreshes depend on.
     */
    private void say(int from, String body) {
        phone.api("Messages", 0, "fromuserid", from, "touserid", anna, "type", 0, "body", body,
                "duration", 0, "replyid", 0, "isread", 0);
    }

    private ListView rows() {
        // Reads the list of whichever screen is on top; a screen without that view gives null,
        // which row handles.
        return (ListView) phone.top().findViewById(R.id.fragment_listview);
    }

    /** The row of the open list that shows this name. */
    private View row(String name) {
        ListView list = rows();
        // Only the rows the ListView currently has as child views are searched, so a row that is
        // not laid out is reported as absent.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        // Null, whether there is no list or no row with the name, is what the waitFor conditions
        // poll on.
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text, so "bella" does
     * not match a preview that reads "hi from bella".
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The drawer shows this text somewhere. */
    private boolean drawerShows(String text) {
        // Searches all of main's window, so a matching TextView anywhere in that screen counts,
        // not only one inside the drawer.
        return find(main.getWindow().getDecorView(), text) != null;
    }

    /** Taps the row: the profile screen starts; the screen on top once it has settled. */
    private Activity tapProfile(View row) {
        row.performClick();
        // peekNextStartedActivity reads the next started intent without taking it from the
        // shadow's queue. The check only proves the profile screen was started, not that it stayed
        // on top.
        assertEquals(ProfileActivity.class.getName(), shadowOf(phone.app).peekNextStartedActivity().getComponent().getClassName());
        // A condition that is never true, used here as a pause of about a second before the top
        // screen is read.
        phone.waitFor(() -> false, 1000);
        // In whoBlockedMeIsShutOutUntilSheUnblocks the caller expects main here instead of the
        // profile, although a ProfileActivity start was seen.
        return phone.top();
    }

    private Notification notification(String title) {
        // Returns the first posted notification whose title equals the text exactly, so "1 new
        // message" and "2 new messages" are told apart; null if none matches.
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private void tap(Notification n) throws Exception {
        // Fires the notification's PendingIntent as a tap would; a cancelled intent throws
        // PendingIntent.CanceledException out of the test.
        n.contentIntent.send();
    }

    /** The phone has its push token and has sent it to the server. */
    private void registered() {
        // The "" default keeps the condition false until a token has been stored under
        // registration_id.
        waitFor("registered for pushes", () -> !phone.app.getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE)
                .getString("registration_id", "").isEmpty());
        // A further pause of about a second after the token is stored, before the caller triggers
        // a push.
        phone.waitFor(() -> false, 1000);
    }

    /** What Android keeps of each open screen when it goes to the background: never her password. */
    private void assertNoPasswordSaved() {
        for (ActivityController<? extends Activity> c : phone.activities) {
            Bundle state = new Bundle();
            // Each live controller writes its activity's state into its own Bundle, as Android
            // does when a screen goes to the background.
            c.saveInstanceState(state);
            Parcel p = Parcel.obtain();
            state.writeToParcel(p, 0);
            // ISO-8859-1 turns each marshalled byte into one char, so no byte is lost or merged
            // while the text is searched.
            assertFalse(new String(p.marshall(), StandardCharsets.ISO_8859_1).contains("secret1"));
        }
    }

    @Test
    public void favouritesListOpensAProfile() {
        // Both favourites are written on the server before login, so the list shows them the first
        // time it loads.
        phone.api("Favorites", anna, "fromuserid", anna, "touserid", bella);
        phone.api("Favorites", anna, "fromuserid", anna, "touserid", carla);
        main = phone.logIn("anna");
        // Position 2 of the drawer is the favourites list in these tests.
        main.navigateByPosition(2);
        waitFor("Bella listed", () -> row("bella") != null);
        Activity profile = tapProfile(row("bella"));
        // The profile screen receives the tapped user's id as a string extra.
        assertEquals(String.valueOf(bella), profile.getIntent().getStringExtra("fenlavel.lola.gr.userid"));

        // she unfavourites Bella, favourites her again and is back on the list before the answer comes
        waitFor("her profile", () -> ((TextView) profile.findViewById(R.id.main_username_text)).length() > 0);
        // Bella is a favourite, so this first tap removes her.
        profile.findViewById(R.id.fav_icon).performClick();
        waitFor("removed", () -> "Removed from Favorites!".equals(ShadowToast.getTextOfLatestToast()));
        profile.findViewById(R.id.fav_icon).performClick();
        // Taking the second tap's service intent from the shadow queue keeps it from running. The
        // list can then be checked while the server still lacks the favourite.
        Intent request = shadowOf(phone.app).getNextStartedService();   // a slow network: it leaves once she is back
        profile.onBackPressed();
        // When she comes back the list reloads without Bella, because the re-add has not reached
        // the server.
        waitFor("back on the list", () -> phone.top() == main && row("bella") == null);
        // Replays the held request, so the favourite now lands on the server.
        phone.app.startService(request);
        waitFor("favoured", () -> phone.api("Favorites/getFavoritedUsers?userId=" + anna, 0).toString().contains("bella"));
        phone.waitFor(() -> false, 1000);
        // After the delayed request lands, the open list still has a single row.
        assertEquals(1, rows().getChildCount());
        assertNoPasswordSaved();
    }

    @Test
    public void whoViewedMeAsksAnUnpaidUserToUpgrade() {
        // No purchase is recorded for Anna in this test, so she counts as unpaid.
        main = phone.logIn("anna");
        // Position 1 is the who-viewed-me list; for an unpaid user it shows the upgrade offer
        // dialog.
        main.navigateByPosition(1);
        TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Get the Upgrade Package to see who viewed your profile recently!", offer.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.possitive_button).performClick();
        phone.waitForActivity(UpgradeActivity.class);
    }

    @Test
    public void whoViewedMeListsTheViewersButNotWhoBlockedMe() {
        // An active purchase record for this package, written before login, is what makes
        // isWho_viewed_inapp true once the app has loaded it.
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.who.month", "status", "active", "transactionid", "p1");
        // Bella and Carla each view Anna's profile, which is what puts them on her who-viewed-me
        // list.
        phone.api("UsersLolas/profileInfo", bella, "userid", anna);
        phone.api("UsersLolas/profileInfo", carla, "userid", anna);
        // Carla blocks Anna, so Carla must be left off the list even though she viewed the
        // profile.
        phone.api("Blockedusers", carla, "fromuserid", carla, "touserid", anna);
        main = phone.logIn("anna");
        waitFor("paid", () -> IASingleton.getInstance(phone.app).isWho_viewed_inapp());
        main.navigateByPosition(1);
        waitFor("Bella listed", () -> row("bella") != null);
        assertNull(row("carla"));
        // The row shows the view date as dd/MM/yy, and the views above were recorded today.
        String today = new java.text.SimpleDateFormat("dd/MM/yy").format(new java.util.Date());
        assertEquals(today, ((TextView) row("bella").findViewById(R.id.viewdate_tv)).getText().toString());

        int dora = phone.signUp("dora");
        // Dora's view is recorded after the list has loaded, so it only appears after a refresh.
        phone.api("UsersLolas/profileInfo", dora, "userid", anna);
        WhoFragment who = (WhoFragment) main.getFragmentManager().findFragmentByTag("who_frag");
        // Calls the fragment's refresh directly. Two rows then means Bella plus Dora, with Carla
        // still left out.
        who.onRefresh();
        waitFor("Dora listed too", () -> ((ListView) who.getView().findViewById(R.id.fragment_listview)).getChildCount() == 2);
        Activity profile = tapProfile(row("bella"));
        assertEquals(String.valueOf(bella), profile.getIntent().getStringExtra("fenlavel.lola.gr.userid"));
        assertNoPasswordSaved();
    }

    @Test
    public void messagesListShowsTheUnreadBadgeAndRefreshes() {
        say(bella, "hi from bella");
        // A type 3 message whose body is shown as a shared-location preview, not as the body text.
        phone.api("Messages", 0, "fromuserid", carla, "touserid", anna, "type", 3, "body", "37.9,23.7", "isread", 0);
        main = phone.logIn("anna");
        // Both unread messages, one from each sender, are counted in the drawer badge.
        waitFor("badge", () -> drawerShows("2 New Messages"));
        // The local Realm keeps one UsersTexted entry per sender, two here.
        waitFor("both senders stored", () -> Realm.getInstance(phone.app).where(UsersTexted.class).findAll().size() == 2);
        // Position 4 of the drawer is the messages list.
        main.navigateByPosition(4);
        waitFor("both listed", () -> row("bella") != null && row("carla") != null);
        assertTrue(drawerShows("Messages"));
        assertEquals("hi from bella", preview("bella").getText().toString());
        assertEquals("carla has shared her location", preview("carla").getText().toString());
        // Unread conversations show their preview in mood_pink; read ones show it in white.
        int pink = main.getResources().getColor(R.color.mood_pink), white = main.getResources().getColor(R.color.white);
        assertEquals(pink, preview("bella").getCurrentTextColor());
        phone.api("Messages/markConversationRead", anna, "fromuserid", bella);   // read on her other phone
        ((MessagesFragment) main.getFragmentManager().findFragmentByTag("mess_frag")).onRefresh();
        // After the refresh only Bella's conversation is read, so her preview turns white while
        // Carla's, checked next, stays pink.
        waitFor("refreshed", () -> row("bella") != null && preview("bella").getCurrentTextColor() == white);
        assertEquals(pink, preview("carla").getCurrentTextColor());
        assertNoPasswordSaved();
    }

    private TextView preview(String name) {
        // Throws a NullPointerException if the row is absent, so callers first wait for the row.
        return (TextView) row(name).findViewById(R.id.messages_preview);
    }

    @Test
    public void deletesAConversation() {
        say(bella, "hi from bella");
        say(carla, "hi from carla");
        main = phone.logIn("anna");
        main.navigateByPosition(4);
        waitFor("both listed", () -> row("bella") != null && row("carla") != null);
        // A long press opens a dialog whose positive button deletes the conversation.
        row("bella").performLongClick();
        Button delete = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.possitive_button);
        assertEquals("Delete conversation", delete.getText().toString());
        delete.performClick();
        waitFor("deleted", () -> "Conversation deleted!".equals(ShadowToast.getTextOfLatestToast()));
        // Only Bella's row goes; Carla's conversation is untouched.
        waitFor("row gone", () -> row("bella") == null && row("carla") != null);
        // The server's latest chats for Anna drop to one entry once the deleted conversation is
        // hidden there.
        waitFor("hidden on the server", () -> phone.api("Messages/latestChats", anna).getAsJsonArray().size() == 1);
    }

    @Test
    public void aMessagePushNotifiesAndOpensTheChat() throws Exception {
        main = phone.logIn("anna");
        // The token is in place before Bella writes, so the message can arrive as a push.
        registered();
        say(bella, "hi from bella");
        waitFor("notified", () -> notification("1 new message") != null);
        tap(notification("1 new message"));
        ConversationActivity conv = phone.waitForActivity(ConversationActivity.class);
        // The chat is opened with the "Gcm" action and the sender's id as a string extra.
        assertEquals("Gcm", conv.getIntent().getAction());
        assertEquals(String.valueOf(bella), conv.getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"));
    }

    @Test
    public void aMessagePushOpensTheChatFromAColdStart() throws Exception {
        // Starts the app the way the launcher does, so the login screen comes first.
        phone.launch();
        Login login = phone.waitForActivity(Login.class);
        ((EditText) login.findViewById(R.id.username_editxt)).setText("anna");
        ((EditText) login.findViewById(R.id.password_editxt)).setText("secret1");
        ((CheckBox) login.findViewById(R.id.autologin_check)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        main = phone.waitForActivity(MainActivity.class);
        registered();
        main.finish();   // she leaves the app, and its process ends
        // Waits until every screen has closed, so none is left when the push arrives.
        waitFor("closed", () -> phone.activities.isEmpty());
        // Resetting both singletons clears what the app held in memory, as if its process had
        // ended.
        IASingleton.getInstance(phone.app).resetSingleton(phone.app);
        Singleton.getInstance(phone.app).resetSingleton(phone.app);
        say(bella, "hi from bella");
        // The tap waits for both the notification and a sticky FindUserMessages event on EventBus,
        // which shows the messages were fetched.
        waitFor("notified and fetched", () -> notification("1 new message") != null
                && EventBus.getDefault().getStickyEvent(EventsProvider.FindUserMessages.class) != null);
        tap(notification("1 new message"));
        // waitForActivity(Activity.class) takes whatever screen comes up first, and the test
        // expects Splash before the chat opens.
        assertTrue(phone.waitForActivity(Activity.class) instanceof Splash);
        ConversationActivity conv = phone.waitForActivity(ConversationActivity.class);
        assertEquals("Gcm", conv.getIntent().getAction());
        assertEquals(String.valueOf(bella), conv.getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"));
    }

    @Test
    public void whoBlockedMeIsShutOutUntilSheUnblocks() throws Exception {
        phone.api("Favorites", anna, "fromuserid", anna, "touserid", bella);
        phone.api("Favorites", anna, "fromuserid", anna, "touserid", carla);
        phone.api("Blockedusers", carla, "fromuserid", carla, "touserid", anna);
        main = phone.logIn("anna");
        main.navigateByPosition(2);
        waitFor("listed", () -> row("bella") != null && row("carla") != null);
        // Carla's block was on the server before login, so her id must be in the who-blocked-me
        // list loaded at start.
        waitFor("loaded at start", () -> Singleton.getInstance(phone.app).getWhoBlockedMe().contains(String.valueOf(carla)));
        // Tapping someone who blocked her leaves main on top.
        assertSame(main, tapProfile(row("carla")));

        // Bella blocks her after start, so only a push can bring this block to the phone.
        phone.api("Blockedusers", bella, "fromuserid", bella, "touserid", anna);
        waitFor("block pushed", () -> Singleton.getInstance(phone.app).getWhoBlockedMe().contains(String.valueOf(bella)));
        assertSame(main, tapProfile(row("bella")));
        say(bella, "hi from bella");
        // A blocker's message still counts in the drawer but raises no notification.
        waitFor("her message came", () -> drawerShows("1 New Message"));
        assertNull(notification("1 new message"));

        phone.api("Blockedusers/deleteRecord", bella, "fromuserid", bella, "touserid", anna);
        waitFor("unblock pushed", () -> !Singleton.getInstance(phone.app).getWhoBlockedMe().contains(String.valueOf(bella)));
        say(bella, "hi again");
        // Either title is accepted, since the message that arrived during the block may be counted
        // together with this one.
        waitFor("notified", () -> notification("1 new message") != null || notification("2 new messages") != null);
        assertTrue(tapProfile(row("bella")) instanceof ProfileActivity);

        // Carla unblocks her while the push is lost: the list is fetched again at the next start
        phone.api("Blockedusers/deleteRecord", carla, "fromuserid", carla, "touserid", anna);
        // Requests the server's gcmBase followed by this phone's token; the stream is only opened
        // and closed, nothing is read from it.
        new URL(phone.server.gcmBase() + phone.app.getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE)
                .getString("registration_id", "")).openStream().close();
        // Finishes every open screen, so the next logIn is a fresh start that has to fetch the
        // list again.
        for (ActivityController<? extends Activity> c : phone.activities) c.get().finish();
        waitFor("closed", () -> phone.activities.isEmpty());
        main = phone.logIn("anna");
        waitFor("Carla unblocked at start", () -> !Singleton.getInstance(phone.app).getWhoBlockedMe().contains(String.valueOf(carla)));
    }

    @Test
    public void anIncomingVideoCallIsAnswered() throws Exception {
        main = phone.logIn("anna");
        registered();
        // The server's answer gives the room id that the call page must load.
        String room = phone.api("UsersLolas/notifyUserForCall", bella, "otherUserId", anna).getAsJsonObject().get("roomId").getAsString();
        waitFor("ringing", () -> notification("bella is calling you") != null);
        assertEquals("Tap to answer.", String.valueOf(notification("bella is calling you").extras.getCharSequence(Notification.EXTRA_TEXT)));
        tap(notification("bella is calling you"));
        VideocallActivity call = phone.waitForActivity(VideocallActivity.class);
        WebView page = (WebView) call.findViewById(R.id.user_webview);
        // The call page loads mediaBase plus livestream with the room id as its roomID parameter.
        assertEquals(phone.server.mediaBase() + "livestream?roomID=" + room, shadowOf(page).getLastLoadedUrl());
        assertEquals("Connecting to bella...", ((TextView) call.findViewById(R.id.video_waiting_tv)).getText().toString());
        // The last controller is the call screen, which the test pauses and resumes.
        phone.activities.get(phone.activities.size() - 1).pause().resume();   // the screen goes off and on
        // Pausing and resuming must not destroy the WebView.
        assertFalse(shadowOf(page).wasDestroyCalled());
        call.findViewById(R.id.hangup).performClick();
        // Hanging up releases the page; the condition polls the shadow's destroy flag.
        waitFor("the call page released", () -> shadowOf(page).wasDestroyCalled());
    }
}
