/*
 * Queues the app's server requests on an IntentService. The static start methods pack their
 * arguments into an Intent under an action string and extra keys, and onHandleIntent matches that
 * action and calls one private handler. Most handlers build a Gson JSON body, use the uuid from
 * getUuid as the Authorization header and start an asynchronous Ion request. The request's
 * callback parses the reply, updates Realm records or the Singleton and IASingleton caches, and
 * posts an EventBus event that screens listen for. Callbacks run after onHandleIntent has
 * returned, so handlers never wait for replies and several requests can be in flight at once.
 * Instance fields such as newMs, usersTextedIDSforNewMessages, reallynewMessages, newMsgs, the
 * login credentials and the registration coordinates carry state between handlers, so results can
 * depend on what this service instance handled earlier.
 */
package gr.fenlavel.lola.Services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import gr.fenlavel.lola.DB.Blocked;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Favorites;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Singletons.TagManagerSingleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import gr.fenlavel.lola.Utils.Constants;

/**
 * The platform hands intents to onHandleIntent one at a time on a single worker thread. Each
 * handler only starts its requests there, and the Ion callbacks that finish the work run later,
 * outside that queue.
 */
public class NetworkOperationsService extends IntentService {
    /**
     * Public action names. onHandleIntent, and several start methods, use the literal strings
     * rather than these constants, so a changed value must be changed in both places or the intent
     * will match no branch.
     */
    public static final String ACTION_FIND_USER_BY_ID = "gr.fenlavel.guythegnetwork.action.FINDUSERBYID";
    public static final String ACTION_FIND_NEARS_FOR_GRID = "gr.fenlavel.guythegnetwork.action.FINDUSERSFORGRID";

    public static final String ACTION_GET_INAPP = "gr.fenlavel.guythegnetwork.action.GET_IN_APP";
    public static final String ACTION_NEW_INAPP_PURCHASE = "gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE";
    public static final String ACTION_UPDATE_INAPP = "gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP";
    public static final String ACTION_UPDATE_INAPPSTATUS = "gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP";

    /**
     * Most handlers replace this with a new Utilities bound to the application context before
     * using it. A few helpers, such as handleSuccessFindingFlatMessages and saveMessageEssentials,
     * create it only when it is still null.
     */
    private Utilities util;
    /**
     * Set on the first profile-picture download from ImageLoader.getInstance(), which is the
     * library's process-wide loader.
     */
    private ImageLoader mImageLoader;
    /**
     * Realm instance shared by the message helpers. saveMessageEssentials and getNewMessagesArray
     * open it only when it is null, while handleNewTextedUser and handleSuccessFindingOldMsgs
     * replace it on every call.
     */
    private Realm realm;

    public static final String ACTION_GET_FIRST_FIFTY_MSGS = "gr.fenlavel.guythegnetwork.action.FIRST_FIFTY";
    /**
     * Reused by handleUserSuccessLogin to turn the "users" JSON text, which is handed over as a
     * string, back into an object.
     */
    private JsonParser mParser = new JsonParser();
    public static final String ACTION_UPDATE_USER = "gr.fenlavel.guythegnetwork.action.UPDATEUSER";
    public static final String ACTION_USER_COMPLETEREG = "gr.fenlavel.guythegnetwork.action.COMPLETEREG";
    public static final String ACTION_MALE_DETECTED = "gr.fenlavel.guythegnetwork.action.MALEDETECTED";

    public static final String ACTION_SEE_WHOVIEWED = "gr.fenlavel.guythegnetwork.action.SEEWHOVIEWEDMYPROF";
    public static final String ACTION_WHOVIEWED = "gr.fenlavel.guythegnetwork.action.WHOVIEWEDMYPROF";
    public static final String ACTION_PICTURES_DELETE = "gr.fenlavel.guythegnetwork.action.PICTURESDELETE";
    public static final String ACTION_PICTURES_REPLACEMAINPROF = "gr.fenlavel.guythegnetwork.action.REPLACEMAINPIC";

    public static final String ACTION_GETUSER_PROF_PIC = "gr.fenlavel.guythegnetwork.action.GETUSERPROFPIC";

    public static final String ACTION_FIND_NEAR_USERS_BYID = "gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYID";
    public static final String ACTION_FIND_NEAR_USERS_BYUSERNAME = "gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYUSERNAME";
    public static final String ACTION_FIND_NEAR_WITH_DISTANCE = "gr.fenlavel.guythegnetwork.action.FINDNEARUSERSDISTANCE";
    private static String TAG = "NetworkOperationsService";
    public static final String ACTION_USER_FINISHREGISTER = "gr.fenlavel.guythegnetwork.action.FINISHREGISTER";
    public static final String ACTION_USER_UPDATELOC = "gr.fenlavel.guythegnetwork.action.UPDATE_LOC";

    public static final String ACTION_USER_LOGIN = "gr.fenlavel.guythegnetwork.action.USERLOGIN";
    public static final String ACTION_USER_REGISTER = "gr.fenlavel.guythegnetwork.action.USERREGISTER";
    public static final String ACTION_NOTIFY_FOR_CALL="gr.fenlavel.guythegnetwork.action.NOTIFYCALL";
    public static final String ACTION_CHANGE_PASS = "gr.fenlavel.guythegnetwork.action.CHANGE_PASS";

    public static final String ACTION_GETUSERPICTURES = "gr.fenlavel.guythegnetwork.action.GETUSERPICTURES";
    public static final String ACTION_PICTURE_EXISTS = "gr.fenlavel.guythegnetwork.action.PICTUREEXISTS";
    public static final String ACTION_UPLOAD_PICTURES = "gr.fenlavel.guythegnetwork.action.UPLOADPICTURES";


    public static final String ACTION_VERIFY_EMAIL = "gr.fenlavel.guythegnetwork.action.VERIFYEMAIL";

    public static final String ACTION_BLOCK_REPORT = "gr.fenlavel.guythegnetwork.action.BLOCKREPORT";
    public static final String ACTION_DELETE_ACCOUNT = "gr.fenlavel.guythegnetwork.action.DELETE_ACCOUNT";

    public static final String ACTION_UPDATESEEN = "gr.fenlavel.guythegnetwork.action.UPDATESEEN";

    public static final String ACTION_RESTORE_PASS = "gr.fenlavel.guythegnetwork.action.RESTORE_PASSWORD";
    public static final String ACTION_GET_MESSAGES = "gr.fenlavel.guythegnetwork.action.MESSAGES";
    public static final String ACTION_GET_OLDER_MESSAGES = "gr.fenlavel.guythegnetwork.action.GET_OLDERMSGS";
    public static final String ACTION_GET_FULL_CONVERSATION = "gr.fenlavel.guythegnetwork.action.GET_FULL_CONVERSATION";
    public static final String ACTION_FAVORITE = "gr.fenlavel.guythegnetwork.action.FAVORITE";
    public static final String ACTION_GET_FAVS = "gr.fenlavel.guythegnetwork.action.GET_FAVS";
    public static final String ACTION_DELETE_CONVERSATON = "gr.fenlavel.guythegnetwork.action.DELETE_CONVERSATION";
    public static final String ACTION_DELETE_SINGLE_MESSAGE = "gr.fenlavel.guythegnetwork.action.DELETE_SM";
    public static final String ACTION_UNFAVORITE = "gr.fenlavel.guythegnetwork.action.UNFAVORITE";
    public static final String ACTION_UPDATE_SDKVERSION = "gr.fenlavel.guythegnetwork.action.UPDATE_SDK";

    public static final String ACTION_WHO_BLOCKED_ME = "gr.fenlavel.guythegnetwork.action.WHO_BLOCKED_ME";
    public static final String ACTION_GET_BLOCKED = "gr.fenlavel.guythegnetwork.action.GET_BLOCKED";

    public static final String ACTION_UPDATE_SEEN_CONV = "gr.fenlavel.guythegnetwork.action.SEEN_CONVERSATION";
    public static final String ACTION_GET_FLAT_MESSAGES = "gr.fenlavel.guythegnetwork.action.GET_FLAT";
    public static final String ACTION_SEND_TEXTMSG = "gr.fenlavel.guythegnetwork.action.SENDTXTMESSAGE";

    /**
     * Static, so that startReportBlockUser, which runs in the caller, can set it before the intent
     * is queued. onHandleIntent and handleActionReportAndBlock read it when the intent is handled.
     * The value at handling time, not a value carried in the intent, picks report-and-block or
     * block only.
     */
    private static boolean repAndBlock;
    /**
     * Content type passed to Ion for the multipart uploads of pictures and sounds.
     */
    public static String MULTIPART_FORM_DATA = "multipart/form-data";
    //EXTRAS
    public static final String EXTRA_STATUS = "gr.fenlavel.guythegnetwork.extra.STATUS";
    public static final String EXTRA_SDK_VERSION = "gr.fenlavel.guythegnetwork.extra.SDKVESRSION";
    public static final String EXTRA_USERID = "gr.fenlavel.guythegnetwork.extra.USERID";
    public static final String EXTRA_USERNAME = "gr.fenlavel.guythegnetwork.extra.USERNAME";
    public static final String EXTRA_EMAIL = "gr.fenlavel.guythegnetwork.extra.EMAIL";
    public static final String EXTRA_PASSWORD = "gr.fenlavel.guythegnetwork.extra.PASSWORD";
    public static final String EXTRA_RECEIVER = "gr.fenlavel.guythegnetwork.extra.RECEIVER";
    public static final String EXTRA_USERANDPASS = "gr.fenlavel.guythegnetwork.extra.USERANDPASS";
    public static final String EXTRA_REPORT = "gr.fenlavel.guythegnetwork.extra.REPORT";
    public static final String EXTRA_REPORT_dummy = "gr.fenlavel.guythegnetwork.extra.REPORT_dummy";
    public static final String EXTRA_MESSAGEID = "gr.fenlavel.guythegnetwork.extra.MESSAGEID";
    public static final String EXTRA_MSGBODY = "gr.fenlavel.guythegnetwork.extra.MSGBODY";
    public static final String EXTRA_ARRAY = "gr.fenlavel.guythegnetwork.extra.ARRAY";
    public static final String EXTRA_LIMIT = "gr.fenlavel.guythegnetwork.extra.LIMIT";
    public static final String EXTRA_LOCATION = "gr.fenlavel.guythegnetwork.extra.LOCATION";
    /**
     * This field is assigned by handleActionSendMessage and sendImageMessage and reused by the
     * sound upload event.
     */
    private Message newMs;
    /**
     * The last Authorization value that getUuid worked out. getUuid returns it from this field
     * only on its fallback path.
     */
    private String uuid;
    private ArrayList<String> newMsgIDs;
    /**
     * setNewmsgs increments this once per unread incoming row in the flat list, and once per call
     * in handleNewMessages. Nothing in this class lowers it, so the count grows for the life of
     * the service instance and getNewMsgs reports the running total.
     */
    private int newMsgs;
    /**
     * Collects the Messages objects saved by saveMessageEssentials and handleNewMessages.
     * handleActionFindNewMessagesOnly hands the whole list to FindUserMessages, so entries saved
     * by earlier requests on this instance are included.
     */
    private ArrayList<Messages> reallynewMessages;
    /**
     * Ids of users who sent the current user messages counted as new. Its size is used as the
     * number of conversations with new messages, and handleArrangeUsersTexted fetches a profile
     * for each id in it.
     */
    private HashSet<String> usersTextedIDSforNewMessages;
    /**
     * The login branch of onHandleIntent fills both from the token; handleUserSuccessLogin and
     * handleActionUserRegister also set the name. getPass supplies the password that
     * handleUserSuccessLogin copies into the Lolas object and the Realm CurrUser.
     */
    private String finalUsername, finalPass;
    private RealmList<UsersTexted> usersTexted;
    public static final String EXTRA_IMEI = "gr.fenlavel.guythegnetwork.extra.IMEI";
    public static final String EXTRA_AUTOLOGIN = "gr.fenlavel.guythegnetwork.extra.AUTOLOGIN";
    public static final String EXTRA_MSGISREAD = "gr.fenlavel.guythegnetwork.extra.MSGISREAD";
    public static final String EXTRA_MSGDURATION = "gr.fenlavel.guythegnetwork.extra.MSGDURATION";
    public static final String EXTRA_MSGTYPE = "gr.fenlavel.guythegnetwork.extra.MSGTYPE";
    public static final String EXTRA_UPLOAD_KEY = "gr.fenlavel.guythegnetwork.extra.UPLOADKEY";
    public static final String EXTRA_METHOD = "gr.fenlavel.guythegnetwork.extra.EXTRAMETHOD";
    public static final String EXTRA_USE = "gr.fenlavel.guythegnetwork.extra.USE";
    public static final String EXTRA_DATECANCELED = "gr.fenlavel.guythegnetwork.extra.DATECANCELED";
    public static final String EXTRA_PACKAGE = "gr.fenlavel.guythegnetwork.extra.PACKAGE";
    public static final String EXTRA_TIMEUSED = "gr.fenlavel.guythegnetwork.extra.TIMEUSED";
    public static final String EXTRA_TRANSID = "gr.fenlavel.guythegnetwork.extra.TRANSID";
    public static final String EXTRA_MSGREPID = "gr.fenlavel.guythegnetwork.extra.MSGREPID";
    public static final String ACTION_GET_USERINFO = "gr.fenlavel.lola.action.PROFILEINFO";
    public static final String AUTH_TOKEN = "gr.fenlavel.guythegnetwork.extra.AUTH_TOKEN";
    public static final String EXTRA_MOOD = "gr.fenlavel.guythegnetwork.extra.MOOD";
    public static final String EXTRA_BIRTHDAY = "gr.fenlavel.guythegnetwork.extra.BIRTHDAY";
    public static final String EXTRA_ABOUT = "gr.fenlavel.guythegnetwork.extra.ABOUT";
    public static final String EXTRA_SHAPE = "gr.fenlavel.guythegnetwork.extra.SHAPE";
    public static final String EXTRA_HEIGHT = "gr.fenlavel.guythegnetwork.extra.HEIGHT";
    public static final String EXTRA_PIC = "gr.fenlavel.guythegnetwork.extra.PROFPIC";
    public static final String EXTRA_TOUSERHAS = "gr.fenlavel.guythegnetwork.extra.TOUSERHAS";
    public static final String EXTRA_FROMUSERHAS = "gr.fenlavel.guythegnetwork.extra.FROMUSERHAS";
    public static final String EXTRA_SENDER = "gr.fenlavel.guythegnetwork.extra.SENDER";

    public static final String EXTRA_TOUSERID = "gr.fenlavel.guythegnetwork.extra.TOUSERID";

    public static final String EXTRA_PROFPATH = "gr.fenlavel.guythegnetwork.extra.PROF";
    public static final String EXTRA_THUMBPATH = "gr.fenlavel.guythegnetwork.extra.TOUSERHAS";

    public static final String EXTRA_DISTANCE = "gr.fenlavel.guythegnetwork.extra.DISTANCE";
    public static final String ACTION_FIND_NEAR_WITH_BOUNDARIES = "gr.fenlavel.lola.action.FINDNEARUSERSBOUNDARIES";

    public static final String EXTRA_LATMAX = "gr.fenlavel.lola.extra.LATMAX";
    public static final String EXTRA_LATMIN = "gr.fenlavel.lola.extra.LATMIN";



    public static final String EXTRA_LNGMAX = "gr.fenlavel.lola.extra.LNGMAX";
    public static final String EXTRA_LNGMIN = "gr.fenlavel.lola.extra.LNGMIN";
    //EXTRAS END
    private String mlat;
    /**
     * Joined with mlat as "lat,lng" in the sign-up body and parsed by setNewLola. updateLocation
     * sets both before registration; mlng starts at "0" and mlat starts null.
     */
    private String mlng = "0";
    /**
     * sendImageMessage sends this field as the reply id, while handleActionSendMessage uses its
     * own parameter of the same name. The field starts at 0 and only setReplyid changes it.
     */
    private int replyid;
    /**
     * Counts calls made for the upload-pictures action; handleActionUploadImages shows how it
     * cycles between 0 and 2.
     */
    private int counter = 0;
    /**
     * Written by the upload callback in handleActionUploadPicFromMsg: true once the picture upload
     * returned a reply, false when it did not.
     */
    private boolean sent = false;

