/*
 * Exercises the settings screen: each test logs Anna in through UpgradeActivityTest.logIn, opens
 * settings from menu position 5, and keeps its two lists, rows and moreRows, which are tapped by
 * position. Results are read back through the server API, the app's shared preferences, the stored
 * Realm user and the app Singleton.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Singletons.Singleton;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings from the app's start against the replacement server (setup shared with UpgradeActivityTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    Phone phone;
    SettingsActivity settings;
    ListView rows, moreRows;

    @Before
    public void setUp() {
        phone = new Phone();
        // Menu position 5 opens the settings screen.
        UpgradeActivityTest.logIn(phone).navigateByPosition(5);
        settings = phone.waitForActivity(SettingsActivity.class);
        rows = (ListView) settings.findViewById(R.id.settings_listview);
        moreRows = (ListView) settings.findViewById(R.id.settings_sec_listview);
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    static void tap(ListView list, int row) {
        // Passes the child view at that index along with the position and id, which matches only
        // while the list is laid out and not scrolled.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    boolean logsIn(String password) {
        // A login counts as successful when the answer carries a "users" member.
        return phone.api("UsersLolas/login", 0, "inputusername", "anna", "inputpassword", password).getAsJsonObject().has("users");
    }

    @Test
    public void changePasswordRefusesAWrongOldOneThenChangesIt() {
        tap(rows, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password_editext)).setText("wrong11");
        ((EditText) dialog.findViewById(R.id.new_password_editext)).setText("secret22");
        dialog.findViewById(R.id.possitive_button).performClick();
        assertTrue(phone.waitFor(() -> "Your current password is wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        ((EditText) dialog.findViewById(R.id.old_password_editext)).setText("secret1");
        dialog.findViewById(R.id.possitive_button).performClick();
        assertTrue(phone.waitFor(() -> "Your password was changed!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(dialog.isShowing());
        assertTrue(logsIn("secret22"));
        assertFalse(logsIn("secret1"));
        // the stored user logs in with it at the next start
        assertEquals("secret22", Realm.getInstance(phone.app).where(CurrUser.class).findFirst().getPassword());
    }

    @Test
    public void deleteMyAccountDeactivatesItAndSignsOut() {
        // Pointing the app at a path the server answers with an error makes the first delete fail.
        // The property is set back below before the second attempt.
        System.setProperty("lola.api", phone.server.apiBase() + "gone/");   // the server answers with an error
        tap(moreRows, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.possitive_button).performClick();
        assertTrue(phone.waitFor(() -> "Your account could not be deleted. Please check your internet connection and try again!"
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(settings.isFinishing());
        assertTrue(logsIn("secret1"));
        System.setProperty("lola.api", phone.server.apiBase());
        tap(moreRows, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.possitive_button).performClick();
        Login login = phone.waitForActivity(Login.class);

        // Like sign-out, deletion opens Login with no action.
        assertNull(login.getIntent().getAction());
        assertFalse(logsIn("secret1"));
        // User 1 is Anna, the only user this setup signs up; her record is marked inactive rather
        // than removed.
        assertTrue(phone.api("UsersLolas/getUserById", 0, "userid", 1).toString().contains("\"userStatus\":\"inactive\""));
    }

    @Test
    public void theSwitchesKeepTheirSettingsAndHidingSendsNoPlace() {
        // Rows 0 and 1 hold the notification and show-on-map switches, and one click turns each of
        // them off.
        rows.getChildAt(0).findViewById(R.id.settings_switch).performClick();
        rows.getChildAt(1).findViewById(R.id.settings_switch).performClick();
        SharedPreferences prefs = phone.app.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("Notifications", true));
        assertFalse(prefs.getBoolean("Show_on_map", true));

        assertTrue(phone.waitFor(() -> {
            JsonObject at = phone.api("UsersLolas/getUserById", 0, "userid", 1).getAsJsonObject()
                    .getAsJsonObject("user").getAsJsonObject("lastlocation");
            // Hiding from the map sends the position 0, 0 to the server rather than Anna's real
            // place.
            return at.get("lat").getAsDouble() == 0 && at.get("lng").getAsDouble() == 0;
        }, 10000));

        rows.getChildAt(0).findViewById(R.id.settings_switch).performClick();
        assertTrue(prefs.getBoolean("Notifications", false));
    }

    @Test
    public void aRecycledRowShowsItsOwnTitleAndSwitch() {
        // Row 1's view is handed back as the recycled view for row 0, and the result must show row
        // 0's own title.
        View notifications = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        assertEquals("Notifications", ((TextView) notifications.findViewById(R.id.row_title)).getText().toString());
        View support = rows.getAdapter().getView(2, notifications, rows);
        // Row 2 has no switch, so a recycled row must hide it.
        assertEquals(View.GONE, support.findViewById(R.id.settings_switch).getVisibility());
    }

    @Test
    public void signOutClearsTheSessionAndShowsTheLoginForm() {
        tap(rows, 4);
        Login login = phone.waitForActivity(Login.class);

        assertNull(login.getIntent().getAction());
        assertFalse(login.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(0, Realm.getInstance(phone.app).where(CurrUser.class).findAll().size());
        assertNull(Singleton.getInstance(phone.app).getCurrLola());
        // The stored user id is replaced with "none" rather than removed.
        assertEquals("none", phone.app.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE).getString("userid", ""));
    }

    @Test
    public void supportContactTermsAndPrivacyOpenMailAndPages() {
        tap(rows, 2);
        // The mail intent arrives wrapped as the EXTRA_INTENT of the started intent.
        Intent mail = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@lola.example", mail.getDataString());
        tap(moreRows, 0);
        mail = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@lola.example", mail.getDataString());
        tap(moreRows, 1);
        Intent page = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://lola.example/terms", page.getDataString());
        tap(moreRows, 2);
        assertEquals("https://lola.example/privacy", shadowOf(phone.app).getNextStartedActivity().getDataString());
    }
}
