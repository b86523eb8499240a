/*
 * Fills a staggered grid with one tile per user, showing picture, name, mood, distance and an
 * online marker, tinted by mood. The constructor configures the shared image loader only if no
 * other code has done so, and indexes usernames to user ids. getView binds a tile and gives each
 * position a random but stable height ratio. A tap opens the profile screen with the tapped tile's
 * username and the id looked up from that name. Distances are measured from the Singleton's
 * current user location.
 */
package gr.fenlavel.lola.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import gr.fenlavel.lola.ProfileActivity;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import gr.fenlavel.lola.Utils.Constants;

/**
 * Staggered grid adapter showing a tile with picture, mood and distance per user.
 */
public class GridAdapter extends ArrayAdapter<Lolas>{

    /**
     * Static, so ratios outlive this adapter and survive view recycling: a position keeps the same
     * height for the life of the process.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	private final LayoutInflater mLayoutInflater;
    private Random mRandom;
    private ArrayList<Lolas> lolas;
    private Utilities mUtilities;
	private Context mContext;
	private HashMap<String, Integer> colorHashMap;
	private Typeface font;
    /**
     * Images are cached in memory and on disk. The view is cleared and shows the loading drawable
     * until the image arrives.
     */
    private DisplayImageOptions options;
    private ImageLoader mImageLoader;
	private HashSet<String> useridToGuy = new HashSet<String>();
	/**
	 * Built once in the constructor from the given list. A duplicate username keeps the last user
	 * id put, and users added to the list later have no entry.
	 */
	private HashMap<String, String> usernameToUserid = new HashMap<String, String>();

	
	static class ViewHolder {
        DynamicHeightImageView profile_pic;
        TextView location;
        TextView username;
        ImageView arrow;
        TextView mood;
        ImageView online;
        RelativeLayout details;
    }

    public GridAdapter(Context context, ArrayList<Lolas> lola) {
    	super(context, 0);

    	mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    	this.lolas = lola;
        mRandom = new Random();
        mUtilities = new Utilities(context);
        mImageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageOnLoading(R.drawable.loading)
        .resetViewBeforeLoading(true)
        .build();
        
        // ImageLoader is a process-wide singleton that is initialized once, so this configuration
        // applies only when no earlier code initialized it.
        if(!mImageLoader.isInited()){
 
           	// LIFO queueing loads the most recently requested tiles first, which favours what is
           	// on screen while scrolling. Files in the 50 MB disk cache are named by an MD5 hash of
           	// the URL.
           	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .imageDownloader(new AuthImageDownloader(context, 10000, 10000))
                .build();

           	mImageLoader.init(config);
        }
        
        font = mUtilities.getFont(context, 1);
    	colorHashMap = Singleton.getInstance(context).getCon().getColHashmap();

		for (Lolas user : lola){
			usernameToUserid.put(user.getUsername(), user.getUserid());
		}
    }
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		// Reads from lolas rather than the ArrayAdapter's own storage, which super(context, 0)
		// leaves empty. getCount also counts lolas.
		final Lolas lola = lolas.get(position);
        ViewHolder vh;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.grid_tile, parent, false);
            vh = new ViewHolder();
            vh.arrow = (ImageView) convertView.findViewById(R.id.tile_arrow);
            vh.online = (ImageView) convertView.findViewById(R.id.grid_online_iv);
            vh.location = (TextView) convertView.findViewById(R.id.tile_location);
            vh.username = (TextView) convertView.findViewById(R.id.tile_username);
            vh.mood = (TextView) convertView.findViewById(R.id.tile_mood);
            vh.profile_pic = (DynamicHeightImageView) convertView.findViewById(R.id.profike_image_view);
            vh.details = (RelativeLayout) convertView.findViewById(R.id.details_layout);
            vh.location.setTypeface(font);
            vh.username.setTypeface(font);
            vh.mood.setTypeface(font); 
            
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        	        
        if (lola.isAvailable())
        	vh.online.setVisibility(View.VISIBLE);
        else
        	vh.online.setVisibility(View.GONE);

        
        // A final copy lets the click listener read this row's view holder.
        final ViewHolder holder = vh;
    	// The listener is reassigned on every bind, so a recycled tile opens the profile of the
    	// user it currently shows.
    	convertView.setOnClickListener(new View.OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				// The user id is found from the displayed username text, so it is correct only
				// while usernames are unique and present in usernameToUserid. Otherwise the id
				// extra is null.
				String userid = usernameToUserid.get(holder.username.getText().toString());
		        getContext().startActivity(new Intent(getContext(), ProfileActivity.class).setAction("fenlavel.lola.gr.ACTIONSGRID").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", holder.username.getText()).putExtra("fenlavel.lola.gr.userid", userid));
			}
        });
        
        // The ratio is set before the image loads, so the tile takes its final height up front.
        double positionHeight = getPositionRatio(position);
        vh.profile_pic.setHeightRatio(positionHeight);
        
    	vh.username.setText(lola.getUsername());
        vh.mood.setText("feeling " + lola.getMood());
        // Unboxing throws if the mood is missing from the color map. The value is a color resource
        // id, resolved on the line after.
        int color = colorHashMap.get(lola.getMood());
        
        vh.details.setBackgroundColor(mContext.getResources().getColor(color));
        vh.location.setText(mUtilities.getDistance(Singleton.getInstance(mContext).getCurrLola().getLocation(), lola.getLocation()) + " Km");

		// The image URL is the media base from Constants followed by the user's thumbnail file
		// name.
		mImageLoader.displayImage(Constants.media("http://cdn.images.example/")+ lola.getThumbName(), vh.profile_pic, options);

        return convertView;
    }

    
    /**
     * Downloads and decodes on the calling thread. It returns null if opening or decoding the URL
     * throws.
     */
    public static Drawable LoadImageFromWebOperations(String url) {
        Drawable d = null;
		try {
			d = Drawable.createFromStream((InputStream) new URL(url).getContent(), "src name");
		} catch (Exception e) {}
        
        return d;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return (lolas == null) ? 0 : lolas.size();
    }

    /**
     * Returns the ratio of height to width for the image at a given position.  This value
     * is cached such that the same ratio is used if the image is recycled.
     */
    private double getPositionRatio(final int position) {
        // 0.0 doubles as the not-yet-generated marker. This works because generated ratios are
        // never below 0.5.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the ratio for this position
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
        }
        return ratio;
    }

    private double getRandomHeightRatio() {
        // nextDouble gives a value in [0, 1), and values under 0.5 are raised by 0.5. So 0.3
        // becomes 0.8 and 0.7 stays 0.7, giving ratios in [0.5, 1.0).
        double random = mRandom.nextDouble();
        // keep the height at least half the width
        if (random < 0.5) {
            random += 0.5;
        }
        return random;
    }
}