    /**
     * The string passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public NetworkOperationsService() {
        super("NetworkOperationsService");
    }

    /**
     * userandpass carries "username,password" as one string. onHandleIntent splits it on commas
     * and uses only the first two parts; with no comma it posts LoginSuccessEvent(5) and sends no
     * request. autoLogin is later stored on the Realm user record, and sdkVersion is sent to the
     * server as androidVersion.
     */
    public static void startUserLogin(Context ctx, String userandpass, int autoLogin, String sdkVersion) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_USER_LOGIN);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERANDPASS, userandpass);
        b.putInt(EXTRA_AUTOLOGIN, autoLogin);
        b.putString(EXTRA_SDK_VERSION, sdkVersion);
        ls.putExtras(b);
        ctx.startService(ls);
    }

    /**
     * startID and limit are sent unchanged as lastmessageid and limit. The handler logs startID as
     * the message id from which new messages are requested, and answers through a sticky
     * FindUserMessages event.
     */
    public static void startFindNewMessages(Context ctx, String userid, String startID, String limit) {
        Intent fn = new Intent(ctx, NetworkOperationsService.class);
        fn.setAction(ACTION_GET_MESSAGES);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERID, userid);
        b.putString(EXTRA_MESSAGEID, startID);
        b.putString(EXTRA_LIMIT, limit);
        fn.putExtras(b);
        ctx.startService(fn);
    }

    /**
     * Integer.valueOf runs here in the caller, so a userid that is not a decimal number throws
     * NumberFormatException before anything is queued. The id travels as an Integer extra, which
     * the handler reads with getIntExtra and a default of 0.
     */
    public static void startFindingProfileInfo(Context ctx, String userid) {
        Intent b = new Intent(ctx, NetworkOperationsService.class);
        b.setAction(ACTION_GET_USERINFO);
        b.putExtra(EXTRA_USERID, Integer.valueOf(userid));
        ctx.startService(b);
    }

    /**
     * The four bounds are carried as strings and copied unchanged into the request body. limit is
     * an int extra, and the handler falls back to 250 only when that extra is absent.
     */
    public static void startFindingNearsWithBoundaries(Context ctx, String latMin, String latMax, String lngMin, String lngMax, int limit) {
        Intent nb = new Intent(ctx, NetworkOperationsService.class);
        nb.setAction(ACTION_FIND_NEAR_WITH_BOUNDARIES);
        nb.putExtra(EXTRA_LATMIN, latMin);
        nb.putExtra(EXTRA_LATMAX, latMax);
        nb.putExtra(EXTRA_LNGMIN, lngMin);
        nb.putExtra(EXTRA_LNGMAX, lngMax);
        nb.putExtra(EXTRA_LIMIT, limit);
        ctx.startService(nb);
    }


    /**
     * The grid point reuses the LATMIN and LNGMIN keys, each holding the number written with
     * String.valueOf. The userid argument is not placed in the intent; the handler reads only the
     * two coordinates.
     */
    public static void startFindUsersForGrid(Context ctx, String userid, double lat, double lng) {
        Intent nb = new Intent(ctx, NetworkOperationsService.class);
        Log.e("FragmentAnim", "σταρτ");
        nb.setAction(ACTION_FIND_NEARS_FOR_GRID);
        nb.putExtra(EXTRA_LATMIN, String.valueOf(lat)).putExtra(EXTRA_LNGMIN, String.valueOf(lng));
        ctx.startService(nb);
    }

    /**
     * The handler sends otherUserId. When the reply is a JSON object, it posts
     * NotifyForCallWithRoomIdEvent with the roomId the reply contains.
     */
    public static void startActionNotifyForCall(Context context, String otherUserId) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction(ACTION_NOTIFY_FOR_CALL);
        intent.putExtra(EXTRA_USERID, otherUserId);
        context.startService(intent);
    }

    /**
     * submission is carried under the username key, but the handler sends it as the email field of
     * the reset request, with no Authorization header.
     */
    public static void startRestoringPassword(Context ctx, String submission) {
        Intent rs = new Intent(ctx, NetworkOperationsService.class);
        rs.setAction(ACTION_RESTORE_PASS);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERNAME, submission);
        rs.putExtras(b);
        ctx.startService(rs);
    }

    /**
     * countries must hold "lat+lng". onHandleIntent splits it on '+' and stores both parts with
     * updateLocation before sign-up, so a value without '+' throws ArrayIndexOutOfBoundsException
     * there.
     */
    public static void startUserRegistration(Context ctx, String username, String pass, String email, String countries) {
        Intent i = new Intent(ctx, NetworkOperationsService.class);
        i.setAction(ACTION_USER_REGISTER);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERNAME, username);
        b.putString(EXTRA_PASSWORD, pass);
        b.putString(EXTRA_EMAIL, email);
        b.putString(EXTRA_LOCATION, countries);
        i.putExtras(b);
        ctx.startService(i);
    }

    /**
     * The handler asks the server to send the verification email for userId. It only logs or
     * toasts the outcome; no event is posted.
     */
    public static void startVerifyUserEmail(Context context, String userId) {
        Intent ws = new Intent(context, NetworkOperationsService.class);
        ws.setAction(ACTION_VERIFY_EMAIL);
        ws.putExtra(EXTRA_USERID, userId);
        context.startService(ws);

    }

    /**
     * code is sent as the devicetoken of a new Userdevices record. The user id is read from the
     * Singleton's current Lolas when the intent is handled, so that user must be set by then.
     */
    public static void startUserCompletingRegistration(Context ctx, String code) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_USER_COMPLETEREG);
        ls.putExtra(AUTH_TOKEN, code);
        ctx.startService(ls);
    }

    /**
     * The handler sends a PUT that sets userStatus to "inactive" on the user record.
     * AccountDeactivated(0) follows only when the server accepts the change.
     */
    public static void startUserDeactivatingAccount(Context ctx, String userid) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_DELETE_ACCOUNT);
        ls.putExtra(EXTRA_USERID, userid);
        ctx.startService(ls);
    }

    /**
     * loc must hold latitude and longitude joined by '+', for example "1.5+2.5". Without the '+',
     * onHandleIntent gets a single part and reading the second throws
     * ArrayIndexOutOfBoundsException. Both parts are later parsed with Double.valueOf.
     */
    public static void startUpdatingLocation(Context ctx, String userId, String loc) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_USER_UPDATELOC);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERID, userId);
        b.putString(EXTRA_LOCATION, loc);
        ls.putExtras(b);
        ctx.startService(ls);
    }

    /**
     * use travels under EXTRA_USE, and latlng is one combined string under EXTRA_LOCATION.
     */
    public static void startNearUsersByID(Context ctx, String latlng, String userid, String use) {
        // use comes back in NearUsersSuccessEvent. "simple" merges the reply into the Singleton's
        // cached nearby users and reports only users not seen before; any other value replaces the
        // cache and is reported as "location".
        Log.e("NearsMap", "user location is " + latlng);
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_FIND_NEAR_USERS_BYID);
        Bundle b = new Bundle();
        b.putString(EXTRA_LOCATION, latlng);
        b.putString(EXTRA_USERID, userid);
        b.putString(EXTRA_USE, use);
        ls.putExtras(b);
        ctx.startService(ls);
    }

    public static void startNearUsersByUsername(Context ctx, String latlng, String username, String limit) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_FIND_NEAR_USERS_BYUSERNAME);
        Bundle b = new Bundle();
        b.putString(EXTRA_LOCATION, latlng);
        b.putString(EXTRA_USERNAME, username);
        b.putString(EXTRA_USERID, limit);
        ls.putExtras(b);
        ctx.startService(ls);
    }

    /**
     * For a valid user, the handler stores it as the Singleton's temp message user and posts
     * UserFound(0); any other outcome posts UserFound(1).
     */
    public static void startFindingUserByID(Context ctx, String userID) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.putExtra(EXTRA_USERID, userID);
        ls.setAction(ACTION_FIND_USER_BY_ID);
        ctx.startService(ls);
    }


    /**
     * The picture and thumbnail parts are not in the intent; the handler takes them from the
     * Singleton's temp lists when the intent is handled. With singlePic true, the upload callback
     * starts deleting the names listed in the Singleton once the picture upload succeeds.
     */
    public static void startUploadingPictures(Context ctx, String userid, boolean singlePic) {
        Intent i = new Intent(ctx, NetworkOperationsService.class);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERID, userid);
        b.putBoolean(EXTRA_STATUS, singlePic);
        i.putExtras(b);
        i.setAction(ACTION_UPLOAD_PICTURES);
        ctx.startService(i);
    }

    /**
     * The new password travels under the EXTRA_USERANDPASS key that login also uses, and the old
     * one under EXTRA_PASSWORD. The handler sends them as userid, oldPassword and newPassword.
     */
    public static void startUserChangingPass(Context ctx, String username, String oldpass, String newPass) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_CHANGE_PASS);
        Bundle b = new Bundle();
        b.putString(EXTRA_USERID, username);
        b.putString(EXTRA_PASSWORD, oldpass);
        b.putString(EXTRA_USERANDPASS, newPass);
        ls.putExtras(b);

        ctx.startService(ls);
    }

    /**
     * The handler posts FindUserPicsEvent with the picture names, or with null when the request
     * fails. It posts nothing when the user has no extra pictures.
     */
    public static void startFindingUserPictures(Context ctx, String userid) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_GETUSERPICTURES);
        ls.putExtra(EXTRA_USERID, userid);

        ctx.startService(ls);
    }


    //ΝEW IAP
    public static void startNewIAP(Context context, String USERID, String PACKAGE, String TRANSID, String IMEI, String STATUS) {
        // The literal keys match the constants above. A STATUS of "gift" makes the handler use a
        // fixed expiry and today's date. Any other status needs IASingleton to already hold the
        // purchase date under PACKAGE + "_purchase".
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        extras.putString("gr.fenlavel.guythegnetwork.extra.PACKAGE", PACKAGE);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.IMEI", IMEI);
        intent.putExtras(extras);
        context.startService(intent);
    }

    //UPDATE IAP
    public static void startUpdateIAP(Context context ,String TRANSID, String TIMEUSED, String DATECANCELED, String STATUS){
        // Extras go straight onto the intent. The handler sends datecanceled only when it is not
        // null, and always sends STATUS.
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP");
        new Bundle();
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TIMEUSED", TIMEUSED);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.DATECANCELED", DATECANCELED);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        context.startService(intent);
    }

    //UPDATE STATUS OF IAP
    public static void startUpdateStatusOfIAP(Context context, String TRANSID, String STATUS){
        // The handler posts the transaction id and status. It answers with UpdateIAPSuccess(0)
        // when the reply has no "error", and UpdateIAPSuccess(1) otherwise.
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        Log.e("INAPPdatbass", "iin here");
        context.startService(intent);
    }

    //GET ALL IAPs BY ID
    public static void startGetInApp(Context context, String USERID){
        // A null USERID makes the handler fall back to the current user's id. The device
        // identifier is added to the query, and IASingleton's isSet flag is raised before the
        // request starts.
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_IN_APP");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        context.startService(intent);
    }


    /**
     * picPath is stored under PROF and thumbPath under TOUSERHAS, so swapping the arguments swaps the
     * two pictures.
     */
    public static void startReplacingMainProfPic(Context context, String userID, String picPath, String thumbPath) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.REPLACEMAINPIC");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", userID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.PROF", picPath); //new pic
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERHAS", thumbPath); // thumb
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * extramethod 0 sends every profile field and needs picPath, because onHandleIntent derives
     * the thumbnail name from it. Any other value sends only mood. UpdatingSuccessEvent(0) or
     * UpdatingSuccessEvent(1) reports the result.
     */
    public static void startUserUpdate(Context context,
                                    int extramethod,
                                    String userUniqueID,
                                    String mood,
                                    String about,
                                    String birthday,
                                    String height,
                                    String shape,
                                    String picPath) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATEUSER");
        Bundle extras = new Bundle();
        extras.putInt("gr.fenlavel.guythegnetwork.extra.EXTRAMETHOD", extramethod);
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID",userUniqueID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.MOOD",mood);
        extras.putString("gr.fenlavel.guythegnetwork.extra.ABOUT",about);
        extras.putString("gr.fenlavel.guythegnetwork.extra.BIRTHDAY",birthday);
        extras.putString("gr.fenlavel.guythegnetwork.extra.HEIGHT",height);
        extras.putString("gr.fenlavel.guythegnetwork.extra.SHAPE",shape);
        extras.putString("gr.fenlavel.guythegnetwork.extra.PROFPIC",picPath);
        intent.putExtras(extras);
        context.startService(intent);
    }


    /**
     * The handler asks for the latest message of each conversation and answers with a sticky
     * FindMessagesFlat event.
     */
    public static void startFindFlatMessages(Context con, String USERID) {
        Intent intent = new Intent(con, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FLAT");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        con.startService(intent);
    }

    /**
     * picturename is carried under the PROFPIC key. The handler posts PicFoundSuccessEvent
     * "failure" for a null or "[]" reply, and "success" otherwise.
     */
    public static void startPictureExists(Context context, String picturename) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.PICTUREEXISTS");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC", picturename);
        context.startService(intent);
    }

    /**
     * Carried as a string array list. The handler sends one request per name and also deletes each
     * file from the storage container.
     */
    public static void startDeletingPicture(Context context, ArrayList<String> pictodelete) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.PICTURESDELETE");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.ARRAY", pictodelete);
        context.startService(intent);
    }

    /**
     * reportBlockTrigger is stored in the static flag as well as deciding which extras are added.
     * The handler reads the flag, not the intent, to choose between report-and-block and block
     * only. When blocking only, it passes null and "0" as the reason and the dummy.
     */
    public static void startReportBlockUser(Context context, boolean reportBlockTrigger, String reportDummy, String parsedReport, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.BLOCKREPORT");
        Bundle extras = new Bundle();
        setReportAndBlock(reportBlockTrigger);
        if (reportBlockTrigger) {
            //REPORT
            extras.putString("gr.fenlavel.guythegnetwork.extra.REPORT",parsedReport);
            extras.putString("gr.fenlavel.guythegnetwork.extra.REPORT_dummy",reportDummy);
        }
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * The handler records the email in the banned list with the current date. It posts
     * MaleDetectedSuccessEvent when the reply has no "error".
     */
    public static void startMaleDetected(Context context, String userEmail) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.MALEDETECTED");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.EMAIL",userEmail);
        context.startService(intent);
    }

    /**
     * The handler posts FavoriteSuccessEvent with code 0 and TOUSERID on success, and with code 1
     * and null when the request fails.
     */
    public static void startFavorite(Context context, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.FAVORITE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * The handler treats any request that completes without an exception as success and posts
     * UnfavoriteSuccessEvent(0, TOUSERID).
     */
    public static void startUnfavorite(Context context, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UNFAVORITE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * The handler posts FindFavoriteUsersSuccessEvent and also caches the list in the Singleton. A
     * reply of "{}" gives an empty list.
     */
    public static void startGetFavs(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FAVS");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    /**
     * The handler posts FindBlockedUsersSuccessEvent with the ids this user blocked. The list is
     * empty when the reply contains "[]", and null when the request fails.
     */
    public static void startGetBlocked(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_BLOCKED");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    /**
     * The handler stores the ids of users who blocked USERID in the Singleton and in Realm, and
     * removes them from the cached favourites.
     */
    public static void startWhoBlockedMe(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.WHO_BLOCKED_ME");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    /**
     * No request is made. The handler reuses the conversation array cached by an earlier "initial"
     * first-fifty load, with USERID as the user to pick from it and use "conversation".
     */
    public static void startGettingConversationMsgs(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FULL_CONVERSATION");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    /**
     * A null TOUSERID becomes "0", which the handler reads as every conversation rather than one
     * user. USE "initial" only caches the reply, and "conversation" also posts the chosen user's
     * messages. Other values store users and messages without posting per-user events.
     */
    public static void startFindFirstFiftyMsgs(Context context, String USERID, String TOUSERID, String USE) {
        if (TOUSERID ==null){
            TOUSERID = "0";
        }
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.FIRST_FIFTY");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS",TOUSERID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USE",USE);
        context.startService(intent);
    }

    /**
     * messageType is the numeric type as a string. Bodies of type "4" and "7" must hold a '+' with
     * the file name after it, because the handler keeps only that part. msgDurationLong,
     * isReadDummy and msgreplyid are copied into the request unchanged.
     */
    public static void startSendingMessage(Context context,
                                                 String senderID,
                                                 String receiverID,
                                                 String messageType,
                                                 String messagebody,
                                                 long msgDurationLong,
                                                 int isReadDummy,
                                                 int msgreplyid) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.SENDTXTMESSAGE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", senderID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID", receiverID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.MSGBODY", messagebody);
        extras.putString("gr.fenlavel.guythegnetwork.extra.MSGTYPE", messageType);
        extras.putLong("gr.fenlavel.guythegnetwork.extra.MSGDURATION", msgDurationLong);
        extras.putInt("gr.fenlavel.guythegnetwork.extra.MSGISREAD",isReadDummy);
        extras.putInt("gr.fenlavel.guythegnetwork.extra.MSGREPID",msgreplyid);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * The handler posts DeleteConversationSuccess with code 0 for any reply and code 1 for none;
     * both carry TOUSER.
     */
    public static void startDeletingConversation(Context context, String FROMUSER, String TOUSER) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.DELETE_CONVERSATION");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", FROMUSER);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID", TOUSER);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * firstMessageID is sent as beforeMsgId, together with the other user's id and LIMIT. The
     * answer arrives as LoadOlderMessagesEvent.
     */
    public static void startGetOlderMessages(Context context, String currentUserID, String userTextedID, String firstMessageID, String LIMIT) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_OLDERMSGS");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",currentUserID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID",userTextedID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID", firstMessageID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.LIMIT",LIMIT);
        context.startService(intent);
    }

    /**
     * msgID is turned into a string here. The handler parses it back with Integer.valueOf when it
     * posts DeleteSingleMessageSuccess.
     */
    public static void startDeletingSingleMessage(Context context, int msgID, String USERID, boolean FROMUSERHAS, boolean TOUSERHAS) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.DELETE_SM");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.MESSAGEID", String.valueOf(msgID));
        extras.putBoolean("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS", FROMUSERHAS);
        extras.putBoolean("gr.fenlavel.guythegnetwork.extra.TOUSERHAS", TOUSERHAS);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * USERID is the other party. The handler sends it as fromuserid, so the server marks that
     * conversation as read.
     */
    public static void startUpdateConversationSeen(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.SEEN_CONVERSATION");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    /**
     * The handler parses both ids with Integer.valueOf, so non-numeric ids throw
     * NumberFormatException on the worker thread.
     */
    public static void startUpdatingWhoViewedMyProfile(Context context, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.WHOVIEWEDMYPROF");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID", TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * RECEIVERID is the profile owner whose viewers are requested. The answer arrives as
     * SeeWhoViewedMyProfileSuccess.
     */
    public static void startSeeingWhoViewedMyProfile(Context context, String RECEIVERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.SEEWHOVIEWEDMYPROF");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",RECEIVERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * The handler sends the message id and only logs whether the request failed.
     */
    public static void startUpdatingSnapSeen(Context context, String messageID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATESEEN");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID",messageID);
        context.startService(intent);
    }




	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent, or an action that matches no branch below, does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			// Action names come from two prefixes, "gr.fenlavel.guythegnetwork" and
			// "gr.fenlavel.lola". Senders must use the exact string, because a near miss falls
			// through every branch.
			if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYUSERNAME".equals(action)) {
				// The LOCATION extra must be "lat+lon". '+' is a regex metacharacter, so it is
				// escaped for split. A missing extra, or a value without '+', throws here.
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];

				final String username = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUsersPlus(username, userid, lat, lon);
			} else if ("gr.fenlavel.lola.action.PROFILEINFO".equals(action)) {
				// Read as an int to match the Integer extra put by startFindingProfileInfo; it is
				// 0 when the extra is missing.
				final int userid = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.USERID", 0);
				handleActionFindUserInfo(userid);
			}else if("gr.fenlavel.lola.action.FINDNEARUSERSBOUNDARIES".equals(action)){
				final String latmin = intent.getStringExtra("gr.fenlavel.lola.extra.LATMIN");
				final String latmax = intent.getStringExtra("gr.fenlavel.lola.extra.LATMAX");
				final String lngmin = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMIN");
				final String lngmax = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMAX");
				// 250 applies only when the intent has no LIMIT extra.
				final int limit = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.LIMIT", 250);
				handleActionFindNearWithBoundaries(latmin, latmax, lngmin, lngmax, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDUSERSFORGRID".equals(action)) {
				final String lat = intent.getStringExtra("gr.fenlavel.lola.extra.LATMIN");
				final String lng = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMIN");
				Log.e("FragmentAnim","χαντλ αξι0ν");
				handleActionGetGridUsers(lat, lng);
			} else if ("gr.fenlavel.guythegnetwork.action.USERLOGIN".equals(action)) {
				final String token = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERANDPASS");

				// token holds "username,password"
				String[] credentials = token.split(",");
				// With fewer than two parts, such as a token with no comma, LoginSuccessEvent(5)
				// is posted and no request is made. Parts after the second are ignored.
				if(credentials.length>1) {
					// Kept in fields because handleUserSuccessLogin runs later, in the request
					// callback, and reads the password back through getPass.
					setUserName(credentials[0]);
					setPass(credentials[1]);
					final int autologin = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.AUTOLOGIN", 0);
					final String sdkversion = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.SDKVESRSION");
					handleActionUserLogin(credentials[0], credentials[1], autologin, sdkversion);
				}else {
					EventBus.getDefault().post(new EventsProvider.LoginSuccessEvent(5));
				}
			} else if ("gr.fenlavel.guythegnetwork.action.NOTIFYCALL".equals(action)) {
				final String otheruserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionNotifyForCall(otheruserID);
			} else if ("gr.fenlavel.guythegnetwork.action.COMPLETEREG".equals(action)) {
				final String token = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.AUTH_TOKEN");
				// The token is registered for the Singleton's current user, which must be set when
				// this intent is handled.
				handleActionCompletingRegistration(token);
			} else if ("gr.fenlavel.guythegnetwork.action.VERIFYEMAIL".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionVerifyEmail(userid);
			}else if("gr.fenlavel.guythegnetwork.action.DELETE_ACCOUNT".equals(action)){
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionDeleteAccount(userid);
			}else if("gr.fenlavel.guythegnetwork.action.UPDATE_LOC".equals(action)){
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// Same "lat+lng" format and failure on a missing '+' as the other location extras.
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lng = latlng[1];
				handleActionUpdateUserLocation(userid, lat, lng);
			}else if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYID".equals(action)) {
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUsers(userid, lat, lon, use);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSDISTANCE".equals(action)) {
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				// 100 is used only when the intent carries no DISTANCE extra.
				final int distance = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.DISTANCE", 100);
				
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUserswithDistance(userid, lat, lon, distance, use);
			} else if ("gr.fenlavel.guythegnetwork.action.USERREGISTER".equals(action)) {
				final String username = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				final String password = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PASSWORD");
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.EMAIL");

				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
					
				// Must run before handleActionUserRegister, because the sign-up body and
				// setNewLola read mlat and mlng. updateLocation itself sends nothing.
				updateLocation(latlng[0], latlng[1]);
				handleActionUserRegister(username, password, email);
			} else if ("gr.fenlavel.guythegnetwork.action.RESTORE_PASSWORD".equals(action)) {
				final String submission = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				handleActionRestorePass(submission);
			} else if ("gr.fenlavel.guythegnetwork.action.UPLOADPICTURES".equals(action)) {
				final boolean singlepic = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.STATUS", false);
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// Two uploads run back to back: first the temp pictures, then the temp thumbnails,
				// with a setCounter call after each. Both calls return as soon as Ion starts the
				// request.
				ArrayList<Part> fileParts = Singleton.getInstance(
						getApplicationContext()).getTempPics();
				handleActionUploadImages(fileParts, userid,singlepic);
				setCounter();
				fileParts.clear();
				fileParts = Singleton.getInstance(getApplicationContext())
						.getTempThumbs();
				handleActionUploadImages(fileParts, userid,singlepic);
				setCounter();


			} else if ("gr.fenlavel.guythegnetwork.action.FINISHREGISTER".equals(action)) {
				handleActionFinishRegistration();
			} else if ("gr.fenlavel.guythegnetwork.action.CHANGE_PASS".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String oldpass = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PASSWORD");
				final String newpass = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERANDPASS");
				handleActionChangePass(userid, oldpass, newpass);
			} else if ("gr.fenlavel.guythegnetwork.action.GETUSERPICTURES".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");

				handleActionDownloadingPictureNames(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GETUSERPROFPIC".equals(action)) {
				final String profpicpath = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				handleActionDownloadingProfPic(profpicpath);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATEUSER".equals(action)) {
				// 0 means a full profile update with picture names; any other value updates only
				// the mood.
				int method = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.EXTRAMETHOD", 0);
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String mood = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MOOD");
				final String aboutme = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.ABOUT");
				final String birthday = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.BIRTHDAY");
				final String height = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.HEIGHT");
				final String shape = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.SHAPE");
				final String profpic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				String thumb = null;
				// derive the thumbnail name from the profile picture name
				if (method == 0) {
					// Examples: "a_b_c.jpg" has three parts and gives "a_b_thumb.jpg"; "a_b.jpg"
					// has two and gives "a_thumb.jpg"; "pic.jpg" has one and gives
					// "pic.jpg_thumb.jpg". A null picture name throws here.
					String[] parts = profpic.split("_");
					if (parts.length > 2) {
						thumb = parts[0] + "_" + parts[1] + "_thumb.jpg";
					} else {
						thumb = parts[0] + "_thumb.jpg";
					}

				}

				// thumb stays null for methods other than 0, and the handler sends it only with
				// method 0.
				handleActionUpdatingUser(method, userid, mood, aboutme,
						birthday, height, shape, profpic, thumb);
			} else if ("gr.fenlavel.guythegnetwork.action.PICTUREEXISTS".equals(action)) {
				final String pic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				handleActionPictureExists(pic);
			} else if ("gr.fenlavel.guythegnetwork.action.PICTURESDELETE".equals(action)) {
				ArrayList<String> toDelete = intent
						.getStringArrayListExtra("gr.fenlavel.guythegnetwork.extra.ARRAY");
				// getStringArrayListExtra returns null when the extra is missing, and the
				// handler's loop then throws.
				handleActionDeletingPics(toDelete);
			} else if ("gr.fenlavel.guythegnetwork.action.REPLACEMAINPIC".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String profpic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROF");
				final String thumbpic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERHAS");
				handleActionReplaceMainPic(userid, profpic, thumbpic);
			} else if ("gr.fenlavel.guythegnetwork.action.BLOCKREPORT".equals(action)) {
				final String fromuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				// The static flag set by startReportBlockUser decides the path, not an extra in
				// this intent.
				if (getReportAndBlock()) {
					final String reportreason = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.REPORT");
					final String report_dummy = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.REPORT_dummy");
					handleActionReportAndBlock(fromuserid, touserid, reportreason, report_dummy);
				} else {
					handleActionReportAndBlock(fromuserid, touserid, null,"0");
				}
			} else if ("gr.fenlavel.guythegnetwork.action.MALEDETECTED".equals(action)) {
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.EMAIL");
				handleActionMaleDetected(email);
			} else if ("gr.fenlavel.guythegnetwork.action.FAVORITE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionFavoriteUser(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.UNFAVORITE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionUnfavoriteUser(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FAVS".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindFavorites(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_BLOCKED".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindBlocked(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.WHO_BLOCKED_ME".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionWhoBlockedMe(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.MESSAGES".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String lastMessageID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String limit = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.LIMIT");
				handleActionFindNewMessagesOnly(userid, lastMessageID, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FLAT".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindFlatMessages(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.FIRST_FIFTY".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String withuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS");
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				handleActionGetFirstFifty(userid, withuserid, use);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FULL_CONVERSATION".equals(action)) {
				final String withuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// Reuses the array cached by handleActionSuccessGettingFirst50 under use
				// "initial". The current user's id comes from the Singleton, and the USERID extra
				// names the other party.
				JsonArray js = Singleton.getInstance(getApplicationContext()).getFiftyMessages();
				Lolas currUser = Singleton.getInstance(
						getApplicationContext()).getCurrLola();
				handleActionSuccessGettingFirst50(js,  currUser.getUserid(), withuserid, "conversation");
			} else if ("gr.fenlavel.guythegnetwork.action.SENDTXTMESSAGE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				final String body = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MSGBODY");
				final String type = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MSGTYPE");
				final long duration = intent.getLongExtra("gr.fenlavel.guythegnetwork.extra.MSGDURATION", 0);
				final int isRead = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.MSGISREAD", 0);
				// These fall back to 0 when the extras are missing. replyid here is a local that
				// shadows the field of the same name.
				final int replyid = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.MSGREPID", 0);
				handleActionSendMessage(userid, touserid, body, type, duration,
						isRead, replyid);
			} else if ("gr.fenlavel.guythegnetwork.action.DELETE_CONVERSATION".equals(action)) {
				final String currentuserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String withuserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionDeleteConversation(currentuserID,
						withuserID);
			} else if ("gr.fenlavel.guythegnetwork.action.DELETE_SM".equals(action)) {
				final String messageid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String fromuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final boolean fromuserhas = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS",
						false);
				final boolean touserhas = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.TOUSERHAS",
						false);
				handleActionDeleteSingleMessage(messageid, fromuserid,
						fromuserhas, touserhas);
			} else if ("gr.fenlavel.guythegnetwork.action.SEEN_CONVERSATION".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");

				handleActionUpdateConversationSeen(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_OLDERMSGS".equals(action)) {
				final String currUserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String otherUserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				final String topMessageID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String limit = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.LIMIT");

				handleActionGetOlderMessages(currUserid, otherUserid,
						topMessageID, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.WHOVIEWEDMYPROF".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionUpdateWhovisitedmyprof(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.SEEWHOVIEWEDMYPROF".equals(action)) {
				final String globaluserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionSeeWhoViewedMyProf(globaluserid);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATESEEN".equals(action)) {
				final String messageid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				handleActionUpdateSeen(messageid);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDUSERBYID".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindUserByID(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String packageName = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PACKAGE");
				final String IMEI = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.IMEI");
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionAddNewIAP(userid, packageName, IMEI, transID,
						status);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_IN_APP".equals(action)) {
				// A missing USERID gives null, which the handler replaces with the current user's
				// id.
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionGetInApp(email);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP".equals(action)) {
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String dateCANC = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.DATECANCELED");
				final String timesUsed = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TIMEUSED");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionUpdateIAP(transID, dateCANC, timesUsed, status);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP".equals(action)) {
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionUpdateStatusIAP(transID, status);
			}
		}
	}













    /**
     * Logs in and reports through LoginSuccessEvent: code 10 when the server answers without
     * "users" but mentions "notfound" or "banned", and code 4 when no response or another answer
     * arrives. On success it resets the in-app state before passing the user JSON on.
     */
    private void handleActionUserLogin(final String username, final String password,
                                       final int autologin, final String sdkVersion) {
        util = new Utilities(getApplicationContext());

        // The body carries the credentials and the caller's sdkVersion as androidVersion; no
        // Authorization header is sent.
        JsonObject json = new JsonObject();
        json.addProperty("inputusername", username);
        json.addProperty("inputpassword", password);
        json.addProperty("androidVersion", sdkVersion);

        // The request times out after 15 seconds. A timeout or network error reaches the callback
        // with a null result and posts code 4.
        Ion.with(getApplicationContext())
                .load(Constants.api() + "UsersLolas/login").setTimeout(15000)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, "Login result :" + result.toString());
                            // A reply without "users" is a failure. Its text is searched for
                            // "notfound" or "banned" to give code 10; anything else gives code 4.
                            if (!result.has("users")) {
                                if (result.toString().contains("notfound")
                                        || result.toString().contains("banned")) {
                                    EventBus.getDefault().post(new EventsProvider.
                                            LoginSuccessEvent(10));
                                    Log.e(TAG, "wrong credentials");
                                } else {
                                    EventBus.getDefault().post(new EventsProvider.LoginSuccessEvent(4));
                                }
                            } else {
                                JsonElement res = result.get("users");
                                Log.d(TAG, "User logged in!" + result);
                                // On success, the in-app state in IASingleton is reset first.
                                // Empty voice and flash maps replace any maps held before, and
                                // every in-app flag, isSet included, goes back to false.
                                IASingleton.getInstance(getApplicationContext());
                                HashMap<String, Integer> voice = new HashMap<String, Integer>();
                                HashMap<String, Integer> flash = new HashMap<String, Integer>();
                                voice.clear();
                                flash.clear();
                                IASingleton.getInstance(getApplicationContext()).setVoice(voice);
                                IASingleton.getInstance(getApplicationContext()).setFlash(flash);
                                IASingleton.getInstance(getApplicationContext()).setWho_viewed_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_flashpics_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_soundmsgs_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setUnlimited_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setMultiple_photos_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setPremium_plus_video_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setVideo_inapp(false);
                                IASingleton.getInstance(getApplicationContext()).setisSet(false);
                                // When the reply lists devices, the devicetoken of each is
                                // gathered into the Singleton's registration ids. An entry without
                                // devicetoken throws inside the callback.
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
                                // autologin flag from the intent, and handleUserSuccessLogin
                                // parses it back.
                                handleUserSuccessLogin(res.toString(), autologin);
                            }
                        } else {
                            Log.e("Login", "result is null");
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
     * Requests the users inside a latitude and longitude rectangle, up to limit. An empty "users"
     * array posts NearUsersSuccessBoundaries(null, false). A non-empty one goes to
     * handleSuccessFindingUsersWithBoundaries, which posts only users not seen before. An
     * exception or a null result is only logged, so listeners get no event for failures.
     */
    private void handleActionFindNearWithBoundaries(String latmin, String latmax, String lngmin, String lngmax, int limit) {
    util = new Utilities(getApplicationContext());
    // getUuid also refreshes the uuid field on the way.
    String uuid = getUuid();
    String URL = Constants.api() + "UsersLolas/usersInMapRect";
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
                    // The empty check compares the array's JSON text with "[]". A reply without a
                    // "users" key throws here, inside the callback.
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
     * Requests the users near one point with a 30-second timeout and always answers with
     * GridUsersEvent. Code 0 carries the valid users, code 1 an empty list when the server
     * returned none, and code 2 null on an exception or null result. Code 0 can still carry an
     * empty list if every returned user fails isUserValid.
     */
    private void handleActionGetGridUsers(String lat, String lng) {
        util = new Utilities(getApplicationContext());
        String uuid = getUuid();
        String URL = Constants.api() + "UsersLolas/usersNearPoint";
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
                    // A reply without "users" throws here.
                    JsonArray users = result.get("users").getAsJsonArray();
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
        Lolas curruser = util.userFromDBtoLola(util.getCurrentUserFromDB(getSharedPreferences("gr.fenlavel.lola"
                , Context.MODE_PRIVATE).getString("userid", "")));
        // The current user must exist, because its uuid is used directly rather than through
        // getUuid.
        String uuid = curruser.getUuid();
        Log.e("Video", "uuid retrieved");
        String URL = Constants.api() + "UsersLolas/notifyUserForCall";
        JsonObject object = new JsonObject();
        object.addProperty("otherUserId", otheruserid);

        // The reply is read as a plain string and parsed in handleNotifyForCall.
        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .setJsonObjectBody(object)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e == null) {
                    if (result != null) {
                        Log.e("Video", result);
                        handleNotifyForCall(result);
                    }
                } else {
                    Log.e(TAG, "NotifyForCall error:" + e.getMessage());
                }
            }
        });
    }

    private void handleActionDeleteAccount(String userid) {
        util = new Utilities(getApplicationContext());

        // A PUT on the user's own record, with only userStatus in the body; other user fields are
        // not sent.
        String URL = Constants.api() + "UsersLolas/"+userid;
        String uuid = getUuid();
        JsonObject json = new JsonObject();

        json.addProperty("userStatus", "inactive");

        Ion.with(getApplicationContext()).load("PUT",URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted (Exception e, JsonObject result){

                // AccountDeactivated(0) is posted only when the server took the change.
                if (e == null && !result.has("error"))
                    EventBus.getDefault().post(new EventsProvider.AccountDeactivated(0));
                else
                    Toast.makeText(getApplicationContext(), "Your account could not be deleted. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Turns the coordinates into a place name with Utilities, then PUTs userid, latitude,
     * longitude and that name. Double.valueOf throws NumberFormatException for parts that are not
     * numbers. The callback logs the same line whatever the outcome, and no event is posted.
     */
    private void handleActionUpdateUserLocation(String userid, String lat, String lon) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "UsersLolas/updatelocation";
        String uuid = getUuid();
        String locationname = util.getLocationName(Double.valueOf(lat), Double.valueOf(lon),
                getApplicationContext());
        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lon);
        json.addProperty("locationame", locationname);
        Log.d(TAG, "Updating Location...." + json.toString());
        // Unlike the other handlers, the body is set with setJsonPojoBody.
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
     * Looks up nearby users with the id and location in the query string, with no Authorization
     * header and a 10-second timeout. The location is sent as lat, the encoded slash %2F, then
     * lon. A reply without "error" goes to handleSuccessFindingUsers, and one containing "error"
     * posts nothing. An exception or null reply posts NearUsersSuccessEvent with use and null.
     */
    private void handleActionFindNearUsers(String userid, String lat, String lon, final String use) {
        util = new Utilities(getApplicationContext());

        String URL = Constants.api() + "UsersLolas/nearby?userid=" + userid + "&location=" + lat + "%2F" + lon;
        Ion.with(getApplicationContext()).load(URL).setTimeout(10000)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null && e == null) {
                            if (!result.toString().contains("error")) {
                                Log.e("NearsMap", "result from server is " + result.toString());
                                // json of nearby users
                                JsonElement js = result.get("nearbyUsers");
                                handleSuccessFindingUsers(js.getAsJsonArray(), use);
                            }
                        } else {
                            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEvent(use, null));
                            Log.e(TAG + " Near Users", "error, null result");
                            Log.e("NearsMap", "Null result or error");
                        }
                    }
                });

    }

    /**
     * Like handleActionFindNearUsers, but adds distance to the query and sets no timeout. Only a
     * null result counts as failure: it posts NearUsersSuccessEvent with null and shows a toast.
     */
    private void handleActionFindNearUserswithDistance(String userid, String lat, String lon, int distance, final String use) {
        util = new Utilities(getApplicationContext());
        util.getCurrentUserFromDB(userid);

        String URL = Constants.api() + "UsersLolas/nearbyWithDistance?userid=" + userid + "&location=" + lat + "%2F" + lon + "&distance=" + distance;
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
                            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEvent(use, null));
                            Toast.makeText(getApplicationContext(), "Check your internet connection and try again later!", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Json null in nearusers");

                        }
                    }
                });
    }

    /**
     * Searches nearby users by name, from lat and lon. An empty nearbyUsersWithUserName array
     * posts NearUsersSuccessEventPlus(null, "failure"). A non-empty one goes to
     * nearUsersListwithUsername. A null reply only shows a toast.
     */
    private void handleActionFindNearUsersPlus(final String searchedusername, String userid, String lat, String lon) {
        util = new Utilities(getApplicationContext());
        // the searched name is user input, so it is encoded before going into the query string
        String URL = Constants.api() + "UsersLolas/nearbyWithUserName?userName=" + Uri.encode(searchedusername) + "&location=" + lat + "%2F" + lon + "&inputuserid=" + userid;
        String uuid = getUuid();
        Ion.with(getApplicationContext()).load(URL).setHeader("Authorization", uuid)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    JsonElement js = result.get("nearbyUsersWithUserName");
                    // A reply without nearbyUsersWithUserName leaves js null, and this line
                    // throws.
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
     * Fetches one user's profile, with favorite and blocked flags and extra pictures, using a
     * 15-second timeout, and always posts ProfileInfoFound. The reply is read as a string, so an
     * empty body or text containing "error" can be rejected before parsing. Success needs a "user"
     * object that passes isUserValid. Every other path posts success false, a null user, both
     * flags false and an empty pics array.
     */
    private void handleActionFindUserInfo(int userid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "UsersLolas/profileInfo";
        // The current user must exist here, because its uuid is read directly, without getUuid's
        // fallback.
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
                boolean success = false;
                boolean faved = false;
                boolean blocked = false;
                JsonArray pics = new JsonArray();
                Lolas foundUser = null;
                if (res != null && e == null) {
                    Log.e(TAG + " Profile Info", res);
                    // The lowercase check catches "error", "Error" and "ERROR" alike.
                    if (res.isEmpty() || res.toLowerCase().contains("error")) {
                        success = false;
                    } else {
                        // Parsed with a fresh JsonParser; a body that is not a JSON object throws
                        // here.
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
     * Only remembers the name here. handleSuccessRegistering sends the sign-up request, using the
     * coordinates set earlier by updateLocation.
     */
    private void handleActionUserRegister(final String username, final String password, final String email) {
        setUserName(username);
        handleSuccessRegistering(username, password, email);
    }

    /**
     * Converts every user that passes isUserValid with createLola and skips the rest, so the list
     * can be shorter than the array: 10 entries with 2 invalid give 8 users. The local counter
     * counts all entries, for the log only.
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
     * Looks a user up by id. A valid user is stored as the Singleton's temp message user, which
     * the send-message callbacks read when this receiver is first messaged, and UserFound(0) is
     * posted. An invalid or missing user, an empty reply, a null result or an exception all post
     * UserFound(1).
     */
    private void handleActionFindUserByID(String userid) {
        String URL = Constants.api() + "UsersLolas/getuserbyid";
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
                                // The user travels through the Singleton; the event carries only
                                // the code.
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
     * Registers this device's token for the current user, with udid "0" and type 0 as fixed
     * values. The outcome is only logged; no event is posted.
     */
    private void handleActionCompletingRegistration(final String token) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Userdevices";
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
     * A reply without "error" is logged as sent. A null reply prints the exception when there is
     * one, and otherwise shows a toast.
     */
    private void handleActionVerifyEmail(String userid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "UsersLolas/sendVerificationEmail";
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




    /**
     * Sends the given parts as one multipart upload tagged with userid. The Authorization value
     * comes from the Realm record of userid rather than through getUuid, so that record must
     * exist. A reply that does not mention "thumb" posts PicturesUploadedSuccess(0) and, for
     * single-picture uploads, starts deleting the names held in the Singleton. A null reply shows
     * a toast.
     */
    private void handleActionUploadImages(ArrayList<Part> fileParts,String userid,final boolean onePiconly){
           //asynchronously upload images
     final     String URL = Constants.api() + "containers/lolafilesbucket/upload";
        util = new Utilities(getApplicationContext());
        String uuid=util.getCurrentUserFromDB(userid).getUuid();

	        Ion.with(getApplicationContext())
	        .load(URL)
	        .setHeader("Authorization", uuid)
	        .addMultipartParts(fileParts)
	        .setMultipartParameter("userid", userid)
	        .setMultipartContentType(MULTIPART_FORM_DATA)
	        .asString()
	        .setCallback(new FutureCallback<String>() {
			@SuppressLint("LongLogTag")
			@Override
			public void onCompleted(Exception e, String result) {
				if(result!=null) {
				Log.d(TAG +" Files", "uploaded: "+result);
                    if (!result.contains("thumb") ) {
                        if (onePiconly){
                            startDeletingPicture(getApplicationContext(), Singleton.getInstance(getApplicationContext()).getPicnamestodelete());
                        }
                        EventBus.getDefault().post(new EventsProvider.PicturesUploadedSuccess(0));
                    }
				}
                if (result==null){
                    Toast.makeText(getApplicationContext(),"Something went wrong with uploading..Try again later!"
                            ,Toast.LENGTH_LONG).show();
					Log.e(TAG+" Files", "Error with uploading .."+e.getMessage());

				}

			}
	        });
        // Only onHandleIntent changes counter, calling setCounter after each of its two calls.
        // Trace from 0: the first intent's checks see 0 and then 1, leaving counter at 2. The next
        // intent's first check sees 2 and resets it to 0, and the cycle repeats.
        if (getCounter()==2){
            counter=0;
        }

    }

    private void setCounter(){
        counter++;
    }

    private int getCounter(){
         return counter;
    }


    /**
     * Fetches the names of the user's extra pictures. A null reply posts FindUserPicsEvent(null).
     * A "result" of 0 means there are none and is only logged. Anything else passes the array's
     * JSON text to handleSuccessFindingpics.
     */
    private void handleActionDownloadingPictureNames(final String userid){
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Userspics/findpicsofuser";
         String uuid = getUuid();

         JsonObject json = new JsonObject();
         json.addProperty("inputuserid", userid);

	        Ion.with(getApplicationContext())
            .load(URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                         @Override
                         public void onCompleted(Exception e, JsonObject result) {
                             if (result!=null) {
                                 JsonElement res = result.get("result");
                                 // A reply without "result" throws here.
                                 if (!res.toString().equals("0")) {
                                    handleSuccessFindingpics(res.toString());
                                 } else
                                    Log.d(TAG, "User hasn't uploaded any aditional fotos");
                             }else {
                                 EventBus.getDefault().post(new EventsProvider.FindUserPicsEvent(null));
                                 Log.e(TAG, "Error with finding pics");
                             }

                         }
	        });


    }


//________________________________________________________CHANGING THE PASSWORD____________________________________________//

    private void handleActionChangePass(String userid, String oldpass,String newPass){
    // Changes the password, sending the user id and the old and new passwords. Server code 100
    // posts PasswordChanged(1); any other code, or a null reply, posts PasswordChanged(0). A reply
    // without "code" throws when res is read.
    util = new Utilities(getApplicationContext());
    String URL = Constants.api() + "UsersLolas/changePassword";
    String uuid = getUuid();

    JsonObject json = new JsonObject();
    json.addProperty("userid", userid);
    json.addProperty("oldPassword", oldpass);
    json.addProperty("newPassword", newPass);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            JsonElement res = result.get("code");
                            // Compares JSON text, so only the bare number 100 matches; the string
                            // "100" serialises with quotes and counts as another code.
                            if (!res.toString().equals("100")) {
                                EventBus.getDefault().post(new EventsProvider.PasswordChanged(0));
                            }else{
                                EventBus.getDefault().post(new EventsProvider.PasswordChanged(1));
                            }

                        } else {
                            EventBus.getDefault().post(new EventsProvider.PasswordChanged(0));
                            Log.d(TAG, "Error with changing pass");
                        }
                    }
                });


    }





//_______________________________________________DOWNLOADING THE PROFILE PIC (OTHER THAN THUMBNAIL)__________________________________//
	private void handleActionDownloadingProfPic(String path){
	// setup config fro Universal Image Loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                        // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs().imageDownloader(new AuthImageDownloader(getApplicationContext(), 10000, 10000))
                .build();
        //initialise
        this.mImageLoader=ImageLoader.getInstance();
        // Unlike the other handlers, this one blocks the worker thread. It builds a loader
        // configuration with LIFO task order, one cached size per image in memory, a 50 MB disk
        // cache with MD5 file names and AuthImageDownloader, then loads the picture synchronously.
        // init runs only while the process-wide ImageLoader is not yet initialised, so later calls
        // keep the first configuration.
        if (!mImageLoader.isInited()) {
            this.mImageLoader.init(config);
        }
        // path is appended to the base returned by Constants.media. loadImageSync returns only
        // when the image has loaded or the load has failed.
        Bitmap bmp = mImageLoader.loadImageSync(Constants.media("https://media-cdn.example/")+ path );
        // The bitmap is stored in the Singleton before the "ok" event, so listeners can read it
        // when the event arrives.
        Singleton.getInstance(getApplicationContext()).setCurrProfPic(bmp);
        EventBus.getDefault().post(new EventsProvider.DownloadProfPicSuccessEventMsg("ok"));


	}

//_________________________________UPDATING THE CURRENT USER INFO ON THE SERVER___________________________________________________//
    private void handleActionUpdatingUser(int method, String userid, String mood, String aboutme,
                                          String birthday, String height, String shape, String profpic,
                                          String thumb){
        // Sends a PUT to the user's record; both branches build the same URL. Method 0 sends every
        // profile field, including the picture and thumbnail names, and any other method sends
        // only mood. UpdatingSuccessEvent(0) follows a reply without "error".
        util = new Utilities(getApplicationContext());
		String URL;
		if (method==0) {
			URL = Constants.api() + "UsersLolas/" + userid;
		}else {
			URL = Constants.api() + "UsersLolas/" + userid;
		}
		String uuid = getUuid();

        JsonObject json = new JsonObject();
		if (method==0) {
			json.addProperty("userid", userid);
			json.addProperty("mood", mood);
			json.addProperty("aboutuser", aboutme);
			json.addProperty("birthdate", birthday);
			json.addProperty("height", height);
			json.addProperty("bodytype", shape);
			json.addProperty("picturepath", profpic);
			json.addProperty("thumbpath", thumb);
		}else{
			json.addProperty("mood", mood);
		}
        Log.d(TAG,"updating..."+json.toString());
		Log.e("ProfilePicUpload","on Ion Call profpic is "+profpic);
        Ion.with(getApplicationContext())
            .load("PUT" ,URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {

                @Override
                public void onCompleted(Exception e, JsonObject result) {
					if (result!=null){
						Log.e("","on Ion Call result is "+result.toString());
					}
                   // A failed request or an error answer is reported with UpdatingSuccessEvent(1).
                   if (e == null && !result.has("error"))
                       handleSuccessUpdating();
                   else
                       EventBus.getDefault().post(new EventsProvider.UpdatingSuccessEvent(1));
                }
            });

    }




//____________________________________CHECK IF A PICTURE EXISTS_____________________________________________________//
    private void handleActionPictureExists(String picname){
        // Asks whether a picture name is known to the server. A null reply, or one whose text is
        // "[]", posts PicFoundSuccessEvent("failure"); any other reply posts "success".
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Pictures/pictureexists";
        String uuid = getUuid();

        JsonObject json = new JsonObject();
                json.addProperty("picturepath",picname);

        Ion.with(getApplicationContext())
            .load( URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                         @Override
                         public void onCompleted(Exception e, JsonObject result) {
                             if (result == null || result.toString().equals("[]"))
                             {
                                 EventBus.getDefault().post(new EventsProvider.PicFoundSuccessEvent("failure"));
                             }else{
                                 EventBus.getDefault().post(new EventsProvider.PicFoundSuccessEvent("success"));
                             }


                         }
	        });


    }

