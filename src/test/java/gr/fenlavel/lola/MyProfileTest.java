/*
 * Tests Anna's own profile screen under Robolectric. Before each test a new Phone signs her up and
 * her phone uploads one profile photo through Ion. Each test opens the screen from the drawer and
 * edits mood, body shape, birthday, height, about-me text or photos through its buttons and
 * dialogs. It then checks the toast that Back gives and what phone.api reads back from the server.
 * pickPhoto hands the gallery and crop results to the screen by hand, and one test points the
 * lola.api system property at a port where nothing answers so that saving fails.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Utilities;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My own profile from the app's start: Anna, as a finished sign-up leaves her (one photo, height
 * "1.70 m"), opens "Profile" in the drawer, edits it and leaves with Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    private Phone phone;
    private int anna;
    private MainActivity main;
    /**
     * Set by open, so tap, text and pager always act on the most recently opened screen.
     */
    private MyProfile profile;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        anna = phone.signUp("anna");
        // Runs the Utilities SSL setup before the first Ion request to the test server.
        new Utilities(phone.app).setUpSSLConn();
        // The file is named anna_1_prof.jpg and sent under the "prof" field, and the tests later
        // expect that name as her picturepath.
        upload("prof", photo());
    }

    /** Her own phone uploads this photo to her profile. */
    private void upload(String field, File photo) {
        // A multipart upload carrying her user id and the JPEG file, sent to the server's upload
        // path.
        Future<String> up = Ion.with(phone.app).load(phone.server.apiBase() + "containers/lolafilesbucket/upload")
                .setMultipartParameter("userid", String.valueOf(anna)).setMultipartFile(field, "image/jpeg", photo).asString();
        // Waits only until the upload future is done; its result is not read.
        waitFor("photo " + photo.getName(), up::isDone);
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, phone.waitFor(condition, 20000));
    }

    /** A photo in the phone's storage. */
    private File photo() throws Exception {
        // Every call writes the same cache file again from the server's default avatar, since
        // REPLACE_EXISTING lets the copy overwrite it.
        File photo = new File(phone.app.getCacheDir(), "anna_1_prof.jpg");
        try (InputStream in = new URL(phone.server.mediaBase() + "defaultAvatar.jpeg").openStream()) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return photo;
    }

    private JsonObject annaOnServer() {
        // Reads her user record back from the server with acting user 0.
        return phone.api("UsersLolas/" + anna, 0).getAsJsonObject();
    }

    private JsonArray annasPhotos() {
        // Her photo names come back in the "result" array of the response.
        return phone.api("Userspics/findpicsofuser", anna, "inputuserid", anna).getAsJsonObject().getAsJsonArray("result");
    }

    private void open() {
        // Logs in only the first time in a test; later calls reuse the same main screen.
        if (main == null) main = phone.logIn("anna");
        // Position 0 of the drawer opens her own profile.
        main.navigateByPosition(0);
        profile = phone.waitForActivity(MyProfile.class);
        // The pager gets its adapter only once her photos have loaded.
        waitFor("photos", () -> pager().getAdapter() != null);
    }

    private ViewPager pager() {
        return (ViewPager) profile.findViewById(R.id.profile_picture);
    }

    private void tap(int id) {
        profile.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** Back; the toast it gives once the screen has closed. */
    private String back() {
        profile.onBackPressed();
        // The toast is read only after the screen is destroyed, so the one given while closing is
        // the latest.
        waitFor("closed", () -> profile.isDestroyed());
        return ShadowToast.getTextOfLatestToast();
    }

    private void height(String metres, String cm) {
        tap(R.id.profile_height_button);
        // The height dialog has one field for metres and one for centimetres, so "1" and "82"
        // become "1.82 m".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.height_ed1)).setText(metres);
        ((EditText) dialog.findViewById(R.id.height_ed2)).setText(cm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the birthday picker, which shows the day she has now, and sets the day given. */
    private void birthday(int year, int month, int day) {
        tap(R.id.profile_birthday_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 5 is the day of her stored birthday, 1990-05-05.
        assertEquals(5, picker.getDatePicker().getDayOfMonth());
        // Months count from 0 here, so (1991, 2, 15) gives "15 March 1991" and is stored as
        // "1991-03-15".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumps the phone so the picker's result is handled before the caller reads the screen.
        phone.pump();
    }

    /** From the photo popup: "Select from gallery", then the gallery and the crop screen. */
    private void pickPhoto(Dialog popup) throws Exception {
        popup.findViewById(R.id.addpic).performClick();
        // Item 1 of the source chooser is the gallery; the next started activity must be a
        // GET_CONTENT pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the screen the gallery's answer: a file URI for the cached photo.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Intent crop = shadowOf(phone.app).getNextStartedActivity();
        // The crop request names where its output should go, and the test writes the photo to that
        // path itself, since no crop screen runs.
        Uri out = crop.getParcelableExtra("output");
        Files.copy(photo().toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", out));
        // Confirms the popup, which accepts the cropped photo.
        popup.findViewById(R.id.possitive_button).performClick();
    }

    @Test
    public void editsMyDetailsAndBackSavesThem() {
        open();
        // "Feeling Friendly" is her mood as her sign-up left it.
        assertEquals("Feeling Friendly", text(R.id.mood_text));
        tap(R.id.profile_mood_button);
        assertEquals("Feeling Curious", text(R.id.mood_text));
        tap(R.id.profile_shape_button);
        assertEquals("Gorgeous", text(R.id.my_shape));
        birthday(1991, 2, 15);
        assertEquals("15 March 1991", text(R.id.birthdate));
        height("1", "82");
        assertEquals("1.82 m", text(R.id.my_height));
        ((EditText) profile.findViewById(R.id.aboutme_editext)).setText("I like the sea");
        assertEquals("Changes Saved!", back());
        JsonObject me = annaOnServer();
        assertEquals("Curious", me.get("mood").getAsString());
        assertEquals("Gorgeous", me.get("bodytype").getAsString());
        assertEquals("1991-03-15", me.get("birthdate").getAsString());
        assertEquals("1.82 m", me.get("height").getAsString());
        assertEquals("I like the sea", me.get("aboutuser").getAsString());
        // Editing her details must leave her profile photo name unchanged.
        assertEquals("anna_1_prof.jpg", me.get("picturepath").getAsString());
    }

    @Test
    public void anUndoneChangeSavesNothingAndTheHeightIsChecked() {
        open();
        // Four taps bring the mood back to where it began, so Back finds nothing to send.
        for (int i = 0; i < 4; i++) tap(R.id.profile_mood_button);
        assertEquals("Feeling Friendly", text(R.id.mood_text));
        assertEquals("Nothing has changed!", back());
        assertEquals("Friendly", annaOnServer().get("mood").getAsString());

        open();
        assertEquals("Feeling Friendly", text(R.id.mood_text));
        height("", "82");
        // Leaving the metres field empty is rejected.
        assertEquals("You must fill both fields", ShadowToast.getTextOfLatestToast());
        height("3", "10");
        // Metres "3" with centimetres "10" is rejected as invalid, and the dialog then has to be
        // dismissed by hand.
        assertEquals("Invalid data", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        height("1", "65");
        // Setting the day she already has still leaves the height change to save.
        birthday(1990, 4, 5);   // the same day again
        assertEquals("Changes Saved!", back());
        assertEquals("1.65 m", annaOnServer().get("height").getAsString());
        assertEquals("1990-05-05", annaOnServer().get("birthdate").getAsString());
        assertEquals("Friendly", annaOnServer().get("mood").getAsString());
    }

    @Test
    public void saveChangesSavesAndDiscardChangesPutsTheEditsBack() {
        open();
        tap(R.id.profile_mood_button);
        // Points the API base at a port where nothing answers; it is set back before the retry so
        // later requests reach the server again.
        System.setProperty("lola.api", "https://127.0.0.1:1/api/");   // the network fails
        tap(R.id.save_changes);
        waitFor("told", () -> "Check your internet connection and try again".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save keeps the screen open, so her edit is not lost.
        assertFalse(profile.isFinishing());
        System.setProperty("lola.api", phone.server.apiBase());
        tap(R.id.save_changes);
        waitFor("closed", () -> profile.isDestroyed());
        assertEquals("Changes Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("Curious", annaOnServer().get("mood").getAsString());

        open();
        tap(R.id.profile_shape_button);
        tap(R.id.discard_changes);
        // The negative button keeps the screen and leaves the edit in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(profile.isFinishing());
        assertEquals("Gorgeous", text(R.id.my_shape));
        tap(R.id.discard_changes);
        // The positive button closes without saving, so the server keeps "Slim".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("closed", () -> profile.isDestroyed());
        assertEquals("Slim", annaOnServer().get("bodytype").getAsString());
        open();
        assertEquals("Slim", text(R.id.my_shape));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the photo popup decodes the picked photo
    public void replacesTheOnlyPhotoForFreeButAddingOneAsksForTheUpgrade() throws Exception {
        open();
        // The more button shows the photo actions used below.
        tap(R.id.profile_more_button);
        // She has one photo and no package, so adding one shows the upgrade offer first.
        tap(R.id.addimage_button);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Get the Upgrade Package of Multiple Photos and add more photos to your profile!",
                ((TextView) offer.findViewById(R.id.title_text)).getText().toString());
        // The third button goes on to replace her only photo instead of adding one.
        offer.findViewById(R.id.third_button).performClick();
        pickPhoto(ShadowDialog.getLatestDialog());
        assertEquals("This picture will be replaced when you return to the map! :)", ShadowToast.getTextOfLatestToast());
        assertEquals("Changes Saved!", back());
        // The replacement gets a new name, so polling waits until the server's picturepath differs
        // from the old one.
        waitFor("replaced on the server", () -> !annaOnServer().get("picturepath").getAsString().equals("anna_1_prof.jpg"));
        String photo = annaOnServer().get("picturepath").getAsString();
        assertTrue(photo.startsWith("anna") && photo.endsWith("_prof.jpg"));
        // After the replacement only the new photo is left on the server.
        waitFor("the old one deleted", () -> annasPhotos().size() == 1 && annasPhotos().get(0).getAsString().equals(photo));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsAPaidPhotoSetsItAsProfilePhotoAndDeletesTheOldOne() throws Exception {
        // An active multiple-photos purchase, written before login, lets her add photos once the
        // app reports the package as paid.
        phone.api("LolaPurchases", 0, "userid", anna, "packagename", "gr.fenlavel.lola.multiple_photos", "status", "active", "transactionid", "p1");
        main = phone.logIn("anna");
        waitFor("paid", () -> gr.fenlavel.lola.Singletons.IASingleton.getInstance(phone.app).isMultiple_photos_inapp());
        open();
        tap(R.id.profile_more_button);
        tap(R.id.setprofilepic_button);
        // Page 0 is already her profile photo, so setting it again only gives a toast.
        assertEquals("This is already your profile picture!", ShadowToast.getTextOfLatestToast());
        tap(R.id.addimage_button);
        pickPhoto(ShadowDialog.getLatestDialog());
        assertEquals("Images will be uploaded in a while.", ShadowToast.getTextOfLatestToast());
        assertEquals("Changes Saved!", back());
        waitFor("two photos", () -> annasPhotos().size() == 2);
        // The added photo is the second entry the server lists.
        String added = annasPhotos().get(1).getAsString();

        open();
        assertEquals(2, pager().getAdapter().getCount());
        tap(R.id.profile_more_button);
        tap(R.id.deleteimage_button);
        // Page 0 is her profile photo and cannot be deleted.
        assertEquals("You cannot delete your profile picture!", ShadowToast.getTextOfLatestToast());
        pager().setCurrentItem(1);
        tap(R.id.setprofilepic_button);
        assertEquals("Profile Picture will be changed in a while!", ShadowToast.getTextOfLatestToast());
        assertEquals("Changes Saved!", back());
        waitFor("new profile photo", () -> annaOnServer().get("picturepath").getAsString().equals(added));

        open();
        tap(R.id.profile_more_button);
        // After the swap her old photo is on page 1, so deleting it leaves only the added one.
        pager().setCurrentItem(1);
        tap(R.id.deleteimage_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.pump();
        // The deletion is queued and sent only when the changes are saved.
        assertEquals("Image will be deleted after saving changes", ShadowToast.getTextOfLatestToast());
        assertEquals("Changes Saved!", back());
        waitFor("the old one deleted", () -> annasPhotos().size() == 1);
        assertEquals(added, annasPhotos().get(0).getAsString());
    }

    @Test
    public void aboutMeAloneIsSavedAndDenyingTheCameraKeepsTheScreen() {
        open();
        ((EditText) profile.findViewById(R.id.aboutme_editext)).setText("I like the sea");
        // The camera permission is denied before it is asked for, so the request that follows is
        // turned down.
        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA);
        tap(R.id.profile_more_button);
        tap(R.id.addimage_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.third_button).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.addpic).performClick();
        // Item 0 of the source chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Take from camera
        // Takes the system permission screen's start from the queue, so it does not count as a
        // started activity later.
        shadowOf(phone.app).getNextStartedActivity();   // the system's permission dialog: she denies
        ShadowActivity.PermissionsRequest ask = shadowOf(profile).getLastRequestedPermission();
        // Hands the screen the denial as the system would deliver it.
        profile.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Closes the app's own dialog after the denial with its "Cancel" button, which must leave
        // her on the profile screen.
        UpgradeActivityTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(profile.isFinishing());
        // Confirms the photo popup with no photo picked, so only the about-me text has changed.
        popup.findViewById(R.id.possitive_button).performClick();
        assertEquals("Changes Saved!", back());
        assertEquals("I like the sea", annaOnServer().get("aboutuser").getAsString());
    }

    @Test
    public void aRecreatedScreenRebuildsMeWithMyPhotos() {
        open();
        Bundle saved = new Bundle();
        // The last controller is the profile screen; its saved state is all the rebuilt screen
        // gets.
        phone.activities.get(phone.activities.size() - 1).saveInstanceState(saved);
        assertNull(saved.get("password"));   // Android may keep this on disk
        Singleton.getInstance(phone.app).resetSingleton(phone.app);   // the process was gone, and the phone kept no row of her
        // Removing the stored userid as well leaves nothing local to rebuild her from, except the
        // saved state.
        phone.app.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE).edit().remove("userid").commit();
        ActivityController<MyProfile> again = Robolectric.buildActivity(MyProfile.class).setup(saved);
        // The rebuilt screen must have restored her photo list with its one name.
        assertEquals("[anna_1_prof.jpg]", String.valueOf(Singleton.getInstance(phone.app).getCurrLola().getRestPictureNames()));
        // The rebuilt screen is driven to destroy by hand.
        again.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void replacesTwoOfHerThreePhotos() throws Exception {
        for (String name : new String[] {"anna_2.jpg", "anna_3.jpg"}) {
            // Copies of the default avatar under new names become her second and third photos.
            File extra = new File(phone.app.getCacheDir(), name);
            Files.copy(photo().toPath(), extra.toPath(), StandardCopyOption.REPLACE_EXISTING);
            upload("extraPictures", extra);
        }
        open();
        // Pages 1 and 2 hold the two extra photos, and each one is replaced in turn.
        for (int page = 1; page <= 2; page++) {
            pager().setCurrentItem(page);
            tap(R.id.profile_more_button);
            tap(R.id.addimage_button);
            ShadowDialog.getLatestDialog().findViewById(R.id.third_button).performClick();
            pickPhoto(ShadowDialog.getLatestDialog());
        }
        assertEquals("Changes Saved!", back());
        // Three photos remain, the profile photo still first, and neither extra photo's old name
        // is left.
        waitFor("the two replaced", () -> annasPhotos().size() == 3 && annasPhotos().get(0).getAsString().equals("anna_1_prof.jpg")
                && !annasPhotos().toString().contains("anna_2.jpg") && !annasPhotos().toString().contains("anna_3.jpg"));
    }
}
