/*
 * Runs a one-to-one chat screen. It reads the partner from the launching intent, asks the network
 * service for the latest messages, and merges every page or message the service posts back on the
 * event bus into one list that the adapter displays. Text, location, photo, flash photo and voice
 * messages all leave through the service's send call, and its reply event adds the sent message to
 * that list. The activity is subscribed to events only between onResume and onPause, so sticky
 * events posted while it is paused arrive on the next resume. Nothing is sent until the partner
 * has been loaded, and flash photos and voice messages use up purchased counts unless an unlimited
 * purchase is held.
 */
package gr.fenlavel.lola;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.soundcloud.android.crop.Crop;

import gr.fenlavel.lola.Adapters.ConversationAdapter;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The chat with one user. Started from a profile ("ProfileActivity"), a row of the messages list
 * ("ListMessagesAdapter") or a push notification ("Gcm", also through Splash), always with the
 * partner's id, username and picture as extras.
 */
public class ConversationActivity extends AppCompatActivity {

    private static final String TAG = "ConversationActivity";
    /**
     * Request code for the camera capture intent; gallery picks and crops come back under Crop's
     * own request codes instead.
     */
    private static final int PICK_FROM_CAMERA = 1;
    /**
     * Request code passed with every runtime permission request made by hasPermission.
     */
    private static final int RC_PERMS = 103;
    /**
     * Seconds a flash photo stays on screen; it is sent as the message duration, and openMessage
     * waits max(duration, 1) seconds before hiding it.
     */
    private static final int FLASH_SECONDS = 5;
    /**
     * Page size for older messages, kept as a String because the service takes it in that form.
     */
    private static final String OLDER_LIMIT = "20";

