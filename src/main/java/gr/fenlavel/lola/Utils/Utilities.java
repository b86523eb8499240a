package gr.fenlavel.lola.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Favorites;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.UpgradeActivity;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Helpers shared by the screens and the network service: the current user (memory and local DB),
 * SSL trust of the API server, dates, locations, fonts, bitmaps and the in-app bookkeeping.
 * Cheap to build; it keeps only the application context.
 */
public class Utilities {

    /**
     * Set by setUpSSLConn; AuthImageDownloader applies them to its HTTPS connections.
     */
    static SSLContext sslContext;
    static HostnameVerifier hostnameVerifier;

    private static Typeface robotoRegular, robotoLightItalic, robotoBold;

    // Counted packs, smallest first: the product name's ending and the key of the voice or flash
    // map (the pack size).
    public static final String[][] PACKS = {{"five", "5"}, {"ten", "10"}, {"twenty", "20"}, {"fifty", "50"}, {"100", "100"}, {"200", "200"}};
    // Counted packs: product id -> key of the voice or flash map.
    private static final HashMap<String, String> PACK_KEYS = new HashMap<>();
    static {
        for (String[] pack : PACKS) {
            PACK_KEYS.put("gr.fenlavel.lola.voice." + pack[0], pack[1]);
            PACK_KEYS.put("gr.fenlavel.lola.sneaks." + pack[0], pack[1]);
        }
    }

    private Context mContext;

    /**
     * Screens build it in field initialisers, before their base context exists, so the context is
     * kept as given.
     */
    public Utilities(Context context) {
        mContext = context;
    }

    /**
     * The user held in memory; null when nobody is logged in.
     */
    public Lolas getCurrentUser() {
        return Singleton.getInstance(mContext).getCurrLola();
    }

    /**
     * The stored row of that user, or null. The row is managed by this thread's Realm, which
     * stays open.
     */
    public CurrUser getCurrentUserFromDB(String userid) {
        return Realm.getInstance(mContext).where(CurrUser.class).equalTo("userid", userid).findFirst();
    }

    /**
     * The stored user with the latest login date, or null when there is none.
     */
    public CurrUser getLastUserLoggedinDB() {
        RealmResults<CurrUser> result = Realm.getInstance(mContext).where(CurrUser.class).findAll();
        if (result.size() == 0)
            return null;
        result.sort("logindate", true);
        return result.get(result.size() - 1);
    }

    public Lolas userFromDBtoLola(CurrUser user) {
        Lolas lola = new Lolas(mContext);
        lola.setUserID(user.getUserid());
        lola.setUsername(user.getUsername());
        lola.setPassword(user.getPassword());
        lola.setEmail(user.getEmail());
        lola.setVerified(user.getVerified());
        lola.setFemVerified(user.getFemverified());
        lola.setUuid(user.getUuid());
        lola.setSdkVersion(user.getSdkversion());
        lola.setPicture(user.getProfilepicture());
        lola.setThumbName(user.getThumbName());
        lola.setLocationName(user.getLocationName());
        lola.setShape(user.getShape());
        lola.setHeight(user.getHeight());
        lola.setAge(user.getAge());
        lola.setBirthday(user.getBirthday());
        // Rows written at sign-up have no mood yet, and setMood does not take null.
        if (user.getMood() != null)
            lola.setMood(user.getMood());
        lola.setAboutMe(user.getAboutme());
        Location location = new Location("");
        location.setLatitude(user.getLatitude());
        location.setLongitude(user.getLongitude());
        lola.setLocation(location);
        return lola;
    }

    /**
     * Parses the raw JSON text of a "lastlocation" field: {"lat":x,"lng":y} or a quoted "lat,lng".
     * Never null: text that does not parse gives 0,0.
     */
    public Location getLocation(String rawJson) {
        Location location = new Location("");
        try {
            String text = rawJson.trim();
            double lat, lng;
            if (text.startsWith("{")) {
                JsonObject obj = new JsonParser().parse(text).getAsJsonObject();
                lat = obj.get("lat").getAsDouble();
                lng = obj.get("lng").getAsDouble();
            } else {
                String[] parts = text.replace("\"", "").split(",");
                lat = Double.parseDouble(parts[0].trim());
                lng = Double.parseDouble(parts[1].trim());
            }
            location.setLatitude(lat);
            location.setLongitude(lng);
        } catch (RuntimeException e) {
            Log.e("Utilities", "location not parsed: " + rawJson);
        }
        return location;
    }

