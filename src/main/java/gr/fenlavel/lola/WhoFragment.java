/*
 * Shows the list of users who viewed the current user's profile, held in Singleton, in a ListView
 * that supports pull to refresh. onCreate reads the current user and list. When a saved state is
 * restored with no current user, it rebuilds that user from the Bundle written by
 * onSaveInstanceState and stores it in Singleton along with a new Constants. onCreateView drops
 * viewers who blocked the user and binds the adapter, and onResume rebinds it. A refresh starts
 * NetworkOperationsService, and the SeeWhoViewedMyProfileSuccess event replaces the list and stops
 * the spinner. The fragment stays registered with EventBus from onCreate or onResume until
 * onPause.
 */
package gr.fenlavel.lola;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.fenlavel.lola.Adapters.ListAdapter;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the list of users who viewed the current user's profile.
 * Use the {@link WhoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View mRootView;
    private ListAdapter mAdapter;
    private Context mContext;
    private Utilities mUtilities;
    /**
     * The list the adapter shows; taken from Singleton, then replaced wholesale by refresh
     * results.
     */
    private ArrayList<Lolas> whoViewed;
    private TextView mTitle;
    /**
     * The signed-in user; onRefresh reads its id and onSaveInstanceState writes its fields, so
     * both need it to be non-null.
     */
    private Lolas currUser;
    private ImageView mImageTitle;
    private ListView mListView;
    private Realm realm;
    private SwipeRefreshLayout swipeLayout;


    private OnFragmentInteractionListener mListener;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment WhoFragment.
     */
    public static WhoFragment newInstance() {
        // Takes no arguments; all data comes from Singleton and Utilities in onCreate.
        WhoFragment fragment = new WhoFragment();
        Log.e("Who", "in here 1");
        return fragment;
    }

    public WhoFragment() {

        Log.e("Who", "in here 2");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Who","in here 3");
        // Registered here and again in onResume; onResume checks isRegistered first, so the
        // subscriber is never registered twice.
        EventBus.getDefault().register(this);
        mContext = getActivity().getApplicationContext();
        mUtilities = new Utilities(mContext);
        currUser = mUtilities.getCurrentUser();

        whoViewed = Singleton.getInstance(mContext).getWhoviewed();

        // Only on restore after the process was recreated: the SSL setup is rebuilt if Singleton
        // no longer has it, and any failure is only logged while onCreate continues.
        if (savedInstanceState != null) {
            if (!Singleton.getInstance(mContext).isSslSet()) {
                try {
                    mUtilities.setUpSSLConn();
                } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
                    e.printStackTrace();
                    Log.e(getClass().getSimpleName(), "Exception:" + e.getMessage());
                }
            }
            // The rebuilt user's location comes from GPSTracker's current latitude and longitude,
            // not from the saved bundle.
            if (currUser == null) {
                Location location = new Location("");
                GPSTracker gpsTracker = new GPSTracker(mContext);
                location = new Location("");
                double lat = gpsTracker.getLatitude();
                double lng = gpsTracker.getLongitude();
                location.setLatitude(lat);
                location.setLongitude(lng);
                // Keys must match those written in onSaveInstanceState; any key not found there
                // yields null.
                String username = savedInstanceState.getString("username");
                String userid = savedInstanceState.getString("userid");
                String email = savedInstanceState.getString("email");
                String locationName = savedInstanceState.getString("locationName");
                String mood = savedInstanceState.getString("mood");
                String aboutme = savedInstanceState.getString("aboutme");
                String shape = savedInstanceState.getString("shape");
                String age = savedInstanceState.getString("age");
                String birthday = savedInstanceState.getString("birthday");
                String height = savedInstanceState.getString("height");
                String pic = savedInstanceState.getString("pic");
                String thumbName = savedInstanceState.getString("thumbName");
                ArrayList<String> restPicNames = savedInstanceState.getStringArrayList("restPictureNames");

                currUser = new Lolas(userid,username,email,location,locationName,mood,aboutme,shape,age,birthday,height,pic,thumbName,restPicNames);

                // Stored in Singleton so other screens see the restored user, with a new Constants
                // instance built from the same context.
                Singleton.getInstance(mContext).setCurrLola(currUser);

                Constants con = new Constants(mContext);
                Singleton.getInstance(mContext).setCon(con);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Requires currUser and its location to be non-null; otherwise saving state throws
        // NullPointerException.
        String lat = String.valueOf(currUser.getLocation().getLatitude());
        String lng = String.valueOf(currUser.getLocation().getLongitude());

        savedInstanceState.putString("username",currUser.getUsername());
        savedInstanceState.putString("userid",currUser.getUserid());
        savedInstanceState.putString("pic", currUser.getPicture());
        savedInstanceState.putString("lat",lat);
        savedInstanceState.putString("lng",lng);
        savedInstanceState.putString("locationName",currUser.getLocationName());
        savedInstanceState.putString("mood",currUser.getMood());
        savedInstanceState.putString("shape",currUser.getShape());
        savedInstanceState.putString("age", currUser.getAge());
        savedInstanceState.putString("birthday",currUser.getBirthday());
        savedInstanceState.putString("height",currUser.getHeight());
        savedInstanceState.putString("verified",currUser.getVerified());
        savedInstanceState.putString("femverified",currUser.getFemverified());
        // Lists are saved with putStringArrayList; the other fields are saved as strings.
        savedInstanceState.putStringArrayList("blocked",currUser.getBlocked());
        savedInstanceState.putString("thumbName", currUser.getThumbName());
        savedInstanceState.putString("email",currUser.getEmail());
        savedInstanceState.putString("aboutme", currUser.getAboutMe());
        savedInstanceState.putStringArrayList("restPictureNames",currUser.getRestPictureNames());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e("Who","in here 4");

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_messages, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.fragment_listview);
        swipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setEnabled(true);

        mTitle = (TextView) mRootView.findViewById(R.id.fragment_title);
        mTitle.setTypeface(mUtilities.getFont(mContext), Typeface.BOLD);
        mTitle.setText("Who Viewed My Profile");
        realm = Realm.getInstance(mContext);

        mImageTitle = (ImageView) mRootView.findViewById(R.id.page_image_title);
        mImageTitle.setImageBitmap(
                mUtilities.
                        downscaleBitmapUsingDensities(mContext, 1,
                                R.drawable.pages_who_view_icon));


        // Ids of users who blocked the current user, read from Singleton.
        ArrayList<String> wb = Singleton.getInstance(mContext).getWhoBlockedMe();

        // Drop users who blocked the current user from the viewers list
        for(String u: wb){
            // Removal goes through Singleton's list, and the break stops iterating right after it,
            // so each blocking id removes at most one viewer and the loop never continues over a
            // changed list.
            for (Lolas l: whoViewed){
                if (l.getUserid().equals(u)) {
                    Singleton.getInstance(mContext).getWhoviewed().remove(l);
                    break;
                }
            }
        }
        // The "WhoViewed" string selects how ListAdapter renders rows for this screen.
        mAdapter = new ListAdapter(mContext,whoViewed,"WhoViewed");
        mListView.setAdapter(mAdapter);

        return mRootView;
    }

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

    @Override
    public void onResume() {
        super.onResume();
        // Guarded so that resuming after onCreate's registration does not register twice.
        if (!EventBus.getDefault().isRegistered(WhoFragment.this)) {
            EventBus.getDefault().register(WhoFragment.this);
        }
        // Fields are filled lazily here in case onCreate did not set them.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        if (mUtilities == null) {
            mUtilities = new Utilities(mContext);
        }
        if (currUser == null) {
            currUser = mUtilities.getCurrentUser();
        }


        if (whoViewed == null) {
            whoViewed = Singleton.getInstance(mContext).getWhoviewed();
        }

        Log.e("Who", "in here 5");
        // A new adapter on each resume makes the list show whatever whoViewed currently holds.
        mAdapter = new ListAdapter(mContext,whoViewed,"WhoViewed");
        mListView.setAdapter(mAdapter);


    }


    @Override
    public void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(WhoFragment.this)) {
            EventBus.getDefault().unregister(WhoFragment.this);
        }
    }

    /**
     * Only starts the request; the result comes back as a SeeWhoViewedMyProfileSuccess event while
     * the fragment is registered.
     */
    @Override
    public void onRefresh() {
        NetworkOperationsService.startSeeingWhoViewedMyProfile(getActivity().getApplicationContext(), currUser.getUserid());
    }

    @Subscribe
    public void onEventMainThread(EventsProvider.SeeWhoViewedMyProfileSuccess event){
        // Stops the pull-to-refresh spinner if it is still running, then binds the fetched list
        // through a fresh adapter.
        if(swipeLayout!=null && swipeLayout.isRefreshing()){
            swipeLayout.setRefreshing(false);
        }

        whoViewed = event.getResult();
        mAdapter = new ListAdapter(mContext,whoViewed,"WhoViewed");
        mListView.setAdapter(mAdapter);

    }

    /**
     * Sticky events are delivered on registration even if they were posted earlier. When enabled,
     * every sticky event of any type is removed and Singleton's flag is set, so the handling
     * happens once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.ShowLocationMiddleStickyEvent event) {
        Log.e("Grid Eventbus", "Sticky event received");
        if (event.isStickyEnabled()) {
            Log.e("Grid Eventbus", "sending new Sticky event");
            EventBus.getDefault().removeAllStickyEvents();
            Singleton.getInstance(getActivity().getApplicationContext()).setCustomUserShown(true);
            Log.e("Grid Eventbus", "Sticky event is now sent");
        }
    }


    /**
     * Interaction callback from this fragment to its host activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback for the host activity; onButtonPressed forwards to it only while mListener is
         * non-null.
         */
        void onFragmentInteraction(Uri uri);
    }

}
