/*
 * Binds search results, favourites and who-viewed lists of users to one row layout whose content
 * depends on the screen name passed to the constructor. Each row shows a picture, a mood circle,
 * the distance from the Singleton's current user, a location name and the online state. It also
 * shows a favourite star, whose rule depends on that screen name. setLolas swaps the backing list
 * and rebuilds the username-to-id index that row taps use to open a profile. The shared image
 * loader is configured only if nothing initialized it before.
 */
package gr.fenlavel.lola.Adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import de.hdodenhof.circleimageview.CircleImageView;

import gr.fenlavel.lola.ProfileActivity;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import gr.fenlavel.lola.Utils.Constants;

public class ListAdapter extends ArrayAdapter<Lolas> {

	Cursor cursor;
	private final LayoutInflater mLayoutInflater;
	private Context mContext;
	private ArrayList<Lolas> mLolas;
	private Utilities mUtilities;
	private Typeface font;
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    /**
     * Expected values are "Favorites", "WhoViewed", "List" or any other name. It selects the row
     * variant, the favourite rule and the action of the profile intent. It must be non-null,
     * because both the switch and equals dereference it.
     */
    private String mActivity;
    private Random mRandom;
    private boolean exists = false;
    private HashMap<String, String> usernameToUserid = new HashMap<String, String>();
	
    /**
     * Replaces the list wholesale and clears the index first, so names from the old list no longer
     * resolve. A duplicate username keeps the last id. It does not call notifyDataSetChanged, so a
     * redraw has to be triggered separately.
     */
    public void setLolas(ArrayList<Lolas> usersFound){
    	mLolas = usersFound;
    	usernameToUserid.clear();
    	for (Lolas user : usersFound){
    		usernameToUserid.put(user.getUsername(), user.getUserid());
    	}
    }
    
    public ListAdapter(Context context, ArrayList<Lolas> lola, String activity) {
    	super(context, 0);
    	mContext = context;
    	mLolas = lola;
    	mLayoutInflater = LayoutInflater.from(context);
    	mUtilities = new Utilities(mContext);
    	mActivity = activity;
    	
        // The config is built on every construction but used only while the process-wide loader is
        // still uninitialized.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024) // 50 Mb
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .imageDownloader(new AuthImageDownloader(context, 10000, 10000))
        .build();
        font = mUtilities.getFont(context, 1);
        
        // No memory cache is requested here, so rebinding a row reloads its image from the disk
        // cache or the network.
        options = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
        .showImageOnLoading(R.drawable.loading)
        .resetViewBeforeLoading(true)
        .build();
        
        mImageLoader = ImageLoader.getInstance();
        if (!mImageLoader.isInited()){
        	mImageLoader.init(config);
        }
        
		for (Lolas user : lola){
			usernameToUserid.put(user.getUsername(), user.getUserid());
		}
    }
    
	static class ViewHolder {
        TextView username;
        TextView location;
        TextView distance;
        TextView viewDate;
        LinearLayout listitem;
        LinearLayout viewDate_ll;
        LinearLayout search_location_ll;
        CircleImageView profpicture;
        ImageView moodImage;
        ImageView favorited;
        ImageView online_iv;
    }

    /**
     * Returns the number of lolas to view.
     * @return The number of lolas.
     */
	@Override
	public int getCount() {
        // A null list counts as empty instead of throwing.
        return (mLolas != null) ? mLolas.size() : 0;
	}