//_____________________________________DELETING PICS____________________________________________//
	/**
	 * Deletes the given user pictures
	 */
    private void handleActionDeletingPics(final ArrayList<String> picstodelete) {
        // For each name, posts a delete of the user-picture record and then calls
        // handleSuccessDeletingPic to delete the stored file, without waiting for the first reply,
        // so both requests for a name run at once. An empty list sends nothing, and a null list
        // throws.
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Userspics/deletePicsofUser";
        String uuid = getUuid();

        for (String s: picstodelete) {
            Log.d("SofPicsToDelete",s);
            JsonObject json = new JsonObject();
            json.addProperty("pictodelete", s);

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization", uuid)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result!=null){
                                Log.d("SofPicsToDelete","result from server is "+result);
                                if (result.toString().contains("error")){
                                    Log.d("SofPicsToDelete","result from server has error "+result);
                                    EventBus.getDefault().post(new EventsProvider.PicDeletedSuccessEvent());
                                }

                            }else{
                                Log.d("SofPicsToDelete","result is null");
                            }

                        }
                    });

            // Runs right after each request is started, for every name, whatever that request's
            // answer turns out to be.
            handleSuccessDeletingPic(s);

        }
    }

//____________________________________________REPLACING THE MAIN PROF PIC____________________//

	private void handleActionReplaceMainPic(String userid, String profpic, String thumbpic){
		// PUTs the new picture and thumbnail names on the user record. PictureReplaced(0) is
		// posted whatever the outcome, including a null reply or an exception.
		util = new Utilities(getApplicationContext());
		String URL = Constants.api() + "UsersLolas/" +userid;
		String uuid = getUuid();

		JsonObject json = new JsonObject();
		json.addProperty("picturepath", profpic);
		json.addProperty("thumbpath", thumbpic);

		Log.e("ProfilePicUpload","picture t be uploaded is "+profpic);
		Ion.with(getApplicationContext())
				.load("PUT", URL)
				.setHeader("Authorization", uuid)
				.setJsonObjectBody(json)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (result!=null){
							Log.e("ProfilePicUpload","result from server is "+result.toString());
						}
						EventBus.getDefault().post(new EventsProvider.PictureReplaced(0));
					}
				});

	}

