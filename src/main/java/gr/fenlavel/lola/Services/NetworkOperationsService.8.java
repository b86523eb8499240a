package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Singletons.TagManagerSingleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */


public class NetworkOperationsService extends IntentService {

    private static String TAG= "NetworkOperationsService";
    public static String MULTIPART_FORM_DATA = "multipart/form-data";
    private Utilities util;
    /**
     * This field is set in the upload callback, which runs after the request is queued.
     */
    private boolean sent=false;
    /**
     * This field is assigned by sendImageMessage and reused by the sound upload event.
     */
    private Message newMs;
    private Realm realm;
    /**
     * This field is sent as replyid with every image message and stored on the local message row.
     */
    private int replyid;

    private boolean handleActionUploadPicFromMsg(String msgbody, String randomfilename, final String senderID, final String receiver, final int isread, final long duration, final String type){
        util = new Utilities(getApplicationContext());
        String uuid = this.getUuid();
        String oldFile = msgbody.split("\\+")[0];
        String URL = "https://203.0.113.10:3001/api/containers/lolafilesbucket/upload";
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

                           // The message is posted only after the upload returns a non-null
                           // result. The stored body is the generated random file name, not
                           // msgbody.
                           sendImageMessage(senderID, receiver, isread, duration, type,randomfilename);
                            sent = true;

                        } else {
                            sent = false;
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Error in json result when uploading" + e.getMessage());
                        }
                    }
                });
        // This runs as soon as the upload is queued, before the callback fires.
        Singleton.getInstance(getApplicationContext()).setTempPics(null);

        return sent;
    }


    /**
     * @param sender the id od the sender.
     * @param receiver the id of the receiver.
     * @param isred if the image was red or not.
     * @param duration the duration (in case of a snoop pic event)
     * @param type the message type ("4" for a simple image, "7" for a snap image).
     * @param filename the filename to be saved in the server bucket.
     */
    private void sendImageMessage(String sender, String receiver,int isred,long duration, String type, String filename ) {
        util = new Utilities(getApplicationContext());
        String uuid = this.getUuid();
        Lolas currUser = util.getCurrentUser();

        String URL = "https://203.0.113.10:3001/api/Messages";
        JsonObject json = new JsonObject();
        String date = util.getDateCorrectly();

        json.addProperty("msgid", "0");
        json.addProperty("fromuserid", sender);
        json.addProperty("touserid", receiver);
        json.addProperty("type", type);
        json.addProperty("body", filename);
        json.addProperty("isread", isred);
        json.addProperty("duration", duration);
        json.addProperty("replyid", replyid);
        json.addProperty("msgdate", date);

        // Integer.valueOf throws NumberFormatException if type is not numeric. This happens before
        // any request is sent.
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
                        // This requires both a body and no exception. Either failure shows the
                        // same retry toast.
                        if (result != null && e == null) {
                            Log.d(TAG + " Messages", "Post new Text message: " + result.toString());
                            // Any response whose text contains "error" anywhere, even inside a
                            // field value, is treated as a failure: nothing is stored and no event
                            // is posted.
                            if (!result.toString().contains("error")) {
                                Log.d(TAG + " Messages","MSG SENT,OK!");
                                // The request was sent with msgid "0"; the id stored locally is
                                // the one read from the response.
                                final int msgid = result.get("msgid").getAsInt();
                                // Two separate transactions are used, so the message row is kept
                                // even if the texted-user step fails.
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

                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        CurrUser myuser = realm.where(CurrUser.class).equalTo("userid", sender).findFirst();
                                        if (myuser != null) {
                                            UsersTexted userFound = realm.where(UsersTexted.class).equalTo("textedUserID",receiver).findFirst();
                                            // The lookup uses the receiver id alone. A new
                                            // UsersTexted row is added only when none exists yet
                                            // and the sender matches a stored CurrUser.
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
                                                // getLocation() must not be null; it is stored as
                                                // its string form.
                                                userNew.setTextedLocation(user.getLocation().toString());
                                                userNew.setTextedShape(user.getShape());
                                                userNew.setCurrUser(sender);

                                                myuser.getUsersTexted().add(userNew);
                                            }
                                        }
                                    }
                                });

                                // Only "4" and "7" post a SendMessageEvent. Any other type is
                                // stored and the temp user is cleared, but no send event goes out.
                                if (type.equals("4")){
                                    Log.e("Sofflashpic","simple image!");
                                    // A sticky post keeps the last event, so a subscriber that
                                    // registers later still receives it.
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(4, filename, newMs));
                                }
                                if (type.equals("7")) {
                                    Log.e("Sofflashpic","snap image!");
                                    EventBus.getDefault().postSticky(new EventsProvider.SendMessageEvent(7, filename, newMs));
                                }
                                Singleton.getInstance(getApplicationContext()).setTempMsgUser(null);
                                // This is posted after every successful send, whatever the message
                                // type.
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



    private void handleActionUploadSound(final String soundName, final String senderID, final int msgid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/containers/lolafilesbucket/upload";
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
                                    // and 42 give "clip/42". newMs is whatever sendImageMessage
                                    // last assigned, and null if it never ran in this instance.
                                    EventBus.getDefault().post(new EventsProvider.SendMessageEvent(6,soundName+"/"+String.valueOf(msgid),newMs));
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                                    Log.e(TAG, "Error in json result when uploading" + e.getMessage());
                                }
                            }
                        });
        // This runs as soon as the upload is queued, before the callback fires.
        Singleton.getInstance(getApplicationContext()).setTempPics(null);
    }

    private void handleActionUpdateWhovisitedmyprof(String fromuserid, String touserid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Viewprofiles/updateViewDate";
        // Both ids must be numeric strings; otherwise NumberFormatException is thrown before the
        // request.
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
                        // A response with no exception but a null body is reported to the user. A
                        // failure with an exception is only logged.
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


    private void handleActionSeeWhoViewedMyProf(String touserid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Viewprofiles/getViewsOrdered";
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
                            // This matches the response text, not a field. Any result containing
                            // this phrase is treated as having no viewers.
                            if (!result.toString().contains("no users found")) {
                                Log.i(TAG, "people who viewed my profile: " + result.toString());
                                JsonArray js = result.get("views").getAsJsonArray();
                                if (!js.isJsonNull()) {
                                    handleUsersWhoViewed(js);
                                }
                            }else{
                                Log.i(TAG, "no users viewed user's profile");
                                // Subscribers get an empty list both when nobody viewed the
                                // profile and when the request returns null.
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


    private void handleUsersWhoViewed(JsonArray obj) {
        util = new Utilities(getApplicationContext());
        ArrayList<Lolas> whoviewed = new ArrayList<>();

        for(JsonElement je : obj){
            JsonObject js = je.getAsJsonObject();
            // Only entries that pass isUserValid are kept. The list is saved in the singleton and
            // posted even when empty.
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

    private void handleActionUpdateSeen (String msgid) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Messages/deleteForUser";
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
                            // Only the outcome is logged; no event is posted and nothing is
                            // stored.
                            Log.d(TAG, "snapchat seen");
                        }else {
                            Log.e(TAG, "Json null on updating snapchat seen. Error "+e.getMessage());
                        }
                    }
                });
    }


    private void handleActionGetInApp(String userid) {
        Log.e("StartGetInApp","In Network operations------------ia wasnt set-----------");

        // The flag is set before the request. Only a null response resets it to false, below.
        IASingleton.getInstance(getApplicationContext()).setisSet(true);
        util = new Utilities(getApplicationContext());

        // SSL and the tag manager are set up only while the singleton reports SSL as unset. Setup
        // exceptions are logged and the request is still made.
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

        String URL = "https://203.0.113.10:3001/api/LolaPurchases/getByImeiAndUserId?userid="+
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
                            // Code 1 with a null array marks a failed fetch. Successful outcomes
                            // post code 0.
                            EventBus.getDefault().post(new EventsProvider.GetInAppSuccess(1,null));
                        }
                    }
                });
    }

    private void setUpInAppPackages(JsonArray result){

        Context mContext = getApplicationContext();

        // This may run from a network callback before util was set in this method, so it is
        // created on demand.
        if(util == null)
            util = new Utilities(mContext);

        HashMap<String, Integer> voicearray = new HashMap<>();
        HashMap<String, Integer> flasharray = new HashMap<>();
        HashMap<String, String> packagesInStore = new HashMap<>();

        // Without a tag manager container nothing is stored in IASingleton and no purchases are
        // consumed.
        if (TagManagerSingleton.getInstance(mContext).getContainer() != null) {
            // "packagenames" is a comma-separated list of container keys. Each key is then looked
            // up to get its package name.
            String [] listOfPacksInTAG = TagManagerSingleton.getInstance(mContext).getContainer().getString("packagenames").split(",");

            for (int i = 0; i< listOfPacksInTAG.length; i++) {
                String packageName = TagManagerSingleton.getInstance(mContext).getContainer().getString(listOfPacksInTAG[i]);
                Log.e("SofTagManager inapp", "GENERAL package --> " + packageName);
                // "voice" is checked first, so a key containing both "voice" and "sneaks" is
                // counted only as voice. Keys with neither are ignored.
                if (listOfPacksInTAG[i].toLowerCase().contains("voice")) {
                    // The store map is keyed by prefix + package name and maps back to the
                    // container key, e.g. key "voice10" with value "p" gives "vp" -> "voice10".
                    // Counts start at 0.
                    packagesInStore.put("v" + packageName, listOfPacksInTAG[i]);
                    voicearray.put(packageName, 0);
                    Log.e("SofTagManager inapp", "voice package --> " + String.valueOf(voicearray.get(packageName)));
                } else if (listOfPacksInTAG[i].toLowerCase().contains("sneaks")) {
                    packagesInStore.put("f" + packageName, listOfPacksInTAG[i]);
                    flasharray.put(packageName, 0);
                    Log.e("SofTagManager inapp", "flash package --> " + String.valueOf(flasharray.get(packageName)));
                }
            }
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


            // Every app name returned here is consumed with the purchase recorded for it in
            // IASingleton.
            ArrayList<String> appsToDelete = util.arrangeInappsAfterLogin(result);
            if(!appsToDelete.isEmpty()){
                for(String app:appsToDelete){
                    Log.d("SofInapps", "app "+app+"was added to apps forward deleting");
                    IASingleton.getInstance(mContext).consumeIA(false,IASingleton.getInstance(mContext).getPurchases(app),app);
                }
            }

        }

    }




    public static void fastChannelCopy( final ReadableByteChannel src, final WritableByteChannel dest ) throws IOException {
        // A 16 * 1024 = 16384 byte direct buffer is reused for the whole copy, so memory use does
        // not grow with the stream size.
        final ByteBuffer buffer = ByteBuffer.allocateDirect( 16 * 1024 );
        while( src.read( buffer ) != -1 ) {
            buffer.flip();
            dest.write( buffer );
            // compact() moves any bytes that write() left unsent to the front of the buffer, so a
            // partial write never drops data and the next read appends after them.
            buffer.compact();
        }
        // After end of stream the buffer may still hold unsent bytes; flip and write until empty
        // so the tail is copied too.
        buffer.flip();
        while( buffer.hasRemaining() ) {
            dest.write( buffer );
        }
    }




    private void handleSuccessDeletingPic(String picdeleted){
        util = new Utilities(getApplicationContext());
        // The file name is appended to the path as given.
        String URL = "https://203.0.113.10:3001/api/containers/lolafilesbucket/files/"+picdeleted;
        String uuid = this.getUuid();
        Log.d(TAG, "deleting pic");
        Ion.with(getApplicationContext())
                .load(URL)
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

}
