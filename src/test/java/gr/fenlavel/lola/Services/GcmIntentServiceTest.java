package gr.fenlavel.lola.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import gr.fenlavel.lola.ConversationActivity;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.Phone;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.VideocallActivity;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pushes, as GCM hands them to this phone: Anna is logged in from the app's start, and Bella acts
 * on her own phone (over the API), so the server queues a push for Anna's device token.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Phone phone;
    private int anna, bella;
    private NotificationManager nm;

    @Before
    public void setUp() {
        phone = new Phone();
        bella = phone.signUp("bella");
        anna = phone.signUp("anna");
        nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void logIn() {
        phone.logIn("anna");
        waitFor("this phone's token on the server", () -> phone.api("UsersLolas/login", 0, "inputusername", "anna",
                "inputpassword", "secret1", "androidVersion", "35").getAsJsonObject().getAsJsonArray("devices").size() > 0);
    }

    private ArrayList<String> whoBlockedMe() {
        return Singleton.getInstance(phone.app).getWhoBlockedMe();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    /** Bella sends Anna a text; its id, once the push has made the app fetch it. */
    private int message(String text) {
        int id = phone.api("Messages", 0, "fromuserid", bella, "touserid", anna, "type", 0, "body", text, "isread", 0)
                .getAsJsonObject().get("msgid").getAsInt();
        waitFor("fetched", () -> Realm.getInstance(phone.app).where(Messages.class).equalTo("msgid", id).findFirst() != null);
        return id;
    }

    @Test
    public void aMessageIsNotifiedAndFetched() {
        logIn();
        message("hi");
        waitFor("notified", () -> shadowOf(nm).getNotification(bella) != null);
        Notification n = shadowOf(nm).getNotification(bella);
        assertEquals("1 new message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(String.valueOf(bella), tap.getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"));
    }

    @Test
    public void blockAndUnblockKeepTheWhoBlockedMeList() {
        String carla = String.valueOf(phone.signUp("carla")), her = String.valueOf(bella);
        phone.api("BlockedUsers", 0, "fromuserid", carla, "touserid", anna);
        logIn();
        waitFor("the list loaded at the start", () -> whoBlockedMe().contains(carla));
        phone.api("BlockedUsers", 0, "fromuserid", bella, "touserid", anna);
        waitFor("blocked", () -> whoBlockedMe().contains(her));
        message("you cannot see me");
        assertNull(shadowOf(nm).getNotification(bella));
        phone.api("BlockedUsers/deleterecord", 0, "fromuserid", bella, "touserid", anna);
        waitFor("unblocked", () -> whoBlockedMe().equals(Collections.singletonList(carla)));
    }

    @Test
    public void aCallIsNotified() {
        logIn();
        String room = phone.api("UsersLolas/notifyUserForCall", bella, "otherUserId", anna)
                .getAsJsonObject().get("roomId").getAsString();
        waitFor("call notified", () -> shadowOf(nm).getNotification(bella) != null);
        Notification n = shadowOf(nm).getNotification(bella);
        assertEquals("bella is calling you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to answer.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(VideocallActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(room, tap.getStringExtra("roomId"));
    }
}
