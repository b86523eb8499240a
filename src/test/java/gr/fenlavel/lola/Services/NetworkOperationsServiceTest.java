package gr.fenlavel.lola.Services;

import static gr.fenlavel.lola.Services.NetworkOperationsService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Phone;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Singletons.TagManagerSingleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import io.realm.Realm;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service jobs the screens start, each through its start* helper with the app context, against
 * the replacement server; the answer is the event the service posts. Anna is on this phone; Bella is
 * another user nearby, played over the API.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkOperationsServiceTest {
    private Phone phone;
    private int anna, bella;
    private String me, her;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        bella = phone.signUp("bella");
        anna = phone.signUp("anna");
        me = String.valueOf(anna);
        her = String.valueOf(bella);
        // what Splash does at the app's start: Tag Manager and the server's certificate
        TagManagerSingleton.getInstance(phone.app).resetTagManager();
        TagManagerSingleton.getInstance(phone.app);
        new Utilities(phone.app).setUpSSLConn();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        phone.shutDown();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Starts a job and waits for the service's answer of that type. */
    private <T> T job(Class<T> answer, Runnable start) {
        events.clear();
        start.run();
        assertTrue(answer.getSimpleName(), phone.waitFor(() -> first(answer) != null, 20000));
        return first(answer);
    }

    private <T> T first(Class<T> type) {
        synchronized (events) {
            for (Object e : events) {
                if (type.isInstance(e)) return type.cast(e);
            }
        }
        return null;
    }

    private void logIn() {
        assertEquals(0, job(EventsProvider.LoginSuccessEvent.class,
                () -> startUserLogin(phone.app, "anna,secret1", 0, "35")).result);
    }

    private ArrayList<Lolas> grid() {
        EventsProvider.GridUsersEvent grid = job(EventsProvider.GridUsersEvent.class,
                () -> startFindUsersForGrid(phone.app, me, Phone.LAT, Phone.LNG));
        assertEquals(0, grid.getResult());
        return grid.getGridusers();
    }

    @Test
    public void logsInAndRefusesAWrongPassword() {
        logIn();
        Lolas lola = Singleton.getInstance(phone.app).getCurrLola();
        assertEquals(me, lola.getUserid());
        assertEquals("5 May 1990", lola.getBirthday());
        assertEquals(lola.getUuid(), new Utilities(phone.app).getCurrentUserFromDB(me).getUuid());
        assertEquals(10, job(EventsProvider.LoginSuccessEvent.class,
                () -> startUserLogin(phone.app, "anna,wrong12", 0, "35")).result);
    }

    @Test
    public void signsUpAndRefusesATakenName() {
        EventsProvider.RegistrationResult done = job(EventsProvider.RegistrationResult.class,
                () -> startUserRegistration(phone.app, "carla", "secret1", "carla@mail.example", Phone.LAT + "+" + Phone.LNG));
        assertEquals(0, done.result);
        Lolas carla = Singleton.getInstance(phone.app).getCurrLola();
        JsonObject stored = phone.api("UsersLolas/getuserbyid", 0, "userid", Integer.valueOf(carla.getUserid()))
                .getAsJsonObject().getAsJsonObject("user");
        assertEquals("carla", stored.get("username").getAsString());
        assertEquals(Phone.LNG, stored.getAsJsonObject("lastlocation").get("lng").getAsDouble(), 1e-9);
        EventsProvider.RegistrationResult taken = job(EventsProvider.RegistrationResult.class,
                () -> startUserRegistration(phone.app, "bella", "secret1", "b2@mail.example", Phone.LAT + "+" + Phone.LNG));
        assertEquals(101, taken.result);
        assertTrue(taken.reason.contains("Username already exists"));
    }

    @Test
    public void findsTheCompleteProfilesNearForTheGrid() {
        phone.api("UsersLolas/signup", 0, "username", "carla", "password", "secret1", "email", "carla@mail.example",
                "lastlocation", Phone.LAT + "," + Phone.LNG);   // no profile yet
        logIn();
        ArrayList<Lolas> near = grid();
        assertEquals(1, near.size());
        assertEquals("bella", near.get(0).getUsername());
        assertEquals(Phone.LAT, near.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 5, 5), LocalDate.now()).getYears()), near.get(0).getAge());
    }

    @Test
    public void favouritesAUserAndListsTheFavourites() {
        logIn();
        assertEquals(her, job(EventsProvider.FavoriteSuccessEvent.class, () -> startFavorite(phone.app, me, her)).favorited);
        ArrayList<Lolas> favs = job(EventsProvider.FindFavoriteUsersSuccessEvent.class,
                () -> startGetFavs(phone.app, me)).getResult();
        assertEquals("bella", favs.get(0).getUsername());
        Lolas kept = new Utilities(phone.app).getFavoritesFromDB().get(0);   // the list offline
        assertEquals("bella", kept.getUsername());
        assertEquals(Phone.LNG, kept.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void blocksAUser() {
        logIn();
        EventsProvider.ReportBlockSuccessEvent done = job(EventsProvider.ReportBlockSuccessEvent.class,
                () -> startReportBlockUser(phone.app, false, "0", null, me, her));
        assertTrue(done.blockres);
        assertEquals("[" + bella + "]", phone.api("Blockedusers/getblocked", 0, "inputuserid", anna)
                .getAsJsonObject().get("blockedusers").toString());
    }

    @Test
    public void sendsAMessage() {
        logIn();
        Singleton.getInstance(phone.app).setTempMsgUser(grid().get(0));   // as the profile screen does
        EventsProvider.SendMessageEvent sent = job(EventsProvider.SendMessageEvent.class,
                () -> startSendingMessage(phone.app, me, her, "0", "hello", 0L, 0, 0));
        assertEquals(0, sent.getResult());
        JsonObject latest = phone.api("Messages/latestChats", bella).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("hello", latest.get("text").getAsString());
        assertEquals(latest.get("msgid").getAsInt(), sent.getMsg().getMessageId());
        assertEquals("bella", Realm.getInstance(phone.app).where(UsersTexted.class).equalTo("textedUserID", her)
                .findFirst().getTextedUsername());
    }

    @Test
    public void getsTheConversationsWithTheNewCount() {
        int carla = phone.signUp("carla");
        phone.api("UsersLolas/" + bella, 0, "picturepath", "bella_1_prof.jpg");
        phone.api("Messages", 0, "fromuserid", carla, "touserid", anna, "type", 0, "body", "old news", "isread", 1);
        phone.api("Messages", 0, "fromuserid", bella, "touserid", anna, "type", 0, "body", "hi", "isread", 0);
        phone.api("Messages", 0, "fromuserid", bella, "touserid", anna, "type", 3, "body", "37.9,23.7", "isread", 0);
        logIn();
        EventsProvider.FindMessagesFlat flat = job(EventsProvider.FindMessagesFlat.class,
                () -> startFindFlatMessages(phone.app, me));
        assertEquals(0, flat.getResult());
        assertEquals(1, flat.getNewMsgsNumber());
        Message latest = flat.getMessagesFlat().get(0);
        assertEquals("bella has shared her location", latest.getMessage());
        assertEquals("bella_1_thumb.jpg", latest.getProfPic());
        assertFalse(latest.isSeen());
        assertEquals("old news", flat.getMessagesFlat().get(1).getMessage());
        assertTrue(flat.getMessagesFlat().get(1).isSeen());
    }

    private String status(String transaction) {
        for (JsonElement p : phone.api("LolaPurchases/getByImeiAndUserId?userid=" + anna, 0).getAsJsonObject().getAsJsonArray("result")) {
            if (p.getAsJsonObject().get("transactionid").getAsString().equals(transaction)) return p.getAsJsonObject().get("status").getAsString();
        }
        return null;
    }

    @Test
    public void fetchesThePurchasesIntoTheFlagsAndCounts() {
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.who.month", "status", "active",
                "transactionid", "p1", "datepurch", "2020-01-01 10:00:00", "expdate", "2999-01-01 10:00:00");
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.voice.ten", "status", "active",
                "transactionid", "p2", "timesused", "3");
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.unlimited", "status", "active",
                "transactionid", "p3", "expdate", "2001-01-01 10:00:00");
        logIn();
        EventsProvider.GetInAppSuccess got = job(EventsProvider.GetInAppSuccess.class, () -> startGetInApp(phone.app, me));
        assertEquals(0, got.result);
        assertEquals(3, got.jsonresult.size());
        IASingleton ia = IASingleton.getInstance(phone.app);
        assertTrue(ia.isWho_viewed_inapp());
        assertEquals(7, ia.getSound_messages_inapp());
        assertEquals("p1", ia.getPurchases("gr.fenlavel.lola.who.month"));
        assertFalse(ia.isUnlimited_inapp());
        assertTrue(ia.isSet());
        assertTrue("the expired one consumed on the server", phone.waitFor(() -> status("p3").equals("consumed"), 10000));
    }
}
