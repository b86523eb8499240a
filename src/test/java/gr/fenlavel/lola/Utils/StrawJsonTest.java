/*
 * Round-trips the purchase list through StrawJson. Each test builds one from a parsed JsonObject
 * and may change it with addNewInapptoJson, changeDateofPackage or removeInappfromStraw. It then
 * reparses getToString, so what is checked is the saved string, not the object in memory.
 */
package gr.fenlavel.lola.Utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchased packages kept in the prefs key "packages_purchased". */
@RunWith(RobolectricTestRunner.class)
public class StrawJsonTest {

    /**
     * Two entries with different package names, in this order: index 1 is the who.month entry, and
     * the dates are plain strings compared verbatim.
     */
    private static final String STORED = "{\"inapps\":["
            + "{\"packagename\":\"gr.fenlavel.lola.voice.ten\",\"date\":\"01/02/2026 10:00:00\",\"transactionid\":\"t1\"},"
            + "{\"packagename\":\"gr.fenlavel.lola.who.month\",\"date\":\"03/02/2026 11:30:00\",\"transactionid\":\"t2\"}]}";

    /**
     * Gson's JsonParser throws on malformed text and getAsJsonObject on a non-object, so a bad
     * fixture fails before StrawJson sees it.
     */
    private static StrawJson read(String json) {
        return new StrawJson(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void readsEveryStoredPackage() {
        StrawJson straw = read(STORED);
        assertEquals(2, straw.getInapps().size());
        Inapps who = straw.getInapps().get(1);
        assertEquals("gr.fenlavel.lola.who.month", who.getPackagename());
        assertEquals("03/02/2026 11:30:00", who.getDate());
        assertEquals("t2", who.getTransactionid());
    }

    @Test
    public void addedPackageIsStoredInTheSameShape() {
        StrawJson straw = read("{\"inapps\":[]}");
        straw.addNewInapptoJson("gr.fenlavel.lola.unlimited", "05/03/2026 09:15:00", "t3");
        // The saved form is read as raw JSON, so a key renamed in getToString fails here even if
        // StrawJson could still read its own output.
        JsonObject stored = JsonParser.parseString(straw.getToString()).getAsJsonObject();
        JsonObject entry = stored.getAsJsonArray("inapps").get(0).getAsJsonObject();
        assertEquals("gr.fenlavel.lola.unlimited", entry.get("packagename").getAsString());
        assertEquals("05/03/2026 09:15:00", entry.get("date").getAsString());
        assertEquals("t3", entry.get("transactionid").getAsString());
        // Then the full round trip: the saved string read back through StrawJson.
        assertEquals("t3", read(straw.getToString()).getInapps().get(0).getTransactionid());
    }

    @Test
    public void redatesOnlyTheFirstEntryOfAPackage() {
        StrawJson straw = read(STORED);
        // A second voice.ten entry is appended at index 2, so this package now appears twice.
        straw.addNewInapptoJson("gr.fenlavel.lola.voice.ten", "04/02/2026 08:00:00", "t4");
        straw.changeDateofPackage("gr.fenlavel.lola.voice.ten", "09/02/2026 12:00:00");
        StrawJson stored = read(straw.getToString());
        // Only the first match, at index 0, takes the new date; the duplicate at index 2 keeps its
        // own and the who.month entry is untouched.
        assertEquals("09/02/2026 12:00:00", stored.getInapps().get(0).getDate());
        assertEquals("03/02/2026 11:30:00", stored.getInapps().get(1).getDate());
        assertEquals("04/02/2026 08:00:00", stored.getInapps().get(2).getDate());
    }

    @Test
    public void removesEveryEntryOfAPackage() {
        StrawJson straw = read(STORED);
        straw.addNewInapptoJson("gr.fenlavel.lola.voice.ten", "04/02/2026 08:00:00", "t4");
        straw.removeInappfromStraw("gr.fenlavel.lola.voice.ten");
        StrawJson stored = read(straw.getToString());
        // Both voice.ten entries are gone, not just the first, leaving only who.month.
        assertEquals(1, stored.getInapps().size());
        assertEquals("gr.fenlavel.lola.who.month", stored.getInapps().get(0).getPackagename());
    }
}
