package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NetworkOperationsService extends IntentService {

    private Utilities util;
    private Message newMs;
    private Realm realm;
    private static String TAG = "NetworkOperationsService";

    private void handleActionSendMessage(String sender, String receiver, String msgbody, String type, long duration, int isread, int replyid) {

        util = new Utilities(getApplicationContext());

        Lolas currUser = util.getCurrentUser();

        String randomfilename;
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
            String s = parts[0];
            randomfilename = parts[1];
            handleActionUploadPicFromMsg(msgbody, randomfilename, sender, receiver, isread, duration, type);
        }

        String finalBody = randomfilename;
        String uuid = getUuid();

            String URL = "https://203.0.113.10:3001/api/Messages";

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
                                        final int msgid = result.get("msgid").getAsInt();
                                        newMs.setMessageId(msgid);

                                        if (type.equals("6")) {
                                            handleActionUploadSound(finalBody, sender, msgid);
                                        }
                                        Realm realm = Realm.getInstance(getApplicationContext());
                                try {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {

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

                                        Singleton.getInstance(getApplicationContext()).setTempMsgUser(null);
                                        EventBus.getDefault().post(new EventsProvider.MessagesStatusCheck(1000, 0));

                                    } else {
                                        if (type.equals("0")) {
                                            EventBus.getDefault().post(new EventsProvider.SendMessageEvent(0, "-1", newMs));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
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

    private void handleActionDeleteSingleMessage(String messageid, String fromuserid, boolean fromuserhas, boolean touserhas) {

        util = new Utilities(getApplicationContext());

        String URL = "https://203.0.113.10:3001/api/Messages/deleteForUser";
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

        String URL = "https://203.0.113.10:3001/api/Messages/markConversationRead";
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
                            if (result.toString().contains("1")) {
                                Log.d(TAG, "Convesation seen!");
                            } else {
                                Log.d(TAG, "Convesation error in updating seen!");
                            }
                        }
                    }
                });
    }

    private void handleActionGetOlderMessages(String currentUserID, String userTextedID, String firstMessageID, String limit) {

        util = new Utilities(getApplicationContext());
        String uuid = getUuid();
        String URL = "https://203.0.113.10:3001/api/Messages/getOlder";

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
                                Log.e(TAG + " getting older Messages error ...", e.getMessage());
                            } else {
                                Log.e(TAG + " getting older Messages error ...", "null json");
                            }
                            EventBus.getDefault().post(new EventsProvider.LoadOlderMessagesEvent(null, 1));
                        }
                    }
                });

    }

    private void handleNotifyForCall(String result) {

        Log.e(TAG, "Notify for call response:" + result);
        JsonParser parser = new JsonParser();
        if (parser.parse(result).isJsonObject()) {
            String roomId = parser.parse(result).getAsJsonObject().get("roomId").getAsString();
            EventBus.getDefault().post(new EventsProvider.NotifyForCallWithRoomIdEvent(roomId));
        }

    }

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
                    continue;
                }
                if (nearIDSInSingleton.contains(userid)) {
                    Log.e("Grids", "user found already in array, we didnt add him");
                }
            }
        }
        Log.e("Grid", "------------------------------------------------------");
        Singleton.getInstance(getApplicationContext()).setNearusersIDS(nearIDSInSingleton);
        Singleton.getInstance(getApplicationContext()).setNearUsers(nearsSaved);
        EventBus.getDefault().post(new EventsProvider.NearUsersSuccessBoundaries(newLolas, true));
    }

    private void handleSuccessFindingOldMsgs(JsonArray result) {

        realm = Realm.getInstance(getApplicationContext());

        Date msgDate = new Date();
        ArrayList<Message> oldMessages = new ArrayList<>();

        for (JsonElement msgEmnt : result) {

            final JsonObject oldmsgJson = msgEmnt.getAsJsonObject();
            try {

                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                msgDate = format.parse(oldmsgJson.get("msgdate").getAsString());

            } catch (ParseException e) {
                Log.d(TAG, "date parsing exception " + e.toString());
            }

            Message oldmsg = new Message("", oldmsgJson.get("fromuserid").getAsString(), oldmsgJson.get("touserid").getAsString(), oldmsgJson.get("body").getAsString(), oldmsgJson.get("type").getAsInt(), null, oldmsgJson.get("msgid").getAsInt(), oldmsgJson.get("replyid").getAsInt(), "", oldmsgJson.get("duration").getAsLong(), oldmsgJson.get("isread").getAsInt(), msgDate, true, 1);

            switch (oldmsg.getType()) {

                case "invitation":
                    Messages msgReplytoInv = realm.where(Messages.class).equalTo("replyid", oldmsg.getMessageId()).findFirst();
                    if (msgReplytoInv != null) {
                        oldmsg.setmInvReply(String.valueOf(msgReplytoInv.getMsgid()));
                    }
                    break;
                case "sound":
                    String soundpath = oldmsg.getUrl().split("\\n")[0];
                    File folder = new File(getApplicationContext().getFilesDir() + "/lolasounds");
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    if (success && isInsideFolder(folder, new File(folder, soundpath))) {
                        String absolutepath = folder.getAbsolutePath();
                        File file = new File(folder.getAbsolutePath() + "/" + soundpath);

                        Ion.with(getApplicationContext())
                                .load("http://sounds-cdn.example/" + soundpath)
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
                                        Log.e("Sound", "Network downloading file " + file.getName() + " complete just now");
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

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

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

        IASingleton.getInstance(this).getPackages_status().put(packageName + "_purchase", expdate.toDate());

        String URL = "https://203.0.113.10:3001/api/LolaPurchases";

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


}
