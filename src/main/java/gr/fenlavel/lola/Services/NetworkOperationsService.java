package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmList;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * IntentService that runs each request on one worker thread, one intent at a time, in the order
 * they were started. The static start methods are the entry points: each builds an explicit intent
 * with one ACTION_ constant and the extras for that action. Instance fields stay set from one
 * queued intent to the next while the service instance lives, and start over when a new instance
 * is created.
 */
public class NetworkOperationsService extends IntentService {
    public static final String ACTION_FIND_USER_BY_ID = "gr.fenlavel.guythegnetwork.action.FINDUSERBYID";
    public static final String ACTION_FIND_NEARS_FOR_GRID = "gr.fenlavel.guythegnetwork.action.FINDUSERSFORGRID";

    public static final String ACTION_GET_INAPP = "gr.fenlavel.guythegnetwork.action.GET_IN_APP";
    public static final String ACTION_NEW_INAPP_PURCHASE = "gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE";
    public static final String ACTION_UPDATE_INAPP = "gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP";
    public static final String ACTION_UPDATE_INAPPSTATUS = "gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP";

    private Utilities util;
    private ImageLoader mImageLoader;
    private Realm realm;

    public static final String ACTION_GET_FIRST_FIFTY_MSGS = "gr.fenlavel.guythegnetwork.action.FIRST_FIFTY";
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
     * Static, so unlike the instance fields it outlives a stopped service instance for as long as
     * the process lives.
     */
    private static boolean repAndBlock;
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
    private Message newMs;
    private String uuid;
    private ArrayList<String> newMsgIDs;
    private int newMsgs;
    private ArrayList<Messages> reallynewMessages;
    private HashSet<String> usersTextedIDSforNewMessages;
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
    /**
     * Holds the same key string as EXTRA_TOUSERHAS, so both constants read and write one and the
     * same extra.
     */
    public static final String EXTRA_THUMBPATH = "gr.fenlavel.guythegnetwork.extra.TOUSERHAS";

    public static final String EXTRA_DISTANCE = "gr.fenlavel.guythegnetwork.extra.DISTANCE";
    /**
     * This action and the boundary extras use the lola prefix instead of the guythegnetwork one.
     * Only the string values matter, and each must stay distinct from the others.
     */
    public static final String ACTION_FIND_NEAR_WITH_BOUNDARIES = "gr.fenlavel.lola.action.FINDNEARUSERSBOUNDARIES";

    public static final String EXTRA_LATMAX = "gr.fenlavel.lola.extra.LATMAX";
    public static final String EXTRA_LATMIN = "gr.fenlavel.lola.extra.LATMIN";



    public static final String EXTRA_LNGMAX = "gr.fenlavel.lola.extra.LNGMAX";
    public static final String EXTRA_LNGMIN = "gr.fenlavel.lola.extra.LNGMIN";
    //EXTRAS END
    private String mlat;
    /**
     * Longitude starts as "0", while mlat starts as null until it is assigned.
     */
    private String mlng = "0";
    private int replyid;
    private int counter = 0;
    private boolean sent = false;

    public NetworkOperationsService() {
        // IntentService uses this name for its worker thread.
        super("NetworkOperationsService");
    }

    /**
     * userandpass travels as one string. autoLogin is an int flag and sdkVersion a string, all in
     * one Bundle.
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
     * startID and limit are sent as strings, not numbers, so the handler parses them.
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
     * userid is parsed here, so a null or non-numeric value throws NumberFormatException in the
     * caller before any service starts. Unlike the other starters, EXTRA_USERID is stored as an
     * Integer object here, so this action's handler must not read it as a String.
     */
    public static void startFindingProfileInfo(Context ctx, String userid) {
        Intent b = new Intent(ctx, NetworkOperationsService.class);
        b.setAction(ACTION_GET_USERINFO);
        b.putExtra(EXTRA_USERID, Integer.valueOf(userid));
        ctx.startService(b);
    }

    /**
     * The four bounds go as strings under the LAT/LNG MIN/MAX keys. Only the limit is an int.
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
     * A single point is sent by reusing EXTRA_LATMIN for latitude and EXTRA_LNGMIN for longitude,
     * each turned to text with String.valueOf. userid is not added to the intent.
     */
    public static void startFindUsersForGrid(Context ctx, String userid, double lat, double lang) {
        Intent nb = new Intent(ctx, NetworkOperationsService.class);
        Log.e("FragmentAnim", "σταρτ");
        nb.setAction(ACTION_FIND_NEARS_FOR_GRID);
        nb.putExtra(EXTRA_LATMIN, String.valueOf(lat)).putExtra(EXTRA_LNGMIN, String.valueOf(lang));
        ctx.startService(nb);
    }

    public static void startActionNotifyForCall(Context context, String otherUserId) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction(ACTION_NOTIFY_FOR_CALL);
        intent.putExtra(EXTRA_USERID, otherUserId);
        context.startService(intent);
    }

    /**
     * The submitted text always travels under EXTRA_USERNAME, whatever the user typed.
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
     * countries travels under EXTRA_LOCATION.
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

    public static void startVefifyUserEmail(Context context, String userId) {
        Intent ws = new Intent(context, NetworkOperationsService.class);
        ws.setAction(ACTION_VERIFY_EMAIL);
        ws.putExtra(EXTRA_USERID, userId);
        context.startService(ws);

    }

    /**
     * The registration code travels under AUTH_TOKEN, which the other starters do not use.
     */
    public static void startUserCompletingRegistration(Context ctx, String code) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_USER_COMPLETEREG);
        ls.putExtra(AUTH_TOKEN, code);
        ctx.startService(ls);
    }

    public static void startUserDeactivatingAccount(Context ctx, String userid) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_DELETE_ACCOUNT);
        ls.putExtra(EXTRA_USERID, userid);
        ctx.startService(ls);
    }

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
     * MSGTYPE travels under EXTRA_USE, and latlng is one combined string under EXTRA_LOCATION.
     */
    public static void startNearUsersByID(Context ctx, String latlng, String userid, String MSGTYPE) {
        Log.e("NearsMap", "user location is " + latlng);
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_FIND_NEAR_USERS_BYID);
        Bundle b = new Bundle();
        b.putString(EXTRA_LOCATION, latlng);
        b.putString(EXTRA_USERID, userid);
        b.putString(EXTRA_USE, MSGTYPE);
        ls.putExtras(b);
        ctx.startService(ls);
    }

    /**
     * The limit travels under EXTRA_USERID, not EXTRA_LIMIT, so the handler must read it from that
     * key.
     */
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

    public static void startFindingUserByID(Context ctx, String userID) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.putExtra(EXTRA_USERID, userID);
        ls.setAction(ACTION_FIND_USER_BY_ID);
        ctx.startService(ls);
    }


    /**
     * singlePic travels under EXTRA_STATUS.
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
     * Keys do not match their names here: username goes under EXTRA_USERID, the old password under
     * EXTRA_PASSWORD and the new one under EXTRA_USERANDPASS.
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
     * userid is put on the intent as a String, unlike the Integer used by startFindingProfileInfo.
     */
    public static void startFindingUserPictures(Context ctx, String userid) {
        Intent ls = new Intent(ctx, NetworkOperationsService.class);
        ls.setAction(ACTION_GETUSERPICTURES);
        ls.putExtra(EXTRA_USERID, userid);

        ctx.startService(ls);
    }

}
