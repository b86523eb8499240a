/*
 * Builds the seven fixed rows of the navigation drawer, each a title and an icon, from a recycled
 * row layout. The constructor loads the current user through Utilities and gets two maps from the
 * Singleton: one from mood to color, and one from names to drawables for the user's mood. getView
 * then picks each row's content by its position. The Messages and Upgrade rows re-read the user's
 * mood on every render, so their tint and icon follow mood changes made after construction.
 */
package gr.fenlavel.lola.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import java.util.HashMap;

public class DrawerAdapter extends ArrayAdapter<String>{

	private LayoutInflater mLayoutInflater;
	private Context mContext;
    private Realm realm;
    private Lolas currUser;
    /**
     * Keys such as "menu_message" and "menu_upgrade" map to drawable resource ids for the current
     * mood. The map is replaced whenever row 4 or row 6 renders.
     */
    private HashMap<String, Integer> moodHashmap;
    /**
     * Raw map from a mood name to a color resource id, which getColor resolves to tint rows 4 and
     * 6.
     */
    private HashMap color;
    private Utilities mUtilities;
    /**
     * Mood cached at construction and refreshed in rows 4 and 6. It is the key into both maps.
     */
    private String mymood;
	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        TextView menuTitle;
        ImageView menuIcon;
        ImageView refresh;
    }
	
    public DrawerAdapter(Context context){
    	super(context, 0);
    	
    	realm = Realm.getInstance(context);

    	mLayoutInflater = LayoutInflater.from(context);
    	mContext = context;
    	mUtilities = new Utilities(mContext);
    	
    	// currUser is dereferenced on the next statement, so getCurrentUser must return a user
    	// before the drawer is built.
    	currUser = mUtilities.getCurrentUser();
    	
        mymood = currUser.getMood();
        
		color = Singleton.getInstance(context).getCon().getColHashmap();
		moodHashmap = Singleton.getInstance(context).getCon().getHashmap(mymood);

    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
		if (convertView == null) {
            vh = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.drawer_row, null);
            vh.menuIcon = (ImageView) convertView.findViewById(R.id.row_icon);
            vh.refresh = (ImageView) convertView.findViewById(R.id.refresh);
            vh.menuTitle = (TextView) convertView.findViewById(R.id.row_title);
            convertView.setTag(vh);
            // The refresh icon is hidden once, when a row is first inflated, and no branch below
            // shows it again.
            vh.refresh.setVisibility(View.INVISIBLE);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
		
		vh.menuTitle.setTypeface(mUtilities.getFont(mContext));
		Singleton.getInstance(mContext).getNewMessages();
		
		// The position maps straight to a menu entry. getCount fixes the range at 0 to 6, so the
		// default branch is not reached.
		switch (position) {
		case 0:
			vh.menuTitle.setText("My Profile");
        	vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menu_profile_icon));
			break;
		case 1:
			vh.menuTitle.setText("Who viewed my profile");
	        vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menuwhoviewicon));
			break;
		case 2:
			vh.menuTitle.setText("Favorites");
	        vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menufavoritesicon));
			break;
		case 3:
			vh.menuTitle.setText("Girls");
 	        vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menu_nearby));
			break;
		case 4:
			mymood = currUser.getMood();
	        moodHashmap = Singleton.getInstance(mContext).getCon().getHashmap(mymood);
			int noOfUnread = Singleton.getInstance(mContext).getNewMessages();
			// The unread count drives the label: 1 gives "1 new Message", 3 gives "3 new
			// Messages", and 0 falls through to the plain grey "Messages" row with the standard
			// icon.
			if (noOfUnread > 0){
				// Unboxing to int throws if the mood's map has no "menu_message" entry.
				int messageDrawable = moodHashmap.get("menu_message");
				
				if(noOfUnread == 1){
					vh.menuTitle.setText("1 new Message");
				}
				else{
					vh.menuTitle.setText(noOfUnread+" new Messages");
				}

				// The cast unboxes the raw map value, so a mood missing from the color map throws
				// here.
				vh.menuTitle.setTextColor(mContext.getResources().getColor((int)color.get(mymood)));

				vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, messageDrawable));
			}
			else{
				vh.menuTitle.setText("Messages");
				vh.menuTitle.setTextColor(Color.parseColor("#ccced0"));
	 	        vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menumessagesicon));
			}

			break;
		case 5:
			vh.menuTitle.setText("Settings");
	        vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.menusettingsicon));
			break;
		case 6:
			mymood = currUser.getMood();
	        moodHashmap = Singleton.getInstance(mContext).getCon().getHashmap(mymood);
			// Same lookup pattern as row 4: the upgrade icon and the title tint both come from the
			// freshly read mood.
			int menuupgrade = moodHashmap.get("menu_upgrade");
			
			vh.menuTitle.setText("Upgrade");

			vh.menuTitle.setTextColor(mContext.getResources().getColor((int)color.get(mymood)));

			vh.menuIcon.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(mContext, 1, menuupgrade));

			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// Fixed at seven rows whatever the ArrayAdapter's own storage holds, matching cases 0 to
		// 6.
		return 7;
	}

}