//__________________________________________REPORTing AND BLOCKING USERS________________________//
    private void handleActionReportAndBlock(final String fromuserid, final String touserid, String reportreason,String dummyReport){
        // Report-and-block chains two requests: the block is sent only after the report reply
        // arrives without "error", and a report reply containing "error" posts nothing. One event
        // object collects reportRes and blockRes across both callbacks and is posted once, after
        // the block attempt. Block only sets both flags together on success. Other failures show a
        // toast or log.
        util = new Utilities(getApplicationContext());
        final EventsProvider.ReportBlockSuccessEvent event = new EventsProvider.ReportBlockSuccessEvent();
		String uuid = getUuid();

        if (getReportAndBlock()) {
            //Report first, then block
            String URL = Constants.api() + "Reports";

            JsonObject json = new JsonObject();
            json.addProperty("rid", "0");
            json.addProperty("reportdesc", reportreason);
            json.addProperty("reason", dummyReport);
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("reportdate", util.getDateCorrectly());

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization",uuid)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result!=null){
                                if (!(result.toString().contains("error"))) {
                                    event.setReportRes(true);

                                    String URL = Constants.api() + "BlockedUsers";

                                    JsonObject json = new JsonObject();
                                    json.addProperty("bid", "0");
                                    json.addProperty("fromuserid", fromuserid);
                                    json.addProperty("touserid", touserid);
                                    // Built inside the report callback, so the block date is taken
                                    // when the report reply arrives.
                                    json.addProperty("blockdate", util.getDateCorrectly());

                                    Ion.with(getApplicationContext())
                                            .load( URL)
                                            .setHeader("Authorization", uuid)
                                            .setJsonObjectBody(json)
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    if (e == null) {
                                                        Log.d(TAG, "Report and block result:" + result.toString());
                                                        if (!(result.toString().contains("error"))) {
                                                            event.setBlockRes(true);
                                                        }
                                                        // Posted after any block reply that came without an
                                                        // exception, with blockRes true only when the reply
                                                        // lacks "error". An exception is only logged, so no
                                                        // event reaches listeners on that path.
                                                        EventBus.getDefault().post(event);

                                                    } else {
                                                        Log.d(TAG, "Error with report and block .." + e.getMessage());
                                                    }

                                                }
                                            });
                                }
                            }else{
                                Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
                                        Toast.LENGTH_LONG).show();
                            }



                        }
                    });
        }else {
            //Block only
            String URL = Constants.api() + "BlockedUsers";

            JsonObject json = new JsonObject();
            json.addProperty("bid", "0");
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("blockdate", util.getDateCorrectly());

            Ion.with(getApplicationContext())
                    .load(URL)
					.setHeader("Authorization", uuid)
					.setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                 if (result!=null) {
                                     // Both flags become true together on this path.
                                     if (!(result.toString().contains("error"))) {
                                         event.setBlockRes(true);
                                         event.setReportRes(true);
                                     }
                                     EventBus.getDefault().post(event);

                                 }else{
                                     Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
                                             Toast.LENGTH_LONG).show();
                                 }
                            } else {
                                Log.d(TAG, "Error with block .." + e.getMessage());
                            }

                        }
                    });

        }


    }

//_______________________________________MALE DETECTED EVENT___________________________________________//
    private void handleActionMaleDetected(String email){
        // Adds the email to the banned users with the current date; banid "0" is a fixed value.
        // MaleDetectedSuccessEvent follows a reply without "error". A null reply shows a toast,
        // and an exception is only logged.
        String URL = Constants.api() + "Bannedusers";

        JsonObject json = new JsonObject();
        util = new Utilities(getApplicationContext());
        String currDate=util.getDateCorrectly();

        json.addProperty("banid", "0");
        json.addProperty("banemail", email);
        json.addProperty("bandate", currDate);
		Log.d("Sofusers","User in Singleton :"+ Singleton.getInstance(getApplicationContext()).getLastUseridLogged());

        String uuid= getUuid();
		// Logs only whether a uuid was found, not its value.
		Log.d("Sofusers","User in Singleton UUID set: "+ (uuid != null));

        Ion.with(getApplicationContext())
                .load( URL)
                .setHeader("Authorization",uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e==null) {
							if (result!=null){
								Log.d(TAG, "Male detected result " + result.toString());
								if (!(result.toString().contains("error"))) {
									EventBus.getDefault().post(new EventsProvider.MaleDetectedSuccessEvent());
								}
							}else{
								Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
										Toast.LENGTH_LONG).show();
								Log.d(TAG, "error with male detection .. empty result");
							}

                        }else {
                            Log.d(TAG, "error with male detection .." + e.getMessage());
                        }
                    }
                });

    }


//__________________________________________FAVORITING A USER_____________________________________//
    private void handleActionFavoriteUser(final String fromuserid, final String touserid){
        // Adds a favourite from fromuserid to touserid, dated now. A reply without "error" posts
        // FavoriteSuccessEvent(0, touserid), and a null reply or exception posts (1, null). A
        // reply containing "error" posts nothing.
        util = new Utilities(getApplicationContext());
		String uuid = getUuid();


        String URL = Constants.api() + "Favorites";
            JsonObject json = new JsonObject();
            json.addProperty("favid", "0");
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("favdate", util.getDateCorrectly());

        Ion.with(getApplicationContext())
                 .load(URL)
                 .setHeader("Authorization", uuid)
                 .setJsonObjectBody(json)
                 .asString()
                 .setCallback(new FutureCallback<String>() {
                     @Override
                     public void onCompleted(Exception e, String result) {
                         if (e==null){
                            if (result!=null){
                                Log.d("ProfileActivity", "Added a Favorite:" + result);
								if (!(result.contains("error"))) {
									EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(0,touserid));
								}
							}else{
								EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(1,null));
							}
                         }else {

							 Log.e(TAG+" error with favorites", String.valueOf(e.getMessage()));
							 EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(1,null));
						 }


					 }
                 });
    }


//__________________________________________UN FAVORITING A USER_____________________________________//

    private void handleActionUnfavoriteUser(final String fromuserid, final String touserid){
        // Removes the favourite; the reply body is only logged. Any request that completes without
        // an exception posts UnfavoriteSuccessEvent(0, touserid), whatever the body says. An
        // exception posts (1, null).
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Favorites/unfavorite";
        String uuid = getUuid();
        JsonObject json = new JsonObject();
            json.addProperty("curruser", fromuserid);
            json.addProperty("notfaveduser", touserid);

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization", uuid)
                    .setJsonObjectBody(json)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            Log.d(TAG, "Removed a Favorite:" + result);
                            if (e==null){
                                EventBus.getDefault().post(new EventsProvider.UnfavoriteSuccessEvent(0,touserid));
                            }else {
								EventBus.getDefault().post(new EventsProvider.UnfavoriteSuccessEvent(1,null));
							}
                        }
                    });
    }