	@Override
    public View getView(final int position, View convertview, ViewGroup parent) {
		boolean isFav = false;
		final Utilities util = new Utilities(mContext);
		// Drawable map for this row's mood. Its "mood_circle" entry is the image shown beside the
		// name.
		final HashMap<String, Integer> moodHash = Singleton.getInstance(mContext).getCon().getHashmap(mLolas.get(position).getMood());
		// Favourited users held by the Singleton. They are consulted only in the default branch of
		// the switch.
		ArrayList<Lolas> favs = Singleton.getInstance(mContext).getFavedUsers();

        ViewHolder vh;
        
        if (convertview == null){
			vh = new ViewHolder();
			convertview = mLayoutInflater.inflate(R.layout.custom_search_result, null);
            vh.username = (TextView) convertview.findViewById(R.id.user_found_username);
            vh.location = (TextView) convertview.findViewById(R.id.user_found_location);
            vh.distance = (TextView) convertview.findViewById(R.id.user_found_distance);
            vh.viewDate = (TextView) convertview.findViewById(R.id.viewdate_tv);
            vh.profpicture = (CircleImageView) convertview.findViewById(R.id.user_found_profilepic);
            vh.moodImage = (ImageView) convertview.findViewById(R.id.user_found_mood);
            vh.favorited = (ImageView) convertview.findViewById(R.id.user_favorite);
            vh.online_iv = (ImageView) convertview.findViewById(R.id.list_online_iv);
            vh.listitem = (LinearLayout) convertview.findViewById(R.id.list_item);
            vh.viewDate_ll = (LinearLayout) convertview.findViewById(R.id.whoviewed_date_row_ll);
            vh.search_location_ll = (LinearLayout) convertview.findViewById(R.id.search_location_ll);
            
            vh.username.setTypeface(font);
            vh.location.setTypeface(font);
            vh.distance.setTypeface(font);
            convertview.setTag(vh);
        } 
        else{
        	vh = (ViewHolder) convertview.getTag();
        }
	        
		final ViewHolder holder = vh;
        	// The listener is set on the inner list item and reassigned on each bind, so a
        	// recycled row opens the user it currently shows.
        	holder.listitem.setOnClickListener(new View.OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				// Resolves the user id through the displayed username. A name missing from
				// usernameToUserid sends a null id extra.
				String userid = usernameToUserid.get(holder.username.getText().toString());
				Bundle extras = new Bundle();
				
				Intent i = new Intent(mContext, ProfileActivity.class);
				
				// The intent action tells the profile screen which list opened it. Any screen name
				// other than these two uses the list action.
				if (mActivity.equals("Favorites")){
					i.setAction("fenlavel.lola.gr.ACTIONSFAVS");
				}
				else if (mActivity.equals("WhoViewed")){
					i.setAction("fenlavel.lola.gr.WHO_VIEWED");
				}
				else{
					i.setAction("fenlavel.lola.gr.ACTIONSLIST");
				}
				
				extras.putString("fenlavel.lola.gr.EXTRA_MESSAGE", holder.username.getText().toString());
				extras.putString("fenlavel.lola.gr.userid", userid);
				
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
				// Activity.
				i.putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);

			}
        });
	        
        if (mLolas.get(position).isAvailable()){
        	vh.online_iv.setVisibility(View.VISIBLE);
        }
        else{
	        // INVISIBLE keeps the icon's space in the row, unlike GONE, which the grid uses.
	        vh.online_iv.setVisibility(View.INVISIBLE);
        }
        
        switch (mActivity) {
		case "Favorites":
            // On the Favorites screen every row gets the active star without any check.
            vh.favorited.setImageBitmap(util.downscaleBitmapUsingDensities(mContext, 1, R.drawable.favorite_active));
			break;
		// This case has no break. After it shows the view date and hides the location block,
		// control falls into "List" to set the star from the row's own flag.
		case "WhoViewed":
			vh.viewDate_ll.setVisibility(View.VISIBLE);
			vh.search_location_ll.setVisibility(View.INVISIBLE);
			vh.viewDate.setText(turnDatetoNormal(mLolas.get(position).getWhoviewedDate()));
		case "List":
			if (mLolas.get(position).isFavorite()){
	            vh.favorited.setImageBitmap(util.downscaleBitmapUsingDensities(mContext, 1, R.drawable.favorite_active));
			}
			else{
	           	vh.favorited.setImageBitmap(util.downscaleBitmapUsingDensities(mContext, 1, R.drawable.favorite_inactive));
			}
			break;
		default:
	        // Other screens go by the Singleton's favourites whenever that list has entries,
	        // matching by user id. Only when the list is null or empty does the row's isFavorite
	        // flag decide. For example, a non-empty list without this user gives the inactive star
	        // even if isFavorite is true.
	        if (favs != null && !favs.isEmpty()){
				for (Lolas lolaki : favs){
					if (lolaki.getUserid().equals(mLolas.get(position).getUserid())){
						isFav = true;
						break;
					}	
				}
			}
			else if (mLolas.get(position).isFavorite()){
				isFav = true;
			}
			
			if (isFav){
	            vh.favorited.setImageBitmap(util.downscaleBitmapUsingDensities(mContext, 1, R.drawable.favorite_active));
			}
			else{
	           	vh.favorited.setImageBitmap(util.downscaleBitmapUsingDensities(mContext, 1, R.drawable.favorite_inactive));
			}
			break;
		}

    	vh.distance.setText(mUtilities.getDistance(Singleton.getInstance(mContext).getCurrLola().getLocation(), mLolas.get(position).getLocation()) + " Km");
		String area;
			// A stored location name is used when present. Otherwise Utilities derives one from
			// the row's latitude and longitude.
			if (mLolas.get(position).getLocationName() == null){
			area = util.getLocationName(mLolas.get(position).getLocation().getLatitude(), mLolas.get(position).getLocation().getLongitude(), mContext);
		}
		else{
			area = mLolas.get(position).getLocationName();
		}

		vh.location.setText(area);
        // Unboxing throws if the mood map has no "mood_circle" entry.
        vh.moodImage.setImageDrawable(mContext.getResources().getDrawable(moodHash.get("mood_circle")));
    	vh.username.setText(mLolas.get(position).getUsername());
		// Same URL scheme as the grid: the Constants media base followed by the thumbnail name.
		mImageLoader.displayImage(Constants.media("http://cdn.images.example/")+ mLolas.get(position).getThumbName(), vh.profpicture, options);
        return convertview;
    }

	/**
	 * Joda's DateTime constructor parses an ISO 8601 string into the default time zone and throws
	 * IllegalArgumentException if the string cannot be parsed. The result is printed as
	 * day/month/two-digit year, and both forms are logged at error level.
	 */
	private String turnDatetoNormal(String dategiven){
		DateTime dt = new DateTime(dategiven);
		Log.e("WhoDate date got", dt.toString());
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yy");
        String finalDate = fmt.print(dt);
        Log.e("WhoDate datefinal", finalDate);

		return finalDate;
	}
}