    /**
     * The place name of the coordinates, or "somewhere in the world" when the geocoder has none.
     */
    public String getLocationName(double lat, double lng, Context context) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                if (address.getLocality() != null)
                    return address.getLocality();
                if (address.getCountryName() != null)
                    return address.getCountryName();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e("Utilities", "geocoder: " + e.getMessage());
        }
        return "somewhere in the world";
    }

    /**
     * Age in whole years of a birthdate "yyyy-M-d" (quotes and a time part are ignored; an
     * overflowing day rolls into the next month). For the caller "Login" the birthday is also
     * stored for display ("15 March 1990") in Singleton's temp date. "0" if it does not parse.
     */
    public String countAge(String birthdate, String caller) {
        String text = birthdate.replace("\"", "").trim();
        if (text.contains("T"))
            text = text.substring(0, text.indexOf("T"));
        if (text.contains(" "))
            text = text.substring(0, text.indexOf(" "));
        Date birth;
        try {
            birth = new SimpleDateFormat("yyyy-M-d", Locale.US).parse(text);
        } catch (ParseException e) {
            Log.e("Utilities", "birthdate not parsed: " + birthdate);
            return "0";
        }
        if (caller.equals("Login"))
            Singleton.getInstance(mContext).setTempDate(new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(birth));

        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)))
            age--;
        return String.valueOf(age);
    }

    /**
     * "1" to "12" give "January" to "December"; anything else gives "".
     */
    public String getMonthName(String monthNumber) {
        try {
            int month = Integer.parseInt(monthNumber.trim());
            if (month >= 1 && month <= 12)
                return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
        } catch (NumberFormatException e) {
            Log.e("Utilities", "month not parsed: " + monthNumber);
        }
        return "";
    }

    /**
     * Now in UTC, e.g. "2017-01-05T09:30:00.000Z".
     */
    public String getDateCorrectly() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * True when the invitation time "d/M/yyyy HH:mm" parses and lies in the future.
     */
    public boolean getTimeDiffForInvitation(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy HH:mm", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(dateTime.trim()).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Distance in km with one decimal, e.g. "3.4".
     */
    public String getDistance(Location from, Location to) {
        return String.format(Locale.US, "%.1f", from.distanceTo(to) / 1000);
    }

    public String findSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Video calls need Android 5.0 (SDK 21) on the other user's phone.
     */
    public boolean isVideoAvailable(String sdkVersion) {
        if (sdkVersion == null)
            return false;
        try {
            return Integer.parseInt(sdkVersion.trim()) >= Build.VERSION_CODES.LOLLIPOP;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The device id (IMEI), read as IASingleton does; needs READ_PHONE_STATE.
     */
    public String getIdentifier() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public boolean isConnectedToTheInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Makes Ion (and AuthImageDownloader) trust the server certificate shipped as R.raw.lola_server,
     * and accept the host of Constants.api() (read at each check) besides the names in that
     * certificate. Then marks SSL as set in Singleton.
     */
    public void setUpSSLConn() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, KeyManagementException {
        Certificate certificate;
        InputStream in = mContext.getResources().openRawResource(R.raw.lola_server);
        try {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("lola", certificate);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        // TLS 1.2: AndroidAsync (under Ion) does not complete TLS 1.3 handshakes.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, trustManagerFactory.getTrustManagers(), null);

        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier verifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return hostname.equals(Uri.parse(Constants.api()).getHost()) || defaultVerifier.verify(hostname, session);
            }
        };

        Ion.getDefault(mContext).getHttpClient().getSSLSocketMiddleware().setSSLContext(context);
        Ion.getDefault(mContext).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagerFactory.getTrustManagers());
        Ion.getDefault(mContext).getHttpClient().getSSLSocketMiddleware().setHostnameVerifier(verifier);
        sslContext = context;
        hostnameVerifier = verifier;

        Singleton.getInstance(mContext).setSslSet(true);
    }

    /**
     * 1 = Roboto Regular, 2 = Roboto Light Italic, 3 = Roboto Bold (from assets/fonts), loaded once.
     */
    public Typeface getFont(Context context, int n) {
        switch (n) {
            case 2:
                if (robotoLightItalic == null)
                    robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
                return robotoLightItalic;
            case 3:
                if (robotoBold == null)
                    robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                return robotoBold;
            default:
                return getFont(context);
        }
    }

    public Typeface getFont(Context context) {
        if (robotoRegular == null)
            robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        return robotoRegular;
    }

    /**
     * Decodes the drawable resource at 1/sample of its (density-scaled) size.
     */
    public Bitmap downscaleBitmapUsingDensities(Context context, int sample, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
    }

    /**
     * A blurred copy at a quarter of the size: a box blur run twice each way.
     */
    public Bitmap blurBitmap(Bitmap src) {
        int width = Math.max(1, src.getWidth() / 4);
        int height = Math.max(1, src.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(src, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, width, height, 1, width, 6);
            boxBlur(pixels, height, width, width, 1, 6);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages every pixel with its radius neighbours along one direction (step) of each line
     * (lines apart by lineStep), per colour channel.
     */
    private void boxBlur(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++)
                line[i] = pixels[start + i * step];
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xff;
                    g += (line[j] >> 8) & 0xff;
                    b += line[j] & 0xff;
                    n++;
                }
                pixels[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /**
     * A unique base name: username, "_", then 32 hex digits (no further "_").
     */
    public String randomFileName(String username) {
        return username + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * "<base>_prof.jpg" gives "<base>_thumb.jpg"; other names are returned unchanged.
     */
    public String getThumbfromProf(String pic) {
        if (pic.endsWith("_prof.jpg"))
            return pic.substring(0, pic.length() - "_prof.jpg".length()) + "_thumb.jpg";
        return pic;
    }

    /**
     * A random six-digit code.
     */
    public String getVerificationNum() {
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    /**
     * The highest message id stored locally, "0" if none. The table has no user column, so the
     * user id is not used.
     */
    public String getLastMsgID(String userid) {
        int last = 0;
        for (Messages message : Realm.getInstance(mContext).where(Messages.class).findAll()) {
            if (message.getMsgid() > last)
                last = message.getMsgid();
        }
        return String.valueOf(last);
    }

    /**
     * The favourites stored locally, as users.
     */
    public ArrayList<Lolas> getFavoritesFromDB() {
        ArrayList<Lolas> favorites = new ArrayList<>();
        // favlocation holds Location.toString(), e.g. "Location[ 37.980000,23.720000 ...]".
        Pattern latLng = Pattern.compile("(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)");
        for (Favorites fav : Realm.getInstance(mContext).where(Favorites.class).findAll()) {
            Lolas lola = new Lolas(mContext);
            lola.setUserID(String.valueOf(fav.getFavuserid()));
            lola.setUsername(fav.getFavusername());
            lola.setAboutMe(fav.getFavabout());
            lola.setAge(fav.getFavage());
            lola.setHeight(fav.getFavheight());
            lola.setShape(fav.getFavshape());
            if (fav.getFavmood() != null)
                lola.setMood(fav.getFavmood());
            lola.setPicture(fav.getFavprofpic());
            lola.setThumbName(fav.getFavprofthumb());
            lola.setFemVerified(fav.getFemverified());
            lola.setIsFavorite(true);
            Location location = new Location("");
            if (fav.getFavlocation() != null) {
                Matcher matcher = latLng.matcher(fav.getFavlocation());
                if (matcher.find()) {
                    location.setLatitude(Double.parseDouble(matcher.group(1)));
                    location.setLongitude(Double.parseDouble(matcher.group(2)));
                }
            }
            lola.setLocation(location);
            favorites.add(lola);
        }
        return favorites;
    }

    /**
     * The upgrade offer with the given message: "Take me to Upgrades" opens UpgradeActivity and
     * Cancel closes it.
     */
    public void showUpgrade(final Activity activity, int positiveIcon, String message) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_upgrade_window);

        TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
        TextView mFooter = (TextView) dialog.findViewById(R.id.footer_text);

        mTitle.setTypeface(getFont(activity.getApplicationContext()));
        mFooter.setTypeface(getFont(activity.getApplicationContext()));

        mFooter.setText("*Going to upgrades screen will not charge you.");
        mTitle.setText(message);

        Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        Button negative = (Button) dialog.findViewById(R.id.negative_button);

        positive.setTypeface(getFont(activity.getApplicationContext()));
        negative.setTypeface(getFont(activity.getApplicationContext()));

        positive.setText("Take me to Upgrades");
        negative.setText("Cancel");

        positive.setBackground(new BitmapDrawable(downscaleBitmapUsingDensities(activity, 1, positiveIcon)));
        negative.setBackground(new BitmapDrawable(downscaleBitmapUsingDensities(activity, 1, R.drawable.cancelbutton)));

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upgrade = new Intent(activity.getApplicationContext(), UpgradeActivity.class);
                activity.startActivity(upgrade);
                dialog.dismiss();
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Applies the user's purchase records (LolaPurchases) to IASingleton and returns the product
     * ids whose purchase must now be consumed.
     * <ul>
     * <li>"consumed" and "cancelled" records are skipped.</li>
     * <li>"gift" records are recorded with addGifts and addGiftsExpiration while their expdate is
     * ahead; an expired gift gives nothing. A counted pack's gift keeps the fixed placeholder date
     * the app writes for every gift and does not expire by it.</li>
     * <li>Any other status is a purchase. It is spent when its expdate has passed or, for a counted
     * pack, when timesused reached the pack size. A valid one gets addPurchases and
     * "&lt;id&gt;_purchased" = datepurch; a spent one is returned, with addPurchases of its
     * transaction for consumeIA, unless a valid purchase of the same product exists.</li>
     * <li>Each valid record sets its product's flag, or adds its remaining messages (size minus
     * timesused) to the voice or flash count under the pack-size key.</li>
     * </ul>
     */
    public ArrayList<String> arrangeInappsAfterLogin(JsonArray purchases) {
        IASingleton ia = IASingleton.getInstance(mContext);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        HashMap<String, String> spent = new HashMap<>();
        ArrayList<String> valid = new ArrayList<>();

        // getSound_messages_inapp / getFlash_pics_inapp sum all six keys.
        for (String key : new String[]{"5", "10", "20", "50", "100", "200"}) {
            if (ia.getVoice().get(key) == null)
                ia.getVoice().put(key, 0);
            if (ia.getFlash().get(key) == null)
                ia.getFlash().put(key, 0);
        }

        for (JsonElement element : purchases) {
            JsonObject purchase = element.getAsJsonObject();
            String productId = getString(purchase, "packagename");
            String status = getString(purchase, "status");
            String transactionId = getString(purchase, "transactionid");
            if (productId == null || status == null || status.equals("consumed") || status.equals("cancelled"))
                continue;
            int timesUsed = 0;
            try {
                if (getString(purchase, "timesused") != null)
                    timesUsed = Integer.parseInt(getString(purchase, "timesused"));
            } catch (NumberFormatException e) {
                Log.e("Utilities", "timesused not parsed for " + productId);
            }

            Date expDate = parseDate(format, getString(purchase, "expdate"));
            if (status.equals("gift")) {
                if (!PACK_KEYS.containsKey(productId) && expDate != null && expDate.before(now))
                    continue;
                ia.addGifts(productId, transactionId);
                if (getString(purchase, "expdate") != null)
                    ia.addGiftsExpiration(productId, getString(purchase, "expdate"));
            } else {
                boolean usedUp = PACK_KEYS.containsKey(productId) && timesUsed >= Integer.parseInt(PACK_KEYS.get(productId));
                if ((expDate != null && expDate.before(now)) || usedUp) {
                    spent.put(productId, transactionId);
                    continue;
                }
                valid.add(productId);
                ia.addPurchases(productId, transactionId);
                Date datePurch = parseDate(format, getString(purchase, "datepurch"));
                if (datePurch != null)
                    ia.getPackages_status().put(productId + "_purchased", datePurch);
            }

            if (PACK_KEYS.containsKey(productId)) {
                String key = PACK_KEYS.get(productId);
                int left = Math.max(0, Integer.parseInt(key) - timesUsed);
                HashMap<String, Integer> counts = productId.contains(".voice.") ? ia.getVoice() : ia.getFlash();
                counts.put(key, counts.get(key) + left);
            } else {
                setFlag(ia, productId, true);
            }
        }

        ArrayList<String> toConsume = new ArrayList<>();
        for (String productId : spent.keySet()) {
            if (!valid.contains(productId)) {
                ia.addPurchases(productId, spent.get(productId));
                toConsume.add(productId);
            }
        }
        return toConsume;
    }

    /**
     * Clears what a consumed purchase gave: its flag, its purchase record and its "_purchased"
     * date. Counts of a counted pack are left as they are (it is consumed once used up, and a gift
     * of the same pack size shares its key); gift records are separate and stay.
     */
    public void updateSingletonAfterConsuming(String productId, Context context) {
        IASingleton ia = IASingleton.getInstance(context);
        setFlag(ia, productId, false);
        ia.removePurchases(productId);
        ia.getPackages_status().remove(productId + "_purchased");
    }

    private void setFlag(IASingleton ia, String productId, boolean value) {
        switch (productId) {
            case "gr.fenlavel.lola.multiple_photos":
                ia.setMultiple_photos_inapp(value);
                break;
            case "gr.fenlavel.lola.sneaks.unlimited":
                ia.setUnlimited_flashpics_inapp(value);
                break;
            case "gr.fenlavel.lola.voice.unlimited":
                ia.setUnlimited_soundmsgs_inapp(value);
                break;
            case "gr.fenlavel.lola.who.month":
                ia.setWho_viewed_inapp(value);
                break;
            case "gr.fenlavel.lola.unlimited":
                ia.setUnlimited_inapp(value);
                break;
            case "gr.fenlavel.lola.premiumplusvideo":
                ia.setPremium_plus_video_inapp(value);
                break;
            case "gr.fenlavel.lola.videocall":
                ia.setVideo_inapp(value);
                break;
            default:
                break;
        }
    }

    private String getString(JsonObject obj, String key) {
        if (!obj.has(key) || obj.get(key).isJsonNull())
            return null;
        return obj.get(key).getAsString();
    }

    private Date parseDate(SimpleDateFormat format, String text) {
        if (text == null)
            return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            Log.e("Utilities", "date not parsed: " + text);
            return null;
        }
    }
}
