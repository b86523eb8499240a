/*
 * Builds the settings screen from two lists whose row taps are dispatched by position, and runs
 * two server requests through NetworkOperationsService whose outcomes come back as EventBus events
 * handled on the main thread. The change-password and delete-account dialogs share one dialog
 * field. The new password waits in a field until the PasswordChanged event says whether to store
 * it. Registration with EventBus lasts from onCreate to onDestroy, so results posted after the
 * screen is destroyed are not delivered here. Signing out, directly or after a deletion, closes
 * the task and hands the cleanup to Login.
 */
package gr.fenlavel.lola;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.fenlavel.lola.Adapters.SettingsAdapter;
import gr.fenlavel.lola.Adapters.SettingsSecAdapter;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings: the notification and show-me-on-map switches (kept by SettingsAdapter itself), Support,
 * Change Password and Sign out, then Contact, Terms & Conditions, Privacy Policy and Delete My
 * Account (SettingsSecAdapter).
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String SUPPORT_EMAIL = "support@lola.example";
    private static final String CONTACT_EMAIL = "contact@lola.example";
    private static final String TERMS_URL = "https://lola.example/terms";
    private static final String PRIVACY_URL = "https://lola.example/privacy";

    private Utilities mUtilities;
    /**
     * Read once in onCreate from the in-memory session; every action here reads its id or mood
     * without a null check, so a logged-in user is a precondition.
     */
    private Lolas currUser;
    /**
     * Holds whichever dialog was shown last; the password event and onDestroy dismiss through this
     * field, so opening the delete dialog replaces the reference to a change-password dialog.
     */
    private Dialog dialog;
    /**
     * Kept between the tap on Change and the PasswordChanged event, which stores it only on
     * success; a second tap overwrites it with the newest entry.
     */
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mUtilities = new Utilities(this);
        currUser = mUtilities.getCurrentUser();
        EventBus.getDefault().register(this);

        ListView settings = (ListView) findViewById(R.id.settings_listview);
        ListView settingsSec = (ListView) findViewById(R.id.settings_sec_listview);
        settings.setAdapter(new SettingsAdapter(this));
        settingsSec.setAdapter(new SettingsSecAdapter(this));

        // Rows 0 and 1 are the switches, which handle their own taps
        settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions must match SettingsAdapter's row order: 2 Support, 3 Change Password,
                // 4 Sign out; any other position does nothing here.
                if (position == 2) {
                    sendEmail(SUPPORT_EMAIL, "Lola support");
                } else if (position == 3) {
                    showChangePassword();
                } else if (position == 4) {
                    signOut();
                }
            }
        });

        settingsSec.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow SettingsSecAdapter's row order; Terms and Privacy open in
                // whatever app handles a web link.
                if (position == 0) {
                    sendEmail(CONTACT_EMAIL, "Contact Lola");
                } else if (position == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL)));
                } else if (position == 2) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
                } else if (position == 3) {
                    showDeleteAccount();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void sendEmail(String address, String subject) {
        // SENDTO with a mailto URI offers only apps that handle email addresses, and the chooser
        // asks among them each time.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(email, "Send email"));
    }

    private void showChangePassword() {
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_password);

        TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
        final EditText oldPass = (EditText) dialog.findViewById(R.id.old_password_editext);
        final EditText newPass = (EditText) dialog.findViewById(R.id.new_password_editext);
        Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        Button negative = (Button) dialog.findViewById(R.id.negative_button);

        mTitle.setTypeface(mUtilities.getFont(this));
        mTitle.setText("Change your password");
        setUpButtons(positive, negative, "Change", "Cancel");

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPass.getText().toString();
                newPassword = newPass.getText().toString();
                // Checks run in order, empty fields first and then length; e.g. a new password
                // "abc12" has 5 characters, gets the length message, and nothing is sent.
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    Toast.makeText(SettingsActivity.this, "Both fields must be filled.", Toast.LENGTH_LONG).show();
                } else if (newPassword.length() < 6) {
                    Toast.makeText(SettingsActivity.this, "Password must have at least 6 characters", Toast.LENGTH_LONG).show();
                } else {
                    // The dialog stays open after sending and closes only when the PasswordChanged
                    // event reports success, so a wrong old password can be retyped.
                    NetworkOperationsService.startUserChangingPass(SettingsActivity.this, currUser.getUserid(), oldPassword, newPassword);
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.PasswordChanged event) {
        // Only 1 counts as success; every other result value gets the wrong-password message.
        if (event.result == 1) {
            // Splash logs in with the stored password
            currUser.setPassword(newPassword);
            // The stored row is written inside a transaction on this thread's Realm, the instance
            // that manages the row Utilities returns; with no stored row only the in-memory user
            // changes.
            Realm realm = Realm.getInstance(this);
            CurrUser user = mUtilities.getCurrentUserFromDB(currUser.getUserid());
            if (user != null) {
                realm.beginTransaction();
                user.setPassword(newPassword);
                realm.commitTransaction();
            }
            dialog.dismiss();
            Toast.makeText(this, "Your password was changed!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Your current password is wrong. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void showDeleteAccount() {
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_window);

        TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
        TextView mFooter = (TextView) dialog.findViewById(R.id.footer_text);
        Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        Button negative = (Button) dialog.findViewById(R.id.negative_button);

        mTitle.setTypeface(mUtilities.getFont(this));
        mFooter.setTypeface(mUtilities.getFont(this));
        mTitle.setText("Do you really want to delete your account?");
        mFooter.setText("You will be signed out and nobody will see your profile any more.");
        setUpButtons(positive, negative, "Delete", "Cancel");

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the password dialog, this one closes at once; sign-out waits for the
                // AccountDeactivated event.
                NetworkOperationsService.startUserDeactivatingAccount(SettingsActivity.this, currUser.getUserid());
                dialog.dismiss();
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.AccountDeactivated event) {
        // No result field is checked: any AccountDeactivated event signs the user out.
        Toast.makeText(this, "Your account was deleted.", Toast.LENGTH_LONG).show();
        signOut();
    }

    private void setUpButtons(Button positive, Button negative, String positiveText, String negativeText) {
        // The positive button follows the user's mood through its "positive_icon" drawable, and an
        // unknown mood gets the Friendly one; a sample of 1 decodes at full size.
        int buttondrawable = Singleton.getInstance(this).getCon().getHashmap(currUser.getMood()).get("positive_icon");
        positive.setBackground(new BitmapDrawable(getResources(), mUtilities.downscaleBitmapUsingDensities(this, 1, buttondrawable)));
        negative.setBackground(new BitmapDrawable(getResources(), mUtilities.downscaleBitmapUsingDensities(this, 1, R.drawable.cancelbutton)));
        positive.setTypeface(mUtilities.getFont(this));
        negative.setTypeface(mUtilities.getFont(this));
        positive.setText(positiveText);
        negative.setText(negativeText);
    }

    /**
     * The screens of the session close first, while the stored user still exists (MainActivity
     * reads it when destroyed). Login's "finish" action then clears the session (both singletons,
     * the stored user, messages and texted users) and closes, and the login form is shown.
     */
    private void signOut() {
        // apply() updates the in-memory preferences at once, so the screens started below already
        // see "none" while the disk write finishes in the background.
        getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE).edit().putString("userid", "none").apply();
        finishAffinity();
        Intent clear = new Intent(this, Login.class);
        clear.setAction("finish");
        startActivity(clear);
        startActivity(new Intent(this, Login.class));
    }
}
