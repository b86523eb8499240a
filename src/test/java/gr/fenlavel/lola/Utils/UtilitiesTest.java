/*
 * Runs Utilities against the app's two singletons under Robolectric. arrangeInappsAfterLogin turns
 * server purchase records into flags and counts in IASingleton and returns the ids it treats as
 * spent. countAge fills Singleton's display birthday, and getLocation parses either shape of
 * location. Both singletons are reset after each test, so one test's flags and counts do not reach
 * the next.
 */
package gr.fenlavel.lola.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Granted in the shadow application before each test, so a check for this permission in
        // the code under test passes.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void reset() {
        IASingleton.getInstance(app).resetSingleton(app);
        Singleton.getInstance(app).resetSingleton(app);
    }

    /**
     * Builds one server record with the six fields the tests vary; dates here use year-month-day
     * order with a time.
     */
    private JsonObject record(String pkg, String status, String transid, String datepurch, String expdate, int timesused) {
        JsonObject o = new JsonObject();
        o.addProperty("packagename", pkg);
        o.addProperty("status", status);
        o.addProperty("transactionid", transid);
        o.addProperty("datepurch", datepurch);
        o.addProperty("expdate", expdate);
        o.addProperty("timesused", timesused);
        return o;
    }

    @Test
    public void purchasesSetFlagsAndCountsAndSpentOnesAreReturned() {
        JsonArray records = new JsonArray();
        // A live pack: its expiry lies far ahead, so its remaining count feeds the flash picture
        // total checked below.
        records.add(record("gr.fenlavel.lola.sneaks.ten", "purchased", "p1", "2017-01-01 10:00:00", "2999-01-01 10:00:00", 3));
        // Its expiry is long past, so it opens no flag; it is the one id returned as spent, and
        // its transaction id is still kept as p2.
        records.add(record("gr.fenlavel.lola.who.month", "purchased", "p2", "2017-01-01 10:00:00", "2017-02-01 10:00:00", 0));
        // Its purchase date lies in the future, yet it still sets the unlimited flag and a
        // packages_status key made of the id plus _purchased.
        records.add(record("gr.fenlavel.lola.unlimited", "purchased", "p3", "2099-01-01 10:00:00", "2100-01-01 10:00:00", 0));
        // A consumed status sets no video flag, even with an expiry still ahead.
        records.add(record("gr.fenlavel.lola.videocall", "consumed", "p4", "2099-01-01 10:00:00", "2100-01-01 10:00:00", 0));

        ArrayList<String> spent = new Utilities(app).arrangeInappsAfterLogin(records);

        IASingleton ia = IASingleton.getInstance(app);
        assertEquals(7, ia.getFlash_pics_inapp());       // 10 - 3 used
        assertTrue(ia.isUnlimited_inapp());
        assertTrue(ia.getPackages_status().containsKey("gr.fenlavel.lola.unlimited_purchased"));
        assertFalse(ia.isVideo_inapp());
        assertFalse(ia.isWho_viewed_inapp());
        // Only the expired purchase is returned; the live, future-dated and consumed records are
        // not.
        assertEquals(1, spent.size());
        assertEquals("gr.fenlavel.lola.who.month", spent.get(0));
        assertEquals("p2", ia.getPurchases("gr.fenlavel.lola.who.month"));
    }

    @Test
    public void anExpiredGiftOpensNothingButAFivePackGiftKeepsItsCount() {
        JsonArray records = new JsonArray();
        records.add(record("gr.fenlavel.lola.who.month", "gift", "g1", "2017-01-01 10:00:00", "2017-02-01 10:00:00", 0));
        // This gift's expiry is also in the past, yet it still yields a count of 5, while the
        // expired who.month gift opens nothing.
        records.add(record("gr.fenlavel.lola.voice.five", "gift", "g2", "2017-01-01 10:00:00", "2021-08-20 00:00:00", 0));

        // Neither gift comes back as spent, not even the expired one.
        assertTrue(new Utilities(app).arrangeInappsAfterLogin(records).isEmpty());

        IASingleton ia = IASingleton.getInstance(app);
        assertFalse(ia.isWho_viewed_inapp());
        assertEquals(5, ia.getSound_messages_inapp());
    }

    @Test
    public void countAgeForLoginStoresTheDisplayBirthday() {
        // The birthday arrives quoted, as in raw JSON text; for Login it is stored as day, full
        // month name, year.
        new Utilities(app).countAge("\"1990-03-15T00:00:00.000Z\"", "Login");
        assertEquals("15 March 1990", Singleton.getInstance(app).getTempDate());
    }

    @Test
    public void locationFromObjectOrQuotedPair() {
        Location a = new Utilities(app).getLocation("{\"lat\":37.98,\"lng\":23.72}");
        // The second shape is a quoted "lat,lng" string whose first number is the latitude; the
        // object shape names lat and lng.
        Location b = new Utilities(app).getLocation("\"37.98,23.72\"");
        assertEquals(23.72, a.getLongitude(), 1e-9);
        assertEquals(37.98, b.getLatitude(), 1e-9);
    }
}
