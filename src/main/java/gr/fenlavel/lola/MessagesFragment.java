/*
 * Shows the current user's conversations in a pull-to-refresh ListView; a long press on a row
 * offers deleting the whole conversation with that sender. The list comes from the app-wide
 * Singleton cache when one exists. Otherwise, and on refresh or on return from a pause, the
 * fragment starts NetworkOperationsService requests and receives their results as EventBus events.
 * Registration follows onResume and onPause, and the sticky FindMessagesFlat event carries a
 * result that is posted while the fragment is paused. The user profile is saved to the
 * instance-state bundle and rebuilt from it in onCreate if no current user is found.
 */
package gr.fenlavel.lola;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.fenlavel.lola.Adapters.ListMessagesAdapter;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.UsersTexted;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Labels for the long-press menu. Each item's ID is its index in this array, and
     * onContextItemSelected uses that ID to get the label back.
     */
    private String[] menuItems={"Delete message","Cancel"};
    /**
     * The list behind the adapter, indexed by row position in the context-menu handlers; it is
     * replaced whole whenever a new flat list arrives.
     */
    private ArrayList<Message> listOfMessages;
    private ListMessagesAdapter mAdapter;
    private TextView mTitle;
    private ListView mListView;
    private View mRootView;
    private ImageView mImageTitle;
    private TextView mHeaderTitle;
    private Utilities mUtilities;

    private Lolas currUser;
    private CurrUser user;
    private RealmList<UsersTexted> users;
    private Realm realm;
    private SwipeRefreshLayout  swipeLayout;

    private boolean messagesset=false;
    /**
     * Sender of the row last chosen from the context menu, used as the other party when a
     * conversation is deleted.
     */
    private String senderID;
    /**
     * Set in onPause and cleared in onResume, so the lists are fetched again only when resuming
     * after a pause, not on the first resume after creation.
     */
    private boolean onPause=false;


    private OnFragmentInteractionListener mListener;

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    public MessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posts the "messagesIN" tag on the bus before any other setup.
        EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("messagesIN"));
        mUtilities=new Utilities(getActivity().getApplicationContext());
        // Asks Utilities for the user only if none is set; if it is still null afterwards, the
        // saved-state block below rebuilds it.
        if(currUser==null) {
            currUser=mUtilities.getCurrentUser();
        }

        // SSL setup runs only while the Singleton reports it as not done; a failure is only
        // logged, and creation continues.
        if(!Singleton.getInstance(getActivity().getApplicationContext()).isSslSet()){
            try {
                mUtilities.setUpSSLConn();
            } catch(KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException exception){
                exception.printStackTrace();
                Log.e(getClass().getSimpleName(),"Exception:"+exception.getMessage());
            }
        }

        // After a restart with no known user, the profile is rebuilt from the keys that
        // onSaveInstanceState wrote, with the location read from the GPS tracker. The rebuilt user
        // is then stored in the Singleton together with a new Constants.
        if (savedInstanceState != null) {
            if(currUser==null){
                Location loc = new Location("");
                GPSTracker gpsTracker= new GPSTracker(getActivity().getApplicationContext());
                loc.setLatitude(gpsTracker.getLatitude());
                loc.setLongitude(gpsTracker.getLongitude());

                currUser=new Lolas(savedInstanceState.getString("userid"),savedInstanceState.getString("username"),
                        savedInstanceState.getString("email"),loc, savedInstanceState.getString("locationName"),
                        savedInstanceState.getString("mood"),savedInstanceState.getString("aboutme"),
                        savedInstanceState.getString("shape"),savedInstanceState.getString("age"),
                        savedInstanceState.getString("birthday"),savedInstanceState.getString("height"),
                        savedInstanceState.getString("pic"),savedInstanceState.getString("thumbName"),
                        savedInstanceState.getStringArrayList("restPictureNames"));
                Singleton.getInstance(getActivity().getApplicationContext()).setCurrLola(currUser);
                Constants con= new Constants(getActivity().getApplicationContext());
                Singleton.getInstance(getActivity().getApplicationContext()).setCon(con);

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_messages, container, false);
        mListView=(ListView) mRootView.findViewById(R.id.fragment_listview);
        swipeLayout=(SwipeRefreshLayout)mRootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

        mTitle=(TextView) mRootView.findViewById(R.id.fragment_title);
        mTitle.setTypeface(mUtilities.getFont(getActivity().getApplicationContext()), Typeface.BOLD);
        mTitle.setText("Messages");
        mImageTitle=(ImageView) mRootView.findViewById(R.id.page_image_title);
        mImageTitle.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(getActivity().getApplicationContext(),1,R.drawable.pages_message_icon));

        // The Singleton's user replaces whatever onCreate found, and every request this fragment
        // starts uses this user's ID.
        currUser=Singleton.getInstance(getActivity().getApplicationContext()).getCurrLola();
        realm = Realm.getInstance(getActivity().getApplicationContext());

        // A cached flat list is shown at once. Otherwise the list starts empty with no adapter set
        // and is filled when FindMessagesFlat arrives.
        listOfMessages=Singleton.getInstance(getActivity().getApplicationContext()).getFlatMessages();
        if(listOfMessages!=null){ // if flat messages are in memory get them from there
            mAdapter= new ListMessagesAdapter(getActivity().getApplicationContext(),listOfMessages,getActivity());
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }else{
            listOfMessages=new ArrayList<>();
            // If messages were never loaded, both the flat list and the first batch are requested.
            // If they were loaded but the fifty-message cache is empty, only that batch is
            // requested here.
            if(!Singleton.getInstance(getActivity().getApplicationContext()).isMessagesLoaded()) {
                NetworkOperationsService.startFindFlatMessages(getActivity().getApplicationContext(), currUser.getUserid());
                NetworkOperationsService.startFindFirstFiftyMsgs(getActivity().getApplicationContext(), currUser.getUserid(), null, "initial");
            }else if(Singleton.getInstance(getActivity().getApplicationContext()).getFiftyMessages().size()==0){
                NetworkOperationsService.startFindFirstFiftyMsgs(getActivity().getApplicationContext(),currUser.getUserid(),null,"initial");
            }
        }

                return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once registered, a sticky FindMessagesFlat posted while the fragment was paused is
        // delivered now.
        EventBus.getDefault().register(this);
        // Opening the list resets the new-message counter and cancels every notification this app
        // has posted.
        Singleton.getInstance(getActivity().getApplicationContext()).setNewMessages(0);

        NotificationManager notificationmanager = (NotificationManager) getActivity()
                .getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();

            // Only after a real pause are both lists requested again, so the view is current when
            // the user returns.
            if(onPause){
                NetworkOperationsService.startFindFlatMessages(getActivity().getApplicationContext(), currUser.getUserid());
                NetworkOperationsService.startFindFirstFiftyMsgs(getActivity().getApplicationContext(),
                        currUser.getUserid(), null, "initial");
                onPause = false;
            }
        }

    @Override
    public void onPause() {
        super.onPause();
        // While unregistered, non-sticky events such as delete results are not received by this
        // fragment.
        onPause=true;
        EventBus.getDefault().unregister(this);
    }

    // everything to be saved to savedInstanceState bundle before activity goes to background
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // currUser must be non-null here because its location is read first. The keys written
        // below match the ones that onCreate reads in its restore block.
        String lat=String.valueOf(currUser.getLocation().getLatitude());
        String lng=String.valueOf(currUser.getLocation().getLongitude());
        savedInstanceState.putString("username",currUser.getUsername());
        savedInstanceState.putString("userid",currUser.getUserid());
        savedInstanceState.putString("pic",currUser.getPicture());
        savedInstanceState.putString("lat",lat);
        savedInstanceState.putString("lng",lng);
        savedInstanceState.putString("locationName",currUser.getLocationName());
        savedInstanceState.putString("mood",currUser.getMood());
        savedInstanceState.putString("shape",currUser.getShape());
        savedInstanceState.putString("age",currUser.getAge());
        savedInstanceState.putString("birthday",currUser.getBirthday());
        savedInstanceState.putString("height",currUser.getHeight());
        savedInstanceState.putString("verified",currUser.getVerified());
        savedInstanceState.putString("femverified",currUser.getFemverified());
        savedInstanceState.putStringArrayList("blocked",currUser.getBlocked());
        savedInstanceState.putString("thumbName",currUser.getThumbName());
        savedInstanceState.putString("email",currUser.getEmail());
        savedInstanceState.putString("aboutme",currUser.getAboutMe());
        savedInstanceState.putStringArrayList("restPictureNames",currUser.getRestPictureNames());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause normally unregisters already, so this acts only if the fragment is destroyed
        // while still registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * When this receives a location sticky event, it asks the host to remove this fragment.
     */
    public void onEventMainThread(EventsProvider.ShowLocationStickyEvent event){
        Log.e("Grid Eventbus","Sticky event received");
        EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("removeFragment"));
    }

    /**
     * Runs on the main thread and also receives a result posted before registration, because the
     * event is sticky. The spinner stops on any result, but only result 0 replaces the list, with
     * a new adapter built around the event's list. The event is removed after handling so the same
     * list is not applied again on the next resume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.FindMessagesFlat event){
        Log.e("Flat","in onEvent flat");
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if(event.getResult()==0)
          {
          messagesset=true;
          listOfMessages=event.getMessagesFlat();
          mAdapter= new ListMessagesAdapter(getActivity().getApplicationContext(),listOfMessages,getActivity());
          mListView.setAdapter(mAdapter);
          mAdapter.notifyDataSetChanged();
          Log.e("Flat","in onEvent flat messageList size is "+event.getMessagesFlat().size());
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Requests the flat list again after a message is sent, so the conversation summary is
     * refreshed.
     */
    public void onEventMainThread(EventsProvider.SendMessageEvent event){
        NetworkOperationsService.startFindFlatMessages(getActivity().getApplicationContext(), currUser.getUserid());
   }

    /**
     * No thread mode is given, so EventBus runs this on the thread that posted the event. Result 0
     * means the conversation was deleted; any other value shows a connection error.
     */
    @Subscribe
    public void onEvent(EventsProvider.DeleteConversationSuccess event) {
        if(event.result==0){
            Toast.makeText(getActivity().getApplicationContext(), "Conversation deleted!", Toast.LENGTH_SHORT).show();
            // This only redraws the current rows; the deleted conversation disappears when the
            // flat list requested below arrives and replaces the adapter.
            mAdapter.notifyDataSetChanged();
            NetworkOperationsService.startFindFlatMessages(getActivity().getApplicationContext(),currUser.getUserid());
        }else{
            Toast.makeText(getActivity().getApplicationContext(),"Something went wrong! Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
        }
    }


    // context menu for list items
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The long-pressed position indexes listOfMessages, which must be the list behind the
        // adapter for the header to name the right sender.
        AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;
        menu.setHeaderTitle("Message Actions for : "+listOfMessages.get(info.position).getSender());
        for (int i = 0; i<menuItems.length; i++) {
            // Each item's ID and its order both equal its index in menuItems.
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // Because item IDs were set to array indexes, this gives back the label that was tapped.
        String menuItemName = menuItems[menuItemIndex];
        senderID=listOfMessages.get(info.position).getSenderID();

        switch(menuItemName){

            // Deletes the whole conversation between the current user and this row's sender; the
            // outcome arrives as a DeleteConversationSuccess event. "Cancel" goes to the default
            // branch and does nothing.
            case ("Delete message"):
                NetworkOperationsService.startDeletingConversation(getActivity().getApplicationContext(),currUser.getUserid(),senderID);
                break;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

    }

    /**
     * Forwards the URI only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Callback that a host can implement to receive the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View getListView(){
        return mListView;
    }

    @Override
    public void onRefresh() {
        NetworkOperationsService.startFindFlatMessages(getActivity().getApplicationContext(), currUser.getUserid());
        NetworkOperationsService.startFindFirstFiftyMsgs(getActivity().getApplicationContext(),
     currUser.getUserid(),null,"initial");
    }

}