//__________________________________FINDING ALL FAVORITED USERS__________________________________//
    private void handleActionFindFavorites(String userid){
        // Loads the favourited users, with userId in the query string. A reply of "{}" posts and
        // caches an empty list, and a reply with "usersToReturn" goes to handleSuccessFindingFavs.
        // One containing "error" posts nothing. A null reply caches and posts an empty list and
        // shows a toast.
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Favorites/getFavoritedUsers?userId=" + userid;
        String uuid = getUuid();

        Ion.with(getApplicationContext())
                .load(URL)
				.setHeader("Authorization", uuid)
				.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                     @Override
                     public void onCompleted(Exception e, JsonObject result) {
                         if (result!=null){
                             if (!(result.toString().contains("error"))) {
                                 Log.i(TAG, "favorites " + result.toString());
                                 // Only an exactly empty object counts as no favourites. Any other
                                 // reply must carry usersToReturn, or the next line throws.
                                 if (result.toString().equals("{}")) {
                                     Log.i(TAG, "No favorites");
                                     ArrayList<Lolas> lolas = new ArrayList<>();
                                     EventBus.getDefault().post(new EventsProvider.FindFavoriteUsersSuccessEvent(lolas));
                                     Singleton.getInstance(getApplicationContext()).setFavedUsers(lolas);
                                 } else {
                                     Log.i(TAG, "Favorites:" + result);
                                     JsonArray res = result.get("usersToReturn").getAsJsonArray();
                                     handleSuccessFindingFavs(res);
                                 }
                             }

                         }else {
                             Singleton.getInstance(getApplicationContext()).setFavedUsers(new ArrayList<Lolas>());
                              EventBus.getDefault().post(
                                      new EventsProvider.FindFavoriteUsersSuccessEvent(new ArrayList<Lolas>()));
                             Toast.makeText(getApplicationContext(),"Please check your internet connection!", Toast.LENGTH_SHORT).show();
                             Log.d(TAG, "Favorites Json null ");
                         }

                     }
                 });

    }




    private void handleActionFindBlocked (String userid) {
        // Loads the ids this user blocked. A reply with "error" is only logged. A null reply sets
        // whoBlockedMe in the Singleton to null and posts null.
        util = new Utilities(getApplicationContext());

        String URL = Constants.api() + "Blockedusers/getblocked";

        String uuid = getUuid();

        JsonObject json = new JsonObject();
        json.addProperty("inputuserid", userid);
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, result.toString());
                            if (!result.toString().contains("error")) {
                                // The check looks for "[]" anywhere in the text, so any empty
                                // array in the reply selects this branch. Otherwise the JSON text
                                // of "blockedusers" goes to handleSuccessFindingBlocked.
                                if (result.toString().contains("[]")) {
                                    Log.d(TAG, "No blocked");
                                    ArrayList<String> lolas = new ArrayList<String>();
                                    EventBus.getDefault().post(new EventsProvider.FindBlockedUsersSuccessEvent(lolas));
                                } else {
                                    Log.d(TAG, "there are some blocked .." + result.toString());
                                    JsonArray res = result.get("blockedusers").getAsJsonArray();
                                    handleSuccessFindingBlocked(res.toString());
                                }
                            } else {
                                Log.d(TAG, "Error in json with blocked~");
                            }
                        }
                        else {
                            Singleton.getInstance(getApplicationContext()).setWhoBlockedMe(null);
                            EventBus.getDefault().post(new EventsProvider.FindBlockedUsersSuccessEvent(null));
                            Toast.makeText(getApplicationContext(), "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"null json in blocked");
                        }
                    }
                });



    }

    /**
     * Fetches the latest message of each conversation. It always answers with a sticky
     * FindMessagesFlat, which later subscribers also receive. Code 1 means an empty or error
     * reply; code 2 a null reply, with messagesLoaded set false; code 0 carries the number of
     * unread senders and the summary list. That number is read right after
     * handleArrangeUsersTexted starts its profile requests, before their replies arrive.
     */
    private void handleActionFindFlatMessages(String userid) {

        String uuid = getUuid();

        String URL = Constants.api() + "Messages/latestChats";

        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);
        Ion.with(getApplicationContext())
                .load("POST", URL)
                .setHeader("Authorization",uuid)
                .setJsonObjectBody(json)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {

                        if (result != null) {

                            Log.e("Flat",result.toString());
                            // The error check is case-insensitive.
                            if (result.toString().equals("[]") || result.toString().toLowerCase().contains("error")) {
                                EventBus.getDefault().postSticky(new EventsProvider.FindMessagesFlat(1,0,null));
                            }

                            else {

                                // Must run before handleArrangeUsersTexted, because it fills the
                                // shared set of unread senders that method iterates.
                                ArrayList<Message> flatMessages = handleSuccessFindingFlatMessages(result,userid);
                                handleArrangeUsersTexted(userid);
                                Singleton.getInstance(getApplicationContext()).setFlatMessages(flatMessages);
                                Singleton.getInstance(getApplicationContext()).setMessagesLoaded(true);
                                Singleton.getInstance(getApplicationContext()).setNewMessages(usersTextedIDSforNewMessages.size());
                                Log.e("flat","inhere1");
                                EventBus.getDefault().postSticky(new EventsProvider.FindMessagesFlat(0,usersTextedIDSforNewMessages.size(),flatMessages));

                            }

                        } else {
                            Singleton.getInstance(getApplicationContext()).setMessagesLoaded(false);
                            EventBus.getDefault().postSticky(new EventsProvider.FindMessagesFlat(2,0,null));
                        }
                    }
                });
    }


    /**
     * Fetches the profile of every sender in the shared unread set. For each valid user, it stores
     * or refreshes the UsersTexted entry through handleNewTextedUser, with no messages and use
     * "none". The requests run in parallel and are not awaited, so the count set at the end is the
     * set's size when the loop ends. The set must already exist; callers fill it first.
     */
    private void handleArrangeUsersTexted(final String fromuserid) {

        String URL = Constants.api() + "UsersLolas/getuserbyid";
        final String uuid = getUuid();

            for (String newUserID : usersTextedIDSforNewMessages) {
                JsonObject js = new JsonObject();
                js.addProperty("userid", newUserID );
                Ion.with(getApplicationContext())
                        .load(URL)
                        .setHeader("Authorization", uuid)
                        .setJsonObjectBody(js)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Users whose reply fails these checks or isUserValid are skipped
                                // without any event.
                                if (result != null && e == null && !result.toString().isEmpty() && result.has("user")) {
                                    JsonObject js = result.get("user").getAsJsonObject();
                                    if (isUserValid(js)) {
                                        handleNewTextedUser(js, null, fromuserid, "none");
                                    }
                                }
                            }
                        });

            }

        Singleton.getInstance(getApplicationContext()).setNewMessages(usersTextedIDSforNewMessages.size());
        Log.e("flat","inhere2");

    }

    /**
     * Builds one summary Message per conversation row of the reply, in reverse of the server
     * order. A row from the other side with isread 0 marks the summary unread, adds the sender to
     * the shared set and increments newMsgs. An empty or null array returns an empty list without
     * touching the shared fields.
     */
    private ArrayList<Message> handleSuccessFindingFlatMessages(JsonArray result,  String userid) {

        if (util == null) {
            util = new Utilities(this.getApplicationContext());
        }
        ArrayList<Message> freshMessages = new ArrayList<Message>();
        final ArrayList<Message> allMessages = new ArrayList<Message>();


        if (result == null || result.size() == 0) // we have zero messages total
        {

        } else {

            boolean newmsgs = false;
            if (usersTextedIDSforNewMessages == null) {
                usersTextedIDSforNewMessages = new HashSet<String>();
            }
            if (reallynewMessages==null) {
                reallynewMessages = new ArrayList<>();
            }

            if (util == null) {
                util = new Utilities(this.getApplicationContext());
            }

            for (JsonElement msgEl : result) {

                String profpic;
                JsonObject jsonMsg = msgEl.getAsJsonObject();
                int msgid = jsonMsg.get("msgid").getAsInt();
                int type = jsonMsg.get("type").getAsInt();
                String fromuserid = jsonMsg.get("fromuserid").getAsString();
                String touserid = jsonMsg.get("touserid").getAsString();
                String contactid = jsonMsg.get("userid").getAsString();
                // A null userpic gives the default avatar; otherwise Utilities derives the
                // thumbnail name from the picture name.
                if (!jsonMsg.get("userpic").isJsonNull()) {
                    profpic = util.getThumbfromProf(
                            jsonMsg.get("userpic").getAsString());
                }
                else {
                    profpic = "defaultAvatar.jpeg";
                }
                String username = jsonMsg.get("username").getAsString();
                int isRead = jsonMsg.get("isread").getAsInt();
                // Any status other than "offline" counts as available, an unexpected value
                // included.
                boolean availability = jsonMsg.get("availabilityStatus").getAsString().equals("offline") ? false : true;

                Date date = new Date();
                SimpleDateFormat sdf;
                String datestring;
                try {
                    // The date is read as UTC with this pattern. DateFormat.parse stops at the end
                    // of the match, so a trailing fraction or zone suffix is ignored.
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    datestring = jsonMsg.get("msgupdatedate").getAsString();

                    date = sdf.parse(datestring);
                } catch (ParseException e) {
                    // keep the current date when parsing fails
                }


                // meTheSender decides both the read state and the wording of the summary below.
                boolean meTheSender = fromuserid.equals(userid) ? true : false;
                boolean read = true;

                if (isRead==0 && !meTheSender) {//unread messages from the other side only
                    newmsgs = true;
                    usersTextedIDSforNewMessages.add(fromuserid);
                    read = false;
                }

                String text = "";
                // Types 1 to 7 replace the body with a summary sentence worded for the sender or
                // the receiver; type 4 from another user, for example, reads "<username> has sent
                // an image". Any other type, such as 0, shows the row's "text" field.
                switch (type) {

                    case 1: //invitation
                        if (meTheSender == false) {
                            text = username+" has sent an invitation";
                        } else {
                            text = "you have sent an invitation";
                        }
                        break;

                    case 2: //reply
                        if (meTheSender == false) {
                            text = username+" has replied to your invitation";

                        } else {
                            text = "you have replied to an invitation";
                        }

                        break;

                    case 3: //location
                        if (meTheSender == false) {
                            text = username+" has shared her location";
                        } else {
                            text = "you have shared your location";
                        }

                        break;

                    case 4: //image
                        if (meTheSender == false) {
                            text = username+" has sent an image";
                        } else {
                            text = "you have sent an image";
                        }

                        break;
                    case 5: //video
                        if (meTheSender == false) {
                            text = username+" has sent a video message";
                        } else {
                            text = "you have sent a video message";
                        }

                        break;
                    case 6: //audio
                        if (meTheSender == false) {
                            text = username+" has sent a voice message";
                        } else {
                            text = "you have sent a voice message";
                        }

                        break;
                    case 7: //flashpic
                        if (meTheSender == false) {
                            text = username+" has sent a flashpic";
                        } else {
                            text = "you have sent a flashpic ";
                        }

                        break;

                    default:
                        text = jsonMsg.get("text").getAsString();

                        break;
                }

                Message msg = new Message(msgid, username, contactid, availability, touserid, text, profpic, date, read);

                freshMessages.add(msg);

                // newmsgs is set per row and cleared after it, so setNewmsgs runs once for each
                // unread incoming row. Three unread rows from one sender add 3 to newMsgs but only
                // one id to the set.
                if (newmsgs) {
                    setNewmsgs();
                }

                newmsgs = false;
            }

            // reverse the order of the received messages
            for (int i = freshMessages.size() - 1; i >= 0; i--) {
                allMessages.add(freshMessages.get(i));
            }

        }
        Log.e("flat","inhere3");

        return allMessages;
    }

    /**
     * For each message, saves its id, its reply id and whether it is already added in chat, in one
     * Realm transaction per message, then appends the plain object to reallynewMessages. A message
     * counts as added in chat when isread is 1 or the current user sent it. The current user comes
     * from Utilities and must exist.
     */
    private void saveMessageEssentials (JsonArray messages) {

        if (realm==null) {
            realm = Realm.getInstance(getApplicationContext());
        }

        if (util==null) {
            util = new Utilities(getApplicationContext());
        }

        if (reallynewMessages==null) {
            reallynewMessages = new ArrayList<>();
        }

        String userid = util.getCurrentUser().getUserid();

        for (JsonElement msgEl : messages) {
            JsonObject jsonMsg = msgEl.getAsJsonObject();
            int msgid = jsonMsg.get("msgid").getAsInt();
            Messages msg = new Messages();
            msg.setMsgid(msgid);

            int type = jsonMsg.get("type").getAsInt();
            int repid = jsonMsg.get("replyid").getAsInt();
            msg.setReplyid(repid);
            msg.setAddedinchat(false);

            // messages already read or sent by us count as added in chat
            int isRead = jsonMsg.get("isread").getAsInt();
            String fromuserid = jsonMsg.get("fromuserid").getAsString();

            if (isRead==1 || fromuserid.equals(userid)) {
                msg.setAddedinchat(true);
            }
            else if (isRead==0 && !fromuserid.equals(userid)) {
                msg.setAddedinchat(false);
            }

            realm.beginTransaction();
            realm.copyToRealmOrUpdate(msg);

            // A reply (type 2) points the message it answers back at the reply, so invitation and
            // reply link both ways. When the original is not stored locally, nothing changes.
            if (type==2) {
                Messages oldmsgs = realm.where(Messages.class).equalTo("msgid",repid).findFirst();
                if (oldmsgs!=null) {
                    oldmsgs.setReplyid(msgid);
                }
            }// this is a reply, so the replied message gets linked back to it

            realm.commitTransaction();
            // The object kept is the one built here, not the Realm-managed copy that
            // copyToRealmOrUpdate returns.
            reallynewMessages.add(msg);

        }

    }

    /**
     * Requests messages from lastmessageID on, up to limit. A non-empty "result" array is parsed
     * for display, used to refresh texted users and saved. A sticky FindUserMessages(0, …) then
     * carries the parsed list, every Messages object this instance has saved so far and the number
     * of unread senders. An empty array posts code 1 with empty lists, and a null reply posts code
     * 2 with nulls.
     */
    private void handleActionFindNewMessagesOnly(final String fromuserid,final String lastmessageID,final String limit) {
        util = new Utilities(this.getApplicationContext());


        String uuid = getUuid();
        String URL = Constants.api() + "Messages/getconversationsByid";


        JsonObject json = new JsonObject();
        json.addProperty("inputuserid", fromuserid);
        json.addProperty("lastmessageid", lastmessageID);
        json.addProperty("limit", limit);

        Log.d(TAG +" Messages" , "Requested new messages from messageid "+ lastmessageID +" and after");

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, "Messages found! ");
                            // A reply without "result" throws here.
                            JsonArray res = result.get("result").getAsJsonArray();

                            if (!res.toString().equals("[]")) {
                                Log.e(TAG, "messages found size --->" + res.size());

                                // getNewMessagesArray also adds each incoming sender to the shared
                                // set, which handleArrangeUsersTexted iterates next, so the order
                                // of these calls matters.
                                ArrayList<Message> freshMessages = getNewMessagesArray(res,fromuserid);

                                handleArrangeUsersTexted(fromuserid);

                                saveMessageEssentials(res);
                                EventBus.getDefault().postSticky(new EventsProvider.FindUserMessages(0, freshMessages,reallynewMessages,usersTextedIDSforNewMessages.size()));

                            }
                            else {
                                Log.d(TAG+" Messages","New messages : 0");
                                EventBus.getDefault().postSticky(new EventsProvider.FindUserMessages(1, new ArrayList<Message>(),new ArrayList<Messages>(),0));
                            }
                        }
                        else {
                            Log.e(TAG+" Messages","Request for new messages was unsuccessful");
                            EventBus.getDefault().postSticky(new EventsProvider.FindUserMessages(2,null,null,0));
                        }
                    }
                });

    }

    /**
     * Requests the conversation tails with no body, Ion logging on and a 100-second timeout. A
     * null reply, or one whose text contains no "user", posts FiftyFirstMessagesFound(2, 0).
     * Otherwise handleActionSuccessGettingFirst50 handles the array. userid and withUserID are
     * used only after the reply arrives.
     */
    private void handleActionGetFirstFifty(final String userid, final String withUserID , final String use) {



        Log.d(TAG+" Messages" ,"Request for the 50 first messages");

        String uuid = getUuid();
        String URL = Constants.api() + "Messages/conversationTails";

        Ion.with(getApplicationContext())
                .load("POST", URL)
                .setLogging("NEt", 1)
                .setTimeout(100000)
                .setHeader("Authorization", uuid)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {

                        if (result != null) {
                            // This log line checks the reply text for "userid":<withUserID>; it
                            // has no effect on the outcome.
                            Log.e("MessagesFound Networkoperations","the result contains the userid given? " + result.toString().contains("\"userid\":"+withUserID));
                            Log.d("GCM "+TAG+" Messages" ," 50 messages result from server");
                            if (!result.toString().contains("user")) {

                                EventBus.getDefault().post(new EventsProvider.FiftyFirstMessagesFound(2,0));
                                if (e!=null) {
                                    Log.e("GCM "+TAG+" Messages","50 messages error");

                                    e.printStackTrace();
                                }
                            } else {
                                handleActionSuccessGettingFirst50(result, userid, withUserID, use);

                            }
                        }
                        else {
                            EventBus.getDefault().post( new EventsProvider.FiftyFirstMessagesFound(2,0));
                        }
                    }
                });
    }

        private void setUsersTexted(RealmList<UsersTexted> us) {
            usersTexted = us;
        }

    private RealmList getUsersTexted() {
        return usersTexted;
    }

    /**
     * Asks the server to update the conversation between fromuserid and touserid. Any non-null
     * reply posts DeleteConversationSuccess(0, touserid). A null reply posts (1, touserid) and
     * logs the exception.
     */
    private void handleActionDeleteConversation(String fromuserid, final String touserid) {


        util = new Utilities(this.getApplicationContext());
        String uuid = getUuid();
        String URL = Constants.api() + "Messages/updateConversations";

        JsonObject json = new JsonObject();
        json.addProperty("ofuserid", fromuserid);
        json.addProperty("withuserid", touserid);

        util.getCurrentUserFromDB(fromuserid);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, "Conversation Deleted");
                            Log.d(TAG, result.toString());
                            EventBus.getDefault().post(new EventsProvider.DeleteConversationSuccess(0, touserid));

                        }else {

                            EventBus.getDefault().post(new EventsProvider.DeleteConversationSuccess(1, touserid));
                            Log.d(TAG, String.valueOf(e));

                        }
                    }
                });


    }


    /**
     * Posts a message of any type except 4 and 7 straight away. For those two, only the file name
     * after '+' is kept; handleActionUploadPicFromMsg uploads the picture and posts the message
     * from its callback through sendImageMessage. newMs is built before the request so the
     * callback can give it the server's id and pass it in SendMessageEvent.
     */
    private void handleActionSendMessage(String sender, String receiver, String msgbody, String type, long duration, int isread, int replyid) {

        util = new Utilities(getApplicationContext());

        Lolas currUser = util.getCurrentUser();

        String randomfilename;
        // Every type except 4 and 7, type 1 included, sends the body unchanged.
        if (!type.equals("7") && !type.equals("4")) {
            if (type.equals("1")) {
                msgbody.split("\\+");
                randomfilename = msgbody;
            } else {
                randomfilename = msgbody;
            }
        } else {
            // 4 is Snap, 7 is Blur: the body holds the file name after the '+'
            String[] parts = msgbody.split("\\+");
            // Example: "local+abc.jpg" gives "abc.jpg". A body without '+' throws
            // ArrayIndexOutOfBoundsException before anything is sent.
            randomfilename = parts[1];
            handleActionUploadPicFromMsg(msgbody, randomfilename, sender, receiver, isread, duration, type);
        }

        String finalBody = randomfilename;
        String uuid = getUuid();

            String URL = Constants.api() + "Messages";

            JsonObject json = new JsonObject();
            String date = util.getDateCorrectly();
            json.addProperty("msgid", "0");
            json.addProperty("fromuserid", sender);
            json.addProperty("touserid", receiver);
            json.addProperty("type", type);
            json.addProperty("body", finalBody);
            json.addProperty("isread", isread);
            json.addProperty("duration", duration);
            json.addProperty("replyid", replyid);
            json.addProperty("msgdate", date);

            // newMs is shared by the whole service instance, so each callback reads whatever the
            // field holds when its reply arrives. type must be a decimal string, or
            // Integer.valueOf throws.
            newMs = new Message(currUser.getUsername(), sender, receiver, finalBody, Integer.valueOf(type), null, 0, replyid, finalBody, duration, 1, new Date(), true, 1);

            // snaps (4) and blurs (7) are not posted here
            if (!type.equals("4") && !type.equals("7")) {

                Ion.with(getApplicationContext())
                        .load(URL)
                        .setHeader("Authorization", uuid)
                        .setTimeout(15000)
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (result != null && e == null) {
                                    if (!result.toString().contains("error")) {
                                        Log.e("Message", "MSG SENT,OK!");
                                        // A success reply without "msgid" throws here.
                                        final int msgid = result.get("msgid").getAsInt();
                                        newMs.setMessageId(msgid);

                                        // A voice message (6) uploads its sound only after the
                                        // message row exists, so the upload's event can join the
                                        // msgid to the file name.
                                        if (type.equals("6")) {
                                            handleActionUploadSound(finalBody, sender, msgid);
                                        }
                                        // A RuntimeException while creating the local row is
                                        // printed, and the steps after it still run.
                                        Realm realm = Realm.getInstance(getApplicationContext());
                                try {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {

                                        // createObject adds a new row each time; no existing row
                                        // with this id is looked up first.
                                        Messages msg = realm.createObject(Messages.class);
                                        msg.setMsgid(msgid);
                                        msg.setReplyid(replyid);
                                            msg.setAddedinchat(true);
                                        }
                                    });
                                } catch
                                        (RuntimeException exc) {
                                    exc.printStackTrace();
                                }
                                // A reply (2) points the invitation it answers back at this
                                // message's new id.
                                if (type.equals("2")) {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {

                                            Messages invMsg = realm.where(Messages.class).equalTo("msgid", replyid).findFirst();
                                            if (invMsg != null) {
                                                invMsg.setReplyid(msgid);
                                            }
                                        }
                                    });
                                }
                                // The first message to a receiver adds a UsersTexted entry under
                                // the current user, copied from the Singleton's temp message user.
                                // That user must have been set earlier, for example by
                                // handleActionFindUserByID, or reading it throws inside the
                                // transaction.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        CurrUser myuser = realm.where(CurrUser.class).equalTo("userid", sender).findFirst();
                                        if (myuser != null) {
                                            UsersTexted userFound = realm.where(UsersTexted.class).equalTo("textedUserID", receiver).findFirst();
                                            if (userFound == null) {
                                                Lolas user = Singleton.getInstance(getApplicationContext()).getTempMsgUser();

                                                UsersTexted userNew = realm.createObject(UsersTexted.class);
                                                userNew.setTextedUserID(user.getUserid());
                                                userNew.setAvailable(user.isAvailable());
                                                userNew.setTextedUsername(user.getUsername());
                                                userNew.setTextedThumb(user.getThumbName());
                                                userNew.setTextedFemVer(user.getFemverified());
                                                Log.e("FemVerified", "user is now set in DB as " + user.getFemverified());

                                                userNew.setTextedMood(user.getMood());
                                                userNew.setTextedHeight(user.getHeight());
                                                userNew.setTextedLocation(user.getLocation().toString());
                                                userNew.setTextedShape(user.getShape());

                                                userNew.setCurrUser(sender); //inverse relationship for CurrUser
                                                myuser.getUsersTexted().add(userNew);
                                            }

                                        }
                                    }
                                });

                                // Types 0 to 3 post a sticky SendMessageEvent here with the type
                                // number and the body; type 6 posts its event from the sound
                                // upload instead.
                                if (type.equals("1")) {
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(1, finalBody, newMs));
                                }
                                if (type.equals("3")) {
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(3, finalBody, newMs));
                                }
                                if (type.equals("0")) {
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(0, finalBody, newMs));
                                }
                                if (type.equals("4")) {
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(4, finalBody, newMs));
                            }
                            if (type.equals("7")) {
                                EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(7, finalBody, newMs));
                            }
                            if (type.equals("2")) {
                                EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(2, finalBody, newMs));
                            }

                                        // The temp user is cleared after each successful send, so
                                        // the next first message needs it set again.
                                        // MessagesStatusCheck(1000, 0) is posted on every success.
                                        Singleton.getInstance(getApplicationContext()).setTempMsgUser(null);
                                        EventBus.getDefault().post(new EventsProvider.MessagesStatusCheck(1000, 0));

                                    } else {
                                        // On a reply mentioning "error", text messages (0) post
                                        // SendMessageEvent with body "-1", and other types only
                                        // show a toast.
                                        if (type.equals("0")) {
                                            EventBus.getDefault().post(new EventsProvider.SendMessageEvent(0, "-1", newMs));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    // On a null reply or exception, text messages post code 0 with
                                    // body "-1". Other types post code -1 with the type as the
                                    // body and show a toast.
                                    if (type.equals("0")) {
                                        EventBus.getDefault().post(new EventsProvider.SendMessageEvent(0, "-1", newMs));
                                    } else {
                                        EventBus.getDefault().post(new EventsProvider.SendMessageEvent(-1, type, newMs));
                                        Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
                                    }
                                    Log.d(TAG, "Error with msg posting ..");
                                }
                            }
                        });
            }
    }

    /**
     * Sends only the message id. The toast and DeleteSingleMessageSuccess are posted whatever the
     * reply.
     */
    private void handleActionDeleteSingleMessage(String messageid, String fromuserid, boolean fromuserhas, boolean touserhas) {

        util = new Utilities(getApplicationContext());

        String URL = Constants.api() + "Messages/deleteForUser";
        String uuid = getUuid();

        JsonObject json = new JsonObject();

        json.addProperty("msgid", messageid);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        Toast.makeText(getApplicationContext(), "Message Deleted!", Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new EventsProvider.DeleteSingleMessageSuccess(Integer.valueOf(messageid)));
                    }
                });

    }

    private void handleActionUpdateConversationSeen(String userid) {

        util = new Utilities(getApplicationContext());

        String URL = Constants.api() + "Messages/markConversationRead";
        String uuid = getUuid();
        JsonObject json = new JsonObject();
        // the id of the user i am talking to; the conversation with that user is marked as read
        json.addProperty("fromuserid", userid);

        Log.d(TAG, json.toString());
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.d(TAG, result.toString());
                            // Any '1' in the reply text counts as success; both outcomes only log.
                            if (result.toString().contains("1")) {
                                Log.d(TAG, "Convesation seen!");
                            } else {
                                Log.d(TAG, "Convesation error in updating seen!");
                            }
                        }
                    }
                });
    }

    /**
     * Requests messages older than firstMessageID in the conversation with userTextedID, up to
     * limit. An empty array posts LoadOlderMessagesEvent with an empty list and code 0. A null
     * reply, or one containing "error", posts null and code 1. Otherwise
     * handleSuccessFindingOldMsgs builds and posts the list.
     */
    private void handleActionGetOlderMessages(String currentUserID, String userTextedID, String firstMessageID, String limit) {

        util = new Utilities(getApplicationContext());
        String uuid = getUuid();
        String URL = Constants.api() + "Messages/getOlder";

        JsonObject json = new JsonObject();
        json.addProperty("withUserId", userTextedID);
        json.addProperty("beforeMsgId", firstMessageID);
        json.addProperty("limit", limit);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {

                        // The "error" check runs on the array's JSON text.
                        if (result != null && !result.toString().contains("error")) {

                            Log.e(TAG + " getting older Messages  ...", result.toString());
                            if (result.size() == 0) {
                                EventBus.getDefault().post(new EventsProvider.LoadOlderMessagesEvent(new ArrayList<Message>(), 0));
                            } else {
                                // we have messages HANDLE IT
                                handleSuccessFindingOldMsgs(result);
                            }

                        } else {
                            if (e != null) {
                                Log.e(TAG + " getting older Messages error ...", String.valueOf(e.getMessage()));
                            } else {
                                Log.e(TAG + " getting older Messages error ...", "null json");
                            }
                            EventBus.getDefault().post(new EventsProvider.LoadOlderMessagesEvent(null, 1));
                        }
                    }
                });

    }

    /**
     * The reply is parsed twice. A JSON object must carry "roomId", or getAsString throws. A reply
     * that is valid JSON but not an object posts nothing, and text that is not JSON throws in
     * parse.
     */
    private void handleNotifyForCall(String result) {

        Log.e(TAG, "Notify for call response:" + result);
        JsonParser parser = new JsonParser();
        if (parser.parse(result).isJsonObject()) {
            String roomId = parser.parse(result).getAsJsonObject().get("roomId").getAsString();
            EventBus.getDefault().post(new EventsProvider.NotifyForCallWithRoomIdEvent(roomId));
        }

    }

    /**
     * Merges users from a map-rectangle reply into the Singleton's near-user list and id list, and
     * posts only the users added now, with true. When the saved list is empty, every valid user is
     * added without an id check. Otherwise a user is added only if its id is not yet in the id
     * list. Example: saved ids 1 and 2 with a reply of 2, 3 and 4 add and post 3 and 4.
     */
    private void handleSuccessFindingUsersWithBoundaries(JsonArray users) {

        ArrayList<String> nearIDSInSingleton = Singleton.getInstance(getApplicationContext()).getNearusersIDS();
        ArrayList<Lolas> nearsSaved = Singleton.getInstance(getApplicationContext()).getNearUsers();
        ArrayList<Lolas> newLolas = new ArrayList<>();
        Log.e("Grids", "got in handleSuccessFindingUsersWithBoundaries");
        if (nearsSaved.isEmpty()) {
            Log.e("Grids", "the near users array was empty");
            for (JsonElement user : users) {
                JsonObject userObj = user.getAsJsonObject();
                String userid = userObj.get("userid").getAsString();
                if (isUserValid(userObj)) {
                    // 1. create new user
                    Lolas lola = createLola(userObj);
                    // 2. add him to our temp list to send to recycler
                    newLolas.add(lola);
                    // 3. add him to our main list
                    nearsSaved.add(lola);
                    // 4. add his id to our main userids list
                    nearIDSInSingleton.add(userid);
                }
            }
        } else {
            Log.e("Grids", "the near users array wasnt' empty");
            for (JsonElement user : users) {
                JsonObject userObj = user.getAsJsonObject();
                String userid = userObj.get("userid").getAsString();
                // user is valid and not in our list already
                if (isUserValid(userObj) && !nearIDSInSingleton.contains(userid)) {
                    // 1. create new user
                    Lolas lola = createLola(userObj);
                    // 2. add him to our temp list to send to recycler
                    newLolas.add(lola);
                    // 3. add him to our main list
                    nearsSaved.add(lola);
                    Log.d(TAG + " Boundaries", "new user added --> " + userid);
                    Log.d("Grid", "new user added --> " + userid);
                    Log.d("Grid", "was he in the array already ? --> " + nearIDSInSingleton.contains(userid));
                    // 4. add his id to our main userids list
                    nearIDSInSingleton.add(userid);
                    // continue skips the already-present log below for a user that was just added.
                    continue;
                }
                if (nearIDSInSingleton.contains(userid)) {
                    Log.e("Grids", "user found already in array, we didnt add him");
                }
            }
        }
        Log.e("Grid", "------------------------------------------------------");
        // The lists taken from the Singleton are changed in place and then set back.
        Singleton.getInstance(getApplicationContext()).setNearusersIDS(nearIDSInSingleton);
        Singleton.getInstance(getApplicationContext()).setNearUsers(nearsSaved);
        EventBus.getDefault().post(new EventsProvider.NearUsersSuccessBoundaries(newLolas, true));
    }

    /**
     * Turns each older message into a Message, fills its fields by type and starts downloads of
     * sound files. The list is posted in server order with code 0. Realm is opened here to look up
     * invitation replies.
     */
    private void handleSuccessFindingOldMsgs(JsonArray result) {

        realm = Realm.getInstance(getApplicationContext());

        Date msgDate = new Date();
        ArrayList<Message> oldMessages = new ArrayList<>();

        for (JsonElement msgEmnt : result) {

            final JsonObject oldmsgJson = msgEmnt.getAsJsonObject();
            try {

                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // msgDate is declared outside the loop, so a row whose date fails to parse keeps
                // the previous row's date, or the current time for the first row.
                msgDate = format.parse(oldmsgJson.get("msgdate").getAsString());

            } catch (ParseException e) {
                Log.d(TAG, "date parsing exception " + e.toString());
            }

            Message oldmsg = new Message("", oldmsgJson.get("fromuserid").getAsString(), oldmsgJson.get("touserid").getAsString(), oldmsgJson.get("body").getAsString(), oldmsgJson.get("type").getAsInt(), null, oldmsgJson.get("msgid").getAsInt(), oldmsgJson.get("replyid").getAsInt(), "", oldmsgJson.get("duration").getAsLong(), oldmsgJson.get("isread").getAsInt(), msgDate, true, 1);

            // getType yields a type name here, which is compared with the names below.
            switch (oldmsg.getType()) {

                case "invitation":
                    // The stored message whose replyid equals this invitation's id is its reply;
                    // that message's id becomes the invitation's reply link.
                    Messages msgReplytoInv = realm.where(Messages.class).equalTo("replyid", oldmsg.getMessageId()).findFirst();
                    if (msgReplytoInv != null) {
                        oldmsg.setmInvReply(String.valueOf(msgReplytoInv.getMsgid()));
                    }
                    break;
                case "sound":
                    // Only the text before the first newline is used as the file name.
                    String soundpath = oldmsg.getUrl().split("\\n")[0];
                    File folder = new File(getApplicationContext().getFilesDir() + "/lolasounds");
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    // isInsideFolder keeps a name such as "../x" from writing outside the
                    // lolasounds folder; such a file is not downloaded, though the path below is
                    // still set. The download is not awaited.
                    if (success && isInsideFolder(folder, new File(folder, soundpath))) {
                        Ion.with(getApplicationContext())
                                .load(Constants.media("http://sounds-cdn.example/") + soundpath)
                                .progress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {

                                    }
                                })
                                .write(new File(folder, soundpath))
                                .setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        // download done
                                        Log.e("Sound", "Network downloading file " + soundpath + " complete just now");
                                    }
                                });
                    }
                    oldmsg.setmSoundpath(folder.getAbsolutePath() + "/" + soundpath);
                    break;
                case "snap":
                    // check if the snap is your or mine
                    if (oldmsgJson.get("touserid").getAsString().equals(Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid())) {
                        if (oldmsgJson.get("touserhas").getAsInt() != 0) {
                            // the snap is not deleted, it is a new one so we didnt see it yet
                            oldmsg.setSnapopened(false);
                        } else {
                            oldmsg.setSnapopened(true);
                        }
                    } else {
                        oldmsg.setSnapopened(true);
                    }
                    break;
                default:
                    break;
            }
            oldMessages.add(oldmsg);
        }

        EventBus.getDefault().post(new EventsProvider.LoadOlderMessagesEvent(oldMessages, 0));

    }


    /**
     * Records a purchase on the server. A "gift" gets a fixed expiry and today's date. Any other
     * status reads the purchase date stored in IASingleton under packageName + "_purchase" and
     * adds one month or one year by package, or 50 years for any other package. Example: a
     * purchase at time T for one of the month packages expires at T plus one month.
     */
    private void handleActionAddNewIAP(String userid, String packageName, String IMEI, String transid, String status) {
        Log.e("Sofsof", "getin handle");
        util = new Utilities(getApplicationContext());

        String inappid = "0";
        String dateofpurchase;
        DateTime expdate = null;

        SimpleDateFormat sdt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (status.equals("gift")) {
            String expd = "2020-20-20 00:00:00";
            try {
                expdate = new DateTime(sdt1.parse(expd));
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
            dateofpurchase = sdt1.format(new Date());

        } else {

            // The entry must exist here, holding a Date put there before this intent is handled.
            Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(getApplicationContext()).getPackages_status().get(packageName + "_purchase");
            Log.e("SofTime", "date of purchase in Network is " + dateofPurchaseFromGoogle);
            dateofpurchase = sdt1.format(dateofPurchaseFromGoogle);

            DateTime dateOfPurch = new DateTime(dateofPurchaseFromGoogle);

            switch (packageName) {
                case "gr.fenlavel.lola.who.month":
                    expdate = dateOfPurch.plusMonths(1);
                    break;
                case "gr.fenlavel.lola.voice.unlimited":
                    expdate = dateOfPurch.plusYears(1);
                    break;
                case "gr.fenlavel.lola.sneaks.unlimited":
                    expdate = dateOfPurch.plusYears(1);
                    break;
                case "gr.fenlavel.lola.unlimited":
                    expdate = dateOfPurch.plusYears(1);
                    break;
                case "gr.fenlavel.lola.premiumplusvideo":
                    expdate = dateOfPurch.plusYears(1);
                    break;
                case "gr.fenlavel.lola.videocall":
                    expdate = dateOfPurch.plusMonths(1);
                    break;
                default:
                    expdate = dateOfPurch.plusYears(50);
                    break;
            }

        }

        // convert expdate to a string in the wanted format before posting it

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        String expDate = expdate.toString(fmt);
        String uuid = getUuid();

        // Overwrites the purchase-date entry with the expiry. A second call for the same package
        // would therefore read the expiry as its purchase date and add the term again.
        IASingleton.getInstance(this).getPackages_status().put(packageName + "_purchase", expdate.toDate());

        String URL = Constants.api() + "LolaPurchases";

        JsonObject json = new JsonObject();

        json.addProperty("inappid", inappid);
        json.addProperty("userid", userid);
        json.addProperty("packagename", packageName);
        json.addProperty("datepurch", dateofpurchase);
        json.addProperty("datecanceled", "2020-2-20");
        json.addProperty("timesused", 0);
        json.addProperty("expdate", expDate);
        json.addProperty("status", status);
        json.addProperty("transactionid", transid);
        json.addProperty("imei", IMEI);
        Log.e("Sofsof", "json message: " + json.toString());
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {

                            if (!result.toString().contains("error")) {

                                Log.d(TAG + " new IAP : ", result.toString());
                                // we add also the times for each type of gift

                                if (status.equals("gift")) {
                                    switch (packageName) {
                                        case "gr.fenlavel.lola.sneaks.five":
                                            IASingleton.getInstance(getApplicationContext()).getFlash().put("5", 5);
                                            break;
                                        case "gr.fenlavel.lola.voice.five":
                                            IASingleton.getInstance(getApplicationContext()).getVoice().put("5", 5);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // AddNewIAP(0) is posted only for a reply without "error". A reply
                                // with "error" is only logged, and a null reply posts
                                // AddNewIAP(1).
                                EventBus.getDefault().post(new EventsProvider.AddNewIAP(0));

                            } else {
                                Log.d(TAG + " error in IAP ", result.toString());
                            }

                        } else {
                            Log.e(TAG, " new IAP Json null: " + result);
                            EventBus.getDefault().post(new EventsProvider.AddNewIAP(1));
                        }
                    }
                });

    }




    /**
     * Uploads the Singleton's temp pictures for a picture message and, in the callback, posts the
     * message through sendImageMessage. The temp list is set to null right after the request is
     * built. The value returned is the sent field before the callback runs, so it reflects an
     * earlier upload on this instance, or false at first.
     */
    private boolean handleActionUploadPicFromMsg(String msgbody, String randomfilename, final String senderID, final String receiver, final int isread, final long duration, final String type){
        util = new Utilities(getApplicationContext());
        String uuid = this.getUuid();
        String URL = Constants.api() + "containers/lolafilesbucket/upload";
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .addMultipartParts(Singleton.getInstance(getApplicationContext()).getTempPics())
                .setMultipartParameter("userid", senderID)
                .setMultipartContentType(MULTIPART_FORM_DATA)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if (result != null) {


                            Log.e("Files uploaded: ", result);

                           // The type and file name captured when the upload started are passed
                           // on, so the message body is the file name alone.
                           sendImageMessage(senderID, receiver, isread, duration, type,randomfilename);
                            sent = true;

                        } else {
                            sent = false;
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Error in json result when uploading" + e.getMessage());
                        }
                    }
                });
        Singleton.getInstance(getApplicationContext()).setTempPics(null);

        return sent;
    }


    /**
     * @param sender the id od the sender.
     * @param receiver the id of the receiver.
     * @param isRead if the image was read or not.
     * @param duration the duration (in case of a snoop pic event)
     * @param type the message type ("4" for a simple image, "7" for a snap image).
     * @param filename the filename to be saved in the server bucket.
     */
    private void sendImageMessage(String sender, String receiver,int isRead,long duration, String type, String filename ) {
        // Posts a picture message (type "4" or "7") after its file is uploaded, following the
        // send-message callback. It creates the local Messages row and, for a first message, the
        // UsersTexted entry, then posts a sticky SendMessageEvent with the file name. The reply id
        // comes from the replyid field, not from a parameter.
        util = new Utilities(getApplicationContext());
        String uuid = this.getUuid();
        Lolas currUser = util.getCurrentUser();

        String URL = Constants.api() + "Messages";
        JsonObject json = new JsonObject();
        String date = util.getDateCorrectly();

        json.addProperty("msgid", "0");
        json.addProperty("fromuserid", sender);
        json.addProperty("touserid", receiver);
        json.addProperty("type", type);
        json.addProperty("body", filename);
        json.addProperty("isread", isRead);
        json.addProperty("duration", duration);
        json.addProperty("replyid", replyid);
        json.addProperty("msgdate", date);

        // newMs is the shared field; the sound upload callback also reads it later.
        newMs = new Message(currUser.getUsername(), sender, receiver, filename, Integer.valueOf(type).intValue(), null, 0, replyid, filename, duration, 1, new Date(), true, 1);
        Log.e("Sofflashpic", "message will be posted now");

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setTimeout(15000)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // Failures on this path show only a toast, with no event.
                        if (result != null && e == null) {
                            Log.d(TAG + " Messages", "Post new Text message: " + result.toString());
                            if (!result.toString().contains("error")) {
                                Log.d(TAG + " Messages","MSG SENT,OK!");
                                // A success reply without "msgid" throws here.
                                final int msgid = result.get("msgid").getAsInt();
                                newMs.setMessageId(msgid);
                                Realm realm = Realm.getInstance(getApplicationContext());
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        Messages msg = realm.createObject(Messages.class);
                                        msg.setMsgid(msgid);
                                        msg.setReplyid(replyid);
                                        msg.setAddedinchat(true);
                                    }
                                });

                                // The same first-contact rule as in handleActionSendMessage: the
                                // Singleton's temp message user must be set.
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        CurrUser myuser = realm.where(CurrUser.class).equalTo("userid", sender).findFirst();
                                        if (myuser != null) {
                                            UsersTexted userFound = realm.where(UsersTexted.class).equalTo("textedUserID",receiver).findFirst();
                                            if (userFound == null) {
                                                // remember the receiver as a texted user of the current user
                                                Lolas user = Singleton.getInstance(getApplicationContext()).getTempMsgUser();
                                                UsersTexted userNew = realm.createObject(UsersTexted.class);

                                                userNew.setTextedUserID(user.getUserid());
                                                userNew.setAvailable(user.isAvailable());
                                                userNew.setTextedUsername(user.getUsername());
                                                userNew.setTextedThumb(user.getThumbName());
                                                userNew.setTextedFemVer(user.getFemverified());
                                                userNew.setTextedMood(user.getMood());
                                                userNew.setTextedHeight(user.getHeight());
                                                userNew.setTextedLocation(user.getLocation().toString());
                                                userNew.setTextedShape(user.getShape());
                                                userNew.setCurrUser(sender);

                                                myuser.getUsersTexted().add(userNew);
                                            }
                                        }
                                    }
                                });

                                if (type.equals("4")){
                                    Log.e("Sofflashpic","simple image!");
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(4, filename, newMs));
                                }
                                if (type.equals("7")) {
                                    Log.e("Sofflashpic","snap image!");
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(7, filename, newMs));
                                }
                                // Cleared after a successful send; MessagesStatusCheck(1000, 0)
                                // follows.
                                Singleton.getInstance(getApplicationContext()).setTempMsgUser(null);
                                EventBus.getDefault().post(new EventsProvider.MessagesStatusCheck(1000,0));
                            } else {
                                Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "Error with msg posting ..");
                        }
                    }
                });
    }



    /**
     * Uploads the voice file from the Singleton's temp list for message msgid, then posts
     * SendMessageEvent(6, …). The temp list is set to null once the request is built. A null reply
     * shows a toast.
     */
    private void handleActionUploadSound(final String soundName, final String senderID, final int msgid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "containers/lolafilesbucket/upload";
        String uuid = this.getUuid();

        Ion.with(getApplicationContext())
                .load(URL)
              .setHeader("Authorization", uuid)
                        .addMultipartParts(Singleton.getInstance(getApplicationContext()).getTempPics())
                        .setMultipartParameter("userid", senderID)
                        .setMultipartContentType(MULTIPART_FORM_DATA)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {

                                if (result != null) {


                                    Log.d("Files uploaded: ", result);
                                    // The body is built as soundName + "/" + msgid, e.g. "clip"
                                    // and 42 give "clip/42". newMs is whatever handleActionSendMessage
                                    // or sendImageMessage last assigned.
                                    EventBus.getDefault().post(new EventsProvider.SendMessageEvent(6,soundName+"/"+String.valueOf(msgid),newMs));
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                                    Log.e(TAG, "Error in json result when uploading" + e.getMessage());
                                }
                            }
                        });
        Singleton.getInstance(getApplicationContext()).setTempPics(null);
    }

    /**
     * Records that fromuserid viewed touserid's profile now. Both ids are parsed with
     * Integer.valueOf, so non-numeric ids throw NumberFormatException. A null reply without an
     * exception shows a toast; an exception is only logged.
     */
    private void handleActionUpdateWhovisitedmyprof(String fromuserid, String touserid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Viewprofiles/updateViewDate";
        int fuserid = Integer.valueOf(fromuserid).intValue();
        int tuserid = Integer.valueOf(touserid).intValue();
        String uuid = this.getUuid();

        String currDate = util.getDateCorrectly();

        JsonObject json = new JsonObject();

        json.addProperty("fromUserId",fuserid);
        json.addProperty("toUserId", tuserid);
        json.addProperty("date",currDate);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            if (result != null){
                                Log.d(TAG, "result on who viewed my profile " + result);
                                Log.d(TAG, "Viewed prof updated");
                            }else {
                                Toast.makeText(getApplicationContext(), "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Log.e(TAG, "Json null on updating view profile with error "+e.getMessage());
                        }
                    }
                });
    }


    /**
     * Loads who viewed the profile of touserid. A reply mentioning "no users found" posts an empty
     * list. A null reply shows a toast and posts an empty list. Otherwise the "views" array goes
     * to handleUsersWhoViewed.
     */
    private void handleActionSeeWhoViewedMyProf(String touserid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Viewprofiles/getViewsOrdered";
        String uuid = this.getUuid();

        JsonObject json = new JsonObject();
        json.addProperty("id",touserid);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            if (!result.toString().contains("no users found")) {
                                Log.i(TAG, "people who viewed my profile: " + result.toString());
                                // A reply without "views" throws here.
                                JsonArray js = result.get("views").getAsJsonArray();
                                if (!js.isJsonNull()) {
                                    handleUsersWhoViewed(js);
                                }
                            }else{
                                Log.i(TAG, "no users viewed user's profile");
                                EventBus.getDefault().post(new EventsProvider.SeeWhoViewedMyProfileSuccess(new ArrayList<Lolas>()));
                            }
                            Log.d(TAG, "Viewed prof updated");

                        } else {
                            Log.e(TAG, "Json null on updating view profile");
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new EventsProvider.SeeWhoViewedMyProfileSuccess(new ArrayList<Lolas>()));
                        }

                    }
                });
    }


    /**
     * Keeps only viewers that pass isUserValid, caches them in the Singleton and posts them;
     * createLola also copies each viewdate.
     */
    private void handleUsersWhoViewed(JsonArray obj) {
        util = new Utilities(getApplicationContext());
        ArrayList<Lolas> whoviewed = new ArrayList<>();

        for(JsonElement je : obj){
            JsonObject js = je.getAsJsonObject();
            if (isUserValid(js)) {
                //new user found
                Log.e("nearUsersFound","who viewed");
                Lolas user = createLola(js);
                whoviewed.add(user);
            }
        }

        Log.i(TAG,"total no of users who viewed my prof -->"+whoviewed.size());
        Singleton.getInstance(getApplicationContext()).setWhoviewed(whoviewed);
        EventBus.getDefault().post(new EventsProvider.SeeWhoViewedMyProfileSuccess(whoviewed));
    }

    /**
     * Sends the message id and only logs whether the request failed.
     */
    private void handleActionUpdateSeen (String msgid) {
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "Messages/deleteForUser";
        String uuid = this.getUuid();

        JsonObject json = new JsonObject();
        json.addProperty("msgid", msgid);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Log.d(TAG, "snapchat seen");
                        }else {
                            Log.e(TAG, "Json null on updating snapchat seen. Error "+e.getMessage());
                        }
                    }
                });
    }


    /**
     * Loads this user's purchases for this device. The isSet flag is raised before the request and
     * again on any reply. A null reply clears it and posts GetInAppSuccess(1, null). If the
     * Singleton reports SSL as not yet set up, the tag manager is reset and Utilities.setUpSSLConn
     * runs first; its exceptions are only logged.
     */
    private void handleActionGetInApp(String userid) {
        Log.e("StartGetInApp","In Network operations------------ia wasnt set-----------");

        IASingleton.getInstance(getApplicationContext()).setisSet(true);
        util = new Utilities(getApplicationContext());

        if(!Singleton.getInstance(getApplicationContext()).isSslSet()){
            TagManagerSingleton.getInstance(getApplicationContext()).resetTagManager();
            TagManagerSingleton
                    .getInstance(getApplicationContext());

            try {
                util.setUpSSLConn();

            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException e2) {

                e2.printStackTrace();
                Log.e("InAppsFromResume", "Exception:" + e2.getMessage());
            }


        }

        // A null userid falls back to the current user's id, and the device identifier is sent as
        // imei.
        String URL = Constants.api() + "LolaPurchases/getByImeiAndUserId?userid="+
                ((userid == null) ? util.getCurrentUser().getUserid() : userid )+"&imei="+util.getIdentifier();
        String uuid = this.getUuid();
        Log.e("InAppsFromResume","url is "+URL);
        Ion.with(getApplicationContext())
                .load("GET", URL)
                .setHeader("Authorization", uuid)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.e("InAppsFromResume","result wasnt null");

                            IASingleton.getInstance(getApplicationContext()).setisSet(true);

                            Log.e("InAppsFromResume Getinapp",result.toString());
                            if (!result.equals("{}")){
                                if(result.has("result") && !result.get("result").equals("[]")) {
                                    Log.d("InAppsFromResume " + TAG, "Json result from inapps ---->" + result.toString());
                                    // setUpInAppPackages runs before the event, so IASingleton is
                                    // filled when listeners react.
                                    setUpInAppPackages(result.get("result").getAsJsonArray());
                                    EventBus.getDefault().post(new EventsProvider.GetInAppSuccess(0, result.get("result").getAsJsonArray()));
                                }else {
                                    if(result.has("result"))
                                        setUpInAppPackages(result.get("result").getAsJsonArray());
                                    Log.d(TAG, "Empty inapps ---->" + result.toString());
                                    EventBus.getDefault().post(new EventsProvider.GetInAppSuccess(0, new JsonArray()));
                                }
                            }else {
                                Log.e("InAppsFromResume","result was empty");
                                Log.d(TAG, "Json result from inapps ---->" + result.toString());
                                EventBus.getDefault().post(new EventsProvider.GetInAppSuccess(0, null));
                            }
                        }else {
                            Log.e("InAppsFromResume","result was null!");
                            IASingleton.getInstance(getApplicationContext()).setisSet(false);
                            EventBus.getDefault().post(new EventsProvider.GetInAppSuccess(1,null));
                        }
                    }
                });
    }

    /**
     * Rebuilds the in-app package maps from the tag manager container, then consumes the purchases
     * that Utilities marks for deletion. The container's "packagenames" value is a comma list of
     * keys, and each key's value is a store package name. A key containing "voice" adds that name
     * to the voice map with 0 and to packagesInStore as "v" + name; a key containing "sneaks" does
     * the same for flash with "f". Nothing changes when the container is null.
     */
    private void setUpInAppPackages(JsonArray result){

        Context mContext = getApplicationContext();

        if(util == null)
            util = new Utilities(mContext);

        HashMap<String, Integer> voicearray = new HashMap<>();
        HashMap<String, Integer> flasharray = new HashMap<>();
        HashMap<String, String> packagesInStore = new HashMap<>();

        if (TagManagerSingleton.getInstance(mContext).getContainer() != null) {
            String [] listOfPacksInTAG = TagManagerSingleton.getInstance(mContext).getContainer().getString("packagenames").split(",");

            for (int i = 0; i< listOfPacksInTAG.length; i++) {
                String packageName = TagManagerSingleton.getInstance(mContext).getContainer().getString(listOfPacksInTAG[i]);
                Log.e("SofTagManager inapp", "GENERAL package --> " + packageName);
                // The key, not the package name, is tested, after lowercasing.
                if (listOfPacksInTAG[i].toLowerCase().contains("voice")) {
                    packagesInStore.put("v" + packageName, listOfPacksInTAG[i]);
                    voicearray.put(packageName, 0);
                    Log.e("SofTagManager inapp", "voice package --> " + String.valueOf(voicearray.get(packageName)));
                } else if (listOfPacksInTAG[i].toLowerCase().contains("sneaks")) {
                    packagesInStore.put("f" + packageName, listOfPacksInTAG[i]);
                    flasharray.put(packageName, 0);
                    Log.e("SofTagManager inapp", "flash package --> " + String.valueOf(flasharray.get(packageName)));
                }
            }
            // Seven fixed unlimited packages are added under the keys "unlimited1" to
            // "unlimited7".
            packagesInStore.put("unlimited1","gr.fenlavel.lola.multiple_photos");
            packagesInStore.put("unlimited2","gr.fenlavel.lola.sneaks.unlimited");
            packagesInStore.put("unlimited3","gr.fenlavel.lola.voice.unlimited");
            packagesInStore.put("unlimited4","gr.fenlavel.lola.who.month");
            packagesInStore.put("unlimited5","gr.fenlavel.lola.unlimited");
            packagesInStore.put("unlimited6","gr.fenlavel.lola.premiumplusvideo");
            packagesInStore.put("unlimited7","gr.fenlavel.lola.videocall");

            IASingleton.getInstance(mContext).setVoice(voicearray);
            IASingleton.getInstance(mContext).setFlash(flasharray);
            IASingleton.getInstance(mContext).setPackagesInStore(packagesInStore);


            // Each purchase that arrangeInappsAfterLogin returns is consumed through IASingleton,
            // using its stored purchase.
            ArrayList<String> appsToDelete = util.arrangeInappsAfterLogin(result);
            if(!appsToDelete.isEmpty()){
                for(String app:appsToDelete){
                    Log.d("SofInapps", "app "+app+"was added to apps forward deleting");
                    IASingleton.getInstance(mContext).consumeIA(false,IASingleton.getInstance(mContext).getPurchases(app),app);
                }
            }

        }

    }




    /**
     * Copies one channel to another through a 16 KB direct buffer. After each read, flip exposes
     * what was read, write sends what the destination takes, and compact moves unwritten bytes to
     * the front so the next read appends to them. At end of stream, the final loop drains whatever
     * remains. Example: a 40 KB source needs at least three reads, such as 16, 16 and 8 KB.
     */
    public static void fastChannelCopy( final ReadableByteChannel src, final WritableByteChannel dest ) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocateDirect( 16 * 1024 );
        while( src.read( buffer ) != -1 ) {
            buffer.flip();
            dest.write( buffer );
            buffer.compact();
        }
        buffer.flip();
        while( buffer.hasRemaining() ) {
            dest.write( buffer );
        }
    }




    /**
     * Deletes the stored file picdeleted from the container with a DELETE request. A null reply
     * shows a toast.
     */
    private void handleSuccessDeletingPic(String picdeleted){
        util = new Utilities(getApplicationContext());
        String URL = Constants.api() + "containers/lolafilesbucket/files/"+picdeleted;
        String uuid = this.getUuid();
        Log.d(TAG, "deleting pic");
        Ion.with(getApplicationContext())
                .load("DELETE", URL)
                .setHeader("Authorization", uuid)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result!= null) {
                            Log.d(TAG, "deleting pic..."+result.toString());
                            if(result.toString().contains("error")){
                                EventBus.getDefault().post(new EventsProvider.PicDeletedSuccessEvent());
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }


    




    /**
     * Updates the purchase matching transid and the current user through a URL-encoded where
     * filter in the query string, in which %7B, %22, %3A, %2C and %7D stand for an opening brace,
     * a quote, a colon, a comma and a closing brace. datecanceled goes in only when it is not
     * null; status always goes in. A reply without an exception posts UpdateIAPSuccess(0);
     * otherwise a toast is shown.
     */
    private void handleActionUpdateIAP(String transid,String dateCanceled, String timesused, String status) {
        util = new Utilities(getApplicationContext());
        String URL =Constants.api() + "LolaPurchases/update?where=%7B%22transactionid%22%3A%22"+transid+"%22%2C%22userid%22%3A%22userid="+ Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid()+"%22%7D";
        JsonObject json = new JsonObject();

        // The uuid is read from the Realm record of the Singleton's current user, which must
        // exist.
        String uuid = util.getCurrentUserFromDB(Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid()).getUuid();



        if (dateCanceled != null)
            json.addProperty("datecanceled", dateCanceled);
        json.addProperty("status",status);

        Ion.with(getApplicationContext())
                .load("POST", URL)
                .setHeader("Authorization", uuid).setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(result != null && e == null) {
                            EventBus.getDefault().post(new EventsProvider.UpdateIAPSuccess(0));
                        }else{
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Posts the transaction id and status. A reply without "error" posts UpdateIAPSuccess(0); an
     * error reply, a null reply or an exception posts (1).
     */
    private void handleActionUpdateStatusIAP(String transID, String status) {
        util = new Utilities(getApplicationContext());
        String URL =Constants.api() + "LolaPurchases/updateStatus";
        JsonObject json = new JsonObject();
        String uuid = getUuid();
        json.addProperty("transactionid", transID);
        json.addProperty("status",status);

        Log.e("SofTime", "Json to be sent to db is :" + json.toString());

        Ion.with(getApplicationContext())
                .load("POST", URL)
                .setHeader("Authorization", uuid).setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(result != null && e == null) {
                            Log.e("SofTime", "Json result is :" + result);
                            Log.d(TAG+" INAPP update status",result);
                            if (!result.toString().contains("error"))
                                EventBus.getDefault().post(new EventsProvider.UpdateIAPSuccess(0));
                            else
                                EventBus.getDefault().post(new EventsProvider.UpdateIAPSuccess(1));
                        }else{
                            EventBus.getDefault().post(new EventsProvider.UpdateIAPSuccess(1));
                        }
                    }
                });

    }

    private void handleActionRestorePass(String submission) {
        // Sent without an Authorization header; the submitted text goes in the email field.
        String URL = Constants.api() + "UsersLolas/requestPasswordReset";
        JsonObject json = new JsonObject();
        json.addProperty("email", submission);
        // The request gives up after 10 seconds. An event is posted only when a result arrives: 0
        // when the server answers with an error, 1 otherwise; failures post nothing.
        Ion.with(getApplicationContext())
                .load(URL)
                .setTimeout(10000)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null)
                            EventBus.getDefault().post(new EventsProvider.RestorePassword(result.toString().contains("error") ? 0 : 1));
                    }
                });

    }

    /**
     * Copies the login user JSON into a new Lolas, makes it the Singleton's current user and saves
     * its id in the preferences. Each of birthdate, locationname, mood, bodytype and height that
     * is JSON null adds to emptyFields, and so does an absent lastlocation. With nothing empty,
     * the Realm CurrUser is created or updated and LoginSuccessEvent(0) is posted; otherwise
     * RegistrationResult(0, "incomplete") is posted and Realm is not written. A
     * NullPointerException from a missing field is caught and shown as a toast.
     */
    private void handleUserSuccessLogin(String result, final int autologin) {
        JsonObject obj = mParser.parse(result).getAsJsonObject();
        if (obj.isJsonNull() == false) {
            Log.d("SOF", "login response received");
            try {
                util = new Utilities(getApplicationContext());
                String verified;
                int emptyFields = 0;
                String age, birth, aboutme;
                final Lolas currUser = new Lolas(getApplicationContext());
                setUserName(obj.get("username").getAsString());
                currUser.setUsername(obj.get("username").getAsString());
                currUser.setPassword(getPass());

                final JsonElement jsVer = obj.get("verified");
                // A verified value whose text contains '0' gives "0", and any other gives "1". For
                // example, 0 gives "0" and 1 gives "1".
                if (jsVer.toString().contains("0"))
                    verified = "0";
                else
                    verified = "1";

                final String femverified = obj.get("femverified").getAsString();
                Log.e("FemVerified","user in login is now set as " + obj.get("femverified").getAsString());

                currUser.setUserID(obj.get("userid").getAsString());
                SharedPreferences prefs = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);
                // Saved under "userid" in the "gr.fenlavel.lola" preferences, which
                // handleActionNotifyForCall reads to find the current user. apply writes in the
                // background.
                prefs.edit().putString("userid", obj.get("userid").getAsString()).apply();

                //CHECK IF EMPTY
                if (obj.get("birthdate").isJsonNull() == false) {
                    // countAge receives the birthdate's JSON text, quotes included. The birthday
                    // stored comes from the Singleton's temp date, not from this JSON.
                    age = util.countAge(obj.get("birthdate").toString(), "Login");
                    currUser.setAge(age);

                    /*birth*/
                    birth = Singleton.getInstance(getApplicationContext()).getTempDate();
                    currUser.setBirthday(birth);
                } else {
                    emptyFields++;
                }
                JsonElement jsLocation = obj.get("lastlocation");
                // lastlocation is tested for absence, not for JSON null.
                if (jsLocation != null) {
                    Location loc = util.getLocation(jsLocation.toString());
                    currUser.setLocation(loc);
                } else
                    emptyFields++;

                if (obj.get("locationname").isJsonNull() == false) {
                    String locationName = obj.get("locationname").getAsString();
                    currUser.setLocationName(locationName);
                    Log.d(TAG, "Final location Name from login is -->" + locationName);
                } else
                    emptyFields++;

                if (!obj.get("mood").isJsonNull()) {
                    currUser.setMood(obj.get("mood").getAsString());
                } else
                    emptyFields++;

                if ((!obj.get("bodytype").isJsonNull()) && !obj.get("bodytype").toString().isEmpty()) {
                    currUser.setShape(obj.get("bodytype").getAsString());
                } else
                    emptyFields++;

                if (obj.get("height").isJsonNull() == false) {
                    currUser.setHeight(obj.get("height").getAsString());
                } else
                    emptyFields++;
                String picpath;
                if (obj.get("picturepath").isJsonNull() == false) {
                    // just save the name of the picture here

                    picpath = obj.get("picturepath").getAsString();
                    currUser.setPicture(picpath);
                    // thumbpath is read only when picturepath is set, and must then be a string.
                    // Without a picture, both names fall back to the default avatar.
                    currUser.setThumbName(obj.get("thumbpath").getAsString());
                } else {
                    currUser.setPicture("defaultAvatar.jpeg");
                    currUser.setThumbName("defaultAvatar.jpeg");
                }
                // A reply without uuid throws here, before anything is stored.
                final String uuid = obj.get("uuid").getAsString();
                Log.d(TAG, "uuid from login received");

                if ((!obj.get("aboutuser").isJsonNull()) && !obj.get("aboutuser").toString().isEmpty()) {
                    aboutme = obj.get("aboutuser").getAsString();
                    currUser.setAboutMe(aboutme);
                } else
                    currUser.setAboutMe(" ");
                if (obj.get("androidVersion").isJsonNull() == false) {
                    currUser.setSdkVersion(obj.get("androidVersion").getAsString());
                } else
                    currUser.setSdkVersion(util.findSdkVersion());

                currUser.setUsername(obj.get("username").getAsString());
                currUser.setEmail(obj.get("email").getAsString());
                currUser.setPassword(getPass());
                currUser.setVerified(verified);
                Log.e("Femverified", "is " + femverified);

                currUser.setFemVerified(femverified);


                currUser.setUuid(uuid);
                // Replaces the androidVersion set above with the device's own version.
                currUser.setSdkVersion(util.findSdkVersion());
                Singleton.getInstance(this).setCurrLola(currUser);
                Singleton.getInstance(this).setLastUseridLogged(currUser.getUserid());
                final Realm realm = Realm.getInstance(getApplicationContext());
                // A profile with an empty field still becomes the Singleton's current user, but
                // Realm is left as it was.
                if (emptyFields == 0) {
                    final String finalVerified = verified;
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // An existing record with this id is updated in place; a new one is
                            // created only when none exists.
                            CurrUser user = util.getCurrentUserFromDB(currUser.getUserid());
                            if (user == null)
                                user = realm.createObject(CurrUser.class);
                            user.setPassword(getPass());
                            user.setUsername(obj.get("username").getAsString());
                            user.setEmail(obj.get("email").getAsString());
                            user.setUserid(obj.get("userid").getAsString());
                            user.setAutologinEnabled(autologin);
                            user.setVerified(finalVerified);
                            user.setFemverified(currUser.getFemverified());
                            user.setProfilepicture(currUser.getPicture());
                            user.setThumbName(currUser.getThumbName());
                            user.setUuid(uuid);
                            user.setLocationName(currUser.getLocation().toString());
                            // The second setLocationName call, with the place name, is the value
                            // kept.
                            user.setLocationName(currUser.getLocationName());
                            user.setShape(currUser.getShape());
                            user.setHeight(currUser.getHeight());

                            user.setAge(currUser.getAge());
                            user.setBirthday(currUser.getBirthday());
                            user.setMood(currUser.getMood());
                            user.setAboutme(currUser.getAboutMe());
                            user.setSdkversion(currUser.getSdkVersion());
                            user.setLogindate(new Date());
                        }
                    });
                    // Posted after executeTransaction returns, so the Realm record is already
                    // written.
                    EventBus.getDefault().post(new EventsProvider.LoginSuccessEvent(0));
                } else {
                    EventBus.getDefault().post(new EventsProvider.RegistrationResult(0, "incomplete"));
                }


            } catch (NullPointerException e) {
                Log.d(TAG, "Exception during login" + e.toString());
                Toast.makeText(this, "Error during Login. Try again later", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Auth Error Login", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Signs up with no Authorization header. mlat and mlng must be set by updateLocation first,
     * because the body joins them as "lat,lng". A reply with "userid" stores the new user through
     * setNewLola. One with "msg" posts code 101 with that value's JSON text, quotes included. A
     * reply mentioning "error" posts code 1, and so does a null reply, with a connection message.
     */
    private void handleSuccessRegistering(final String username, final String password, final String email) {
        Log.e("Sign up process starts ... ", "now!");
        String URL = Constants.api() + "UsersLolas/signup";
        JsonObject json = new JsonObject();

        util = new Utilities(getApplicationContext());
        String currDate = util.getDateCorrectly();
        String ver = util.getVerificationNum();


        int verified = 0;

        int femverified = 0; // for 1st time registering, femverified is false.
        json.addProperty("username", username);
        json.addProperty("password", password);
        json.addProperty("userid", "0");
        json.addProperty("email", email);
        json.addProperty("lastlocation", mlat + "," + mlng);
        json.addProperty("registerdate", currDate);
        json.addProperty("verificationnum", ver);
        json.addProperty("verified", verified);
        json.addProperty("femverified", femverified);
        json.addProperty("userStatus", "active");

        Log.e("Sign up json ... ", "prepared for " + username);

        Ion.with(getApplicationContext())
                .load(URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.d(TAG, "Sign up response " + (result != null ? "received" : "missing"));
                        if (result != null) {
                            Log.e("Sign up result ... ", "received");


                            if (!result.toString().contains("error")) {
                                // Checked in order, userid first and then msg; a reply with
                                // neither posts nothing.
                                if (result.has("userid")) {
                                    String userid = result.get("userid").getAsString();
                                    String uuid = result.get("uuid").getAsString();
                                    setNewLola(userid, username, email, password, uuid);
                                } else if (result.has("msg")) {
                                    EventsProvider.RegistrationResult regRes = new EventsProvider.RegistrationResult(101, result.get("msg").toString());
                                    EventBus.getDefault().post(regRes);
                                }
                            } else {
                                Log.e("Sign up", result.toString());
                                EventBus.getDefault().post(new EventsProvider.RegistrationResult(1, "An error occurred. Please try again later!"));
                            }
                        } else {
                            EventBus.getDefault().post(new EventsProvider.RegistrationResult(1, "Please check your internet connection and try again!"));
                        }
                    }
                });
    }

    /**
     * Handles the conversation tails. With use "initial", the array is only cached and
     * FiftyFirstMessagesFound(0, 0) is posted. Otherwise, a withuserid other than "0" stores and
     * handles just that user's entry. "0" handles every entry, then saves the unread set, marks
     * messages loaded, stores getNewMsgs and posts a sticky FiftyFirstMessagesFound with the
     * unread-sender count. A null array starts a new request.
     */
    private void handleActionSuccessGettingFirst50(JsonArray result, String userid, String withuserid, String use) {

        if (util == null)
            util = new Utilities(getApplicationContext());

        if (usersTextedIDSforNewMessages == null)
            usersTextedIDSforNewMessages = new HashSet<>();

        if (result != null) {
            // use must not be null here, or equals throws.
            if (use.equals("initial")) {
                Singleton.getInstance(getApplicationContext()).setFiftyMessages(result);
                EventBus.getDefault().postSticky(new EventsProvider.FiftyFirstMessagesFound(0, 0));
            } else {
                if (!withuserid.equals("0")) {
                    for (JsonElement js : result) {
                        Log.e("MessagesFound", "----------------------------");
                        JsonObject general = js.getAsJsonObject();
                        JsonObject userOb = general.get("user").getAsJsonObject();
                        // Only the first entry for withuserid is handled, and the loop stops
                        // there.
                        if (userOb.get("userid").getAsString().equals(withuserid)) {
                            JsonArray messagesAr = general.get("messages").getAsJsonArray();
                            handleNewTextedUser(userOb, messagesAr, userid, use);
                            break;
                        }
                    }
                } else {
                    for (JsonElement js : result) {
                        JsonObject general = js.getAsJsonObject();
                        JsonObject userOb = general.get("user").getAsJsonObject();
                        JsonArray messagesAr = general.get("messages").getAsJsonArray();
                        handleNewTextedUser(userOb, messagesAr, userid, use);
                    }
                    Singleton.getInstance(getApplicationContext()).setUsersTextedIDSNewMessages(usersTextedIDSforNewMessages);
                    Singleton.getInstance(getApplicationContext()).setMessagesLoaded(true);
                    Singleton.getInstance(getApplicationContext()).setNewMessages(getNewMsgs());
                    EventBus.getDefault().postSticky(new EventsProvider.FiftyFirstMessagesFound(0, usersTextedIDSforNewMessages.size()));
                }
            }
        } else
            handleActionGetFirstFifty(userid, withuserid, use);

    }

    /**
     * In one Realm transaction, finds this user among the current user's texted users or creates a
     * new UsersTexted, then refreshes its id, owner, name, thumbnail and availability. Only a
     * newly created entry is appended to the current user's list; with no CurrUser record it goes
     * into a throwaway list. Afterwards, when messages are given, use "conversation" posts them
     * sticky as FullConversationPerUser, and saveMessageEssentials saves them.
     */
    private void handleNewTextedUser(JsonObject user, JsonArray messagesAr, String userid, String use) {
        realm = Realm.getInstance(getApplicationContext());
        UsersTexted usertxt = null;
        boolean flag = false;
        RealmList<UsersTexted> users = new RealmList<>();

        realm.beginTransaction();
        CurrUser curruser = realm.where(CurrUser.class).equalTo("userid",userid).findFirst();
        RealmList<UsersTexted> usersAlreadyTexted;
        if (curruser != null)
            usersAlreadyTexted = curruser.getUsersTexted();
        else
            usersAlreadyTexted = new RealmList<>();
        String userTxtID = user.get("userid").getAsString();
        // Linear search by textedUserID; the first match is reused.
        for (UsersTexted us : usersAlreadyTexted)
            if (us.getTextedUserID().equals(userTxtID)) {
                usertxt = us;
                break;
            }

        if (usertxt == null) {
            usertxt = realm.createObject(UsersTexted.class);
            flag = true;
        }
        usertxt.setTextedUserID(userTxtID);
        usertxt.setCurrUser(userid);
        usertxt.setTextedUsername(user.get("username").getAsString());

        if (!user.get("thumbpath").isJsonNull())
            usertxt.setTextedThumb(user.get("thumbpath").getAsString());
        else
            usertxt.setTextedThumb("defaultAvatarM.jpeg");

        // Only "online" counts as available here, while the flat list treats every status but
        // "offline" as available.
        if (user.get("availabilityStatus").getAsString().equals("online"))
            usertxt.setAvailable(true);
        else
            usertxt.setAvailable(false);

        if (flag)
            users.add(usertxt);

        for (UsersTexted us: users)
            usersAlreadyTexted.add(us);

        realm.commitTransaction();

        if (messagesAr != null) {
            if (use.equals("conversation"))
                EventBus.getDefault().postSticky(new EventsProvider.FullConversationPerUser(0, getNewMessagesArray(messagesAr, userid)));
            saveMessageEssentials(messagesAr);
	    }
    }

    /**
     * Converts each JSON message into a Message. It sets the sender name for the current user's
     * own messages, the seen state, and type fields: the invitation's reply link, the sound
     * download and path, the snap state, the location, or the image URL. The list is sorted by
     * ascending id, and the last id is stored in the Singleton as the last message received. util
     * must already be set, because the current user is read through it.
     */
    private ArrayList<Message> getNewMessagesArray(JsonArray messagesAr, String userid) {
        if (realm == null)
            realm = Realm.getInstance(getApplicationContext());

        String msgDate;
        Date finalDate = new Date();
        Message msNew;
        JsonObject messageObj;
        ArrayList<Message> messagesFromJsonArray = new ArrayList<Message>();

        Lolas currUser = util.getCurrentUser();

        if (usersTextedIDSforNewMessages == null)
            usersTextedIDSforNewMessages = new HashSet<>();

        for (JsonElement jsElement : messagesAr) {
            messageObj = jsElement.getAsJsonObject();
            // finalDate lives outside the loop, so a message whose date fails to parse keeps the
            // previous message's date.
            msgDate = messageObj.get("msgdate").getAsString();
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                finalDate = format.parse(msgDate);
            } catch (ParseException e) {
                Log.d(TAG, "date parsing exception " + e.toString());
            }
            msNew = new Message("", messageObj.get("fromuserid").getAsString(), messageObj.get("touserid").getAsString(),
                    messageObj.get("body").getAsString(), messageObj.get("type").getAsInt(), null,
                    messageObj.get("msgid").getAsInt(), messageObj.get("replyid").getAsInt(), "",
                    messageObj.get("duration").getAsLong(), messageObj.get("isread").getAsInt(), finalDate, true, 1);

            if ((messageObj.get("fromuserid").getAsString()).equals(currUser.getUserid()))
                msNew.setSender(currUser.getUsername());
            else {
                // Every message from the other side adds its sender to the shared set, whether or
                // not it was read.
                usersTextedIDSforNewMessages.add(messageObj.get("fromuserid").getAsString());
                Log.e("Useradded", messageObj.get("fromuserid").getAsString());
                msNew.setSender("");
            }

            // Seen is false only for messages to the current user whose isread is 0.
            if ((messageObj.get("touserid").getAsString()).equals(currUser.getUserid()) && messageObj.get("isread").getAsInt() == 0) // not seen yet
                msNew.setSeen(false);
            else
                msNew.setSeen(true);

            switch (msNew.getType()) {
                case "invitation":
                    Messages msgReplytoInv = realm.where(Messages.class).equalTo("replyid", msNew.getMessageId()).findFirst();
                    if (msgReplytoInv != null) {
                        msNew.setmInvReply(String.valueOf(msgReplytoInv.getMsgid()));
                    }
                    break;
                case "sound":
                    // For sound, the body serves both as the download name and as the local file
                    // name inside lolasounds.
                    msNew.setUrl(msNew.getMessage());
                    final String soundpath = msNew.getMessage();
                    boolean success = true;
                    File folder = new File(getApplicationContext().getFilesDir() + "/lolasounds");
                    if (!folder.exists())
                        success = folder.mkdir();
                    final File soundfile = new File(folder, soundpath);
                    // isInsideFolder checks canonical paths, so a name such as "../x" is not
                    // downloaded. The download is not awaited, and the path is set either way.
                    if (success && isInsideFolder(folder, soundfile)) {
                        Ion.with(getApplicationContext())
                                .load(Constants.media("http://sounds-cdn.example/") + soundpath).progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                            }
                        })
                                .write(soundfile)
                                .setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        Log.e("Sound", "Network downloading file " + soundpath + " complete just now");
                                    }
                                });

                    }
                    msNew.setmSoundpath(folder.getAbsolutePath() + "/" + soundpath);
                    msNew.setUrl(soundpath);
                    break;
                case "snap":
                    msNew.setUrl(msNew.getMessage());
                    if ((messageObj.get("touserid").getAsString()).equals(currUser.getUserid()))  // mou stelnoun mhnyma
                        if (messageObj.get("touserhas").getAsInt() != 0)   // an den exei anoi3ei akoma to msg
                            msNew.setSnapopened(false);
                        else
                            msNew.setSnapopened(true);
                    else
                        msNew.setSnapopened(true);
                    break;
                case "location":
                    // The location body is kept as text, unchanged.
                    String location = messageObj.get("body").getAsString();
                    msNew.setmLocation(location);
                    break;
                case "image":
                    msNew.setUrl(msNew.getMessage());
                    break;
            }
            showMessageDetails(msNew, currUser.getUserid());
            messagesFromJsonArray.add(msNew);
        }

        // CustomComparatorforMsg sorts by ascending message id, so the highest id ends up last.
        Collections.sort(messagesFromJsonArray, new CustomComparatorforMsg());
        if (!messagesFromJsonArray.isEmpty())
            Singleton.getInstance(getApplicationContext()).setLastMessageGot(String.valueOf(messagesFromJsonArray.get(messagesFromJsonArray.size() - 1).getMessageId()));

        return messagesFromJsonArray;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
     * base keeps a sibling such as "lolasounds2/x" from matching "lolasounds". An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    // Dispatches a parsed incoming Message on its type; only a log trace is emitted per branch.
    private void showMessageDetails(Message ms, String currUserid) {
        Log.e("NewMessageSet","type :" + ms.getType() + " senderid is current users? " + ms.getSenderID().equals(currUserid));
        Log.e("NewMessageSet","msg date is " + ms.getTime());
        switch (ms.getType()) {
            case "text":
                Log.e("NewMessageSet","message is text");
                Log.e("NewMessageSet","body is " + ms.getMessage());
                break;
            case "invitation":
                Log.e("NewMessageSet","message is invitation");
                break;
            case "invitationreply":
                Log.e("NewMessageSet","message is invitation reply");
                Log.e("NewMessageSet","to message " + ms.getmReplyId());
                break;
            case "location":
                Log.e("NewMessageSet","message is location");
                Log.e("NewMessageSet","-->" + ms.getmLocation());
                break;
            case "image":
                Log.e("NewMessageSet","message is image");
                Log.e("NewMessageSet","url is " + ms.getUrl());
                break;
            case "video":
                Log.e("NewMessageSet","message is video");
                break;
            case "sound":
                Log.e("NewMessageSet","message is sound");
                Log.e("NewMessageSet","url is " + ms.getUrl());
                break;
            case "snap":
                Log.e("NewMessageSet","message is snap");
                Log.e("NewMessageSet","url is " + ms.getUrl());
                break;
            default:
                Log.e("NewMessageSet","message type not found");

        }
    }

    // Persists new incoming messages into Realm and tracks which senders have unread messages.
    private void handleNewMessages(JsonArray messagesAr, String userid) {
        // Unlike saveMessageEssentials, an unread incoming message also adds its sender to the
        // shared set. setNewmsgs runs once per call when any message was unread, not once per
        // message.
        if (usersTextedIDSforNewMessages == null) {
            usersTextedIDSforNewMessages = new HashSet<>();
        }
        if (reallynewMessages == null) {
            reallynewMessages = new ArrayList<>();
        }

        if (realm == null) {
            realm = Realm.getInstance(getApplicationContext());
        }

        String fromuserid;
        Messages msg;
        boolean flag = false;
        int isRead;
        int msgid, repid, type;
        for (final JsonElement msgEl : messagesAr) {
            JsonObject jsonMsg = msgEl.getAsJsonObject();
            msgid = jsonMsg.get("msgid").getAsInt();

            msg = new Messages();
            msg.setMsgid(msgid);
            fromuserid = jsonMsg.get("fromuserid").getAsString();
            type = jsonMsg.get("type").getAsInt();
            repid = jsonMsg.get("replyid").getAsInt();
            msg.setReplyid(repid);
            msg.setAddedinchat(false);
            isRead = jsonMsg.get("isread").getAsInt();
            // A read message, or one the current user sent, counts as added; an unread message
            // from the other side records its sender and sets flag.
            if (isRead == 1 || (fromuserid.equals(userid))) {
                msg.setAddedinchat(true);
            } else if (isRead == 0 && (!fromuserid.equals(userid))) {
                msg.setAddedinchat(false);
                usersTextedIDSforNewMessages.add(fromuserid);
                flag = true;
            }

            // One transaction per message, as in saveMessageEssentials.
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(msg);
            // a reply (type 2) links the message it answers back to this one
            if (type == 2) {
                Messages oldmsgs = realm.where(Messages.class).equalTo("msgid", repid).findFirst();
                if (oldmsgs != null) {
                    oldmsgs.setReplyid(msgid);
                }
            }

            realm.commitTransaction();
            reallynewMessages.add(msg);
        }
        if (flag == true) {
            setNewmsgs();
        }

    }

    // Parses favourite-user JSON, caches it in Singleton/Realm and posts the result via EventBus.
    private void handleSuccessFindingFavs(JsonArray res) {
        // Keeps users that pass isUserValid, caches them in the Singleton, writes or updates a
        // Favorites row for each in one Realm transaction, and posts the list. A missing picture
        // is replaced by the default avatar before it is stored.
        Log.i(TAG,"getting favorites");
        util = new Utilities(getApplicationContext());
        final ArrayList<Lolas> favoriteUsers = new ArrayList<>();

        for (JsonElement obj : res) {
            Lolas user = new Lolas(this);
            JsonObject js;
            js = obj.getAsJsonObject();
            if (isUserValid(js)) {
                Log.e("nearUsersFound", "favs");
                user = createLola(js);
                favoriteUsers.add(user);
            }
        }

        Log.i(TAG,"Favs size is " + favoriteUsers.size());
        Singleton.getInstance(getApplicationContext()).setFavedUsers(favoriteUsers);
        // favoriteUsers is never null here; the empty check leaves Realm untouched when no valid
        // favourite came back.
        if (favoriteUsers != null && !favoriteUsers.isEmpty()) {
            Realm realm = Realm.getInstance(getApplicationContext());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Lolas faved : favoriteUsers) {
                        Favorites favedUser;
                        // Rows are matched by the integer id, so a user id that is not a number
                        // throws NumberFormatException inside the transaction.
                        final Favorites fav = realm.where(Favorites.class).equalTo("favuserid", Integer.valueOf(faved.getUserid())).findFirst();
                        if (fav == null) {
                            favedUser = realm.createObject(Favorites.class);
                        } else {
                            favedUser = fav;
                        }
                        favedUser.setFavuserid(Integer.valueOf(faved.getUserid()));
                        favedUser.setFavusername(faved.getUsername());
                        if (faved.getPicture()==null){
                            faved.setPicture("defaultAvatar.jpeg");
                        }
                        favedUser.setFavprofpic(faved.getPicture());
                        favedUser.setFavprofthumb(faved.getThumbName());
                        favedUser.setFavlocation(faved.getLocation().toString());
                        favedUser.setFavage(faved.getAge());
                        favedUser.setFavheight(faved.getHeight());
                        favedUser.setFavmood(faved.getMood());
                        favedUser.setFavshape(faved.getShape());
                        favedUser.setFavabout(faved.getAboutMe());
                        favedUser.setFemverified(faved.getFemverified());
                        Log.e("FemVerified", "faveduser is now set as " + faved.getFemverified());

                    }
                }
            });
        }
        EventBus.getDefault().post(new EventsProvider.FindFavoriteUsersSuccessEvent(favoriteUsers));
    }

    // Parses the server's bracket-wrapped blocked-user string into a list and posts the result.
    private void handleSuccessFindingBlocked(String res) {
        String blockeduser;
        ArrayList<String> blocked = new ArrayList<>();
        String[] parts;
        parts = res.split(",");
        // res is the JSON text of an array. The first and last characters, the brackets, are cut
        // off and the rest is split on commas. Example: "[3,7]" gives "3" and "7", while string
        // ids keep their quotes.
        parts[0] = parts[0].substring(1,parts[0].length());
        parts[parts.length-1] = parts[parts.length-1].substring(0,parts[parts.length-1].length()-1);
        for (int i=0;i<parts.length;i++){
            blockeduser = parts[i];
            blocked.add(blockeduser);
        }
        EventBus.getDefault().post(new EventsProvider.FindBlockedUsersSuccessEvent(blocked));
    }

    // Asks the server which users have blocked `userid` and stores the reply.
    private void handleActionWhoBlockedMe(String userid) {
        util = new Utilities(getApplicationContext());
        final String URL = Constants.api() + "Blockedusers/isblocked";

        JsonObject json = new JsonObject();
        final String uuid = getUuid();

        json.addProperty("inputuserid", userid);
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            // A reply without "blockedusers" leaves the previously stored list
                            // unchanged; an empty one clears it. A null result, which Ion gives on
                            // failure, also resets the list to empty.
                            if (result.has("blockedusers")) {
                                // The ids of the users who blocked this user go to
                                // arrangeWhoBlockedMe.
                                JsonArray blockedusers = result.get("blockedusers").getAsJsonArray();
                                arrangeWhoBlockedMe(blockedusers);
                            }
                        } else {
                            Singleton.getInstance(getApplicationContext()).setWhoBlockedMe(new ArrayList<String>());
                        }
                    }
                });

    }

    // Converts the blocked-users JSON array into ids, stores them in Realm and the Singleton, and
    // removes those users from the favourites list.
    private void arrangeWhoBlockedMe(JsonArray result) {
        ArrayList<String> blockedIDs = new ArrayList<>();
        for (JsonElement js : result) {
            // Each id is taken as its JSON text, and Integer.valueOf below needs that text to be a
            // bare number.
            blockedIDs.add(js.toString());
        }
        Singleton.getInstance(getApplicationContext()).setWhoBlockedMe(blockedIDs);

        // An empty array leaves Realm unchanged, but the empty list is still stored in the
        // Singleton above.
        if (blockedIDs != null && !blockedIDs.isEmpty()) {
            Realm realm = Realm.getInstance(getApplicationContext());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (String blockid : blockedIDs) {
                        Blocked blockIds;
                        // Rows are found or created by integer id, so repeated ids update the same
                        // row.
                        final Blocked bl = realm.where(Blocked.class).equalTo("blockuserid", Integer.valueOf(blockid)).findFirst();
                        if (bl == null) {
                            blockIds = realm.createObject(Blocked.class);
                        } else {
                            blockIds = bl;
                        }
                        blockIds.setBlockuserid(Integer.valueOf(blockid));
                    }
                }
            });
        }
        ArrayList<Lolas> faved = Singleton.getInstance(getApplicationContext()).getFavedUsers();
        if (faved != null) {
            for (String s : blockedIDs) {
                for (Lolas l : faved) {
                    // After a favourite is removed, break leaves the inner loop at once, before
                    // the changed list is iterated again.
                    if (l.getUserid().equals(s)) {
                        Singleton.getInstance(getApplicationContext()).getFavedUsers().remove(l);
                        break;
                    }
                }
            }
        }
    }

    private void setReplyid(int repid) {
        this.replyid = repid;
    }

    private int getReplyid() {
        return replyid;
    }

    private void setNewmsgs() {
        newMsgs++;
    }

    private int getNewMsgs() {
        return this.newMsgs;
    }

    // Stores a newly registered user locally and reports the registration result.
    private void setNewLola(String userid, String username, String email, String password, String uuid) {
        // Makes the new user current in the Singleton and, in one Realm transaction, creates or
        // updates its CurrUser with the id, email, password, uuid, sdk version and both
        // verification flags set to "0". It then posts RegistrationResult(0, "").
        util = new Utilities(getApplicationContext());

        Log.d(TAG, "newLola uuid is " + uuid);

        Lolas newLola = new Lolas(getApplicationContext());
        newLola.setUsername(username);
        newLola.setEmail(email);
        newLola.setPassword(password);
        newLola.setUserID(userid);
        newLola.setVerified("0");
        newLola.setFemVerified("0");
        newLola.setUuid(uuid);
        newLola.setSdkVersion(util.findSdkVersion());
        Location userLocation = new Location("");
        // mlat must hold a number set by updateLocation, or Double.valueOf throws; mlng defaults
        // to "0".
        userLocation.setLatitude(Double.valueOf(mlat));
        userLocation.setLongitude(Double.valueOf(mlng));
        newLola.setLocation(userLocation);
        Singleton.getInstance(this).setCurrLola(newLola);
        RealmResults<CurrUser> user;
        CurrUser myUser;
        Realm realm = Realm.getInstance(getApplicationContext());
        realm.beginTransaction();
        user = realm.where(CurrUser.class).equalTo("userid", userid).findAll();
        // The first matching record is reused; otherwise a new one is created.
        if (user.size() > 0) {
            myUser = user.get(0);
        } else {
            myUser = realm.createObject(CurrUser.class);
        }
        myUser.setUserid(userid);
        myUser.setEmail(email);
        myUser.setPassword(password);
        myUser.setVerified("0");
        myUser.setFemverified("0");
        myUser.setUuid(uuid);
        myUser.setSdkversion(util.findSdkVersion());
        realm.commitTransaction();
        EventBus.getDefault().post(new EventsProvider.RegistrationResult(0, ""));
    }

    // Builds the de-duplicated list of nearby users from a JSON array and merges it with the
    // cached near-users list, then posts it on the EventBus.
    private void handleSuccessFindingUsers(JsonArray result, String use) {
        // Drops invalid users and ids repeated within the reply. Example: ids 5, 5 and 6 give two
        // users.
        ArrayList<Lolas> foundLolas = new ArrayList<Lolas>();
        ArrayList<String> foundLolasIDS = new ArrayList<>();
        Lolas user;
        for (JsonElement js : result) {
            JsonObject json = js.getAsJsonObject();
            String userid = json.get("userid").getAsString();
                    if (isUserValid(json)) {
                        if (!foundLolasIDS.contains(userid)) {
                            user = createLola(json);
                            foundLolas.add(user);
                            foundLolasIDS.add(userid);
                        }
                    }

        }
        ArrayList<Lolas> nearusersfound = Singleton.getInstance(getApplicationContext()).getNearUsers();
        ArrayList<String> nearUsersFoundIDS = Singleton.getInstance(getApplicationContext()).getNearusersIDS();
        ArrayList<Lolas> newfound = new ArrayList<>();
            // "simple" adds only users whose ids are not yet cached and posts just those; when the
            // cache is empty it takes the whole reply. Any other use replaces the cache and posts
            // everything as "location". Both events are sticky.
            if (use.equals("simple")) {
                if (!nearusersfound.isEmpty()) {
                    for (Lolas l : foundLolas) {
                        if (!nearUsersFoundIDS.contains(l.getUserid())) {
                            nearUsersFoundIDS.add(l.getUserid());
                            newfound.add(l);
                            Singleton.getInstance(getApplicationContext()).getNearUsers().add(l);
                        }
                    }
                } else {
                    newfound = foundLolas;
                    Singleton.getInstance(getApplicationContext()).setNearUsers(foundLolas);
                    Singleton.getInstance(getApplicationContext()).setNearusersIDS(foundLolasIDS);
                }
                EventBus.getDefault().postSticky(new EventsProvider.NearUsersSuccessEvent("simple", newfound));
            } else {
                newfound = foundLolas;
                Singleton.getInstance(getApplicationContext()).setNearUsers(foundLolas);
                Singleton.getInstance(getApplicationContext()).setNearusersIDS(foundLolasIDS);
                EventBus.getDefault().postSticky(new EventsProvider.NearUsersSuccessEvent("location", newfound));

            }

    }

    // Extracts cleaned picture-URL strings from the server reply and posts them via EventBus.
    private void handleSuccessFindingpics(String result) {
        // Cuts off the surrounding brackets, splits on commas and removes every double quote.
        // Example: ["a.jpg","b.jpg"] gives a.jpg and b.jpg.
        String pth = result.substring(1,result.length() - 1);

        String[] paths = pth.split(",");
        ArrayList<String> picpaths = new ArrayList<>();
        for (int i=0;i<paths.length;i++){
            paths[i] = paths[i].replace("\"","");
            picpaths.add(paths[i]);
        }
        EventBus.getDefault().post(new EventsProvider.FindUserPicsEvent(picpaths));
    }

    private void handleSuccessUpdating() {
        EventBus.getDefault().post(new EventsProvider.UpdatingSuccessEvent(0));
    }

    private void handleActionFinishRegistration() {
    }

    // Posts near users found with a given username back to the EventBus.
    private void nearUsersListwithUsername(JsonArray result) {
        ArrayList<Lolas> foundLolas = new ArrayList<Lolas>();
        Lolas user;
        for (JsonElement obj : result) {
            JsonObject js = obj.getAsJsonObject();
            if (isUserValid(js)) {
                user = createLola(js);
                foundLolas.add(user);
            }
        }

        // The list is stored even when empty, replacing any earlier search result.
        Singleton.getInstance(this).setTemplola(foundLolas);
        // "success" or "failure" depends on whether any valid user remained.
        if (foundLolas.size() > 0) {
            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEventPlus(foundLolas, "success"));
        } else {
            EventBus.getDefault().post(new EventsProvider.NearUsersSuccessEventPlus(foundLolas, "failure"));
        }
    }

    public void setUserName(String uname) {
        finalUsername = uname;
    }

    public String getUsername() {
        return finalUsername;
    }

    public void setPass(String pass) {
        finalPass = pass;
    }

    public String getPass() {
        return finalPass;
    }

    public void updateLocation(String lat, String lng) {
        // Stored as given; the sign-up body joins them and setNewLola parses them.
        mlat = lat;
        mlng = lng;
    }

    private static void setReportAndBlock(boolean flag) {
        repAndBlock = flag;
    }

    private boolean getReportAndBlock() {
        return repAndBlock;
    }

    // A user is considered valid only when all mandatory JSON fields are present and active.
    private boolean isUserValid(JsonObject user) {
        // JsonObject.get returns null for an absent key, so a missing field throws
        // NullPointerException instead of returning false. userStatus must be a string equal to
        // "active".
        return !user.get("username").isJsonNull() && !user.get("userid").isJsonNull()
                && !user.get("femverified").isJsonNull() && !user.get("lastlocation").isJsonNull() && !user.get("mood").isJsonNull()
                && !user.get("bodytype").isJsonNull() && !user.get("height").isJsonNull() && !user.get("birthdate").isJsonNull()
                && user.get("userStatus").getAsString().equals("active");
    }

    // Maps a server user JSON object into a Lolas instance, falling back to defaults for null fields.
    private Lolas createLola(JsonObject userOBJ) {
        // Besides the fields isUserValid checks, availabilityStatus, androidVersion, aboutuser,
        // picturepath, thumbpath and locationname must be present. lastlocationtime, isfavorite
        // and viewdate are optional.
        util = new Utilities(getApplicationContext());

        Lolas user = new Lolas(getApplicationContext());
        user.setUsername(userOBJ.get("username").getAsString());
        user.setUserID(userOBJ.get("userid").getAsString());
        user.setMood(userOBJ.get("mood").getAsString());
        user.setShape(userOBJ.get("bodytype").getAsString());
        user.setHeight(userOBJ.get("height").getAsString());
        user.setBirthday(userOBJ.get("birthdate").getAsString());
        user.setFemVerified(userOBJ.get("femverified").getAsString());
        user.setLocation(util.getLocation(userOBJ.get("lastlocation").toString()));
        user.setStatus(userOBJ.get("userStatus").getAsString());
        if (userOBJ.get("availabilityStatus").getAsString().equals("online"))
            user.setAvailable(true);
        else user.setAvailable(false);
        // has and isJsonNull together cover both an absent value and a JSON null value; either way
        // the current time is used instead.
        if (userOBJ.has("lastlocationtime") && userOBJ.get("lastlocationtime") != null && !userOBJ.get("lastlocationtime").isJsonNull()) {
            user.setLastseentime(userOBJ.get("lastlocationtime").getAsString());
        } else
            user.setLastseentime(String.valueOf(new DateTime()));
        if (userOBJ.get("androidVersion").isJsonNull())
            user.setSdkVersion("19");
        else
            user.setSdkVersion(userOBJ.get("androidVersion").getAsString());
        // isfavorite and viewdate are set only when the reply has them; otherwise the Lolas keeps
        // its own defaults.
        if (userOBJ.has("isfavorite"))
            user.setIsFavorite(userOBJ.get("isfavorite").getAsBoolean());
        if (userOBJ.has("viewdate")) {
            Log.e("View date is ", userOBJ.get("viewdate").getAsString());
            user.setWhoviewedDate(userOBJ.get("viewdate").getAsString());
        }
        JsonElement birthdate = userOBJ.get("birthdate");
        // The birthdate's JSON text loses its first and last characters, the quotes, before
        // countAge. Example: the text "\"x\"" becomes x.
        user.setAge(util.countAge(birthdate.toString().substring(1, birthdate.toString().length() - 1), "Splash"));
        if (userOBJ.get("aboutuser").isJsonNull())
            user.setAboutMe("");

        else
            user.setAboutMe(userOBJ.get("aboutuser").getAsString());

        if (userOBJ.get("picturepath").isJsonNull() || userOBJ.get("picturepath") == null) {
            user.setPicture("defaultAvatar.jpeg");
        } else {
            user.setPicture(userOBJ.get("picturepath").getAsString());
        }
        if (userOBJ.get("thumbpath").isJsonNull() || userOBJ.get("thumbpath") == null) {
            user.setThumbName("defaultAvatar.jpeg");
        } else {
            user.setThumbName(userOBJ.get("thumbpath").getAsString());
        }
        if (userOBJ.get("locationname").isJsonNull()) {
            // A null place name becomes "somewhere in the world".
            user.setLocationName("somewhere in the world");
        } else {
            user.setLocationName(userOBJ.get("locationname").getAsString());
        }
        if (userOBJ.get("androidVersion").isJsonNull()) {
            user.setSdkVersion("19");
        } else {
            user.setSdkVersion(userOBJ.get("androidVersion").getAsString());

        }
        return user;
    }

    /**
     * Returns the current user's uuid. When Utilities finds no current user, it falls back to the
     * last user logged in the DB. Either way the uuid field is updated.
     */
    private String getUuid() {
        util = new Utilities(getApplicationContext());
        String uuid;
        Lolas currUser;
        currUser = util.getCurrentUser();
        if (currUser != null) {
            setUuid(currUser.getUuid());
            uuid = currUser.getUuid();
        } else {
            // getLastUserLoggedinDB must return a record here, or this line throws.
            setUuid(util.getLastUserLoggedinDB().getUuid());
            uuid = this.uuid;
        }
        return uuid;
    }

    private void setUuid(String uid) {
        uuid = uid;
    }

    /**
     * Orders messages by ascending id by subtracting the ids; for example, ids 12 and 30 compare
     * as -18.
     */
    class CustomComparatorforMsg implements Comparator<Message> {
        @Override
        public int compare(Message m1, Message m2) {
            return m1.getMessageId() - m2.getMessageId();
        }

    }
}
