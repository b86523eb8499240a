/*
 * Tests the in-app upgrade store: each test logs Anna in on a fresh Phone and opens the upgrade
 * list from menu position 6, while the static helpers are shared with SettingsActivityTest. Store
 * answers come from a proxy billing service bound in place of the store app, or the screen's
 * purchase handler is called directly with a built TransactionDetails. Checks read the list's
 * group headers by their titles, the purchase records through the server API, and the app's saved
 * preferences.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gr.fenlavel.lola.Singletons.IASingleton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The upgrade store from the app's start against the replacement server. No store is on this
 * machine, so a purchase started in the app is refused; a paid purchase is made here by calling
 * the screen's billing handler with a TransactionDetails built by the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h3000dp")
public class UpgradeActivityTest {

    /**
     * WHO is the monthly product id; FORMAT is how the screen shows expiry and DB is how the
     * server stores dates.
     */
    static final String WHO = "gr.fenlavel.lola.who.month";
    static final String FORMAT = "dd-MM-yy HH:mm", DB = "yyyy-MM-dd HH:mm:ss";

    Phone phone;
    MainActivity main;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** anna, signed up with a complete profile, logs in from the app's start. */
    static MainActivity logIn(Phone phone) {
        phone.signUp("anna");
        // Returns the MainActivity that logIn produces, so callers can navigate its menu.
        return phone.logIn("anna");
    }

    static String purchases(Phone phone) {
        // Queries user 1, which is Anna here because she is the only user these tests sign up.
        return phone.api("LolaPurchases/getByImeiAndUserId?userid=1", 0).toString();
    }

    UpgradeActivity openUpgrades() {
        main = logIn(phone);
        main.navigateByPosition(6);
        UpgradeActivity upgrade = phone.waitForActivity(UpgradeActivity.class);
        // A short pause lets the list fill before headers are looked up.
        phone.waitFor(() -> false, 300);
        return upgrade;
    }

    /** The group header with this title, as the list shows it. */
    static View header(Activity activity, String title) {
        View found = find(activity.findViewById(R.id.upgrade_listview), title);
        assertNotNull(title, found);
        // Goes two parents up from the title text to the header view, so it depends on how the
        // header layout nests its title.
        return (View) found.getParent().getParent();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        // Depth-first in child order, returning the first matching TextView.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String shown(View header, int id) {
        TextView label = (TextView) header.findViewById(id);
        // A hidden label gives null, so assertEquals(null, …) checks that the label is not shown.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    /** anna's purchase record with this transaction id on the server, or null. */
    static JsonObject purchase(Phone phone, String transactionId) {
        for (JsonElement p : phone.api("LolaPurchases/getByImeiAndUserId?userid=1", 0).getAsJsonObject().getAsJsonArray("result")) {
            if (p.getAsJsonObject().get("transactionid").getAsString().equals(transactionId)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    static TransactionDetails paid(String productId, String orderId, Date time) {
        // The purchase JSON carries an empty signature, and its token is "token-" followed by the
        // order id.
        return new TransactionDetails(new PurchaseInfo("{orderId:'" + orderId + "',productId:'" + productId
                + "',purchaseTime:" + time.getTime() + ",purchaseToken:'token-" + orderId + "'}", ""));
    }

    @Test
    public void welcomeGiftsAndStorePricesShowInTheList() {
        // a store that knows every package at 1.99 EUR
        IInAppBillingService store = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInAppBillingService.class}, (proxy, method, args) -> {
                    // For getSkuDetails the proxy answers one detail per requested id, each at
                    // 1990000 micros, which is 1.99 EUR. Any other method returns an empty Bundle,
                    // 0 where an int is expected, or null.
                    Bundle answer = new Bundle();
                    if (method.getName().equals("getSkuDetails")) {
                        ArrayList<String> details = new ArrayList<>();
                        for (String id : ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST")) {
                            details.add("{productId:'" + id + "',type:'inapp',description:'" + (id.equals(WHO) ? "30%" : "10%messages") + "',"
                                    + "price_currency_code:'EUR',price_amount_micros:1990000}");
                        }
                        answer.putStringArrayList("DETAILS_LIST", details);
                    }
                    return method.getReturnType() == Bundle.class ? answer : method.getReturnType() == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // With the interface attached, the binder hands the proxy straight to the app instead of
        // marshalling calls.
        binder.attachInterface(store, IInAppBillingService.class.getName());
        // Binding the store's billing intent now reaches this binder.
        shadowOf(phone.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), binder);

        main = logIn(phone);
        // how Registration hands over at the end of sign-up
        phone.start(new Intent(phone.app, MainActivity.class).setAction("Registration"));
        assertTrue(phone.waitFor(() -> Integer.valueOf(5).equals(IASingleton.getInstance(phone.app).getFlash().get("5"))
                && Integer.valueOf(5).equals(IASingleton.getInstance(phone.app).getVoice().get("5")), 10000));
        ((MainActivity) phone.top()).navigateByPosition(6);
        UpgradeActivity upgrade = phone.waitForActivity(UpgradeActivity.class);
        assertTrue(phone.waitFor(() -> find(upgrade.getWindow().getDecorView(), "EUR 1.99") != null, 5000));
        // The description "30%" is shown as "30".
        assertNotNull(find(upgrade.getWindow().getDecorView(), "30"));   // a description that ends with its "%"

        assertEquals("5", shown(header(upgrade, "Voice Chat"), R.id.in_app_left_textview));
        assertEquals("5", shown(header(upgrade, "Flash Photos"), R.id.in_app_left_textview));
        assertEquals(null, shown(header(upgrade, "Who Viewed My Profile"), R.id.in_app_expires_textview));
        // The voice gift is recorded on the server as a purchase.
        assertTrue(purchases(phone).contains("\"gr.fenlavel.lola.voice.five\""));
    }

    @Test
    public void aPurchaseWithoutAStoreIsRefused() {
        UpgradeActivity upgrade = openUpgrades();
        ((WrapperView) header(upgrade, "Who Viewed My Profile").getParent()).getItem().performClick();
        // The click is answered through the main looper, so it is pumped before the toast is read.
        phone.pump();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The store isn't available"));
        assertFalse(IASingleton.getInstance(phone.app).isWho_viewed_inapp());
        // The refused purchase leaves no record.
        assertEquals("{\"result\":[]}", purchases(phone));
        upgrade.finish();
        phone.waitFor(() -> phone.top() == main, 2000);
        main.navigateByPosition(1);
        // The still-locked section offers a way to the upgrades.
        assertEquals("Take me to Upgrades", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.possitive_button)).getText());
    }

    @Test
    public void aPaidPurchaseIsRecordedAndOpensWhoViewedMe() {
        UpgradeActivity upgrade = openUpgrades();
        Date bought = new DateTime().minusDays(2).withMillisOfSecond(0).toDate();
        // Calling the billing handler directly stands for a completed store purchase.
        upgrade.onProductPurchased(WHO, paid(WHO, "GPA.1", bought));
        assertTrue(phone.waitFor(() -> "Your upgrade is ready!".equals(ShadowToast.getTextOfLatestToast()), 10000));

        JsonObject onServer = purchase(phone, "GPA.1");
        assertEquals(WHO, onServer.get("packagename").getAsString());
        // The expiry is the purchase time plus one month: bought at 10:00 on the 3rd, it expires
        // at 10:00 on the 3rd of the next month.
        assertEquals(new DateTime(bought).plusMonths(1).toString(DB), onServer.get("expdate").getAsString());
        String saved = phone.app.getSharedPreferences("gr.fenlavel.lola", 0).getString("packages_purchased", "");
        assertEquals("{\"inapps\":[{\"packagename\":\"" + WHO + "\",\"date\":\""
                + new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(bought) + "\",\"transactionid\":\"GPA.1\"}]}", saved);
        assertEquals("Expires : " + new DateTime(bought).plusMonths(1).toString(FORMAT),
                shown(header(upgrade, "Who Viewed My Profile"), R.id.in_app_expires_textview));

        upgrade.finish();
        phone.waitFor(() -> phone.top() == main, 2000);
        main.navigateByPosition(1);
        assertTrue(phone.waitFor(() -> main.getFragmentManager().findFragmentByTag("who_frag") != null, 10000));
    }

    void seed(String productId, String status, String transactionId, DateTime bought, DateTime expires) {
        // Writes a purchase record straight to the server, with both dates in the DB format.
        phone.api("LolaPurchases", 0, "inappid", "0", "userid", "1", "imei", "x", "timesused", 0, "packagename", productId, "status", status,
                "transactionid", transactionId, "datepurch", bought.toString(DB), "expdate", expires.toString(DB));
    }

    @Test
    public void purchasesAreRestoredAtLoginWithTheirExpiry() {
        // Milliseconds are zeroed because the DB format keeps whole seconds, so the round-tripped
        // times compare equal.
        DateTime who = new DateTime().minusDays(10).withMillisOfSecond(0), voice = new DateTime().minusDays(40).withMillisOfSecond(0);
        seed(WHO, "purchased", "T1", who, who.plusMonths(1));
        seed("gr.fenlavel.lola.voice.unlimited", "purchased", "T2", voice, voice.plusYears(1));
        // A gift with a fixed expiry, which FORMAT shows as "02-01-30 03:04".
        seed("gr.fenlavel.lola.unlimited", "gift", "T3", voice, new DateTime(2030, 1, 2, 3, 4, 5));
        // This purchase's expiry is already in the past, so login should consume it.
        seed("gr.fenlavel.lola.sneaks.unlimited", "purchased", "T4", voice.minusYears(2), voice.minusYears(1));

        UpgradeActivity upgrade = openUpgrades();

        View whoHeader = header(upgrade, "Who Viewed My Profile");
        assertEquals("Expires : " + who.plusMonths(1).toString(FORMAT), shown(whoHeader, R.id.in_app_expires_textview));
        View voiceHeader = header(upgrade, "Voice Chat");
        // Unlimited voice is counted as "99+".
        assertEquals("99+", shown(voiceHeader, R.id.in_app_left_textview));
        assertEquals("Expires : " + voice.plusYears(1).toString(FORMAT), shown(voiceHeader, R.id.in_app_expires_textview));
        assertEquals("Expires : 02-01-30 03:04", shown(header(upgrade, "Premium"), R.id.in_app_expires_textview));
        // the expired one is consumed: no label, and the server marks it
        assertEquals(null, shown(header(upgrade, "Flash Photos"), R.id.in_app_expires_textview));
        assertTrue(phone.waitFor(() -> "consumed".equals(purchase(phone, "T4").get("status").getAsString()), 10000));
    }
}
