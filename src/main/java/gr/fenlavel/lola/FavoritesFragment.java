/*
 * Shows the user's favorite profiles in a list, fed from the shared Singleton and, when that has
 * no list, from the local database. onCreate rebuilds the current user from the saved Bundle after
 * the activity was destroyed and puts it into the Singleton, and onSaveInstanceState writes the
 * keys that this rebuild reads. The list is refilled from the Singleton on every resume. EventBus
 * subscriptions last only from onResume to onPause, so favorite results and the sticky location
 * event arrive only while the fragment is resumed.
 */
package gr.fenlavel.lola;

import android.app.Fragment;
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

public class FavoritesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only cleared in onDetach; onButtonPressed forwards a Uri only while this is non-null.
     */
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout swipeLayout;
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Backing list handed to mAdapter; onResume replaces it with the Singleton's list, and the
     * favorite handler appends to it.
     */
    private ArrayList<Lolas> listOfFavorites;
    private Lolas currUser;
    private View mRootView;
    private ImageView mImageTitle;
    private TextView mTitle;
    private Realm realm;
    private Utilities mUtilities;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FavoritesFragment.
     */
    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before anything else because onCreateView also needs it for the database fallback,
        // the font and the title image.
        mUtilities = new Utilities(getActivity().getApplicationContext());
        currUser = mUtilities.getCurrentUser();

        // Restoring only runs when a saved Bundle exists; a fresh fragment relies on the user
        // returned by Utilities and on the Singleton.
        if (savedInstanceState != null) {

            // SSL is set up only when the Singleton says it is not set yet; any failure is only
            // logged, and onCreate carries on without it.
            if (!Singleton.getInstance(getActivity().getApplicationContext()).isSslSet()) {
                try {
                    mUtilities.setUpSSLConn();
                } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
                    e.printStackTrace();
                    Log.e(getClass().getSimpleName(), "Exception:" + e.getMessage());
                }
            }

            if (currUser == null) {

                // The location comes from GPSTracker, not from the lat and lng strings saved in
                // onSaveInstanceState.
                Location loc = null;

                GPSTracker gpsTracker = new GPSTracker(getActivity().getApplicationContext());
                loc = new Location("");
                double lat = gpsTracker.getLatitude();
                double lng = gpsTracker.getLongitude();
                //now we have the location exists. Create a geopoint.
                loc.setLatitude(lat);
                loc.setLongitude(lng);

                //We need to create a currUser, with the string values we had in bundle, since MainActivity
                // was destroyed and only the bundle values were saved.
                currUser = new Lolas(savedInstanceState
                        .getString("userid"), savedInstanceState
                        .getString("username"), savedInstanceState.getString("email"), loc,
                        savedInstanceState
                                .getString("locationName"), savedInstanceState.getString
                        ("mood"), savedInstanceState
                        .getString("aboutme"), savedInstanceState
                        .getString("shape"), savedInstanceState
                        .getString("age"), savedInstanceState
                        .getString("birthday"), savedInstanceState
                        .getString("height"), savedInstanceState
                        .getString("pic"), savedInstanceState.getString("thumbName"), savedInstanceState.getStringArrayList
                        ("restPicNames") );


                // The rebuilt user and a fresh Constants go into the Singleton, because
                // onCreateView reads the user back from there.
                Singleton.getInstance(getActivity().getApplicationContext()).setCurrLola(currUser);

                Constants con = new Constants(getActivity().getApplicationContext());
                Singleton.getInstance(getActivity().getApplicationContext()).setCon(con);
            }

        }
    }

    //we need to save data of the user in case of destroying of activity.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // currUser and its location are dereferenced without a null check, so both must be set
        // before state is saved.
        String lat = String.valueOf(currUser.getLocation().getLatitude());
        String lng = String.valueOf(currUser.getLocation().getLongitude());

        // Each key must match a getString call in onCreate; a key that does not match restores as
        // null.
        savedInstanceState.putString("username", currUser.getUsername());
        savedInstanceState.putString("userid", currUser.getUserid());
        savedInstanceState.putString("pic", currUser.getPicture());
        savedInstanceState.putString("lat", lat);
        savedInstanceState.putString("lng", lng);
        savedInstanceState.putString("locationName", currUser.getLocationName());
        savedInstanceState.putString("mood", currUser.getMood());
        savedInstanceState.putString("shape", currUser.getShape());
        savedInstanceState.putString("age", currUser.getAge());
        savedInstanceState.putString("birthday", currUser.getBirthday());
        savedInstanceState.putString("height", currUser.getHeight());
        savedInstanceState.putString("verified", currUser.getVerified());
        savedInstanceState.putString("femverified", currUser.getFemverified());
        // "blocked", "verified" and "femverified" are written but are not read back in onCreate.
        savedInstanceState.putStringArrayList("blocked", currUser.getBlocked());
        savedInstanceState.putString("thumbName", currUser.getThumbName());
        savedInstanceState.putString("email",currUser.getEmail());
        savedInstanceState.putString("aboutme", currUser.getAboutMe());
        savedInstanceState.putStringArrayList("restPicNames", currUser.getRestPictureNames());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_messages, container, false);

        // Reuses the messages layout; its list, swipe container and title are filled in below.
        mListView = (ListView) mRootView.findViewById(R.id.fragment_listview);
        swipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh is switched off, so onRefresh only clears the spinner if it ever runs.
        swipeLayout.setEnabled(false);

        // The Singleton is preferred, and the database is read only when it returns null, not when
        // the list is empty.
        listOfFavorites = Singleton.getInstance(getActivity().getApplicationContext()).getFavedUsers();
        if (listOfFavorites==null)
        {
            listOfFavorites = mUtilities.getFavoritesFromDB();
        }

        mTitle = (TextView)mRootView.findViewById(R.id.fragment_title);
        mTitle.setTypeface(mUtilities.getFont(getActivity().getApplicationContext()), Typeface.BOLD);
        mTitle.setText("Favorites");

        mImageTitle = (ImageView)mRootView.findViewById(R.id.page_image_title);
        mImageTitle.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(getActivity().getApplicationContext(), 1, R.drawable.pages_favorites_icon));
        // currUser is replaced by the Singleton's copy, which onCreate sets when it rebuilds the
        // user from the Bundle.
        currUser = Singleton.getInstance(getActivity().getApplicationContext()).getCurrLola();

        realm = Realm.getInstance(getActivity().getApplicationContext());

        // The adapter gets the "Favorites" tag here; ListedActivity passes "List" for its nearby
        // list.
        mAdapter = new ListAdapter(getActivity().getApplicationContext(), listOfFavorites, "Favorites");

        mListView.setAdapter(mAdapter);

        return mRootView;

    }

    /**
     * Forwards to the host only when a listener is attached; otherwise the press is dropped.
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

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration here is paired with onPause, so each subscriber method gets events only
        // while resumed, and the sticky handler receives any pending sticky event during this
        // call.
        EventBus.getDefault().register(this);
        // Unlike onCreateView there is no database fallback here, so the adapter is handed
        // whatever the Singleton returns.
        listOfFavorites = Singleton.getInstance(getActivity().getApplicationContext()).getFavedUsers();
        mAdapter.setLolas(listOfFavorites);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(EventsProvider.FavoriteSuccessEvent event) {
        // 0 is the only result handled; any other result leaves the list untouched.
        if (event.result == 0) {

            //Normally by this time, we need to have the new favs in the Singleton
            ArrayList<Lolas> favs = Singleton.getInstance(getActivity().getApplicationContext()).getFavedUsers();
            //Add the fetched favorite whose id is event.favorited
            for (Lolas l : favs)
            {
                // At most one entry is appended per event: the first whose user id is
                // event.favorited.
                if(l.getUserid().equals(event.favorited))
                {
                    listOfFavorites.add(l);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.ShowLocationMiddleStickyEvent event) {
        Log.e("Grid Eventbus", "Sticky event received");
        // Only an enabled event has an effect: it removes every sticky event on the bus, not just
        // this type, and marks the custom user as shown in the Singleton.
        if(event.isStickyEnabled())
        {
            Log.e("Grid Eventbus", "sending new Sticky event");
            EventBus.getDefault().removeAllStickyEvents();
            Singleton.getInstance(getActivity().getApplicationContext()).setCustomUserShown(true);
            Log.e("Grid Eventbus", "Sticky event is now sent");
        }

    }

    @Subscribe
    public void onEvent(EventsProvider.UnfavoriteSuccessEvent event)
    {
        // Only 0 is checked, and its branch is empty, so an unfavorite never changes the visible
        // list here.
        if (event.result == 0) {
           ///nothing needed here
        }
    }


    @Override
    public void onRefresh() {
        // Only stops the spinner; no data is reloaded.
        swipeLayout.setRefreshing(false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
