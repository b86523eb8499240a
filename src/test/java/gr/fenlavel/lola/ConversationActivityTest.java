/*
 * Drives ConversationActivity under Robolectric against the Phone harness, with the server,
 * Bella's push queue and the media host checked from outside the app. setUp signs up Bella and
 * Anna, gives Bella a device token, gives Anna her purchases and has Bella send "hi", so every
 * chat opens with at least one message. Each test calls open() to reach the chat through login and
 * the messages list, acts on the screen, then reads the outcome back through phone.api,
 * pushedToBella or onServer. Results come in later, so checks go through waitFor, which gives each
 * condition up to 20000 ms.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gr.fenlavel.lola.Adapters.ConversationAdapter;
import gr.fenlavel.lola.Singletons.IASingleton;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat through the real screen, from the app's start: Anna logs in on this phone and taps
 * Bella's row in her messages list. Bella's phone is played over the API and her push queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private Phone phone;
    /**
     * User ids returned by signUp, and hi, the msgid of Bella's opening message.
     */
    private int anna, bella, hi;
    /**
     * Every push read so far from Bella's queue; pushedToBella adds each batch it reads, so a push
     * seen by an earlier call still counts in later ones.
     */
    private final List<JsonObject> bellasPushes = new ArrayList<>();
    private ConversationActivity conv;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        bella = phone.signUp("bella");
        anna = phone.signUp("anna");
        // Bella gets an Android version and a device row whose token "bellaphone" is the queue
        // name pushedToBella reads.
        phone.api("UsersLolas/" + bella, 0, "androidVersion", "35");
        phone.api("Userdevices", 0, "userid", bella, "devicetoken", "bellaphone");
        // Anna has no voice or flash pack, only the welcome gifts of 5 voice messages and 5 flash photos; and video calls
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.voice.five", "status", "gift", "transactionid", "g1", "timesused", 0);
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.sneaks.five", "status", "gift", "transactionid", "g2");
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.videocall", "status", "active", "transactionid", "p1");
        // Sent before open(), so the chat is never empty and open() can wait for getCount() > 0.
        hi = say(0, "hi", 0);
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }


    /** Bella sends Anna a message; its id. */
    private int say(int type, String body, int duration) {
        // replyid 0 and isread 0 make a plain unread message; the msgid is read from the created
        // row the server returns.
        return phone.api("Messages", 0, "fromuserid", bella, "touserid", anna, "type", type, "body", body,
                "duration", duration, "replyid", 0, "isread", 0).getAsJsonObject().get("msgid").getAsInt();
    }


    private void waitFor(String what, BooleanSupplier condition) {
        // The description names the awaited state in the failure message when 20000 ms pass
        // without it.
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    /** Opens the app, logs Anna in and taps Bella's row in her messages list. */
    private void open() {
        phone.logIn("anna").navigateByPosition(4);
        // The fragment's list may not exist yet, hence the null check before counting its rows.
        waitFor("messages list", () -> rows() != null && rows().getChildCount() > 0);
        // Row 0 is Bella's, the only user who has written to Anna in setUp.
        rows().getChildAt(0).performClick();
        conv = phone.waitForActivity(ConversationActivity.class);
        // The subtitle is set only once Bella's profile has loaded, so both the messages and the
        // header are ready.
        waitFor("chat and Bella loaded", () -> chat().getCount() > 0 && conv.getSupportActionBar().getSubtitle() != null);
    }

    private ListView rows() {
        return (ListView) phone.top().findViewById(R.id.fragment_listview);
    }

    private ListView chat() {
        return (ListView) conv.findViewById(R.id.conversation_listview);
    }

    /**
     * Adapter item ids are msgids; a linear scan gives the position, or -1 when the message is not
     * in the chat.
     */
    private int position(int msgid) {
        for (int i = 0; i < chat().getCount(); i++) {
            if (chat().getItemIdAtPosition(i) == msgid) return i;
        }
        return -1;
    }

    private boolean shown(int msgid) {
        return position(msgid) >= 0;
    }

    private View row(int msgid) {
        // getChildAt holds only laid-out rows, so the adapter position is shifted by the first
        // visible one: position 7 with first visible 5 gives child 2. An off-screen message yields
        // null.
        return chat().getChildAt(position(msgid) - chat().getFirstVisiblePosition());
    }

    private void tap(int id) {
        conv.findViewById(id).performClick();
    }

    private boolean pushedToBella(String action) {
        // Reads Bella's queue at gcmBase plus her token; any failure is rethrown unchecked so the
        // method can run inside waitFor's lambda.
        try (InputStreamReader in = new InputStreamReader(new URL(phone.server.gcmBase() + "bellaphone").openStream(), "UTF-8")) {
            for (JsonElement p : JsonParser.parseReader(in).getAsJsonArray()) bellasPushes.add(p.getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (JsonObject p : bellasPushes) {
            if (p.get("action").getAsString().equals(action)) return true;
        }
        return false;
    }

    private JsonObject bellasLatest() {
        // Element 0 of Bella's latest chats is her chat with Anna, the only one she has here.
        return phone.api("Messages/latestChats", bella).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** Bella's phone got the push and her messages list shows Anna's message of this type; it is in the chat. */
    private JsonObject bellaGot(int type) {
        // Three steps in order: the push reached Bella, the server's list has the new type, and
        // the same msgid shows in Anna's open chat.
        waitFor("push to Bella", () -> pushedToBella("message"));
        waitFor("Bella's messages list", () -> bellasLatest().get("type").getAsInt() == type);
        JsonObject latest = bellasLatest();
        waitFor("shown in the chat", () -> shown(latest.get("msgid").getAsInt()));
        return latest;
    }

    /** The message as the server keeps it for Anna; null if she deleted it. */
    private JsonObject annasCopy(int msgid) {
        // A limit of 500 covers every message these tests create (at most 57), so a missing msgid
        // means it was deleted.
        for (JsonElement m : phone.api("Messages/getOlder", anna, "withUserId", String.valueOf(bella), "limit", "500").getAsJsonArray()) {
            if (m.getAsJsonObject().get("msgid").getAsInt() == msgid) return m.getAsJsonObject();
        }
        return null;
    }

    private boolean onServer(String file) throws Exception {
        // Only a 200 answer counts as the file being stored on the media host.
        return ((HttpURLConnection) new URL(phone.server.mediaBase() + file).openConnection()).getResponseCode() == 200;
    }

    private static int left(HashMap<String, Integer> counts) {
        // Adds the counts of all entries: {a=3, b=2} gives 5 uses left.
        int n = 0;
        for (int c : counts.values()) n += c;
        return n;
    }

    /** Taps a photo button, picks "Select from gallery" and plays the gallery and the crop screen. */
    private void sendPhoto(int button) throws Exception {
        tap(button);
        // Item 1 of the photo source dialog is "Select from gallery".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = new File(phone.app.getCacheDir(), "gallery.jpg");
        // The gallery photo is the media host's defaultAvatar.jpeg, copied into the app's cache.
        try (InputStream in = new URL(phone.server.mediaBase() + "defaultAvatar.jpeg").openStream()) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent pick = shadowOf(phone.app).getNextStartedActivity();
        // The first activity started after the choice must be the content picker.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(conv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen is never run; the test writes the photo to the crop intent's "output"
        // Uri and returns that Uri as its result.
        Intent crop = shadowOf(phone.app).getNextStartedActivity();
        Uri out = crop.getParcelableExtra("output");
        Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(conv).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", out));
    }

    @Test
    public void openingTheChatFromTheListMarksItRead() {
        open();
        assertTrue(shown(hi));
        // Opening the chat marks Anna's copy of hi read, which the server reports as isread 1.
        waitFor("read", () -> annasCopy(hi).get("isread").getAsInt() == 1);
    }

    @Test
    public void sendsATextAndGetsTheAnswer() {
        open();
        ((EditText) conv.findViewById(R.id.conversation_edittext)).setText("hello");
        tap(R.id.conversation_send);
        assertEquals("hello", bellaGot(0).get("text").getAsString());
        // The input box is cleared once the text is sent.
        assertEquals("", ((EditText) conv.findViewById(R.id.conversation_edittext)).getText().toString());
        int answer = say(0, "hey you", 0);
        // Bella's reply must appear in the chat that is already open, without reopening it.
        waitFor("Bella's answer pushed into the open chat", () -> shown(answer));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        open();
        ((EditText) conv.findViewById(R.id.conversation_edittext)).setText("  ");
        tap(R.id.conversation_send);
        // The condition is never true, so this simply gives the app 1500 ms to send anything it
        // would have sent.
        phone.waitFor(() -> false, 1500);
        assertFalse(pushedToBella("message"));
        // Bella's newest chat message is still hi, so nothing reached the server.
        assertEquals(hi, bellasLatest().get("msgid").getAsInt());
    }

    @Test
    public void sendsAPhoto() throws Exception {
        open();
        sendPhoto(R.id.conversation_photo);
        String file = bellaGot(4).get("text").getAsString();
        // The uploaded file name begins with "anna_" and the media host serves it.
        assertTrue(file.startsWith("anna_") && onServer(file));
    }

    @Test
    public void sendsAFlashPhotoFromTheGiftCount() throws Exception {
        open();
        // Five flash uses come from the gift in setUp; one send leaves four.
        assertEquals(5, left(IASingleton.getInstance(phone.app).getFlash()));
        sendPhoto(R.id.conversation_flash);
        assertTrue(onServer(bellaGot(7).get("text").getAsString()));
        assertEquals(4, left(IASingleton.getInstance(phone.app).getFlash()));
    }

    @Test
    public void sendsAVoiceMessage() throws Exception {
        open();
        // The first tap starts recording and the second stops it and sends the file.
        tap(R.id.conversation_voice);
        tap(R.id.conversation_voice);
        String file = bellaGot(6).get("text").getAsString();
        assertTrue(file.endsWith(".3gp") && onServer(file));
    }

    @Test
    public void aVoiceMessageThatCannotBeDownloadedStillShows() {
        int voice = say(6, "voice.3gp", 3);
        // Port 1 on the loopback address is not reachable; the property is set before open() so
        // the chat uses that media host.
        System.setProperty("lola.media", "http://127.0.0.1:1/");   // the phone cannot reach the media host
        open();
        waitFor("shown", () -> shown(voice));
        // The download gets 2000 ms to fail; the chat must still be open afterwards.
        phone.waitFor(() -> false, 2000);   // its download fails
        assertFalse(conv.isFinishing());
    }

    /** Anna's voice gift as the server keeps it. */
    private JsonObject voiceGift() {
        // The first entry of the result is taken as Anna's voice gift, the one with timesused.
        return phone.api("LolaPurchases/getByImeiAndUserId?userid=" + anna, 0).getAsJsonObject()
                .getAsJsonArray("result").get(0).getAsJsonObject();
    }

    /** Records and sends a voice message, and waits until the chat shows it. */
    private void sendVoice() {
        int before = chat().getCount();
        tap(R.id.conversation_voice);
        tap(R.id.conversation_voice);
        // One more row in the chat means the voice message was added.
        waitFor("voice message shown", () -> chat().getCount() == before + 1);
    }

    @Test
    public void voiceMessagesStopWhenTheGiftIsUsedUp() {
        open();
        assertEquals(5, left(IASingleton.getInstance(phone.app).getVoice()));
        sendVoice();
        sendVoice();
        // Each send is counted on the server's gift row.
        waitFor("two used", () -> voiceGift().get("timesused").getAsInt() == 2);
        // she leaves the app and logs in again: the rest of the gift is left
        for (ActivityController<? extends Activity> c : phone.activities) c.get().finish();
        waitFor("closed", () -> phone.activities.isEmpty());
        open();
        assertEquals(3, left(IASingleton.getInstance(phone.app).getVoice()));
        for (int i = 0; i < 3; i++) sendVoice();
        // After three more sends all five uses are spent, so the gift is marked consumed and
        // timesused reaches 5.
        waitFor("gift consumed", () -> voiceGift().get("status").getAsString().equals("consumed"));
        waitFor("last use counted on the gift", () -> voiceGift().get("timesused").getAsInt() == 5);
        // With no uses left, tapping the voice button shows an offer dialog whose title mentions
        // Voice instead of recording.
        tap(R.id.conversation_voice);
        TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && offer.getText().toString().contains("Voice"));
    }

    @Test
    public void sendsTheLocation() {
        open();
        tap(R.id.conversation_location);
        // The location message body is the phone's latitude and longitude joined by a comma.
        assertEquals(Phone.LAT + "," + Phone.LNG, bellaGot(3).get("text").getAsString());
    }

    @Test
    public void acceptsAndRejectsInvitations() {
        // Invitation bodies are plus-separated fields: a date and time, a place and a title.
        int coffee = say(1, "1/1/2030 20:00+Cafe+Coffee", 0);
        int drinks = say(1, "2/1/2030 21:00+Bar+Drinks", 0);
        open();
        // Waiting for the later invitation makes sure both rows have arrived.
        waitFor("invitations", () -> shown(drinks));
        row(coffee).findViewById(R.id.accept_button).performClick();
        JsonObject reply = bellaGot(2);
        assertEquals("accepted", reply.get("text").getAsString());
        // The reply's replyid on the server points back to the accepted invitation.
        assertEquals(coffee, annasCopy(reply.get("msgid").getAsInt()).get("replyid").getAsInt());
        row(drinks).findViewById(R.id.reject_button).performClick();
        waitFor("rejected", () -> bellasLatest().get("text").getAsString().equals("rejected"));
        // left and opened again, both show as answered
        conv.finish();
        waitFor("back on the list", () -> rows() != null && rows().getChildCount() > 0);
        rows().getChildAt(0).performClick();
        conv = phone.waitForActivity(ConversationActivity.class);
        waitFor("invitations again", () -> shown(coffee) && shown(drinks));
        for (int invitation : new int[] {coffee, drinks}) {
            // A new row is built with no view to reuse, so its state comes from the message alone
            // and not from a recycled row.
            View shownRow = chat().getAdapter().getView(position(invitation), null, chat());
            // A hidden before_reply_layout means the invitation shows as answered.
            assertEquals(View.GONE, shownRow.findViewById(R.id.before_reply_layout).getVisibility());
        }
    }

    @Test
    public void loadsOlderMessagesOnScrollUp() {
        // 55 more messages plus hi make 56, so hi sits on an older page.
        for (int i = 1; i <= 55; i++) say(0, "m" + i, 0);
        open();
        // Scrolling to the top triggers loading of the older page; afterwards all 56 are shown
        // with hi first.
        chat().setSelection(0);
        waitFor("older page", () -> chat().getCount() == 56 && chat().getItemIdAtPosition(0) == hi);
    }

    @Test
    public void deletesOneMessage() {
        open();
        // The long-click listener is called directly with hi's row, position and id, which opens
        // the delete confirmation.
        chat().getOnItemLongClickListener().onItemLongClick(chat(), row(hi), position(hi), hi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> !shown(hi));
        // After confirming, the server no longer returns hi in Anna's messages.
        assertEquals(null, annasCopy(hi));
    }

    @Test
    public void showsAFlashPhotoOnce() {
        int snap = say(7, "defaultAvatar.jpeg", 1);
        open();
        // The adapter exposes the flash photo only after its image has loaded.
        waitFor("snap loaded", () -> ((ConversationAdapter) chat().getAdapter()).getIfLoaded(snap) != null);
        // Tapping the flash photo shows it full screen; afterwards the view hides, the row leaves
        // the chat and touserhas drops to 0 on the server.
        chat().performItemClick(row(snap), position(snap), snap);
        View full = conv.findViewById(R.id.conversation_full_layout);
        assertEquals(View.VISIBLE, full.getVisibility());
        waitFor("gone", () -> full.getVisibility() == View.GONE && !shown(snap));
        waitFor("seen", () -> annasCopy(snap).get("touserhas").getAsInt() == 0);
    }

    @Test
    public void aFlashPhotoThatFailsToLoadDoesNotStopTheNext() {
        // The first flash photo points at a file the media host lacks; after 1000 ms the next one
        // must still load.
        say(7, "missing.jpeg", 1);
        open();
        phone.waitFor(() -> false, 1000);
        int snap = say(7, "defaultAvatar.jpeg", 1);
        waitFor("next snap loaded", () -> ((ConversationAdapter) chat().getAdapter()).getIfLoaded(snap) != null);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void eachSharedLocationShowsOneMapInItsOwnRow() {
        int here = say(3, "37.9,23.7", 0), there = say(3, "38.2,21.7", 0);
        open();
        // A further message makes the list redraw the location rows, and the extra 500 ms lets
        // that finish.
        int more = say(0, "more", 0);
        waitFor("both shown, then redrawn", () -> shown(here) && shown(there) && shown(more));
        phone.waitFor(() -> false, 500);
        for (int location : new int[] {here, there}) {
            ViewGroup maps = (ViewGroup) row(location).findViewById(R.id.map_item);
            // Each map container holds exactly one child, which itself holds exactly one view,
            // even after the redraw.
            assertEquals(1, maps.getChildCount());
            assertEquals(1, ((ViewGroup) maps.getChildAt(0)).getChildCount());
        }
    }

    @Test
    public void startsAVideoCall() {
        open();
        tap(R.id.conversation_video);
        VideocallActivity call = phone.waitForActivity(VideocallActivity.class);
        // The call screen gets Bella as the called user and Anna as the caller, ids as strings.
        assertEquals(String.valueOf(bella), call.getIntent().getStringExtra("called"));
        assertEquals(String.valueOf(anna), call.getIntent().getStringExtra("caller"));
        assertEquals("bella", call.getIntent().getStringExtra("calledUsername"));
        // Bella's phone is told of the call through a liveCall push.
        waitFor("call pushed to Bella", () -> pushedToBella("liveCall"));
    }
}
