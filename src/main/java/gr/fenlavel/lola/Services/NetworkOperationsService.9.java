package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.SharedPreferences;
import android.location.Location;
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
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class NetworkOperationsService extends IntentService {
    private static String TAG = "NetworkOperationsService";
    private String mlng="0", mlat;

    private Realm realm;
    private HashSet<String> usersTextedIDSforNewMessages;
    private Utilities util;
    private JsonParser mParser = new JsonParser();
    private String uuid;

    

    class CustomComparatorforMsg implements Comparator<Message> {
        @Override
        public int compare(Message m1, Message m2) {
            // Negative when m1 has the smaller id. For example, ids 7 and 12 give -5, so 7 sorts
            // first.
            return m1.getMessageId() - m2.getMessageId();
        }
    }



    private void handleActionUpdateIAP(String transid,String dateCanceled, String timesused, String status) {
        util = new Utilities(getApplicationContext());
        // The where parameter is a percent-encoded JSON filter on transactionid and userid.
        String URL ="https://203.0.113.10:3001/api/LolaPurchases/update?where=%7B%22transactionid%22%3A%22"+transid+"%22%2C%22userid%22%3A%22userid="+ Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid()+"%22%7D";
        JsonObject json = new JsonObject();

        String uuid = util.getCurrentUserFromDB(Singleton.getInstance(getApplicationContext()).getCurrLola().getUserid()).getUuid();



        // datecanceled is sent only when given. status is always sent.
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
                            // On failure this only shows a toast and posts no event.
                            Toast.makeText(getApplicationContext(), "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    private void handleActionUpdateStatusIAP(String transID, String status) {
        util = new Utilities(getApplicationContext());
        String URL ="https://203.0.113.10:3001/api/LolaPurchases/updateStatus";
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
                            // Any response text containing "error" is reported as failure. In
                            // UpdateIAPSuccess, 0 means success and 1 means failure.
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
        String URL = "https://203.0.113.10:3001/api/UsersLolas/requestPasswordReset";
        JsonObject json = new JsonObject();
        json.addProperty("email", submission);
        // The request gives up after 10 seconds. An event is posted only when a result arrives, so
        // failures post nothing.
        Ion.with(getApplicationContext())
                .load(URL)
                .setTimeout(10000)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null)
                            EventBus.getDefault().post(new EventsProvider.RestorePassword(1));
                    }
                });

    }

    /**
     * A response missing any of the keys read below throws NullPointerException, which is caught
     * at the end and shown as a toast. The profile is stored in Realm and LoginSuccessEvent is
     * posted only when no profile field is empty. Otherwise a RegistrationResult of "incomplete"
     * is posted instead.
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
                // A JSON value of 0 or "0" gives "0". Text containing no 0 character gives "1".
                if (jsVer.toString().contains("0"))
                    verified = "0";
                else
                    verified = "1";

                final String femverified = obj.get("femverified").getAsString();
                Log.e("FemVerified","user in login is now set as " + obj.get("femverified").getAsString());

                currUser.setUserID(obj.get("userid").getAsString());
                // The user id is saved to preferences before the profile check, so it is present
                // even when the profile is incomplete.
                SharedPreferences prefs = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);
                prefs.edit().putString("userid", obj.get("userid").getAsString()).apply();

                //CHECK IF EMPTY
                if (obj.get("birthdate").isJsonNull() == false) {
                    age = util.countAge(obj.get("birthdate").toString(), "Login");
                    currUser.setAge(age);

                    /*birth*/
                    birth = Singleton.getInstance(getApplicationContext()).getTempDate();
                    currUser.setBirthday(birth);
                } else {
                    emptyFields++;
                }
                JsonElement jsLocation = obj.get("lastlocation");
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
                // A missing picture falls back to the default avatar and does not count as an
                // empty field.
                if (obj.get("picturepath").isJsonNull() == false) {
                    // just save the name of the picture here

                    picpath = obj.get("picturepath").getAsString();
                    currUser.setPicture(picpath);
                    currUser.setThumbName(obj.get("thumbpath").getAsString());
                } else {
                    currUser.setPicture("defaultAvatar.jpeg");
                    currUser.setThumbName("defaultAvatar.jpeg");
                }
                final String uuid = obj.get("uuid").getAsString();
                Log.d(TAG, "uuid from login received");

                // A missing description is stored as a single space and is not counted as an empty
                // field.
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
                currUser.setSdkVersion(util.findSdkVersion());
                // The session user is set in the Singleton whether or not the profile is complete.
                Singleton.getInstance(this).setCurrLola(currUser);
                Singleton.getInstance(this).setLastUseridLogged(currUser.getUserid());
                final Realm realm = Realm.getInstance(getApplicationContext());
                if (emptyFields == 0) {
                    final String finalVerified = verified;
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Reuses the stored row for this user id, or creates one if none
                            // exists. The autologin flag passed in is saved with it.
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
     * The userid "0" is sent as a placeholder. New accounts always start with verified and
     * femverified at 0.
     */
    private void handleSuccessRegistering(final String username, final String password, final String email) {
        Log.e("Sign up process starts ... ", "now!");
        String URL = "https://203.0.113.10:3001/api/UsersLolas/signup";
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
                                // A response with a userid completes the signup. A response with a
                                // msg is posted with code 101. Because JsonElement.toString is
                                // used, the message text keeps its JSON quotes.
                                if (result.has("userid")) {
                                    String userid = result.get("userid").getAsString();
                                    String uuid = result.get("uuid").getAsString();
                                    setNewLola(userid, username, email, password, uuid);
                                } else if (result.has("msg")) {
                                    EventsProvider.RegistrationResult regRes = new EventsProvider.RegistrationResult(101, result.get("msg").toString());
                                    EventBus.getDefault().post(regRes);
                                }
                            } else {
                                if (e != null) {
                                    Log.e("Sign up", e.getMessage());
                                    EventBus.getDefault().post(new EventsProvider.RegistrationResult(1, "An error occurred. Please try again later!"));
                                }
                            }
                        } else {
                            // A null result is reported as a connectivity problem.
                            EventBus.getDefault().post(new EventsProvider.RegistrationResult(1, "Please check your internet connection and try again!"));
                        }
                    }
                });
    }

    /**
     * "initial" stores the raw array and posts a sticky event. Otherwise a withuserid of "0"
     * processes every user. Any other id processes only the first matching user and then stops. A
     * null result calls handleActionGetFirstFifty again with the same arguments.
     */
    private void handleActionSuccessGettingFirst50(JsonArray result, String userid, String withuserid, String use) {

        if (util == null)
            util = new Utilities(getApplicationContext());

        if (usersTextedIDSforNewMessages == null)
            usersTextedIDSforNewMessages = new HashSet<>();

        if (result != null) {
            if (use.equals("initial")) {
                Singleton.getInstance(getApplicationContext()).setFiftyMessages(result);
                EventBus.getDefault().postSticky(new EventsProvider.FiftyFirstMessagesFound(0, 0));
            } else {
                if (!withuserid.equals("0")) {
                    for (JsonElement js : result) {
                        Log.e("MessagesFound", "----------------------------");
                        JsonObject general = js.getAsJsonObject();
                        JsonObject userOb = general.get("user").getAsJsonObject();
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
                    // Posted after all users are processed. It carries the number of distinct
                    // senders with new messages. It is sticky, so subscribers that register later
                    // still receive it.
                    EventBus.getDefault().postSticky(new EventsProvider.FiftyFirstMessagesFound(0, usersTextedIDSforNewMessages.size()));
                }
            }
        } else
            handleActionGetFirstFifty(userid, withuserid, use);

    }

    /**
     * Runs inside one Realm transaction. An existing UsersTexted entry with the same texted user
     * id is updated in place. A new entry is created and appended to the current user's list only
     * when none exists, so the list never gets a duplicate.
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

        // Any status other than "online" marks the user unavailable.
        if (user.get("availabilityStatus").getAsString().equals("online"))
            usertxt.setAvailable(true);
        else
            usertxt.setAvailable(false);

        if (flag)
            users.add(usertxt);

        for (UsersTexted us: users)
            curruser.getUsersTexted().add(us);

        // The commit comes before the messages are turned into events and saved, so the
        // texted-user row is already stored by then.
        realm.commitTransaction();

        if (messagesAr != null) {
            // Only the "conversation" use posts the built message list. Other uses just save the
            // message essentials.
            if (use.equals("conversation"))
                EventBus.getDefault().postSticky(new EventsProvider.FullConversationPerUser(0, getNewMessagesArray(messagesAr, userid)));
            saveMessageEssentials(messagesAr);
	    }
    }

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
            msgDate = messageObj.get("msgdate").getAsString();
            try {
                // DateFormat.parse reads from the start of the text and ignores anything after the
                // pattern. A trailing fraction or zone suffix therefore does not cause a
                // ParseException. Every parsed time is treated as UTC.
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

            // Messages sent by anyone else add that sender's id to the new-message set. The set
            // keeps each id once, however many messages that sender has.
            if ((messageObj.get("fromuserid").getAsString()).equals(currUser.getUserid()))
                msNew.setSender(currUser.getUsername());
            else {
                usersTextedIDSforNewMessages.add(messageObj.get("fromuserid").getAsString());
                Log.e("Useradded", messageObj.get("fromuserid").getAsString());
                msNew.setSender("");
            }

            // Only a message addressed to the current user with isread 0 counts as unseen.
            // Messages the current user sent are always marked seen.
            if ((messageObj.get("touserid").getAsString()).equals(currUser.getUserid()) && messageObj.get("isread").getAsInt() == 0) // not seen yet
                msNew.setSeen(false);
            else
                msNew.setSeen(true);

            switch (msNew.getType()) {
                case "invitation":
                    // Looks up a stored message whose replyid equals this invitation's id. If one
                    // is found, its own id becomes the invitation's reply reference.
                    Messages msgReplytoInv = realm.where(Messages.class).equalTo("replyid", msNew.getMessageId()).findFirst();
                    if (msgReplytoInv != null) {
                        msNew.setmInvReply(String.valueOf(msgReplytoInv.getMsgid()));
                    }
                    break;
                case "sound":
                    msNew.setUrl(msNew.getMessage());
                    final String soundpath = msNew.getMessage();
                    boolean success = true;
                    // mkdir creates one level, so this relies on the app files directory already
                    // existing.
                    File folder = new File(getApplicationContext().getFilesDir() + "/lolasounds");
                    if (!folder.exists())
                        success = folder.mkdir();
                    final File soundfile = new File(folder, soundpath);
                    // The sound name comes from the message body. It is downloaded only if the
                    // folder exists or was just created, and only if the name resolves inside that
                    // folder.
                    if (success && isInsideFolder(folder, soundfile)) {
                        String finalpath = folder.getAbsolutePath();
                        String toplay = folder.getAbsolutePath() + "/" + soundpath;
                        File toplayfile = new File(toplay);
                        Ion.with(getApplicationContext())
                                .load("http://sounds-cdn.example/" + soundpath).progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                            }
                        })
                                .write(soundfile)
                                .setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        Log.e("Sound", "Network downloading file " + file.getName() + " complete just now");
                                    }
                                });

                    }
                    msNew.setmSoundpath(folder.getAbsolutePath() + "/" + soundpath);
                    msNew.setUrl(soundpath);
                    break;
                case "snap":
                    msNew.setUrl(msNew.getMessage());
                    // Only a snap received by the current user can be unopened, which is when
                    // touserhas is non-zero. Snaps the current user sent are always treated as
                    // opened.
                    if ((messageObj.get("touserid").getAsString()).equals(currUser.getUserid()))  // mou stelnoun mhnyma
                        if (messageObj.get("touserhas").getAsInt() != 0)   // an den exei anoi3ei akoma to msg
                            msNew.setSnapopened(false);
                        else
                            msNew.setSnapopened(true);
                    else
                        msNew.setSnapopened(true);
                    break;
                case "location":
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

        // Sorts ascending by message id, so the last element has the highest id. That id is stored
        // as the last message received. An empty array leaves the stored value unchanged.
        Collections.sort(messagesFromJsonArray, new CustomComparatorforMsg());
        if (!messagesFromJsonArray.isEmpty())
            Singleton.getInstance(getApplicationContext()).setLastMessageGot(String.valueOf(messagesFromJsonArray.get(messagesFromJsonArray.size() - 1).getMessageId()));

        return messagesFromJsonArray;
    }

    /**
     * Returns true only when the canonical path of file lies under folder. Canonical paths resolve
     * ".." and symbolic links before comparing. If either path cannot be resolved, this returns
     * false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator makes the prefix test match whole path segments only. With a
            // base of ".../files/lolasounds/", a file resolving to ".../files/lolasounds2/a.mp3"
            // is rejected even though its text starts with ".../files/lolasounds".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
