package gr.fenlavel.lola.Services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's GCM registration id, stores it with the app version in the "Gcm_Pref_Key"
 * preferences (where Splash and Login look for it) and sends it to the server. On failure nothing
 * is stored, so the next login tries again.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = GoogleCloudMessaging.getInstance(this).register("YOUR_GCM_SENDER_ID");
            int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            SharedPreferences prefs = getSharedPreferences("Gcm_Pref_Key", MODE_PRIVATE);
            prefs.edit().putString("registration_id", token).putInt("appVersion", appVersion).apply();

            NetworkOperationsService.startUserCompletingRegistration(getApplicationContext(), token);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GCM registration failed: " + e.getMessage());
        }
    }
}