    private Toolbar mToolbar;
    private ListView mListView;
    private EditText mInput;
    private ImageView mVoice;
    private RelativeLayout mFullLayout;
    private ImageView mFullImage;
    private ConversationAdapter mAdapter;
    /**
     * The same list object the adapter displays; openConversation replaces this list and the
     * adapter together, so they never point at different lists.
     */
    private ArrayList<Message> mMessages;
    private Utilities mUtilities;
    private Lolas currUser;
    private Lolas partner;
    private String partnerId, partnerName, partnerPic;
    /**
     * loadingOlder allows one older-page request at a time; noMoreOlder stops paging after an
     * empty page; flashPick remembers across the picker and crop activities whether the photo is a
     * flash photo.
     */
    private boolean loadingOlder, noMoreOlder, flashPick;
    /**
     * Set just before the camera is launched and read again when its result comes back, because
     * the capture writes to this file rather than into the result intent.
     */
    private Uri mImageCaptureUri;
    /**
     * Non-null exactly while a recording is running; toggleRecording uses this as its only state
     * to decide between starting and stopping.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mSoundFile;
    /**
     * mSoundSeconds is also read by the send-result handler to give the locally built voice row
     * its duration.
     */
    private long mRecordStart, mSoundSeconds;
    /**
     * Runs the delayed hide of a flash photo on the main thread; onDestroy clears it so the
     * runnable never touches views after the screen is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Conversation rows contain a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_conversation);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The shared layout includes a bar that this screen does not use, so it is hidden here.
        findViewById(R.id.change_main_screen_ll).setVisibility(View.GONE);

        mUtilities = new Utilities(this);
        // The current user must already be set in the singleton; most methods below read its id or
        // username without a null check.
        currUser = Singleton.getInstance(this).getCurrLola();

        mListView = (ListView) findViewById(R.id.conversation_listview);
        mInput = (EditText) findViewById(R.id.conversation_edittext);
        mVoice = (ImageView) findViewById(R.id.conversation_voice);
        mFullLayout = (RelativeLayout) findViewById(R.id.conversation_full_layout);
        mFullImage = (ImageView) findViewById(R.id.conversation_full_image);
        mInput.setTypeface(mUtilities.getFont(this, 1));

        findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.conversation_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(false);
            }
        });
        findViewById(R.id.conversation_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(true);
            }
        });
        mVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        findViewById(R.id.conversation_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
        findViewById(R.id.conversation_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoCall();
            }
        });
        mFullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFullLayout.setVisibility(View.GONE);
            }
        });
        // The row position indexes mMessages directly, which works because the adapter shows that
        // same list in the same order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMessage(mMessages.get(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(mMessages.get(position));
                // Returning true consumes the long press, so the normal item click (opening the
                // message) does not also fire.
                return true;
            }
        });

        // The same setup runs again from onNewIntent, so all per-partner state is built there and
        // not here.
        openConversation(getIntent());
    }

    /**
     * A notification tap reaches an open chat here (single top), maybe for another partner.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new partner and not the one
        // the screen was first opened for.
        setIntent(intent);
        openConversation(intent);
    }

    private void openConversation(Intent intent) {
        // The partner id is required: it is compared with equals and parsed as an integer below,
        // so a missing extra would throw.
        partnerId = intent.getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE");
        partnerName = intent.getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE2");
        partnerPic = intent.getStringExtra("fenlavel.lola.gr.TEMP");
        getSupportActionBar().setTitle(partnerName);
        // Paging flags are reset because a new intent may switch to another partner whose history
        // starts from scratch.
        loadingOlder = false;
        noMoreOlder = false;
        // The adapter keeps the list by reference and the picture it was made with.
        mMessages = new ArrayList<>();
        mAdapter = new ConversationAdapter(this, this, mMessages, partnerPic);
        mListView.setAdapter(mAdapter);

        // A profile sets the partner beforehand; otherwise (list, notification) she is fetched.
        getSupportActionBar().setSubtitle(null);
        partner = Singleton.getInstance(this).getTempMsgUser();
        // A partner left in the singleton is reused only when its id matches; otherwise it is
        // cleared and the lookup result arrives later as a UserFound event.
        if (partner == null || !partnerId.equals(partner.getUserid())) {
            partner = null;
            NetworkOperationsService.startFindingUserByID(this, partnerId);
        } else {
            showPartner();
        }
        // The notification for this chat uses the partner id parsed as an int as its id, e.g.
        // partner "42" cancels notification 42; a non-numeric id throws NumberFormatException.
        NotificationManagerCompat.from(this).cancel(Integer.valueOf(partnerId));
        NetworkOperationsService.startUpdateConversationSeen(this, partnerId);
        // Fresh from the server, so messages sent since the last load are in.
        NetworkOperationsService.startFindFirstFiftyMsgs(this, currUser.getUserid(), partnerId, "conversation");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, hence the check; registering
        // here also delivers any sticky events posted while paused.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending flash-photo timer, so that snap is neither deleted from the adapter nor
        // reported as seen.
        mHandler.removeCallbacksAndMessages(null);
        // A recording still running when the screen is destroyed is released and never sent.
        if (mRecorder != null)
            mRecorder.release();
        if (mPlayer != null)
            mPlayer.release();
    }

    /**
     * Opened by Splash from a notification there is no MainActivity underneath.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot())
            startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    private boolean isMine(Message msg) {
        return currUser.getUserid().equals(msg.getSenderID());
    }

    private boolean isShown(int msgid) {
        // Linear scan by message id; addMessages calls it once per incoming message, which keeps
        // the same id from being shown twice.
        for (Message msg : mMessages)
            if (msg.getMessageId() == msgid)
                return true;
        return false;
    }

    /**
     * Adds the messages of this chat that are not shown yet, in message id order; returns how
     * many were added.
     */
    private int addMessages(List<Message> found) {
        int added = 0;
        for (Message msg : found) {
            // Keeps only messages whose sender or receiver is the current partner; pages that
            // arrive after a switch to another partner are dropped here.
            boolean ours = partnerId.equals(msg.getSenderID()) || partnerId.equals(msg.getReceiver());
            if (ours && !isShown(msg.getMessageId())) {
                // The adapter tells sent from received rows by the sender's username.
                msg.setSender(isMine(msg) ? currUser.getUsername() : "");
                mMessages.add(msg);
                added++;
            }
        }
        // The whole list is re-sorted after each merge, so an older page can be appended and still
        // end up at the top.
        Collections.sort(mMessages, new CustomComparatorforMsg());
        mAdapter.notifyDataSetChanged();
        return added;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.FullConversationPerUser event) {
        // Removed at once so the next resume does not deliver the same page again; duplicates
        // would be filtered out anyway by isShown.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.getResult() == 0)
            addMessages(event.getFinalMessages());
    }

