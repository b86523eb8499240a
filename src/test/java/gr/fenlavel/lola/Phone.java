package gr.fenlavel.lola;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.gson.JsonElement;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import server.LolaServer;

/**
 * The phone's part, for the tests and the launcher: what Android and Play services do on a device and
 * Robolectric does not. It starts the replacement server and points the app's settings at it, gives the
 * phone a GPS fix, runs the services and activities the app starts, and delivers the pushes that the
 * server queued for this device's GCM token, as GCM would.
 */
public class Phone {
    public static final double LAT = 37.9838, LNG = 23.7275;

    public final LolaServer server = LolaServer.start(0, 0);
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final Map<Integer, String> keys = new HashMap<>();
    private SSLContext ssl;

    public Phone() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // fingers, no keyboard
        System.setProperty("lola.api", server.apiBase());
        System.setProperty("lola.media", server.mediaBase());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        // the network is up: its sticky broadcast reaches every receiver that registers for it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
    }

    private NetworkInfo network;

    /** The network goes down or comes back: Android's connectivity broadcast reaches the receivers. */
    public void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up ? network : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED)));
        pump();
    }

    /** Another user, signed up on her own phone with a complete, verified profile near this phone; her id. */
    public int signUp(String name) {
        String mail = name + "@mail.example";
        JsonObject u = api("UsersLolas/signup", 0, "username", name, "password", "secret1", "email", mail,
                "lastlocation", LAT + "," + LNG, "verificationnum", "123456").getAsJsonObject();
        int id = u.get("userid").getAsInt();
        keys.put(id, u.get("uuid").getAsString());
        api("UsersLolas/" + id, 0, "birthdate", "1990-5-5", "mood", "Friendly", "bodytype", "Slim", "height", "1.70 m",
                "locationname", "Athens");
        api("UsersLolas/sendVerificationEmail", 0, "userid", id);
        try {
            new URL(server.mailbox.get(mail)).openStream().close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** A POST (a PUT for a user) to the API as user `as` (0: nobody), with a JSON object of the pairs kv. */
    public JsonElement api(String path, int as, Object... kv) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) body.addProperty((String) kv[i], (Number) kv[i + 1]);
            else body.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        try {
            if (ssl == null) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/server/lola.p12")) {
                    ks.load(in, "lolapass".toCharArray());
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(ks);
                ssl = SSLContext.getInstance("TLS");
                ssl.init(null, tmf.getTrustManagers(), null);
            }
            HttpsURLConnection c = (HttpsURLConnection) new URL(server.apiBase() + path).openConnection();
            c.setSSLSocketFactory(ssl.getSocketFactory());
            c.setRequestMethod(path.matches("UsersLolas/\\d+") ? "PUT" : "POST");
            if (as != 0) c.setRequestProperty("Authorization", keys.get(as));
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(in);
            }
        } catch (java.io.IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the app's icon: starts the launcher activity that the manifest names. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** From the app's start, the user types her name and password on Login and lands on MainActivity. */
    public MainActivity logIn(String name) {
        launch();
        Login login = waitForActivity(Login.class);
        ((EditText) login.findViewById(R.id.username_editxt)).setText(name);
        ((EditText) login.findViewById(R.id.password_editxt)).setText("secret1");
        login.findViewById(R.id.login_btn).performClick();
        return waitForActivity(MainActivity.class);
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!activities.isEmpty() && !top().isFinishing()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            activities.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** One turn of the phone: the main looper, then whatever the app asked Android or GCM for. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                activities.remove(i);
                c.pause().stop().destroy();
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).start().resume();
                }
            }
        }
        reportTask();
        deliverPushes();
    }

    /** Pumps until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public <T extends Activity> T waitForActivity(Class<T> cls) {
        waitFor(() -> !activities.isEmpty() && cls.isInstance(top()), 15000);
        return cls.cast(top());
    }

    /** Runs a started service as Android would: one live instance per service class. */
    private void runService(Intent intent) {
        if (intent.getComponent() == null) {
            return;   // another app's service (the store's billing), not on this phone
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            }
            c.get().onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play services' part: fetch this device's queued pushes and hand each to the app as GCM does. */
    private void deliverPushes() {
        String token = app.getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE).getString("registration_id", "");
        if (token.isEmpty()) {
            return;
        }
        try (InputStreamReader in = new InputStreamReader(new URL(server.gcmBase() + token).openStream(), "UTF-8")) {
            for (JsonElement push : JsonParser.parseReader(in).getAsJsonArray()) {
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
                for (Map.Entry<String, JsonElement> e : push.getAsJsonObject().entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue().getAsString());
                }
                app.sendBroadcast(intent);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the screens and services (so they leave EventBus) and drops the app's singletons, which outlive a test. */
    public void shutDown() {
        List<Runnable> closing = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) {
            closing.add(() -> c.pause().stop().destroy());
        }
        for (ServiceController<? extends Service> c : services.values()) {
            closing.add(c::destroy);
        }
        for (Runnable close : closing) {
            try {
                close.run();   // idles the main looper: answers still on their way arrive at closed screens
            } catch (RuntimeException late) {
            }
        }
        Ion.getDefault(app).cancelAll();   // requests still out would answer into the next test
        EventBus.getDefault().removeAllStickyEvents();
        IASingleton.getInstance(app).resetSingleton(app);
        Singleton.getInstance(app).resetSingleton(app);
        server.stop();
    }

    private String task = "";

    /** The ActivityManager reports this app's task, as Android does: its base and top screens and their count; the launcher's task below it. */
    private void reportTask() {
        String now = activities.isEmpty() ? "" : activities.get(0).get().getLocalClassName() + top().getLocalClassName() + activities.size();
        if (now.equals(task)) {
            return;   // the list is live: only a change replaces it
        }
        task = now;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!activities.isEmpty()) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.baseActivity = activities.get(0).get().getComponentName();
            info.topActivity = top().getComponentName();
            info.numActivities = activities.size();
            tasks.add(info);
        }
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();   // the launcher's, below
        home.baseActivity = home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        home.numActivities = 1;
        tasks.add(home);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }
}
