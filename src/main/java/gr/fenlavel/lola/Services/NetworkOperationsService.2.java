package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;

/*
 * Static helpers that build an intent with an action and its extras and start this service with it.
 */
public class NetworkOperationsService extends IntentService {

    //ΝEW IAP
    public static void startNewIAP(Context context, String USERID, String PACKAGE, String TRANSID, String IMEI, String STATUS) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        // Action and extra names are plain strings matched by the handler. A typo on either side
        // silently sends an extra nobody reads, so rename both ends together.
        intent.setAction("gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        extras.putString("gr.fenlavel.guythegnetwork.extra.PACKAGE", PACKAGE);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        // A null IMEI or other argument is stored as a null entry, not left out.
        extras.putString("gr.fenlavel.guythegnetwork.extra.IMEI", IMEI);
        intent.putExtras(extras);
        // startService returns at once. IntentService queues each intent and handles them one at a
        // time on its worker thread, so no result comes back from this call. From Android 8 on,
        // startService throws IllegalStateException while the app is in the background.
        context.startService(intent);
    }

    //UPDATE IAP
    public static void startUpdateIAP(Context context ,String TRANSID, String TIMEUSED, String DATECANCELED, String STATUS){
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP");
        new Bundle();
        // Extras are put straight on the intent here rather than through a Bundle; the handler
        // sees the same keys either way.
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TIMEUSED", TIMEUSED);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.DATECANCELED", DATECANCELED);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        context.startService(intent);
    }

    //UPDATE STATUS OF IAP
    public static void startUpdateStatusOfIAP(Context context, String TRANSID, String STATUS){
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.TRANSID", TRANSID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.STATUS", STATUS);
        Log.e("INAPPdatbass", "iin here");
        context.startService(intent);
    }

    //GET ALL IAPs BY ID
    public static void startGetInApp(Context context, String USERID){
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_IN_APP");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        context.startService(intent);
    }


    /**
     * picPath is stored under PROF and path under TOUSERHAS, so swapping the arguments swaps the
     * two pictures.
     */
    public static void startReplacingMainProfPic(Context context, String userID, String picPath, String path) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.REPLACEMAINPIC");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", userID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.PROF", picPath); //new pic
        // The second path argument goes under TOUSERHAS, a key that holds a boolean in
        // startDeletingSingleMessage.
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERHAS", path); // thumb
        intent.putExtras(extras);
        context.startService(intent);
    }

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
        // extramethod is an int extra and must be read with getInt; a wrong getter returns 0.
        extras.putInt("gr.fenlavel.guythegnetwork.extra.EXTRAMETHOD", extramethod);
        // Every field is written even when null. putString stores the null, so the handler sees
        // the key present with a null value.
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


    public static void startFindFlatMessages(Context con, String USERID) {
        Intent intent = new Intent(con, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FLAT");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        con.startService(intent);
    }

    public static void startPictureExists(Context context, String picturename) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.PICTUREEXISTS");
        // PROFPIC holds a picture name for this action, while startUserUpdate puts a picture path
        // under the same key.
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC", picturename);
        context.startService(intent);
    }

    public static void startDeletingPicture(Context context, ArrayList<String> pictodelete) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.PICTURESDELETE");
        // An ArrayList picks the Serializable overload of putExtra, so the whole list travels as
        // one extra under the ARRAY key.
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.ARRAY", pictodelete);
        context.startService(intent);
    }

    public static void startReportBlockUser(Context context, boolean reportBlockTrigger, String reportDummy, String parsedReport, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.BLOCKREPORT");
        Bundle extras = new Bundle();
        // The flag is handed to setReportAndBlock before any extras are written. Only when it is
        // true are the two REPORT keys added; when false, the intent carries just the two user
        // IDs.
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

    public static void startMaleDetected(Context context, String userEmail) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.MALEDETECTED");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.EMAIL",userEmail);
        context.startService(intent);
    }

    /**
     * The extras match startUnfavorite exactly; only the action tells the two apart.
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

    public static void startUnfavorite(Context context, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UNFAVORITE");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void startGetFavs(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FAVS");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    public static void startGetBlocked(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_BLOCKED");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    public static void startWhoBlockedMe(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.WHO_BLOCKED_ME");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    public static void startGettingConversationMsgs(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.GET_FULL_CONVERSATION");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    public static void startFindFirstFiftyMsgs(Context context, String USERID, String TOUSERID, String USE) {
        // A null TOUSERID is sent as "0", so the receiving side always finds a value. That value
        // travels under the FROMUSERHAS key, not TOUSERID, so whatever reads this action must look
        // there.
        if (TOUSERID ==null){
            TOUSERID = "0";
        }
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.FIRST_FIFTY");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS",TOUSERID);
        // USE is passed through unchanged, null included.
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USE",USE);
        context.startService(intent);
    }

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
        // The duration is a long and the read flag and reply ID are ints. Each must be read with
        // the matching getter or it comes back as 0.
        extras.putLong("gr.fenlavel.guythegnetwork.extra.MSGDURATION", msgDurationLong);
        extras.putInt("gr.fenlavel.guythegnetwork.extra.MSGISREAD",isReadDummy);
        extras.putInt("gr.fenlavel.guythegnetwork.extra.MSGREPID",msgreplyid);
        intent.putExtras(extras);
        context.startService(intent);
    }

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
     * Both the first message ID and LIMIT are sent as Strings, unlike the int message ID taken by
     * startDeletingSingleMessage.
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

    public static void startDeletingSingleMessage(Context context, int msgID, String USERID, boolean FROMUSERHAS, boolean TOUSERHAS) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.DELETE_SM");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        // The message ID goes in as a String. Reading it back with getInt would give the default 0
        // instead of the ID.
        extras.putString("gr.fenlavel.guythegnetwork.extra.MESSAGEID", String.valueOf(msgID));
        // FROMUSERHAS is a boolean here but a String in startFindFirstFiftyMsgs. The handler has
        // to read it with the type that matches each action, or it gets the default false or null.
        extras.putBoolean("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS", FROMUSERHAS);
        extras.putBoolean("gr.fenlavel.guythegnetwork.extra.TOUSERHAS", TOUSERHAS);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void startUpdateConversationSeen(Context context, String USERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.SEEN_CONVERSATION");
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.USERID",USERID);
        context.startService(intent);
    }

    public static void startUpdatingWhoViewedMyProfile(Context context, String USERID, String TOUSERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.WHOVIEWEDMYPROF");
        Bundle extras = new Bundle();
        extras.putString("gr.fenlavel.guythegnetwork.extra.USERID", USERID);
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID", TOUSERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void startSeeingWhoViewedMyProfile(Context context, String RECEIVERID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.SEEWHOVIEWEDMYPROF");
        Bundle extras = new Bundle();
        // Only the receiver ID is sent, under TOUSERID; this action carries no USERID extra.
        extras.putString("gr.fenlavel.guythegnetwork.extra.TOUSERID",RECEIVERID);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void startUpdatingSnapSeen(Context context, String messageID) {
        Intent intent = new Intent(context, NetworkOperationsService.class);
        intent.setAction("gr.fenlavel.guythegnetwork.action.UPDATESEEN");
        // The message ID is a String extra, the same key and type that startGetOlderMessages uses.
        intent.putExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID",messageID);
        context.startService(intent);
    }
}