    /**
     * New messages after a push. MainActivity takes the sticky event off when it resumes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.FindUserMessages event) {
        if (event.getResult() != 0)
            return;
        ArrayList<Message> incoming = new ArrayList<>();
        // Only the partner's own messages are taken; messages this user sends arrive through
        // SendMessageEvent instead.
        for (Message msg : event.getNewMessage())
            if (partnerId.equals(msg.getSenderID()))
                incoming.add(msg);
        // Only when something new was actually shown is the notification cleared and the chat
        // marked as seen, so repeated deliveries of the same sticky event cause no extra requests.
        if (addMessages(incoming) > 0) {
            NotificationManagerCompat.from(this).cancel(Integer.valueOf(partnerId));
            NetworkOperationsService.startUpdateConversationSeen(this, partnerId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.CommunicationBetweenActivities event) {
        // "firstItem" comes from the adapter when the top rows are shown; "newActivity" opens the
        // partner's profile.
        if (event.message.equals("firstItem")) {
            loadOlder();
        } else if (event.message.equals("newActivity")) {
            Intent profile = new Intent(this, ProfileActivity.class);
            profile.setAction("fenlavel.lola.gr.ACTIONSMESS");
            profile.putExtra("fenlavel.lola.gr.userid", partnerId);
            profile.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", partnerName);
            startActivity(profile);
        }
    }

    /**
     * The adapter asks for more each time the third row is shown, so one request at a time, and
     * none after an empty page.
     */
    private void loadOlder() {
        // An empty list means the first page has not arrived, so there is no oldest id to page
        // from yet.
        if (loadingOlder || noMoreOlder || mMessages.isEmpty())
            return;
        loadingOlder = true;
        // Uses the id of the first row as the anchor; because the list is sorted by id, this is
        // the oldest shown, e.g. rows 120..169 give anchor "120".
        NetworkOperationsService.startGetOlderMessages(this, currUser.getUserid(), partnerId,
                String.valueOf(mMessages.get(0).getMessageId()), OLDER_LIMIT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.LoadOlderMessagesEvent event) {
        // Cleared before the result check, so a failed request lets the next scroll to the top try
        // again.
        loadingOlder = false;
        if (event.getResult() != 0)
            return;
        // After an empty page no further requests are made until openConversation resets the flag.
        if (event.getOlderMessages().isEmpty())
            noMoreOlder = true;
        else
            addMessages(event.getOlderMessages());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.UserFound event) {
        // The service leaves the found user in the singleton; the id check throws away a late
        // answer for a partner the screen has since moved away from.
        Lolas found = Singleton.getInstance(this).getTempMsgUser();
        if (event.result == 0 && found != null && found.getUserid().equals(partnerId)) {
            partner = found;
            showPartner();
        }
    }

    private void showPartner() {
        getSupportActionBar().setSubtitle(partner.isAvailable() ? "online" : "offline");
    }

    /**
     * The service builds the chat's row from the partner if this is the first message to her.
     */
    private boolean partnerKnown() {
        if (partner == null) {
            // Every send path calls this first, so nothing leaves until the partner has been
            // loaded or reused.
            Toast.makeText(this, "Please wait..", Toast.LENGTH_SHORT).show();
            return false;
        }
        Singleton.getInstance(this).setTempMsgUser(partner);
        return true;
    }

    private void sendText() {
        String text = mInput.getText().toString();
        // Whitespace-only input is ignored and the field is kept as typed.
        if (text.trim().isEmpty() || !partnerKnown())
            return;
        // Cleared before sending; if the send fails, the result handler puts the text back when
        // the field is still empty.
        mInput.setText("");
        // Type "0" is plain text; the trailing duration and the two ints are zero for text.
        NetworkOperationsService.startSendingMessage(this, currUser.getUserid(), partnerId, "0", text, 0L, 0, 0);
    }

    private void sendLocation() {
        if (!partnerKnown())
            return;
        Location loc = currUser.getLocation();
        // Type "3" carries the coordinates as "lat,lng", e.g. "37.98,23.72".
        NetworkOperationsService.startSendingMessage(this, currUser.getUserid(), partnerId, "3",
                loc.getLatitude() + "," + loc.getLongitude(), 0L, 0, 0);
    }

    /**
     * The service uploads the file in Singleton's temp parts; the receiver fetches it by name.
     */
    private void sendFile(File file, String type, long duration) {
        ArrayList<Part> parts = new ArrayList<>();
        parts.add(new FilePart("file", file));
        // The upload part is handed over through the singleton, replacing any parts set there
        // before.
        Singleton.getInstance(this).setTempPics(parts);
        // Voice ("6") sends only the file name; photos send "absolute path+name", e.g.
        // ".../cache/a_msg.jpg+a_msg.jpg".
        String body = type.equals("6") ? file.getName() : file.getAbsolutePath() + "+" + file.getName();
        NetworkOperationsService.startSendingMessage(this, currUser.getUserid(), partnerId, type, body, duration, 0, 0);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.SendMessageEvent event) {
        // Sticky, so a result posted while the screen was paused still arrives; it is removed so
        // it is handled only once.
        EventBus.getDefault().removeStickyEvent(event);
        Message msg = event.getMsg();
        // Result 0 with url "-1" is the failure case; a result of 0 with any other url falls
        // through to the last branch.
        if (event.getResult() == 0 && event.getUrl().equals("-1")) {
            Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
            // Restores the failed text only when the user has not started typing something new.
            if (mInput.getText().length() == 0)
                mInput.setText(msg.getMessage());
        } else if (event.getResult() == 6) {
            // "<file name>/<message id>"; the message the event carries may be another one.
            String[] sound = event.getUrl().split("/");
            // Built locally with the length of the last recording and the id parsed from the url;
            // a url without a "/" would throw here.
            Message voice = new Message(currUser.getUsername(), currUser.getUserid(), partnerId, sound[0], 6, null,
                    Integer.parseInt(sound[1]), 0, "", mSoundSeconds, 1, new Date(), true, 1);
            voice.setmSoundpath(new File(getCacheDir(), sound[0]).getAbsolutePath());
            addMessages(Collections.singletonList(voice));
        } else if (event.getResult() >= 0 && msg != null && partnerId.equals(msg.getReceiver())) {
            addMessages(Collections.singletonList(msg));
        }
    }

    private boolean voiceUnlimited() {
        IASingleton ia = IASingleton.getInstance(this);
        // Any one of the three purchases lifts the voice-message limit.
        return ia.isUnlimited_soundmsgs_inapp() || ia.isUnlimited_inapp() || ia.isPremium_plus_video_inapp();
    }

    private boolean flashUnlimited() {
        IASingleton ia = IASingleton.getInstance(this);
        return ia.isUnlimited_flashpics_inapp() || ia.isUnlimited_inapp() || ia.isPremium_plus_video_inapp();
    }

    /**
     * Takes one from the smallest pack that has some left; a pack used up is consumed, so it is
     * not restored at the next login.
     */
    private void spend(HashMap<String, Integer> counts, String kind) {
        // Walks the packs in Utilities.PACKS order and takes one unit from the first key that has
        // a positive count; if none has any, nothing changes.
        for (String[] pack : Utilities.PACKS) {
            Integer n = counts.get(pack[1]);
            if (n != null && n > 0) {
                counts.put(pack[1], n - 1);
                // n is the count before the decrement, so 1 means this pack has just run out, e.g.
                // a count of 1 becomes 0 and the purchase is consumed.
                if (n == 1) {
                    IASingleton ia = IASingleton.getInstance(this);
                    // Product id from the kind and the pack name, e.g. kind "voice" with pack name
                    // "p" gives "gr.fenlavel.lola.voice.p".
                    String product = "gr.fenlavel.lola." + kind + "." + pack[0];
                    // A purchase value of "0" means the pack was a gift, so the gift token is
                    // consumed instead of the purchase token.
                    boolean gift = ia.getPurchases(product).equals("0");
                    ia.consumeIA(gift, gift ? ia.getGifts(product) : ia.getPurchases(product), product);
                }
                return;
            }
        }
    }

    private void pickPhoto(boolean flash) {
        if (!partnerKnown())
            return;
        // A flash photo needs either an unlimited purchase or a remaining count above zero;
        // ordinary photos have no limit.
        if (flash && !flashUnlimited() && IASingleton.getInstance(this).getFlash_pics_inapp() == 0) {
            showUpgrade("Get more Flash Photos to send photos that self-destruct!");
            return;
        }
        // Stored before the dialog, because the choice must survive the camera, gallery and crop
        // activities until handleCrop.
        flashPick = flash;
        String[] items = new String[]{"Take from camera", "Select from gallery"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // Without the permission it is requested and the dialog closes; the user has
                    // to pick again after granting it.
                    if (!hasPermission(android.Manifest.permission.CAMERA))
                        return;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture goes to a time-stamped file on external storage, so each capture
                    // gets its own name.
                    mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "tmp_msg_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    try {
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Crop.pickImage(ConversationActivity.this);
                }
            }
        });
        builder.create().show();
    }

    private boolean hasPermission(String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, RC_PERMS);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled camera, gallery or crop leaves flashPick as it was; the next pick sets it
        // again.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == Crop.REQUEST_PICK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(result);
        } else if (requestCode == PICK_FROM_CAMERA) {
            // With EXTRA_OUTPUT set, the camera result carries no data, so the URI saved before
            // the launch is used.
            beginCrop(mImageCaptureUri);
        }
    }

    private void beginCrop(Uri source) {
        // Always the same cache file name, so each crop overwrites the previous one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    /**
     * Sends the crop at half size (decoded as the profile screens decode their previews), as a
     * JPEG named for the server.
     */
    private void handleCrop(Intent result) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // A source density of 2 with a target of 1 halves both sides while decoding, e.g. a
        // 1000x1000 crop becomes 500x500.
        bitmapOptions.inDensity = 2;
        bitmapOptions.inTargetDensity = 1;
        Bitmap photo = BitmapFactory.decodeFile(Crop.getOutput(result).getPath(), bitmapOptions);
        File file = new File(getCacheDir(), mUtilities.randomFileName(currUser.getUsername()) + "_msg.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // An undecodable crop gives a null bitmap, which counts as not written and goes down
            // the IOException path.
            boolean written = photo != null && photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            // Closed before the check, so the stream is also closed when the write failed.
            fos.close();
            if (!written)
                throw new IOException("unreadable photo");
        } catch (IOException e) {
            Log.e(TAG, "Cannot create file from the photo " + e);
            Toast.makeText(this, "Something went wrong with this photo.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The partner is checked again because the crop flow may have taken long; the JPEG is
        // already written either way.
        if (!partnerKnown())
            return;
        if (flashPick && !flashUnlimited())
            spend(IASingleton.getInstance(this).getFlash(), "sneaks");
        // Type "7" is a flash photo shown for FLASH_SECONDS; type "4" is an ordinary photo with no
        // duration.
        sendFile(file, flashPick ? "7" : "4", flashPick ? FLASH_SECONDS : 0);
    }

    /**
     * First tap records, second tap sends.
     */
    private void toggleRecording() {
        // A null recorder means the tap starts a recording; otherwise it stops and sends.
        if (mRecorder == null) {
            if (!partnerKnown())
                return;
            if (!voiceUnlimited() && IASingleton.getInstance(this).getSound_messages_inapp() == 0) {
                showUpgrade("Get more Voice Messages to say it like you mean it!");
                return;
            }
            if (!hasPermission(android.Manifest.permission.RECORD_AUDIO))
                return;
            mSoundFile = new File(getCacheDir(), mUtilities.randomFileName(currUser.getUsername()) + ".3gp");
            mRecorder = new MediaRecorder();
            try {
                // the recorder writes into it
                mSoundFile.createNewFile();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile(mSoundFile.getAbsolutePath());
                mRecorder.prepare();
                mRecorder.start();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Recording failed " + e);
                mRecorder.release();
                mRecorder = null;
                Toast.makeText(this, "Recording isn't possible right now.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Elapsed realtime is unaffected by clock changes, so the measured length stays right.
            mRecordStart = SystemClock.elapsedRealtime();
            mVoice.setImageResource(android.R.drawable.ic_media_pause);
            Toast.makeText(this, "Recording.. tap again to send", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // MediaRecorder.stop throws when nothing valid was captured, e.g. after a very
                // short tap; the file is still sent afterwards.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Nothing recorded " + e);
            }
            mRecorder.release();
            mRecorder = null;
            mVoice.setImageResource(android.R.drawable.ic_btn_speak_now);
            // Whole seconds, truncated: 4.9 s gives 4, and a tap under one second gives 0.
            mSoundSeconds = (SystemClock.elapsedRealtime() - mRecordStart) / 1000;
            if (!partnerKnown())
                return;
            // A count is used only when no unlimited purchase covers voice messages.
            if (!voiceUnlimited())
                spend(IASingleton.getInstance(this).getVoice(), "voice");
            sendFile(mSoundFile, "6", mSoundSeconds);
        }
    }

    /**
     * An unopened flash photo shows for its seconds, once; a photo shows full screen; a voice
     * message plays.
     */
    private void openMessage(final Message msg) {
        switch (msg.getType()) {
            case "snap":
                // Own flash photos and ones already opened do nothing on tap.
                if (isMine(msg) || msg.isSnapopened())
                    return;
                // Only a picture the adapter has already loaded can be shown; otherwise the user
                // is told to wait and the tap leaves the snap unopened.
                Bitmap snap = mAdapter.getIfLoaded(msg.getMessageId());
                if (snap == null) {
                    Toast.makeText(this, "Loading..", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Marked opened before the timer starts, so a second tap while it is showing is
                // ignored.
                msg.setSnapopened(true);
                showFull(snap);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFullLayout.setVisibility(View.GONE);
                        // Looked up again when the timer fires, because older pages may have been
                        // inserted meanwhile and shifted its position.
                        int position = mMessages.indexOf(msg);
                        if (position >= 0)
                            mAdapter.deleteSnap(position);
                        NetworkOperationsService.startUpdatingSnapSeen(ConversationActivity.this, String.valueOf(msg.getMessageId()));
                    }
                }, Math.max(msg.getDuration(), 1) * 1000);
                break;
            case "image":
                // Shows the picture only once its bitmap has been loaded.
                if (msg.getImageBt() != null)
                    showFull(msg.getImageBt());
                break;
            case "sound":
                // The previous player is released so only one voice message plays at a time.
                if (mPlayer != null)
                    mPlayer.release();
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(msg.getmSoundpath());
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException | RuntimeException e) {
                    // Also reached when the file is not there yet, e.g. before a received voice
                    // message has been downloaded.
                    Toast.makeText(this, "This voice message can't be played yet.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void showFull(Bitmap bitmap) {
        mFullImage.setImageBitmap(bitmap);
        mFullLayout.setVisibility(View.VISIBLE);
    }

    private void confirmDelete(final Message msg) {
        new AlertDialog.Builder(this)
                .setMessage("Delete this message?")
                .setPositiveButton("Delete message", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        boolean mine = isMine(msg);
                        // The two flags are opposites: one is true exactly when the current user
                        // sent the message, the other when they received it.
                        NetworkOperationsService.startDeletingSingleMessage(ConversationActivity.this,
                                msg.getMessageId(), currUser.getUserid(), !mine, mine);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.DeleteSingleMessageSuccess event) {
        // Removes the row only after the service reports success, and only the first match;
        // isShown keeps ids in the list unique.
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getMessageId() == event.messageID) {
                mMessages.remove(i);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    private void startVideoCall() {
        if (!partnerKnown())
            return;
        IASingleton ia = IASingleton.getInstance(this);
        // Calls need either the video package or the premium package that includes video.
        if (!ia.isVideo_inapp() && !ia.isPremium_plus_video_inapp()) {
            showUpgrade("Get the Video Call package to see " + partnerName + " live!");
        } else if (!mUtilities.isVideoAvailable(partner.getSdkVersion())) {
            Toast.makeText(this, "Video calls aren't available on " + partnerName + "'s phone.", Toast.LENGTH_LONG).show();
        } else {
            Intent call = new Intent(this, VideocallActivity.class);
            call.putExtra("called", partnerId);
            call.putExtra("calledUsername", partnerName);
            call.putExtra("caller", currUser.getUserid());
            // The partner's own picture is passed under "callerpicture".
            call.putExtra("callerpicture", partner.getPicture());
            startActivity(call);
        }
    }

    private void showUpgrade(String message) {
        // The dialog icon comes from the current user's mood table, key "positive_icon".
        mUtilities.showUpgrade(this, Singleton.getInstance(this).getCon().getHashmap(currUser.getMood()).get("positive_icon"), message);
    }
}
