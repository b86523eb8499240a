package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * IntentService that performs the app's remote requests (login, registration, location,
 * nearby users, profiles) and posts the results as events.
 */
public class NetworkOperationsService extends IntentService {

    private static String TAG = "NetworkOperationsService";

    private Utilities util;

    /**
     * Logs in and reports through LoginSuccessEvent: code 10 when the server answers without
     * "users" but mentions "notfound" or "banned", and code 4 when no response arrives. On success
     * it resets the in-app state before passing the user JSON on.
     */
    private void handleActionUserLogin(final String username, final String password,
                                       final int autologin, final String sdkVersion) {
        util = new Utilities(getApplicationContext());

        JsonObject json = new JsonObject();
        json.addProperty("inputusername", username);
        json.addProperty("inputpassword", password);
        json.addProperty("androidVersion", sdkVersion);

        // The 15000 ms timeout gives the login request 15 seconds before the callback runs with an
        // exception and a null result.
        Ion.with(getApplicationContext())
                .load("https://203.0.113.10:3001/api/UsersLolas/login").setTimeout(15000)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, "Login result :" + result.toString());
                            if (!result.has("users")) {
                                // These words are searched in the whole serialized response, so a
                                // match in any field value counts, not only in a status field.
                                if (result.toString().contains("notfound")
                                        || result.toString().contains("banned")) {
                                    EventBus.getDefault().post(new EventsProvider.
                                            LoginSuccessEvent(10));
                                    Log.e(TAG, "wrong credentials");
                                }
                            } else {
                                JsonElement res = result.get("users");
                                Log.d(TAG, "User logged in!" + result);
                                IASingleton.getInstance(getApplicationContext());
                                // Fresh empty maps replace whatever voice and flash maps the
                                // singleton held, so counts never carry over from an earlier login
                                // in the same process.
                                HashMap<String, Integer> voice = new HashMap<String, Integer>();
                                HashMap<String, Integer> flash = new HashMap<String, Integer>();
                                voice.clear();
                                flash.clear();
                                IASingleton.getInstance(getApplicationContext()).setVoice(voice);
                                IASingleton.getInstance(getApplicationContext()).setFlash(flash);
                                // Every in-app flag is forced to false on each successful login,
                                // before handleUserSuccessLogin runs.
                                IASingleton.getInstance(getApplicationContext()).setWho_viewed_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_flashpics_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_soundmsgs_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setMultiple_photos_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setPremium_plus_video_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setVideo_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setisSet(false);
                                // Registration ids are replaced only when "devices" is present;
                                // otherwise the list already in Singleton is kept. Each entry must
                                // be an object with a string "devicetoken".
                                if (result.has("devices")) {
                                    JsonArray devicesArray = result.get("devices").getAsJsonArray();
                                    ArrayList<String> regs = new ArrayList<>();
                                    for (JsonElement js : devicesArray) {
                                        String Regid = js.getAsJsonObject().get("devicetoken").getAsString();
                                        regs.add(Regid);
                                    }
                                    gr.fenlavel.lola.Singletons.Singleton.getInstance(getApplicationContext()).setRegids(regs);
                                }
                                // The "users" element is passed on as JSON text, together with the
                                // autologin value given by the caller.
                                handleUserSuccessLogin(res.toString(), autologin);
                            }
                        } else {
                            Log.e("Login", "result is null");
                            // A null result can come with a null exception, so the exception is
                            // only logged when present.
                            if (e != null) {
                                Log.e("Login", "error returned " + e.getMessage() + " -- ");

                                e.printStackTrace();
                            }
                            EventBus.getDefault().post(new EventsProvider.LoginSuccessEvent(
                                    4
                            ));
                        }
                    }
                });

    }


    /**
     * Bounds are sent as the strings they arrive as. An empty "users" array posts
     * NearUsersSuccessBoundaries(null, false).
     */
    private void handleActionFindNearWithBoundaries(String latmin, String latmax, String lngmin, String lngmax, int limit) {
    util = new Utilities(getApplicationContext());
    String uuid = getUuid();
    String URL = "https://203.0.113.10:3001/api/UsersLolas/usersInMapRect";
    JsonObject js = new JsonObject();
    js.addProperty("latMin", latmin);
    js.addProperty("latMax", latmax);
    js.addProperty("lngMax", lngmax);
    js.addProperty("lngMin", lngmin);
    js.addProperty("limit", limit);
    Log.d(TAG + "Near Boundaries", "json to be sent is " + js.toString());
    Ion.with(getApplicationContext())
            .load(URL).setHeader("Authorization", uuid)
            .setJsonObjectBody(js)
            .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
        @Override
        public void onCompleted(Exception e, JsonObject result) {
            if (e == null) {
                if (result != null) {
                    // Comparing the serialized array with "[]" is the emptiness test; "users" must
                    // exist and be an array.
                    if (result.get("users").getAsJsonArray().toString().equals("[]")) {
                        Log.e(TAG + " Nears", "Boundaries Networkoperations nears result from json was empty");

                        EventBus.getDefault().post(new EventsProvider.NearUsersSuccessBoundaries(null, false));
                    }
                    else {
                        Log.e(TAG + " Nears", "Boundaries Networkoperations nears result from json wasnt empty");

                        Log.d(TAG + " Nears Boundaries", result.toString());
                        handleSuccessFindingUsersWithBoundaries(result.get("users").getAsJsonArray());
                    }
                } else {
                    Log.e(TAG + " Near Boundaries", "result is null");
                }
            } else {
                e.printStackTrace();
            }
        }
    });
}
    /**
     * Posts GridUsersEvent with status 0 and the parsed users, status 1 and an empty list when the
     * server sent none, or status 2 and null on error or a null result. The timeout is 30 seconds.
     */
    private void handleActionGetGridUsers(String lat, String lng) {
        util = new Utilities(getApplicationContext());
        String uuid = getUuid();
        String URL = "https://203.0.113.10:3001/api/UsersLolas/usersNearPoint";
        final JsonObject js = new JsonObject();
        js.addProperty("lat", lat);
        js.addProperty("lng", lng);
        Ion.with(getApplicationContext()).load(URL).setTimeout(30000).setHeader("Authorization", uuid)
                .setJsonObjectBody(js)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null && e == null) {
                    Log.e("FragmentAnim", "\u03c1\u03b9\u03b6\u03b1\u03bb\u03c4 \u03bd0\u03c4 \u03bd\u03b1\u03bb");
                    JsonArray users = result.get("users").getAsJsonArray();
                    // The size counts raw entries before isUserValid filtering, so status 0 can
                    // still carry an empty list when every entry is rejected.
                    if (users.size() > 0) {
                        EventBus.getDefault().post(new EventsProvider.GridUsersEvent(0,
                                handleSuccessGridUsers(users)));
                    } else {
                        Log.e("Gridnew", "Empty array");

                        EventBus.getDefault().post(new EventsProvider.GridUsersEvent(1, new ArrayList<Lolas>()));
                    }
                } else {
                    Log.e("FragmentAnim", "\u03c1\u03b9\u03b6\u03b1\u03bb\u03c4 \u03b9\u03b6 \u03bd\u03b1\u03bb");
                    if (e != null) {
                        Log.e("Gridnew", "Error is " + e.getMessage());
                        e.printStackTrace();

                    }
                    Log.e("Gridnew", "Error or null result ");

                    EventBus.getDefault().post(new EventsProvider.GridUsersEvent(2, null));
                }
            }
        });
    }
    /**
     * The Authorization value comes from the current user in the local DB, looked up by the
     * "userid" stored in the "gr.fenlavel.lola" preferences, with "" when none is stored.
     */
    private void handleActionNotifyForCall(String otheruserid) {
        util = new Utilities(getApplicationContext());
        Lolas curruser = util.getCurrentUserFromDB(getSharedPreferences("gr.fenlavel.lola"
                , Context.MODE_PRIVATE).getString("userid", ""));
        String uuid = curruser.getUuid();
        Log.e("Video", "uuid retrieved");
        String URL = "https://203.0.113.10:3001/api/UsersLolas/notifyUserForCall";
        JsonObject object = new JsonObject();
        object.addProperty("otherUserId", otheruserid);

        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .setJsonObjectBody(object)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    if (result != null) {
                        Log.e("Video", result);
                        // Only a non-null string with no exception reaches handleNotifyForCall.
                        handleNotifyForCall(result);
                    }
                } else {
                    Log.e(TAG, "NotifyForCall error:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Deactivation is a PUT that sets userStatus to "inactive" on the user's record, not a DELETE.
     */
    private void handleActionDeleteAccount(String userid) {
        util = new Utilities(getApplicationContext());

        String URL = "https://203.0.113.10:3001/api/UsersLolas/"+userid;
        String uuid = getUuid();
        JsonObject json = new JsonObject();

        json.addProperty("userStatus", "inactive");

        Ion.with(getApplicationContext()).load("PUT",URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted (Exception e, JsonObject result){

                // AccountDeactivated(0) is posted whatever the exception or result.
                EventBus.getDefault().post(new EventsProvider.AccountDeactivated(0));

            }
        });
    }

    private void handleActionUpdateUserLocation(String userid, String lat, String lon) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/UsersLolas/updatelocation";
        String uuid = getUuid();
        // lat and lon are parsed with Double.valueOf, so a non-numeric string throws
        // NumberFormatException before any request is made.
        String locationname = util.getLocationName(Double.valueOf(lat), Double.valueOf(lon),
                getApplicationContext());
        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lon);
        json.addProperty("locationame", locationname);
        Log.d(TAG, "Updating Location...." + json.toString());
        Ion.with(getApplicationContext())
                .load("PUT", URL)
                .setHeader("Authorization", uuid)
                .setJsonPojoBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                Log.d(TAG, "Location Updated!");
            }
        });
    }

    /**
     * The location is sent as lat and lon joined by "%2F", an encoded "/"; for example lat 37.98
     * and lon 23.72 give location=37.98%2F23.72. This request carries no Authorization header and
     * times out after 10 seconds.
     */
    private void handleActionFindNearUsers(String userid, String lat, String lon, final String use) {
        util = new Utilities(getApplicationContext());

        String URL = "https://203.0.113.10:3001/api/UsersLolas/nearby?userid=" + userid + "&location=" + lat + "%2F" + lon;
        Ion.with(getApplicationContext()).load(URL).setTimeout(10000)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && e == null) {
                            // Any "error" text in the response skips handleSuccessFindingUsers and
                            // posts no event.
                            if (!result.toString().contains("error")) {
                                Log.e("NearsMap", "result from server is " + result.toString());
                                // json of nearby users
                                JsonElement js = result.get("nearbyUsers");
                                handleSuccessFindingUsers(js.getAsJsonArray(), use);
                            }
                        } else {
                            // On a null result or an exception, listeners receive
                            // NearUsersSuccessEvent with the caller's use tag and a null list.
                            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEvent(use, null));
                            Log.e(TAG + " Near Users", "error, null result");
                            Log.e("NearsMap", "Null result or error");
                        }
                    }
                });

    }

    /**
     * Same request shape as handleActionFindNearUsers, with the distance added as an integer and
     * Ion's default timeout.
     */
    private void handleActionFindNearUserswithDistance(String userid, String lat, String lon, int distance, final String use) {
        util = new Utilities(getApplicationContext());
        util.getCurrentUserFromDB(userid);

        String URL = "https://203.0.113.10:3001/api/UsersLolas/nearbyWithDistance?userid=" + userid + "&location=" + lat + "%2F" + lon + "&distance=" + distance;
        Ion.with(getApplicationContext()).load(URL).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            Log.d(TAG, "Near Users:" + result);
                            if (!result.toString().contains("error")) {

                                // json of nearby users
                                JsonElement js = result.get("nearbyUsers");

                                handleSuccessFindingUsers(js.getAsJsonArray(), use);

                            }

                        } else {
                            // Only a null result lands here; an exception that still carries a
                            // result goes through the branch above.
                            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEvent(use, null));
                            Toast.makeText(getApplicationContext(), "Check your internet connection and try again later!", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Json null in nearusers");

                        }
                    }
                });
    }

    /**
     * Only the searched name is encoded; lat, lon and userid go into the query string as given. An
     * empty "nearbyUsersWithUserName" array posts NearUsersSuccessEventPlus(null, "failure").
     */
    private void handleActionFindNearUsersPlus(final String searchedusername, String userid, String lat, String lon) {
        util = new Utilities(getApplicationContext());
        // the searched name is user input, so it is encoded before going into the query string
        String URL = "https://203.0.113.10:3001/api/UsersLolas/nearbyWithUserName?userName=" + Uri.encode(searchedusername) + "&location=" + lat + "%2F" + lon + "&inputuserid=" + userid;
        String uuid = getUuid();
        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    JsonElement js = result.get("nearbyUsersWithUserName");
                    if (js.toString().equals("[]")) {
                        EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEventPlus(null, "failure"));
                    } else {
                        nearUsersListwithUsername(js.getAsJsonArray());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Check your internet connection and try again later!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Requests the profile of userid and always posts exactly one ProfileInfoFound. The uuid here
     * comes from util.getCurrentUser() rather than getUuid.
     */
    private void handleActionFindUserInfo(int userid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/UsersLolas/profileInfo";
        String uuid = util.getCurrentUser().getUuid();
        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);
        com.koushikdutta.ion.Ion.with(getApplicationContext())
                .load("POST", URL).setTimeout(15000)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String res) {
                // These defaults are what the event carries whenever any check below fails: no
                // success, null user, not faved, not blocked and no pics.
                boolean success = false;
                boolean faved = false;
                boolean blocked = false;
                JsonArray pics = new JsonArray();
                Lolas foundUser = null;
                if (res != null && e == null) {
                    Log.e(TAG + " Profile Info", res);
                    // The check ignores case and covers the whole body, so "error" anywhere, even
                    // inside a profile field, counts as failure.
                    if (res.isEmpty() || res.toLowerCase().contains("error")) {
                        success = false;
                    } else {
                        // Once "user" is present and valid, "favorite" and "blocked" must be
                        // booleans and "pics" an array, or the getAs calls throw.
                        JsonObject result = new JsonParser().parse(res).getAsJsonObject();
                        if (result.has("user")) {
                            JsonObject userObj = result.get("user").getAsJsonObject();
                            if (isUserValid(userObj)) {
                                foundUser = createLola(userObj);
                                // set fav and block
                                if (result.get("favorite").getAsBoolean()) {
                                    faved = true;
                                } else {
                                    faved = false;
                                }

                                if (result.get("blocked").getAsBoolean()) {
                                    blocked = true;
                                } else {
                                    blocked = false;
                                }

                                // Success needs both a "user" object and a passing isUserValid;
                                // otherwise pics stays the empty array created above.
                                success = true;
                                pics = result.get("pics").getAsJsonArray();

                            }
                        } else {
                            success = false;
                        }
                    }
                } else {
                    success = false;
                    if (e != null) {
                        Log.e(TAG + " Profile info", "error in getting profile info");
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(new EventsProvider.ProfileInfoFound(success, foundUser, faved, blocked, pics));
            }
        });
    }


    /**
     * Makes no request here: it stores the username, then hands all three values to
     * handleSuccessRegistering.
     */
    private void handleActionUserRegister(final String username, final String password, final String email) {
        setUserName(username);
        handleSuccessRegistering(username, password, email);
    }

    /**
     * Entries that fail isUserValid are dropped. The counter counts every entry, so 5 entries with
     * 2 invalid log 5 and then 3.
     */
    private ArrayList<Lolas> handleSuccessGridUsers(JsonArray users) {
        int counter = 0;
        ArrayList<Lolas> foundLolas = new ArrayList<>();
        for (JsonElement js : users) {
            counter++;
            JsonObject json = js.getAsJsonObject();
            if (isUserValid(json)) {
                Lolas user = createLola(json);
                foundLolas.add(user);

            }
        }
        Log.e("Gridnew", "grid users totally found :" + counter);

        Log.e("Gridnew", "grid users complete totally found :" + foundLolas.size());
        return foundLolas;

    }

    /**
     * On success the user is stored as Singleton's temp message user before UserFound(0) is
     * posted; every failure path posts UserFound(1).
     */
    private void handleActionFindUserByID(String userid) {
        String URL = "https://203.0.113.10:3001/api/UsersLolas/getuserbyid";
        util = new Utilities(getApplicationContext());
        String uuid = getUuid();
        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);

        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid).setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null && e == null) {
                    Log.d(TAG, "result from finding user " + result.toString());
                    if (!result.toString().isEmpty()) {
                        if (result.has("user")) {
                            JsonObject js = result.get("user").getAsJsonObject();
                            if (isUserValid(js)) {
                                Log.e("nearUsersFound", "find by id");

                                Lolas lola = createLola(js);
                                gr.fenlavel.lola.Singletons.Singleton.getInstance(getApplicationContext()).
                                        setTempMsgUser(lola);
                                EventBus.getDefault().post(new EventsProvider.UserFound(0));

                            } else {
                                EventBus.getDefault().post(new EventsProvider.UserFound(1));
                            }

                        } else {
                            EventBus.getDefault().post(new EventsProvider.UserFound(1));
                        }
                    } else {
                        Log.e(TAG, "Error, no user found with this id!");
                        EventBus.getDefault().post(new EventsProvider.UserFound(1));
                    }
                } else {
                    EventBus.getDefault().post(new EventsProvider.UserFound(1));
                }
            }
        });
    }

    /**
     * Registers the push token for the user held in Singleton, so getCurrLola must be non-null
     * here. The outcome is only logged, and no event is posted.
     */
    private void handleActionCompletingRegistration(final String token) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Userdevices";
        String userid = Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid();
        String uuid = getUuid();

        JsonObject json = new JsonObject();
        json.addProperty("udid", "0");
        json.addProperty("userid", userid);
        json.addProperty("devicetoken", token);
        json.addProperty("type", 0);

        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    if (e == null) {
                        Log.d(TAG, "Completing registration result : " + result);
                        Log.d(TAG, "Registration complete with id " + token);

                    } else {
                        Log.e(TAG, "Failure, no regID posted. " + result);
                    }
                } else {
                    Log.e(TAG, "Json null ..trying to post regID");
                }
            }
        });
    }

    /**
     * The Toast appears only when there is neither a result nor an exception; an exception is only
     * printed.
     */
    private void handleActionVerifyEmail(String userid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/UsersLolas/sendVerificationEmail";
        String uuid = getUuid();
        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);

        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    Log.d(TAG, result);
                    if (!result.contains("error")) {
                        Log.d(TAG, "verification email is sent!");
                    }
                } else {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Check your internet connection and try again!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
