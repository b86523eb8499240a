/*
 * Drives the app from its start through Splash to login, sign-up, the registration wizard and
 * leaving, against the harness's server, checking the screens, toasts and the server's records.
 * next() launches the app and returns the first screen after Splash, which shows where a fresh
 * start lands. account() and serverLogin() create and read users over the API as another phone
 * would. Server failures are made by pointing the "lola.api" system property at a path that
 * answers with an error, or by taking a user out of the server's map, then restoring it before the
 * next step.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.Drawer;
import com.soundcloud.android.crop.CropImageActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Getting in, from the app's start against the replacement server: log in, sign up, set up, leave. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        // Spinner.setSelection as Android's (Robolectric's calls the listener at once, which selects again)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        phone.shutDown();
        // Cleared so the spinner setting from setUp does not carry over to other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Each condition gets up to 20000 ms before the test fails with the given description.
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    private void toast(String text) {
        // Passes once the latest toast's text equals the expected text.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types into Login's form and taps LOGIN. */
    private void logIn(Login login, String name, String password, boolean remember) {
        type(login, R.id.username_editxt, name);
        type(login, R.id.password_editxt, password);
        ((CheckBox) login.findViewById(R.id.autologin_check)).setChecked(remember);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The first screen a start leads to after Splash. */
    private Activity next() {
        phone.launch();
        // Splash forwards on its own; the first screen that is not Splash is returned.
        waitFor("a screen after Splash", () -> !(phone.top() instanceof Splash));
        return phone.top();
    }

    @Test
    public void aRememberedUserIsLoggedInAtTheNextStart() {
        phone.signUp("anna");
        Login login = (Login) next();
        logIn(login, "anna", "secret1", true);
        MainActivity main = phone.waitForActivity(MainActivity.class);
        toast("Successful Login!");
        // The drawer is read from MainActivity's private mainDrawer field.
        Drawer drawer = ReflectionHelpers.getField(main, "mainDrawer");
        DrawerLayout layout = drawer.getDrawerLayout();
        // Opened with no animation so the state is open at once.
        layout.openDrawer(GravityCompat.START, false);
        main.onBackPressed();   // closes the drawer only
        waitFor("drawer closed", () -> {
            layout.computeScroll();   // the frames that slide it out
            return !drawer.isDrawerOpen();
        });
        // With the drawer closed, the first back only warns and leaves MainActivity open; the
        // second back closes it.
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        waitFor("main closed", () -> phone.activities.isEmpty());

        // The remembered login sends the next start straight to MainActivity.
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPasswordThenOpensMain() {
        phone.signUp("anna");
        Login login = (Login) next();
        // An empty password is refused before any request, and a wrong one by the server, each
        // with its own toast.
        logIn(login, "anna", "", false);
        toast("Both fields must be filled.");
        logIn(login, "anna", "wrong11", false);
        toast("Wrong Username/Password");
        // The button is disabled while a login runs; the next attempt waits until it can be
        // clicked again.
        waitFor("button free", () -> login.findViewById(R.id.login_btn).isClickable());
        System.setProperty("lola.api", phone.server.apiBase() + "gone/");   // the server answers with an error
        logIn(login, "anna", "secret1", false);
        toast("Error in sign up. Try again later");
        // The real API base is restored so the following login reaches the server.
        System.setProperty("lola.api", phone.server.apiBase());
        logIn(login, "anna", "secret1", false);
        // MainActivity is finished at once; only the toast and the next start are checked.
        phone.waitForActivity(MainActivity.class).finish();
        toast("Successful Login!");
        waitFor("main closed", () -> phone.activities.isEmpty());
        assertTrue(next() instanceof Login);   // she did not ask to be remembered
    }

    @Test
    public void offlineTheStartWaitsWhileItFollowsTheLocationAndLogInWarns() {
        phone.signUp("anna");
        // The network is lost before the start and once more after it.
        phone.network(false);
        phone.launch();
        phone.network(false);   // one more network lost
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // While offline, the start goes on once the app has registered a location listener.
        waitFor("location followed", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        phone.network(true);
        // After the network returns, no dialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        Login login = phone.waitForActivity(Login.class);
        // An offline login warns and leaves the button clickable for a retry.
        phone.network(false);
        logIn(login, "anna", "secret1", false);
        toast("Check your internet connection and try again!");
        assertTrue(login.findViewById(R.id.login_btn).isClickable());
        phone.network(true);
        logIn(login, "anna", "secret1", false);
        // Back online, the same login goes through.
        phone.waitForActivity(MainActivity.class);
    }

    @Test
    public void aForgottenPasswordResetIsAskedFor() {
        phone.signUp("anna");
        Login login = (Login) next();
        login.findViewById(R.id.forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reason_editext)).setText("anna@mail.example");
        dialog.findViewById(R.id.possitive_button).performClick();
        toast("Please check your inbox and follow the instructions to reset your password.");
        assertFalse(dialog.isShowing());

        login.findViewById(R.id.forgot).performClick();
        Dialog unknown = ShadowDialog.getLatestDialog();
        ((EditText) unknown.findViewById(R.id.reason_editext)).setText("nobody@mail.example");
        unknown.findViewById(R.id.possitive_button).performClick();
        toast("The given email/username wasn't found. Please try again.");
    }

    /** A user made over the API (as another phone would), with or without a profile and a verified address; her id. */
    private int account(String name, boolean profile, boolean verified) throws Exception {
        // The address is the name plus "@mail.example", which the mailbox is keyed by.
        String mail = name + "@mail.example";
        int id = phone.api("UsersLolas/signup", 0, "username", name, "password", "secret1", "email", mail,
                "lastlocation", Phone.LAT + "," + Phone.LNG, "verificationnum", "654321").getAsJsonObject().get("userid").getAsInt();
        if (profile) {
            // These profile fields are what let a login skip the Registration wizard.
            phone.api("UsersLolas/" + id, 0, "birthdate", "1990-5-5", "mood", "Curious", "bodytype", "Slim", "height", "1.70 m",
                    "locationname", "Athens");
        }
        if (verified) {
            // The server puts a link in its mailbox under the address; opening it verifies her,
            // and remove() leaves the mailbox empty for later checks.
            phone.api("UsersLolas/sendVerificationEmail", 0, "userid", id);
            new URL(phone.server.mailbox.remove(mail)).openStream().close();
        }
        return id;
    }

    /** What the server answers to a login with the password "secret1". */
    private JsonObject serverLogin(String name) {
        // Returns the full answer, holding "users", "devices" and "status".
        return phone.api("UsersLolas/login", 0, "inputusername", name, "inputpassword", "secret1").getAsJsonObject();
    }

    private void signUp(Login login, String name, String mail, String password) {
        type(login, R.id.et_username, name);
        type(login, R.id.et_email, mail);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.signup_btn).performClick();
    }

    @Test
    public void signUpChecksTheFieldsThenOpensRegistrationWithTheMailSent() throws Exception {
        account("bella", true, true);
        Login login = (Login) next();
        // Switches Login to its sign-up form.
        login.findViewById(R.id.tv_signup).performClick();
        signUp(login, "anna", "anna.mail.example", "secret1");
        // Each bad field gets its own toast: mail form, username characters, username length 3 to
        // 16, password length at least 6, then a taken name.
        toast("Email has not the appropriate form (example@example.com). Try again");
        signUp(login, "an1na", "anna@mail.example", "secret1");
        toast("Username must contain only letters and numbers");
        signUp(login, "an", "anna@mail.example", "secret1");
        toast("Username must have 3-16 characters");
        signUp(login, "anna", "anna@mail.example", "12345");
        toast("Password must have at least 6 characters");
        signUp(login, "bella", "anna@mail.example", "secret1");
        // The server's message comes back with its quotes.
        toast("\"Username already exists\"");
        // The refused sign-up left bella, the first account made here, unchanged with id 1.
        assertEquals(1, serverLogin("bella").getAsJsonObject("users").get("userid").getAsInt());
        System.setProperty("lola.api", phone.server.apiBase() + "gone/");   // the server answers with an error
        signUp(login, "carla", "carla@mail.example", "secret1");
        toast("An error occurred. Please try again later!");
        System.setProperty("lola.api", phone.server.apiBase());

        signUp(login, " anna2 ", "anna @mail.example", "secret1");
        Registration reg = phone.waitForActivity(Registration.class);
        JsonObject anna = serverLogin("anna2").getAsJsonObject("users");
        assertEquals("anna@mail.example", anna.get("email").getAsString());
        // New accounts start unverified, with the phone's location as lastlocation.
        assertEquals(0, anna.get("verified").getAsInt());
        assertEquals(Phone.LAT, anna.getAsJsonObject("lastlocation").get("lat").getAsDouble(), 1e-6);
        // Registration holds her on the verification popup and has the mail sent
        assertEquals("Hello anna2", ((TextView) reg.findViewById(R.id.greeting)).getText().toString());
        // Registration shows the verification popup and a mail is sent; taking it out of the
        // mailbox lets the resend be seen.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        waitFor("mail", () -> phone.server.mailbox.remove("anna@mail.example") != null);
        // The popup's positive button resends the mail and changes the title, and the mail arrives
        // again.
        popup.findViewById(R.id.possitive_button).performClick();
        assertEquals("Done! Please check your inbox or spam folder.", ((TextView) popup.findViewById(R.id.title_text)).getText().toString());
        waitFor("mail again", () -> phone.server.mailbox.containsKey("anna@mail.example"));
    }

    @Test
    public void theVerificationMailIsResentAndItsLinkLetsHerIn() throws Exception {
        account("anna", true, false);
        Login login = (Login) next();
        logIn(login, "anna", "secret1", false);
        // An unverified user is held on the verify popup after login.
        waitFor("verify popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView resend = (TextView) popup.findViewById(R.id.possitive_button);
        assertEquals("Resend the email", resend.getText().toString());
        resend.performClick();
        waitFor("mail", () -> phone.server.mailbox.containsKey("anna@mail.example"));
        // After resending, the popup stays open with a new title.
        assertTrue(popup.isShowing());
        assertEquals("Email was sent again. Please check your inbox :)",
                ((TextView) popup.findViewById(R.id.title_text)).getText().toString());
        // The negative button exits the app.
        popup.findViewById(R.id.negative_button).performClick();   // Exit
        waitFor("closed", () -> phone.activities.isEmpty());

        // Opening the emailed link verifies her, so the next login reaches MainActivity.
        new URL(phone.server.mailbox.get("anna@mail.example")).openStream().close();
        logIn((Login) next(), "anna", "secret1", false);
        phone.waitForActivity(MainActivity.class);
    }

    @Test
    public void aManIsBannedAndShownTheDoor() throws Exception {
        // No profile sends her to Registration after login.
        account("anna", false, true);
        logIn((Login) next(), "anna", "secret1", false);
        Registration reg = phone.waitForActivity(Registration.class);
        toast("Your profile is incomplete! Please continue with the rest of the process");
        // Choosing male opens a popup saying the app is for women only, and the server marks the
        // account banned.
        reg.findViewById(R.id.button_male).performClick();
        PopupWindow popup = shadowOf(phone.app).getLatestPopupWindow();
        TextView title = (TextView) popup.getContentView().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().contains("Lola is for women only"));
        View exit = popup.getContentView().findViewById(R.id.possitive_button);
        // The exit button appears only after a while, so the test waits for it.
        waitFor("exit shown", () -> exit.getVisibility() == View.VISIBLE);
        assertEquals("banned", serverLogin("anna").get("status").getAsString());
        exit.performClick();
        // Exit opens a market link and finishes Registration.
        assertEquals("market://details?id=xxx.iku", shadowOf(phone.app).getNextStartedActivity().getDataString());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void thePushIdIsStoredAndSentAtLogin() throws Exception {
        phone.signUp("anna");
        logIn((Login) next(), "anna", "secret1", false);
        phone.waitForActivity(MainActivity.class);
        SharedPreferences gcm = phone.app.getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE);
        // The token reaches the server as her only device, and the same token is stored locally
        // with the app version.
        waitFor("token on the server", () -> serverLogin("anna").getAsJsonArray("devices").size() == 1);
        assertEquals(serverLogin("anna").getAsJsonArray("devices").get(0).getAsJsonObject().get("devicetoken").getAsString(),
                gcm.getString("registration_id", null));
        assertEquals(Login.getAppVersion(phone.app), gcm.getInt("appVersion", -1));
    }

    @Test
    public void aSignedOutUserIsOnLoginAtTheNextStart() {
        phone.signUp("anna");
        logIn((Login) next(), "anna", "secret1", true);
        MainActivity main = phone.waitForActivity(MainActivity.class);
        // Menu position 5 opens Settings; its row 4 signs her out.
        main.navigateByPosition(5);
        ListView rows = (ListView) phone.waitForActivity(SettingsActivity.class).findViewById(R.id.settings_listview);
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        // Android's finishAffinity closes MainActivity under Settings at once; Robolectric's only Settings
        main.finish();
        // The first tracked controller, MainActivity, is taken off the list and destroyed so only
        // Login is left.
        phone.activities.remove(0).destroy();
        phone.waitForActivity(Login.class).finish();
        waitFor("closed", () -> phone.activities.isEmpty());
        // Signing out cleared the remembered login, so the next start shows Login.
        assertTrue(next() instanceof Login);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a real photo is decoded and cropped
    public void theWizardSavesTheProfileAndOpensMain() throws Exception {
        int id = account("anna", false, true);
        logIn((Login) next(), "anna", "secret1", false);
        Registration reg = phone.waitForActivity(Registration.class);
        reg.findViewById(R.id.button_female).performClick();

        // the photo: from the gallery, then cropped square
        File photo = new File(phone.app.getCacheDir(), "beach.jpg");
        // A 400 by 300 JPEG with an oval on it; not square, so the square check on the upload
        // shows the crop took effect.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(50, 20, 300, 260);
        ImageIO.write(image, "jpg", photo);
        reg.findViewById(R.id.addpic).performClick();
        // Item 1 of the source dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen here is the real library activity; it shows a "Please wait" dialog until
        // the picture is loaded.
        CropImageActivity crop = phone.waitForActivity(CropImageActivity.class);
        waitFor("picture loaded", () -> !ShadowDialog.getLatestDialog().isShowing());   // its "Please wait"
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("cropped", crop::isDestroyed);
        // The crop's result is handed back to Registration against the intent it started for a
        // result.
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent,
                shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The remove option shows once a photo is set.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.linear_remove).getVisibility());
        reg.findViewById(R.id.next).performClick();

        // birthday, height and body type
        reg.findViewById(R.id.date_textview).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the date is saved as "1990-01-15".
        date.updateDate(1990, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reg.findViewById(R.id.height).performClick();
        AlertDialog height = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) height.findViewById(R.id.height_ed1)).setText("1");
        height.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("You must fill both fields");
        ((EditText) height.findViewById(R.id.height_ed1)).setText("3");
        ((EditText) height.findViewById(R.id.height_ed2)).setText("10");
        height.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Invalid data");
        assertTrue(height.isShowing());
        ((EditText) height.findViewById(R.id.height_ed1)).setText("1");
        ((EditText) height.findViewById(R.id.height_ed2)).setText("65");
        height.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(height.isShowing());
        ((Spinner) reg.findViewById(R.id.bodytype)).setSelection(1);
        reg.findViewById(R.id.next).performClick();

        // the mood, then finish
        assertEquals(View.GONE, reg.findViewById(R.id.finish).getVisibility());
        reg.findViewById(R.id.button_mood3).performClick();
        // Her record is taken out of the server's users map under the server's lock, so the finish
        // request gets an error, then put back for the retry.
        Map<Integer, Object> users = ReflectionHelpers.getField(phone.server, "users");
        Object her;
        synchronized (phone.server) {
            her = users.remove(id);   // gone from the server for a while: it answers with an error
        }
        reg.findViewById(R.id.finish).performClick();
        toast("Error with registration..Try again in a while!");
        synchronized (phone.server) {
            users.put(id, her);
        }
        reg.findViewById(R.id.finish).performClick();
        phone.waitForActivity(MainActivity.class);
        toast("Registration Complete!");

        // picturepath turns into a JSON primitive once the upload is stored.
        waitFor("picture uploaded", () -> serverLogin("anna").getAsJsonObject("users").get("picturepath").isJsonPrimitive());
        JsonObject anna = serverLogin("anna");
        JsonObject user = anna.getAsJsonObject("users");
        assertEquals("1990-01-15", user.get("birthdate").getAsString());
        assertEquals("1.65 m", user.get("height").getAsString());
        assertEquals("Athletic", user.get("bodytype").getAsString());
        assertEquals("Flirty", user.get("mood").getAsString());
        BufferedImage uploaded = ImageIO.read(new URL(phone.server.mediaBase() + user.get("picturepath").getAsString()));
        // The uploaded picture is square, as the crop made it.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());   // cropped square
        // and this phone's push token, stored with the app version
        SharedPreferences gcm = phone.app.getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE);
        // The token the server holds for her device matches the one stored on the phone.
        assertEquals(anna.getAsJsonArray("devices").get(0).getAsJsonObject().get("devicetoken").getAsString(),
                gcm.getString("registration_id", null));
    }
}
