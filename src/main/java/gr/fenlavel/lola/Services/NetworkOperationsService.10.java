package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import gr.fenlavel.lola.DB.Blocked;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Favorites;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class NetworkOperationsService extends IntentService {
    private static String TAG = "NetworkOperationsService";
    private String uuid;
    private Realm realm;
    private static boolean repAndBlock;
    private HashSet<String> usersTextedIDSforNewMessages;
    private ArrayList<Messages> reallynewMessages;
    private int newMsgs;
    private String finalUsername, finalPass;
    private int replyid;
    private String mlng = "0", mlat;
    private Utilities util;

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
        // The sender set and the new-message list are created once and then accumulate across
        // calls for the lifetime of this service instance.
        if (usersTextedIDSforNewMessages == null) {
            usersTextedIDSforNewMessages = new HashSet<>();
        }
        if (reallynewMessages == null) {
            reallynewMessages = new ArrayList<>();
        }

        // The Realm instance is opened lazily on first use and reused by later calls.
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
            // Messages already read or sent by the current user count as already shown in the
            // chat. Only unread messages from someone else record their sender and raise the flag.
            // An isread value other than 0 or 1 from another user leaves addedinchat false without
            // recording the sender.
            if (isRead == 1 || (fromuserid.equals(userid))) {
                msg.setAddedinchat(true);
            } else if (isRead == 0 && (!fromuserid.equals(userid))) {
                msg.setAddedinchat(false);
                usersTextedIDSforNewMessages.add(fromuserid);
                flag = true;
            }

            // Each message gets its own transaction, so messages handled before a JSON field
            // lookup throws stay committed.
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
        // setNewmsgs runs at most once per call, so newMsgs counts batches that held unread
        // messages, not individual messages.
        if (flag == true) {
            setNewmsgs();
        }

    }

    // Parses favourite-user JSON, caches it in Singleton/Realm and posts the result via EventBus.
    private void handleSuccessFindingFavs(JsonArray res) {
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
        // The Singleton receives the list even when it is empty. Realm is opened only when there
        // is something to store.
        if (favoriteUsers != null && !favoriteUsers.isEmpty()) {
            Realm realm = Realm.getInstance(getApplicationContext());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Lolas faved : favoriteUsers) {
                        Favorites favedUser;
                        // Favorites are upserted by numeric favuserid, so a user id that is not a
                        // decimal integer makes Integer.valueOf throw inside the transaction.
                        final Favorites fav = realm.where(Favorites.class).equalTo("favuserid", Integer.valueOf(faved.getUserid())).findFirst();
                        if (fav == null) {
                            favedUser = realm.createObject(Favorites.class);
                        } else {
                            favedUser = fav;
                        }
                        favedUser.setFavuserid(Integer.valueOf(faved.getUserid()));
                        favedUser.setFavusername(faved.getUsername());
                        // The default avatar is also written back onto the Lolas entry, so the
                        // posted list carries it too.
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
        // The event is posted whether the list is empty or not.
        EventBus.getDefault().post(new EventsProvider.FindFavoriteUsersSuccessEvent(favoriteUsers));
    }

    // Parses the server's bracket-wrapped blocked-user string into a list and posts the result.
    private void handleSuccessFindingBlocked(String res) {
        String blockeduser;
        ArrayList<String> blocked = new ArrayList<>();
        String[] parts;
        // The first character of the first part and the last character of the last part are
        // stripped. For example, "[3,7,9]" gives "3", "7" and "9". Quotes and spaces inside
        // elements are kept, and "[]" yields a single empty string.
        parts = res.split(",");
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
        final String URL = "https://203.0.113.10:3001/api/Blockedusers/isblocked";

        JsonObject json = new JsonObject();
        final String uuid = getUuid();

        json.addProperty("inputuserid", userid);
        // The request is asynchronous: the callback runs after this method has returned. The
        // session uuid is sent as the Authorization header.
        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (result != null) {
                            // Any reply whose text contains "[]" anywhere is skipped and leaves
                            // the previously stored list unchanged. Only a null result, which Ion
                            // gives on failure, resets the list to empty.
                            if (!result.toString().contains("[]")) {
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
            // toString gives the raw JSON text, so ids must arrive as JSON numbers. A JSON string
            // element would keep its quotes and fail Integer.valueOf below.
            blockedIDs.add(js.toString());
        }
        Singleton.getInstance(getApplicationContext()).setWhoBlockedMe(blockedIDs);
        final ArrayList<String> blocked = blockedIDs;

        if (blockedIDs != null && !blockedIDs.isEmpty()) {
            Realm realm = Realm.getInstance(getApplicationContext());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (String blockid : blocked) {
                        Blocked blockIds;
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
            // The break right after remove ends iteration of the list being modified, which avoids
            // a ConcurrentModificationException. It also means only the first favourite with a
            // matching id is removed.
            for (String s : blockedIDs) {
                for (Lolas l : faved) {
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
        // updateLocation must have been called first: mlat has no default, and
        // Double.valueOf(null) throws. mlng defaults to "0".
        userLocation.setLatitude(Double.valueOf(mlat));
        userLocation.setLongitude(Double.valueOf(mlng));
        newLola.setLocation(userLocation);
        Singleton.getInstance(this).setCurrLola(newLola);
        RealmResults<CurrUser> user;
        CurrUser myUser;
        Realm realm = Realm.getInstance(getApplicationContext());
        realm.beginTransaction();
        // An existing CurrUser row with the same userid is reused rather than duplicated.
        user = realm.where(CurrUser.class).equalTo("userid", userid).findAll();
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
        ArrayList<Lolas> foundLolas = new ArrayList<Lolas>();
        ArrayList<String> foundLolasIDS = new ArrayList<>();
        Lolas user;
        // Users are de-duplicated by userid within this reply, keeping the first valid occurrence.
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
            // In "simple" mode, results are appended to the cached near-users list and only users
            // with unseen ids are posted. Any other mode replaces the cache and posts the whole
            // result.
            if (use.equals("simple")) {
                // This relies on the cached id list being kept in step with the cached user list.
                // The id list is mutated in place below.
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
                // Sticky posting keeps the latest event so subscribers that register later still
                // receive it.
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
        // The outer characters are dropped and the quotes removed. For example, ["a.jpg","b.jpg"]
        // becomes a.jpg and b.jpg. A comma inside a path would split it.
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
        EventBus.getDefault().post(new EventsProvider.UpdatingSuccessEvent());
    }

    private void handleActionFinishRegistration() {
    }

    // Posts near users found with a given username back to the EventBus.
    private void nearUsersListwithUsername(JsonArray result) {
        ArrayList<Lolas> foundLolas = new ArrayList<Lolas>();
        Lolas user;
        for (JsonElement obj : result) {
            JsonObject js = new JsonObject();
            js = obj.getAsJsonObject();
            if (isUserValid(js)) {
                user = createLola(js);
                foundLolas.add(user);
            }
        }

        // The temporary list is replaced even when nothing valid was found.
        Singleton.getInstance(this).setTemplola(foundLolas);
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
        mlat = lat;
        mlng = lng;
    }

    /**
     * The flag is static, so it is shared by every instance of the service.
     */
    private static void setReportAndBlock(boolean flag) {
        repAndBlock = flag;
    }

    private boolean getReportAndBlock() {
        return repAndBlock;
    }

    // A user is considered valid only when all mandatory JSON fields are present and active.
    private boolean isUserValid(JsonObject user) {
        // Every checked key must be present, possibly as JSON null. Gson returns null for a
        // missing key, and calling isJsonNull or getAsString on that throws. userStatus must also
        // be a non-null string equal to "active".
        boolean isValid = !user.get("username").isJsonNull() && !user.get("userid").isJsonNull()
                && !user.get("femverified").isJsonNull() && !user.get("lastlocation").isJsonNull() && !user.get("mood").isJsonNull()
                && !user.get("bodytype").isJsonNull() && !user.get("height").isJsonNull() && !user.get("birthdate").isJsonNull()
                && user.get("userStatus").getAsString().equals("active");
        return isValid;
    }

    // Maps a server user JSON object into a Lolas instance, falling back to defaults for null fields.
    private Lolas createLola(JsonObject userOBJ) {
        util = new Utilities(getApplicationContext());

        Lolas user = new Lolas(getApplicationContext());
        user.setUsername(userOBJ.get("username").getAsString());
        user.setUserID(userOBJ.get("userid").getAsString());
        user.setMood(userOBJ.get("mood").getAsString());
        user.setShape(userOBJ.get("bodytype").getAsString());
        user.setHeight(userOBJ.get("height").getAsString());
        user.setBirthday(userOBJ.get("birthdate").getAsString());
        user.setFemVerified(userOBJ.get("femverified").getAsString());
        // The raw JSON text of lastlocation is handed to the parser, not a string value.
        user.setLocation(util.getLocation(userOBJ.get("lastlocation").toString()));
        user.setStatus(userOBJ.get("userStatus").getAsString());
        // availabilityStatus must be present; only the exact value "online" marks the user
        // available.
        if (userOBJ.get("availabilityStatus").getAsString().equals("online"))
            user.setAvailable(true);
        else user.setAvailable(false);
        // A missing or null lastlocationtime falls back to the current time.
        if (userOBJ.has("lastlocationtime") && userOBJ.get("lastlocationtime") != null && !userOBJ.get("lastlocationtime").isJsonNull()) {
            user.setLastseentime(userOBJ.get("lastlocationtime").getAsString());
        } else
            user.setLastseentime(String.valueOf(new DateTime()));
        if (userOBJ.get("androidVersion").isJsonNull())
            user.setSdkVersion("19");
        else
            user.setSdkVersion(userOBJ.get("androidVersion").getAsString());
        if (userOBJ.has("isfavorite"))
            user.setIsFavorite(userOBJ.get("isfavorite").getAsBoolean());
        if (userOBJ.has("viewdate")) {
            Log.e("View date is ", userOBJ.get("viewdate").getAsString());
            user.setWhoviewedDate(userOBJ.get("viewdate").getAsString());
        }
        JsonElement birthdate = userOBJ.get("birthdate");
        // toString of a JSON string includes its quotes, so the substring removes the first and
        // last characters before the age is computed.
        user.setAge(util.countAge(birthdate.toString().substring(1, birthdate.toString().length() - 1), "Splash"));
        if (userOBJ.get("aboutuser").isJsonNull())
            user.setAboutMe("");

        else
            user.setAboutMe(userOBJ.get("aboutuser").getAsString());

        // isJsonNull is called first, so an absent picturepath or thumbpath throws before the null
        // check is reached.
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
        // A null locationname is shown with a fixed placeholder text.
        if (userOBJ.get("locationname").isJsonNull()) {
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
     * This prefers the current user's uuid and falls back to the last user logged in to the local
     * DB. The value is also cached in the uuid field.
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
            setUuid(util.getLastUserLoggedinDB().getUuid());
            uuid = this.uuid;
        }
        return uuid;
    }

    private void setUuid(String uid) {
        uuid = uid;
    }

    /**
     * Orders messages by ascending message id. The subtraction is correct only while the
     * difference of two ids fits in an int.
     */
    class CustomComparatorforMsg implements Comparator<Message> {
        @Override
        public int compare(Message m1, Message m2) {
            return m1.getMessageId() - m2.getMessageId();
        }

    }
}
