/*
 * Binds a list of chat messages to rows of a two-type ListView, one layout for messages the
 * current user sent and one for messages received. getView resets every optional section of a
 * recycled row, then the switch on the message type turns on and fills only the sections that type
 * uses. Snap pictures go into a per-adapter bitmap cache keyed by message id, and only one snap
 * downloads at a time. Location rows host a lite-mode map fragment in a child frame of the row.
 * When binding reaches the third row, or the second-to-last row, the adapter posts an EventBus
 * event so the screen can load more messages.
 */
package gr.fenlavel.lola.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import gr.fenlavel.lola.Utils.Constants;

/**
 * Rows come from mConversation: getCount, getItemId and getItemViewType all read that list, and
 * the ArrayAdapter's own item storage stays empty.
 */
public class ConversationAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<Message> mConversation;
    private ProgressDialog mProgressDialog;
    private ImageLoader mImageLoader;
    private Utilities mUtilities;
    private Lolas currUser;
    private String mSenderUrl;
    private GoogleMap gMap;
    private Activity mActivity;
    private Dialog dialog;
    /**
     * resetViewBeforeLoading clears a recycled ImageView before a new load starts, so a row never
     * briefly shows the previous message's picture; the loading drawable fills the gap.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .showImageOnLoading(R.drawable.loading)
            .resetViewBeforeLoading(true)
            .build();
    private HashMap<String, Integer> moodHashmap;
    /**
     * Snap bitmaps keyed by message id, filled by the snap listener in getView and read back
     * through getIfLoaded.
     */
    private HashMap<Integer, Bitmap> loadedImages;
    /**
     * Holds the row positions, as strings, of snaps being downloaded; an empty list is what lets a
     * new snap download start.
     */
    private ArrayList<String> whoIsLoading;
    /**
     * Reassigned on every getView call, so it holds the holder of the row bound most recently.
     */
    private ViewHolder vh;
    private MapView mLiteMap;
    private Typeface font;
    private static int myGeneratedFrameLayoutId = 10101010;

    public ConversationAdapter(Context context, Activity activity, ArrayList<Message> conversation, String senderImageUrl) {
        // Layout resource 0 and no items, because getView inflates its own layouts and the item
        // list lives in mConversation.
        super(context, 0);
        this.mContext = context;
        this.mActivity = activity;
        Log.e("FUCKINGMESSAGES", "adapter initiated");
        this.mSenderUrl = senderImageUrl;
        Log.d("dbgCon", "in");
        this.mUtilities = new Utilities(mContext);
        this.font = mUtilities.getFont(mContext, 1);
        this.mConversation = conversation;
        loadedImages = new HashMap<Integer, Bitmap>();
        whoIsLoading = new ArrayList<String>();
        // The current user drives row type, bubble colour and the invitation reply buttons; the
        // mood map comes from that user's mood.
        currUser = Singleton.getInstance(mContext).getCurrLola();
        this.moodHashmap = Singleton.getInstance(mContext).getCon().getHashmap(currUser.getMood());
        this.mLayoutInflater = LayoutInflater.from(context);
        // Builds the loader config: a 50 * 1024 * 1024 = 52,428,800 byte disk cache with MD5 file
        // names, and LIFO order so the rows requested last, usually the ones just scrolled into
        // view, load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .imageDownloader(new AuthImageDownloader(context, 10000, 10000)).build();
        mImageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this config takes effect only if nothing
        // initialised the loader earlier; a later adapter reuses the first config.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(config);
        }
        // A spinner-style dialog bound to the activity, set up here for later use.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A new holder is made on each call; for a recycled row it is replaced by the holder
        // stored in the row's tag.
        vh = new ViewHolder();
        final Message mess = mConversation.get(position);
        // Each unseen message lowers the shared new-message count once, the first time it is
        // bound; marking it seen stops later rebinds from lowering it again.
        if (!mess.isSeen()) {
            mess.setSeen(true);
            Singleton.getInstance(mContext).setNewMessages(Singleton.getInstance(mContext).getNewMessages() - 1);
        }

        // The two layouts match getViewTypeCount returning 2, so the list only hands back a
        // recycled view of the same type as this position.
        if (getItemViewType(position) == 1) {

            if (v == null) {

                // Inflated with no parent, so the row's root layout params are not taken from the
                // ListView.
                v = mLayoutInflater.inflate(R.layout.conversation_list_row_send, null);

                // Associate the ViewHolder with the View for FAST ACCESS
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }
        } else {

            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.conversation_row_received, null);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }
        }

        // Binding doubles as the paging trigger: position 2 asks for older items, and count minus
        // 2 asks for newer ones. With a four-row list, position 2 fires both events.
        if (reachedTopOfList(position)) {
            loadMoreData(0);
        }
        if (reachedEndOfList(position)) {

            loadMoreData(1);

        }


        // All child views are looked up again on every bind, whether the row is new or recycled.
        vh.mMessage = (TextView) v.findViewById(R.id.conversation_message_text);
        vh.mMsgTime = (TextView) v.findViewById(R.id.msg_time);
        vh.mMsgStateText = (TextView) v.findViewById(R.id.conversation_sent);
        vh.mImageMessage = (ImageView) v.findViewById(R.id.conversation_bubble_image);
        vh.mMsgStateImage = (ImageView) v.findViewById(R.id.conversation_check);
        vh.senderImage = (SimpleDraweeView) v.findViewById(R.id.bubble_messages_pic);
        vh.mMainLayout = (RelativeLayout) v.findViewById(R.id.conversation_bubble_main_layout);
        vh.mBubbleLayout = (LinearLayout) v.findViewById(R.id.conversation_bubble_layout);
        vh.mSoundLayout = (FrameLayout) v.findViewById(R.id.sound_layout);
        vh.mReplyLayout = (FrameLayout) v.findViewById(R.id.reply_layout);
        vh.mReplyInvitation = (ImageView) v.findViewById(R.id.replyied_image);
        vh.mBeforeReply = (LinearLayout) v.findViewById(R.id.before_reply_layout);
        vh.mInviteLayout = (LinearLayout) v.findViewById(R.id.invitation_layout);
        vh.mLocationLayout = (LinearLayout) v.findViewById(R.id.location_layout);
        vh.mMessageState = (LinearLayout) v.findViewById(R.id.conversation_message_state);
        vh.mInvText = (TextView) v.findViewById(R.id.inv_text);
        vh.dateofinv = (TextView) v.findViewById(R.id.timeofinv);
        vh.placeofinv = (TextView) v.findViewById(R.id.placeofinv);
        vh.purposeofinv = (TextView) v.findViewById(R.id.purposeofiv);
        vh.acceptInvButton = (ImageView) v.findViewById(R.id.accept_button);
        vh.rejectInvButton = (ImageView) v.findViewById(R.id.reject_button);
        vh.mArrow = (ImageView) v.findViewById(R.id.conversation_arrow_image);
        vh.mSnapLayout = (FrameLayout) v.findViewById(R.id.conversation_snap_layout);
        vh.mOpenSnap = (ImageView) v.findViewById(R.id.sneak_peak_open_image);
        vh.mImage = (ImageView) v.findViewById(R.id.snap_image);
        vh.mWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        vh.mProgressbar = (ProgressBar) v.findViewById(R.id.msg_progressbar);
        final ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);


        // Only received rows show the sender's avatar, built from the media base returned by
        // Constants.media followed by the sender image path given to the constructor.
        if (getItemViewType(position) == 0) {
            Log.e("Genius", "link from adapter is " + mSenderUrl);
            vh.senderImage.setImageURI(Uri.parse(Constants.media("http://media-cdn.example/") + mSenderUrl));

        }


        Log.d("dbgadapter", "this is message type  " + mess.getType() + " with position " + position + " message id " + mess.getMessageId());
        vh.mMsgTime.setText(mess.getTime());
        // Recycled rows keep whatever the previous message showed, so every optional section is
        // hidden first and the arrow and bubble restored before the switch shows what this type
        // needs.
        vh.mMessage.setVisibility(View.GONE);

        vh.mSoundLayout.setVisibility(View.GONE);

        vh.mInviteLayout.setVisibility(View.GONE);

        vh.mReplyLayout.setVisibility(View.GONE);

        vh.mBeforeReply.setVisibility(View.GONE);

        vh.mImageMessage.setVisibility(View.GONE);

        vh.mReplyInvitation.setVisibility(View.GONE);


        vh.mSnapLayout.setVisibility(View.GONE);
        vh.mArrow.setVisibility(View.VISIBLE);
        vh.mBubbleLayout.setVisibility(View.VISIBLE);
        vh.mSnap = null;

        // Bubble style compares sender id with the user id, while the row layout is chosen by
        // comparing names in getItemViewType.
        if (mess.getSenderID().equals(currUser.getUserid())) {
            vh.mBubbleLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_message_send));
        } else {
            vh.mBubbleLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_message_received));
            vh.senderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("newActivity"));
                }
            });
        }

        // A type not matched by any case keeps the reset state: just the time, arrow and bubble.
        switch (mess.getType()) {

            case "text":


                // Only sent rows show delivery state: sent hides the spinner and label, retry
                // shows the " retry" label, and anything else shows the spinner with " sending..".
                if (getItemViewType(position) == 1) {
                    vh.mMessageState.setVisibility(View.VISIBLE);
                    if (mess.ismSent()) {
                        vh.mMessageState.setVisibility(View.VISIBLE);
                        vh.mProgressbar.setVisibility(View.GONE);
                        vh.mMsgStateText.setVisibility(View.GONE);

                    } else if (mess.isRetry()) {
                        vh.mMessageState.setVisibility(View.VISIBLE);
                        vh.mMsgStateText.setVisibility(View.VISIBLE);
                        vh.mProgressbar.setVisibility(View.GONE);
                        vh.mMsgStateText.setText(" retry");
                    } else {
                        vh.mMessageState.setVisibility(View.VISIBLE);

                        vh.mProgressbar.setVisibility(View.VISIBLE);

                        vh.mMsgStateText.setText(" sending..");
                    }
                }
                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.GONE);
                vh.mMessage.setVisibility(View.VISIBLE);
                vh.mMessage.setTypeface(font);
                vh.mMessage.setText(mess.getMessage());


                break;
            case "image":
                vh.mMessageState.setVisibility(View.GONE);
                vh.mLocationLayout.setVisibility(View.GONE);

                vh.mImageMessage.setMinimumHeight(170);
                vh.mImageMessage.setMinimumWidth(170);
                // The bitmap is stored on the message when a load completes, so later binds of the
                // same message skip the loader and set the bitmap directly.
                if (mess.getImageBt() == null) {
                    mImageLoader.displayImage(Constants.media("http://media-cdn.example/") + mess.getUrl(), vh.mImageMessage, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                            mess.setImageBt(loadedImage);
                        }
                    });
                } else {
                    vh.mImageMessage.setImageBitmap(mess.getImageBt());
                }
                vh.mImageMessage.setVisibility(View.VISIBLE);
                break;
            // Snaps draw with no bubble colour and no arrow, just the snap frame.
            case "snap":

                vh.mMessageState.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.GONE);

                vh.mSnapLayout.setVisibility(View.VISIBLE);
                vh.mBubbleLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                vh.mArrow.setVisibility(View.GONE);

                // The sender of a snap never gets the open icon.
                if (mess.getSenderID().equals(currUser.getUserid())) {
                    vh.mOpenSnap.setVisibility(View.GONE);
                }

                // Only one snap is fetched at a time
                if (whoIsLoading.isEmpty()) {
                    // Downloads only if this message's bitmap is not cached yet; a cached one
                    // makes the row show the open icon.
                    if (!loadedImages.containsKey(mess.getMessageId())) {
                        Log.d("dbgLoad", "will load " + Constants.media("http://media-cdn.example/") + mess.getUrl());
                        // loadImage gives no target view; the bitmap goes to loadedImages and the
                        // row redraws through notifyDataSetChanged.
                        mImageLoader.loadImage(Constants.media("http://media-cdn.example/") + mess.getUrl(), options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                Log.d("dbgLoad", "Loading started " + position);
                                vh.mOpenSnap.setVisibility(View.GONE);
                                // Marking the position busy blocks other snap downloads until this
                                // one ends.
                                whoIsLoading.add(String.valueOf(position));
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                Log.d("dbgLoad", "Loading failed " + failReason.getType() + " " + position);
                                // whoIsLoading holds strings, so remove here matches by value, not
                                // by index; for row 5 it removes the entry "5".
                                whoIsLoading.remove(String.valueOf(position));
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Log.d("dbgLoad", "Loading completed " + position);
                                if (whoIsLoading.contains(String.valueOf(position))) {
                                    whoIsLoading.remove(String.valueOf(position));
                                }
                                // Caching the bitmap then calling notifyDataSetChanged rebinds the
                                // rows; this message then takes the cached branch, and the emptied
                                // busy list lets the next snap start.
                                loadedImages.put(mess.getMessageId(), loadedImage);
                                notifyDataSetChanged();


                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                Log.d("dbgLoad", "Loading canceled " + position);
                                whoIsLoading.remove(String.valueOf(position));
                            }
                        });
                    } else {
                        // Cached snap: the open icon appears and the progress wheel stops.
                        vh.mOpenSnap.setVisibility(View.VISIBLE);
                        vh.mWheel.stopSpinning();
                    }
                }


                break;
            // Sound rows only reveal the sound layout; nothing in this adapter fills it.
            case "sound":
                vh.mMessageState.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.GONE);

                vh.mMessage.setVisibility(View.GONE);

                vh.mSoundLayout.setVisibility(View.VISIBLE);
                Log.d("dbgVisib", " visibility is  " + vh.mSoundLayout.getVisibility() + vh.mSoundLayout.getVisibility() +
                        vh.mMessage.getVisibility() + vh.mInviteLayout.getVisibility() + vh.mReplyLayout.getVisibility() + vh.mReplyInvitation.getVisibility() +
                        vh.mBeforeReply.getVisibility() + vh.mImageMessage.getVisibility());


                break;
            case "invitation":

                vh.mMessageState.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.GONE);

                Log.e("sof", "in invitation with sender " + mess.getSender() + " and body " + mess.getMessage());

                vh.mInviteLayout.setVisibility(View.VISIBLE);

                // The accept and reject controls appear only to the receiver of an invitation.
                if (!mess.getSenderID().equals(currUser.getUserid())) {
                    vh.mBeforeReply.setVisibility(View.VISIBLE);
                }

                // Invitation body is "date+place+purpose"
                if (mess.getMessage().contains("+")) {
                    // The plus sign is a regex quantifier, so it is escaped. For "Fri
                    // 9pm+Park+Coffee" the parts are date "Fri 9pm", place "Park" and purpose
                    // "Coffee"; with only two parts just the date is set.
                    String[] invSpl = mess.getMessage().split("\\+");

                    if (invSpl.length > 2) {

                        vh.dateofinv.setText(invSpl[0]);
                        vh.placeofinv.setText(invSpl[1]);
                        vh.purposeofinv.setText(invSpl[2]);
                    } else {
                        vh.dateofinv.setText(invSpl[0]);
                    }


                }


                // A reply id of 0 means the invitation is unanswered, so the buttons get click
                // handlers; otherwise the reply controls stay hidden.
                if (mess.getmReplyId() == 0) {
                    Log.e("Sof", "the message replyid was 0 and possiton is " + position);

                    vh.acceptInvButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("SOF", "accepted the invitation");
                            vh.mBeforeReply.setVisibility(View.GONE);
                            notifyDataSetChanged();


                            // Sends message type "2" with body "accepted", carrying the
                            // invitation's message id so the reply refers to it.
                            NetworkOperationsService.startSendingMessage(mContext, currUser.getUserid(), mess.getSenderID(), "2", "accepted", 0L, 0, mess.getMessageId());

                            // Setting the reply id to 1 makes the next bind of this row take the
                            // answered branch and hide the buttons.
                            mess.setmReplyId(1);
                        }

                    });

                    vh.rejectInvButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("SOF", "rejected the invitation");
                            vh.mBeforeReply.setVisibility(View.GONE);
                            notifyDataSetChanged();


                            NetworkOperationsService.startSendingMessage(mContext, mess.getReceiver(), mess.getSenderID(), "2", "rejected", 0L, 0, mess.getMessageId());

                            mess.setmReplyId(1);
                        }

                    });
                } else {
                    vh.mBeforeReply.setVisibility(View.GONE);

                }
                break;
            // Reply rows drop the bubble and arrow and show only a picture of the answer.
            case "invitationreply":
                vh.mMessageState.setVisibility(View.GONE);

                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.GONE);

                vh.mReplyLayout.setVisibility(View.VISIBLE);

                vh.mReplyInvitation.setVisibility(View.VISIBLE);


                vh.mBubbleLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                vh.mArrow.setVisibility(View.GONE);
                // One of four pictures: sent or received, crossed with accepted or not; any reply
                // other than "accepted" gets the rejected picture.
                if (mess.getSenderID().equals(currUser.getUserid())) {

                    if (mess.getmInvReply().equals("accepted")) {
                        vh.mReplyInvitation.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.invitation_accepted));
                    } else {
                        vh.mReplyInvitation.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.invitation_rejected));

                    }
                } else {

                    if (mess.getmInvReply().equals("accepted")) {
                        vh.mReplyInvitation.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.invitation_accepted_received));
                    } else {
                        vh.mReplyInvitation.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.invitation_rejected_received));

                    }
                }


                break;

            case "location":
                vh.mMessageState.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);

                vh.mLocationLayout.setVisibility(View.VISIBLE);

                // Message body is "latitude,longitude"
                String[] coords = mess.getMessage().split(",");
                // parseCoordinate returns null for a missing part or a bad number. "37.98,23.72"
                // gives 37.98 and 23.72; "37.98" gives a null longitude.
                Double lat = parseCoordinate(coords, 0);
                Double lng = parseCoordinate(coords, 1);
                // Without both coordinates the row keeps its location layout but no map is added.
                if (lat == null || lng == null) {
                    Log.w("dbgLocation", "unreadable location for message " + mess.getMessageId());
                    break;
                }

                final FrameLayout view = (FrameLayout) v.findViewById(R.id.map_item);
                // A rebound row keeps its own frame, with an id of its own, and drops the map it
                // showed before
                if (view.getTag() != null) {
                    // The MapFragment stored in the tag on the last bind is removed before a new
                    // one is added.
                    mActivity.getFragmentManager().beginTransaction().remove((MapFragment) view.getTag()).commit();
                }
                // The child frame from an earlier bind is reused when present; otherwise a new one
                // is made.
                final FrameLayout frame = view.getChildCount() > 0 ? (FrameLayout) view.getChildAt(0) : new FrameLayout(mContext);
                // A fragment transaction places the fragment by container id, so the frame needs
                // an id; generateViewId gives one not used by other generated views.
                if (frame.getId() == View.NO_ID) {
                    frame.setId(View.generateViewId());
                }
                // 150 dp becomes pixels by screen density, for example 300 px on a density of 2.0.
                float dpHeigh = 150;
                int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeigh, mContext.getResources().getDisplayMetrics());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pxHeight);

                frame.setLayoutParams(params);
                if (frame.getParent() == null) {
                    view.addView(frame);
                }

                // Within this case, options means these map options, hiding the image display
                // options field.
                GoogleMapOptions options = new GoogleMapOptions();
                options.liteMode(true);
                MapFragment mapFrag = MapFragment.newInstance(options);
                // onCreate is called directly on the fragment before it is attached, and the
                // callback carries the parsed coordinates.
                mapFrag.onCreate(null);
                mapFrag.getMapAsync(new MyMapCallback(lat, lng));

                mActivity.getFragmentManager().beginTransaction().add(
                        frame.getId(), mapFrag).commit();
                // Storing the fragment in the tag lets the next rebind of this row remove it.
                view.setTag(mapFrag);


                break;
        }



        return v;
    }

    /**
     * Returns the coordinate at index, or null when the array is null, too short, or the part is
     * not a number.
     */
    private Double parseCoordinate(String[] parts, int index) {
        if (parts == null || index >= parts.length) {
            return null;
        }
        try {
            return Double.parseDouble(parts[index]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True only at position 2, two rows below the top.
     */
    private boolean reachedTopOfList(int position) {
        return position == 2;

    }

    /**
     * True at the second-to-last position; for 20 messages that is position 18.
     */
    private boolean reachedEndOfList(int position) {

        return getCount() - 2 == position;
    }

    /**
     * 0 posts "firstItem"; any other value posts "lastItem".
     */
    private void loadMoreData(int top) {
        if (top == 0) {
            EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("firstItem"));

        } else {

            EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("lastItem"));

        }
    }

    /**
     * Row views found in getView; a holder is stored in the row's tag when the row is inflated.
     */
    static class ViewHolder {
        TextView mMsgStateText;
        TextView mMessage;
        TextView mMsgTime;
        TextView mInvText;
        TextView placeofinv;
        ImageView acceptInvButton;
        ImageView mArrow;
        ImageView mImageMessage;
        ImageView rejectInvButton;
        ImageView mUserImage;
        ImageView mReplyInvitation;
        ImageView mImage;
        SimpleDraweeView senderImage;
        TextView dateofinv;
        TextView purposeofinv;
        LinearLayout mBubbleLayout;
        LinearLayout mBeforeReply;
        LinearLayout mInviteLayout;
        LinearLayout mMessageState;
        FrameLayout mReplyLayout;
        FrameLayout mSoundLayout;
        RelativeLayout mMainLayout;
        ProgressWheel mWheel;
        LinearLayout mLocationLayout;
        FrameLayout mSnapLayout;
        ImageView mMsgStateImage;
        Bitmap mSnap;
        ImageView mOpenSnap;
        ProgressBar mProgressbar;
    }

    /**
     * Keeps the parsed coordinates until the map is ready, then drops a marker there and moves the
     * camera onto it.
     */
    public class MyMapCallback implements OnMapReadyCallback {

        Double lat;
        Double lng;

        MyMapCallback(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            LatLng latLng = new LatLng(lat, lng);


            googleMap.addMarker(new MarkerOptions().position(latLng));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to the shared location
                    .zoom(9)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                    .build();                   // Creates a CameraPosition from the builder
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


        }
    }

    /**
     * Removes by index from the same list object the constructor received, so the caller's list
     * shrinks too, then redraws.
     */
    public void deleteSnap(int i) {

        Log.d("dbgRemove", "removing position" + i);
        mConversation.remove(i);
        notifyDataSetChanged();
    }

    /**
     * Message ids serve as row ids; with hasStableIds returning true, the list treats an id as
     * that row's identity across data changes.
     */
    @Override
    public long getItemId(int position) {
        return mConversation.get(position).getMessageId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    // 1 for messages sent by the current user, 0 for received ones
    @Override
    public int getItemViewType(int position) {
        // Compares the user's name with the message's sender name; equal names give type 1.
        return (currUser.getUsername().equals(mConversation.get(position).getSender()) ? 1 : 0);
    }

    @Override
    public int getCount() {
        // Reads the live size of mConversation, so changes to that list show after
        // notifyDataSetChanged.
        return mConversation.size();
    }

    /**
     * Returns a snap bitmap cached by getView, or null if that message's snap has not finished
     * loading.
     */
    public Bitmap getIfLoaded(int messageId) {
        return (loadedImages.containsKey(messageId)) ? loadedImages.get(messageId) : null;

    }
}
