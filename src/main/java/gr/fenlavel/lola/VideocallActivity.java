/*
 * Runs one side of a video call: it shows the other party's blurred picture while waiting, then
 * loads a call page into a WebView that carries the audio and video. The launching intent decides
 * the role. When opened from a notification, the user is answering, so the room id is read from
 * the intent and the page loads at once. Otherwise the user is calling and waits for a room id to
 * arrive through an EventBus event. Both roles ask NetworkOperationsService to notify the contact.
 * Live-call events hide the waiting views and show the WebView, and the mute and camera buttons
 * drive the page through JavaScript, with each button's tag holding its current state.
 */
package gr.fenlavel.lola;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import gr.fenlavel.lola.Utils.Constants;

public class VideocallActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private CircleButton hangupBtn,muteBtn,closeCamBtn;
    private NotificationManagerCompat notificationManager;
    private Lolas currUser;
    private Utilities mUtilities;
    private WebView videoWebView;
    private String roomID;
    /**
     * Blur postprocessor for the contact picture, created in onCreate before the image request
     * that uses it is built.
     */
    private Postprocessor processor = null;
    private String contactName,contactID,contactPicture, currUserID;
    private Lolas calledUser;
    /**
     * True when this activity answers an incoming call; it decides which intent extras name the
     * contact and which name this user, and whether a later room id event loads the page.
     */
    private boolean fromNotifications = false;
    private FrameLayout frLayout;
    private LinearLayout waitingForUser;
    private TextView userWaiting;
    private Intent intent;
    private SimpleDraweeView draweeView;


    /**
     * Tag values for the two toggle buttons; the toggle methods compare tags against these, so
     * onCreate must set the initial tags before the first click.
     */
    private static final String MUTED= "muted", UNMUTED = "unmuted", PAUSED = "paused",
            UNPAUSED = "unpaused";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before setContentView inflates the SimpleDraweeView in the
        // layout.
        Fresco.initialize(this);

        setContentView(R.layout.activity_videocall);
        processor = new BlurPostprocessor(this, 25);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        LinearLayout changeMainScreen = (LinearLayout) findViewById(R.id.change_main_screen_ll);
        changeMainScreen.setVisibility(View.GONE);

        hangupBtn = (CircleButton) findViewById(R.id.hangup);
        muteBtn = (CircleButton) findViewById(R.id.mute);
        closeCamBtn = (CircleButton)findViewById(R.id.camera);
        mUtilities = new Utilities(this);
        videoWebView = (WebView)findViewById(R.id.user_webview);
        frLayout = (FrameLayout)findViewById(R.id.video_fl);
        waitingForUser = (LinearLayout)findViewById(R.id.waiting_accept_video_ll);
        userWaiting = (TextView)findViewById(R.id.video_waiting_tv);
        muteBtn.setTag(UNMUTED);
        closeCamBtn.setTag(UNPAUSED);


        notificationManager = NotificationManagerCompat.from(this);

        intent = getIntent();



        if (intent != null) {
            contactPicture = intent.getStringExtra("callerpicture");

            Log.e("VideoCallTest", "user picture is " + contactPicture);

            // The picture name from the intent is appended to the media base URL that Constants
            // returns.
            Uri uri = Uri.parse(Constants.media("http://images.example/") + contactPicture);

            draweeView = (SimpleDraweeView) findViewById(R.id.my_image_view);
            draweeView.setImageURI(uri);

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setPostprocessor(processor)
                    .build();

            // Replaces the plain URI with a request that runs the blur postprocessor; passing the
            // old controller lets the view reuse it instead of building everything anew.
            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(draweeView.getController())
                            .build();
            draweeView.setController(controller);

            // getBooleanExtra already defaults to false, so this check only skips the read when
            // the extra is absent.
            if (intent.hasExtra("call_from_notifications")) {
                fromNotifications = getIntent().getBooleanExtra("call_from_notifications", false);
            }
            if (fromNotifications) {
                Log.e("VideoCallTest", "Activity began from notification");
                // On the answering side the extras are named from the caller's point of view, so
                // "caller" is the contact and "called" is this user.
                contactName = intent.getStringExtra("callerUsername");
                contactID = intent.getStringExtra("caller");
                currUserID = intent.getStringExtra("called");
                waitingForUser.setVisibility(View.VISIBLE);
                userWaiting.setText("Connecting to " + contactName + "...");
                roomID = getIntent().getStringExtra("roomId");
                // The notification id is the caller's id parsed as an int; a missing or
                // non-numeric extra makes Integer.parseInt throw NumberFormatException here.
                notificationManager.cancel(Integer.parseInt(contactID));
               // The room id is already known, so the page loads now; because roomID is set,
               // onResume will also call initializeWebRTCView when the activity first resumes.
               initializeWebRTCView();

            } else {
                Log.e("VideoCallTest", "Activity didn't begin from notification");
                // Calling side: the roles are reversed, and roomID stays null until a
                // NotifyForCallWithRoomIdEvent supplies it.
                contactName = intent.getStringExtra("calledUsername");
                contactID = intent.getStringExtra("called");
                currUserID = intent.getStringExtra("caller");
                waitingForUser.setVisibility(View.VISIBLE);
                userWaiting.setText("Waiting for " + contactName + " to respond...");

            }
            Log.e("VideoCallTest", "contact who made the call --> " + contactName
                    + " user who should receive the call " + currUserID);
            // Sent on both paths with the contact's id.
            NetworkOperationsService.startActionNotifyForCall(this, contactID);
        }


        currUser = Singleton.getInstance(this).getCurrLola();



        // Falls back to the stored current user only when the intent gave no id for this user, or
        // there was no intent.
        if (currUserID == null) {
            if (currUser != null) {
                currUserID = currUser.getUserid();
            }
        }

        // ====== Click events ========

        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending the activity leads to onDestroy, which destroys the WebView.
                finish();
            }
        });



        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndToggleMic();
            }
        });


        closeCamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndToggleVideo();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so events posted while paused are not delivered to this
        // activity.
        EventBus.getDefault().register(this);

        videoWebView = (WebView)findViewById(R.id.user_webview);

        // Once a room id is known, the call page is reloaded on every resume, for example after
        // returning from the background.
        if (roomID != null) {
            initializeWebRTCView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources; it must not be used after this.
        videoWebView.destroy();
    }

    /**
     * Both live-call events are delivered on the main thread because the handler changes view
     * visibility.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.NotifyForLiveCallNotificationEvent event) {
        Bundle data = event.getData();
        notifyForLiveCall(data);

    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.NotifyForLiveCallEvent event) {

        Log.e("VideoCallTest", "activity was running..!");
        if (event.isNotified() == true) {
            Log.e("VideoCallTest", "event received " + event.getData());
        }
        notifyForLiveCall(event.getData());
    }

    /**
     * Stores the room id; only the calling side loads the page here, because the answering side
     * loaded it from the intent in onCreate.
     */
    @Subscribe
    public void onEvent(EventsProvider.NotifyForCallWithRoomIdEvent event) {
        roomID = event.getRoomID();
        if (!fromNotifications) {
            initializeWebRTCView();
        }
    }

        /**
         * Runs when the call goes live: it swaps the blurred picture for the WebView and hides the
         * waiting text. The bundle must hold "forUserId" and "callerId"; a missing key makes
         * toString throw NullPointerException.
         */
        private void notifyForLiveCall(Bundle data) {

        Log.d("VideoCallTest LiveCallNot", "processing to connect people to the room");

        draweeView.setVisibility(View.GONE);
        videoWebView.setVisibility(View.VISIBLE);

        if (waitingForUser.getVisibility() == View.VISIBLE) {
            Log.d("VideoCallTest", "hiding view text");
            waitingForUser.setVisibility(View.GONE);
        }


        String forUserId = data.get("forUserId").toString();
        Log.e(getClass().getSimpleName(), "For user id:" + forUserId);
        Log.e(getClass().getSimpleName(), "Other user id:" + contactID);


        // Matches only when this user placed the call to this contact; the notification whose id
        // is the caller id is then cancelled, e.g. callerId "42" cancels notification 42.
        if (forUserId.equals(contactID)
                && data.get("callerId").toString().equals(currUserID)) {

            Log.d("VideoCallTest LiveCallNot", "current user made the call, so the notification is canceled");
            notificationManager.cancel(Integer.parseInt(data.get("callerId").toString()));

        }
        Log.d("VideoCallTest checkCurrentActivity", "boolean is " + fromNotifications);
    }

    private void initializeWebRTCView() {

        // The answering side receives no live-call event before loading, so the waiting views are
        // swapped for the WebView here.
        if (fromNotifications){
            waitingForUser.setVisibility(View.INVISIBLE);
            draweeView.setVisibility(View.GONE);
            videoWebView.setVisibility(View.VISIBLE);
        }

        Log.e("VideoCallTest", "initializing webrtc view..");
        Log.e("VideoCallTest", "..with room id " + roomID);
        // Loaded lazily in case onCreate found no stored user.
        if (currUser == null) {
            currUser = Singleton.getInstance(this).getCurrLola();
        }
        setUpWebViewDefaults(videoWebView);
        // The room id is URI-encoded so characters such as '&' or spaces cannot break the query
        // string.
        final String callUrl = Constants.media("http://livestream.example:3000/") + "livestream?roomID=" + Uri.encode(roomID);
        videoWebView.loadUrl(callUrl);
        Log.e("VideoCallTest", "url for video call is " + callUrl);
        // Parsed once so each permission request can be checked against the call page's origin.
        final Uri callUri = Uri.parse(callUrl);
        videoWebView.setWebChromeClient(new WebChromeClient() {
            // Grant camera and microphone to the call page only
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Requests from any page whose scheme, host or port differs from the call URL are
                // denied outright.
                if (!isCallOrigin(request.getOrigin(), callUri)) {
                    request.deny();
                    return;
                }
                // Only video and audio capture are passed on; other requested resources are
                // dropped, and if none remain the whole request is denied.
                List<String> granted = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        granted.add(resource);
                    }
                }
                if (granted.isEmpty()) {
                    request.deny();
                } else {
                    request.grant(granted.toArray(new String[granted.size()]));
                }
            }
        });

        // Returning true for ACTION_MOVE consumes drag gestures so the page cannot be scrolled,
        // while taps and other actions still reach the WebView.
        videoWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });


    }

    private static boolean isCallOrigin(Uri origin, Uri callUri) {
        return origin != null
                && callUri.getScheme() != null && callUri.getScheme().equalsIgnoreCase(origin.getScheme())
                && callUri.getHost() != null && callUri.getHost().equalsIgnoreCase(origin.getHost())
                && callUri.getPort() == origin.getPort();
    }

    /**
     * Applied each time the call page is loaded, before loadUrl's content runs.
     */
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Disable the built-in zoom controls
        settings.setBuiltInZoomControls(false);

        // Allow local storage
        settings.setDomStorageEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // Remote WebView debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted for the call WebView.
        cookieManager.setAcceptThirdPartyCookies(videoWebView, true);

    }

    /**
     * The button tag is the only mute state kept on the Android side; the script assumes the
     * loaded page defines a global webrtc object, and the null callback discards any result.
     */
    private void checkAndToggleMic() {
        Log.e("buttons", "mic is " + muteBtn.getTag().toString());

        if (muteBtn.getTag().equals(UNMUTED)) {

        // ==================== muting microphone ==================== //
            muteBtn.setTag(MUTED);
            videoWebView.evaluateJavascript("webrtc.mute();",null);
            muteBtn.setImageDrawable(getDrawable(R.drawable.microphone_small));
            Log.e("buttons", "mic is muted now");
        } else {
        // ================= unmuting microphone ==================== //
            muteBtn.setTag(UNMUTED);
            videoWebView.evaluateJavascript("webrtc.unmute();",null);
            muteBtn.setImageDrawable(getDrawable(R.drawable.microphone_off_small));
            Log.e("buttons", "mic is unmuted now");
        }
    }

    /**
     * Same pattern as the microphone toggle: the tag flips on each click and the page's webrtc
     * object is asked to pause or resume video.
     */
    private void checkAndToggleVideo() {

        Log.e("buttons", "cam is " + closeCamBtn.getTag().toString());

        if (closeCamBtn.getTag().equals(UNPAUSED)) {

        // ==================== pausing camera ===================== //
            closeCamBtn.setImageDrawable(getDrawable(R.drawable.video_small));
            videoWebView.evaluateJavascript("webrtc.pauseVideo();",null);
            closeCamBtn.setTag(PAUSED);
            Log.e("buttons", "cam is paused now");
        } else {

        // ===================== unpausing camera ================= //
            closeCamBtn.setImageDrawable(getDrawable(R.drawable.video_off_small));
            videoWebView.evaluateJavascript("webrtc.resumeVideo();",null);
            closeCamBtn.setTag(UNPAUSED);
            Log.e("buttons", "cam is unpaused now");
        }
    }
}
