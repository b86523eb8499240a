/*
 * Shows nearby users in a staggered grid and fetches them through NetworkOperationsService, which
 * answers with a GridUsersEvent on the EventBus. The constructor and onRefresh post "usersLoading"
 * to the activity, and the event handler answers with "usersLoaded", so the two must stay paired.
 * Each fetch uses the current user's id and the location held in the Singleton, so both must be
 * set before onCreateView runs. onCreate restores the user from the saved Bundle when none is
 * available, and successful results are copied into the Singleton for ListedActivity.
 */
package gr.fenlavel.lola;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;

import gr.fenlavel.lola.Adapters.GridAdapter;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GridFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Lolas currUser;
    private View mainLayout;
    private ArrayList<Lolas> nearUsers;
    private Context mContext;
    private SwipeRefreshLayout swipe_layout;
    private StaggeredGridView grid;
    private GridAdapter adapter;
    private Utilities mUtilities;

    /**
     * Set the first time an enabled ShowLocationStickyEvent is handled, so this instance ignores
     * the event when onResume registers it again after a pause.
     */
    private boolean stickyDelivered = false;

    /**
     * Posting from the constructor sends the loading signal each time an instance is built,
     * including when the framework recreates the fragment through this no-argument constructor.
     */
    public GridFragment() {
        //Tell the activity that users are loading
        EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("usersLoading"));
    }

    /**
     * Registers with EventBus before anything else, so a GridUsersEvent that comes back before
     * onResume is not missed; later registrations check isRegistered to avoid registering twice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register for events as soon as the fragment is created
        EventBus.getDefault().register(this);

        mContext = getActivity().getApplicationContext();
        mUtilities = new Utilities(mContext);
        nearUsers = new ArrayList<>();

        // currUser is null on every new instance, so Utilities is always asked first; the Bundle
        // is used only if that also returns null.
        if (currUser == null) {
            //first time the fragmment is inititialized, we will try to get user
            currUser = mUtilities.getCurrentUser();
        }
        if (savedInstanceState != null) {

            //Restore the user from the saved bundle when no current user is available

            if (currUser == null) {
                Constants con = new Constants(mContext);
                Location loc = null;

                // The location is fixed at 0,0; the saved lat and lng strings are not read, and
                // grid fetches use the Singleton location instead.
                loc = new Location("");
                double lat = 0;
                double lng = 0;
                loc.setLatitude(lat);
                loc.setLongitude(lng);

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

                //Also keep the instance in singleton
                Singleton.getInstance(mContext).setCurrLola(currUser);
                Singleton.getInstance(mContext).setCon(con);
                // Marks in the Singleton that its user and Constants were refilled from a saved
                // Bundle.
                Singleton.getInstance(mContext).singletonReset = true;

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainLayout = inflater.inflate(R.layout.fragment_grid, container, false);

        grid = (StaggeredGridView) mainLayout.findViewById(R.id.grid_view);


        // The adapter starts over the empty nearUsers list; the GridUsersEvent handler swaps in a
        // new adapter when results arrive.
        adapter = new GridAdapter(mContext, nearUsers);

        grid.setAdapter(adapter);

        swipe_layout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipe_layout_grid);
        swipe_layout.setOnRefreshListener(this);

        swipe_layout.setColorSchemeColors(android.R.color.white,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

        // The Singleton location and currUser are dereferenced without checks, so both must be
        // non-null here.
        Location loc = Singleton.getInstance(mContext).getUserCurrectLocation();
        Log.e("Gridnew", "location from Singleton is, latitude " + loc.getLatitude() + ", longitude " + loc.getLongitude());
        // Starts the first fetch; the answer arrives later as a GridUsersEvent.
        NetworkOperationsService.startFindUsersForGrid(mContext, currUser.getUserid(), loc.getLatitude(), loc.getLongitude());

        return mainLayout;

    }

    /**
     * The cast means this fragment only works when hosted by MainActivity, whose toolbar is made
     * visible here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).changeToolbarToShown(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate already registered and onPause unregisters, so this check registers again only
        // after a pause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // With no adapter the grid is rebuilt over an empty list and users are fetched again;
        // otherwise the existing data is just redrawn.
        if (adapter == null) {
            nearUsers = new ArrayList<>();
            adapter = new GridAdapter(mContext, nearUsers);

            grid.setAdapter(adapter);
            Location loc = Singleton.getInstance(mContext).getUserCurrectLocation();
            NetworkOperationsService.startFindUsersForGrid(mContext, currUser.getUserid(), loc.getLatitude(), loc.getLongitude());
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked because onPause has usually unregistered this fragment already.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //People asked to be loaded , on default location
    @Subscribe
    public void onEventMainThread(EventsProvider.GridUsersEvent event) {
        //Tell the activity that loading is done
        EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("usersLoaded"));
        // Result 1 means nothing was found, and result 0 carries the list; any other result only
        // sends the loaded signal and stops the spinner.
        switch (event.getResult()) {
            case 1:
                Toast.makeText(mContext, "No users were found. Try to refresh the screen.", Toast.LENGTH_LONG).show();
                break;
            case 0:
                // An empty list in a success result is treated like no users and keeps the grid
                // that is already shown.
                if (event.getGridusers().size() != 0) {
                    // The list and the adapter are both replaced rather than updated, so the
                    // previous list object is left unchanged.
                    nearUsers = event.getGridusers();
                    adapter = new GridAdapter(mContext, nearUsers);
                    grid.setAdapter(adapter);

                    // The Singleton copy is what ListedActivity shows. The map adds to it and
                    // de-duplicates by the id list, so it gets its own copy and the ids in step.
                    ArrayList<String> nearUsersIDS = new ArrayList<>();
                    for (Lolas l : nearUsers) {
                        nearUsersIDS.add(l.getUserid());
                    }
                    Singleton.getInstance(mContext).setNearUsers(new ArrayList<>(nearUsers));
                    Singleton.getInstance(mContext).setNearusersIDS(nearUsersIDS);
                } else {
                    Toast.makeText(mContext, "No users were found near this location. Try to navigate to another location!.", Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Runs after every result, so a pull-to-refresh spinner also stops on failure.
        if (swipe_layout != null && swipe_layout.isRefreshing()) {
            swipe_layout.setRefreshing(false);
        }

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsProvider.ShowLocationStickyEvent event) {
        if (!stickyDelivered) {
            if (event.isStickyEnabled()) {
                Log.e("Grid Eventbus", "sending new Sticky event");
                //Once i set this to true, i can avoid this during new creations
                stickyDelivered = true;
                // Removes all sticky events on the bus, not only this type, so a pending
                // ShowLocationMiddleStickyEvent is cleared too.
                EventBus.getDefault().removeAllStickyEvents();
                Singleton.getInstance(mContext).setCustomUserShown(true);
                Log.e("Grid Eventbus", "Sticky event is now sent");
            }
        }
    }

    //we need to save data of the user in case of destroying of activity.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // currUser and its location must be non-null here, and each key must match what onCreate
        // reads back.
        String lat = String.valueOf(currUser.getLocation().getLatitude());
        String lng = String.valueOf(currUser.getLocation().getLongitude());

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
        savedInstanceState.putStringArrayList("blocked", currUser.getBlocked());
        savedInstanceState.putString("thumbName", currUser.getThumbName());
        savedInstanceState.putString("email",currUser.getEmail());
        savedInstanceState.putString("aboutme", currUser.getAboutMe());
        savedInstanceState.putStringArrayList("restPicNames", currUser.getRestPictureNames());

    }

    @Override
    public void onRefresh() {
        //Tell the activity that users are loading again
        EventBus.getDefault().post(new EventsProvider.CommunicationBetweenActivities("usersLoading"));
        // The loading signal posted just above is answered by the "usersLoaded" post in the
        // GridUsersEvent handler.
        Location loc = Singleton.getInstance(mContext).getUserCurrectLocation();
        Log.e("Gridnew", "on refresh we request users again, with location " + loc.getLatitude() + ", " + loc.getLongitude());
        NetworkOperationsService.startFindUsersForGrid(mContext, currUser.getUserid(), loc.getLatitude(), loc.getLongitude());
        // The spinner is turned on here and turned off in the GridUsersEvent handler once any
        // result arrives.
        swipe_layout.setRefreshing(true);

    }

}
