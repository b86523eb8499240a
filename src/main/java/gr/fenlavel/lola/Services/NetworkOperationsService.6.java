package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmList;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

/**
 * IntentService whose handlers send requests through Ion and report results over EventBus. The
 * callbacks run after the handler has returned, so the fields below can be read and written by
 * callbacks from more than one request.
 */
public class NetworkOperationsService extends IntentService {

    private static String TAG = "NetworkOperationsService";
    private Utilities util;
    private RealmList<UsersTexted> usersTexted;
    private HashSet<String> usersTextedIDSforNewMessages;
    private ArrayList<Messages> reallynewMessages;

    private Realm realm;

    private void handleActionFindBlocked (String userid) {
        util = new Utilities(getApplicationContext());

        String URL = "https://203.0.113.10:3001/api/Blockedusers/getblocked";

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
                            // Any occurrence of "error" in the body counts as a failure, and no
                            // event is posted in that case.
                            if (!result.toString().contains("error")) {
                                // Any "[]" in the body is read as an empty blocked list, and
                                // subscribers get an empty list.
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
                            // With no response, who-blocked-me is cleared and subscribers get a
                            // null list, unlike the empty list above.
                            Singleton.getInstance(getApplicationContext()).setWhoBlockedMe(null);
                            EventBus.getDefault().post(new EventsProvider.FindBlockedUsersSuccessEvent(null));
                            Toast.makeText(getApplicationContext(), "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                            Log.d(TAG,"null json in blocked");
                        }
                    }
                });



    }

    private void handleActionFindFlatMessages(String userid) {

        String uuid = getUuid();

        String URL = "https://203.0.113.10:3001/api/Messages/latestChats";

        JsonObject json = new JsonObject();
        json.addProperty("userid", userid);
        // This is a final copy so the anonymous callback can use it.
        final String useridUser = userid;
        Ion.with(getApplicationContext())
                .load("POST", URL)
                .setHeader("Authorization",uuid)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {

                        if (result != null) {

                            Log.e("Flat",result.toString());
                            if (result.toString().equals("[]") || result.toString().toLowerCase().contains("error")) {
                                // Status 1 covers both an empty array and any body containing
                                // "error". Status 0 is success and 2 means no response.
                                EventBus.getDefault().postSticky(new EventsProvider.FindMessagesFlat(1,0,null));
                            }

                            else {

                                // This must run before handleArrangeUsersTexted, because it
                                // creates and fills usersTextedIDSforNewMessages, which that
                                // method iterates.
                                ArrayList<Message> flatMessages = handleSuccessFindingFlatMessages(result,useridUser);
                                handleArrangeUsersTexted(useridUser);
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


    private void handleArrangeUsersTexted(final String fromuserid) {

        String URL = "https://203.0.113.10:3001/api/UsersLolas/getuserbyid";
        final String uuid = getUuid();
        JsonObject js = new JsonObject();

            // Each ID in the set starts its own asynchronous lookup, and every successful one goes
            // to handleNewTextedUser.
            for (String newUserID : usersTextedIDSforNewMessages) {
                js.addProperty("userid", newUserID );
                Ion.with(getApplicationContext())
                        .load(URL)
                        .setHeader("Authorization", uuid)
                        .setJsonObjectBody(js)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Only a response that has no exception and carries a "user"
                                // object goes on to validation.
                                if (result != null && e == null && !result.toString().isEmpty() && result.has("user")) {
                                    JsonObject js = result.get("user").getAsJsonObject();
                                    if (isUserValid(js)) {
                                        handleNewTextedUser(js, null, fromuserid, "none");
                                    }
                                }
                            }
                        });

            }

        // This is set as soon as the lookups have been started, not after they finish. The count
        // is the number of distinct senders, not the number of messages.
        Singleton.getInstance(getApplicationContext()).setNewMessages(usersTextedIDSforNewMessages.size());
        Log.e("flat","inhere2");

    }

    private ArrayList<Message> handleSuccessFindingFlatMessages(JsonArray result,  String userid) {

        if (util == null) {
            util = new Utilities(this.getApplicationContext());
        }
        ArrayList<Message> freshMessages = new ArrayList<Message>();
        final ArrayList<Message> allMessages = new ArrayList<Message>();


        // With no messages, an empty list comes back, and the new-message set and list are not
        // created here.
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
                if (!jsonMsg.get("userpic").isJsonNull()) {
                    profpic = util.getThumbfromProf(
                            jsonMsg.get("userpic").getAsString());
                }
                else {
                    profpic = "defaultAvatar.jpeg";
                }
                String username = jsonMsg.get("username").getAsString();
                int isRead = jsonMsg.get("isread").getAsInt();
                // Any status other than exactly "offline" counts as available.
                boolean availability = jsonMsg.get("availabilityStatus").getAsString().equals("offline") ? false : true;

                // If the date string does not parse, the message keeps the current time.
                Date date = new Date();
                SimpleDateFormat sdf;
                String datestring;
                try {
                    // The format has no milliseconds and no zone suffix, so the string is read as
                    // UTC.
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    datestring = jsonMsg.get("msgupdatedate").getAsString();

                    date = sdf.parse(datestring);
                } catch (ParseException e) {
                    // keep the current date when parsing fails
                }


                boolean meTheSender = fromuserid.equals(userid) ? true : false;
                boolean read = true;

                // Only incoming unread messages count. The HashSet keeps one entry per sender, so
                // three unread from one user and one from another give a size of 2.
                if (isRead==0 && !meTheSender) {//unread messages from the other side only
                    newmsgs = true;
                    usersTextedIDSforNewMessages.add(fromuserid);
                    read = false;
                }

                String text = "";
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

                    // Types other than 1 to 7 show the server's own "text" field.
                    default:
                        text = jsonMsg.get("text").getAsString();

                        break;
                }

                Message msg = new Message(msgid, username, contactid, availability, touserid, text, profpic, date, read);

                freshMessages.add(msg);

                // newmsgs is reset after every message, so setNewmsgs is called once per unread
                // incoming message.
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

        // This needs a current user to be available from Utilities.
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

            // A message counts as added in chat when it is already read or was sent by the current
            // user. Only unread incoming messages stay false.
            if (isRead==1 || fromuserid.equals(userid)) {
                msg.setAddedinchat(true);
            }
            else if (isRead==0 && !fromuserid.equals(userid)) {
                msg.setAddedinchat(false);
            }

            // Each message gets its own transaction. copyToRealmOrUpdate replaces a stored object
            // that has the same primary key instead of adding a second one.
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(msg);

            // For a reply (type 2), the message it answers gets its replyid pointed back at this
            // msgid. Both writes commit in the same transaction.
            if (type==2) {
                Messages oldmsgs = realm.where(Messages.class).equalTo("msgid",repid).findFirst();
                if (oldmsgs!=null) {
                    oldmsgs.setReplyid(msgid);
                }
            }// this is a reply, so the replied message gets linked back to it

            realm.commitTransaction();
            // This list only grows for the lifetime of the service. Each call appends to it, and
            // it is never cleared here.
            reallynewMessages.add(msg);

        }

    }

    private void handleActionFindNewMessagesOnly(final String fromuserid,final String lastmessageID,final String limit) {
        util = new Utilities(this.getApplicationContext());


        String uuid = getUuid();
        String URL = "https://203.0.113.10:3001/api/Messages/getconversationsByid";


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
                            // This assumes a "result" array is present whenever a body arrives.
                            JsonArray res = result.get("result").getAsJsonArray();

                            if (!res.toString().equals("[]")) {
                                Log.e(TAG, "messages found size --->" + res.size());

                                ArrayList<Message> freshMessages = getNewMessagesArray(res,fromuserid);

                                // handleArrangeUsersTexted iterates usersTextedIDSforNewMessages,
                                // so that set must exist by this point.
                                handleArrangeUsersTexted(fromuserid);

                                // Saving comes before the post so that reallynewMessages already
                                // holds these messages when subscribers receive them.
                                saveMessageEssentials(res);
                                // The status codes are 0 for new messages found, 1 for none, and 2
                                // for no response. Sticky posts reach subscribers that register
                                // later.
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

    private void handleActionGetFirstFifty(final String userid, final String withUserID , final String use) {



        Log.d(TAG+" Messages" ,"Request for the 50 first messages");

        String uuid = getUuid();
        String URL = "https://203.0.113.10:3001/api/Messages/conversationTails";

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
                            Log.e("MessagesFound Networkoperations","the result contains the userid given? " + result.toString().contains("\"userid\":"+withUserID));
                            Log.d("GCM "+TAG+" Messages" ," 50 messages result from server");
                            // A body that contains no "user" text anywhere is treated as failure
                            // code 2, the same code as no response.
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
     * Status 0 means the server answered and 1 means it did not. touserid is passed along so
     * subscribers know which conversation the result refers to.
     */
    private void handleActionDeleteConversation(String fromuserid, final String touserid) {


        util = new Utilities(this.getApplicationContext());
        String uuid = getUuid();
        String URL = "https://203.0.113.10:3001/api/Messages/updateConversations";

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
                            Log.d(TAG, e.getMessage());

                        }
                    }
                });


    }
}
