/*
 * Builds the five fixed rows of a settings list, picking each row's label and switch by position
 * instead of from adapter data. Rows 0 and 1 show a SlideSwitch coloured from the current user's
 * mood and set from the "gr.fenlavel.lola" SharedPreferences file. Toggling them writes the
 * "Notifications" or "Show_on_map" boolean back to that file, and closing the map switch also
 * sends a location update through NetworkOperationsService. Rows 2 to 4 are plain labels with the
 * switch hidden and no listener attached.
 */
package gr.fenlavel.lola.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.SlideSwitch;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.HashMap;

/**
 * Adapter for the settings activity's listview.
 */
public class SettingsAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private Dialog dialog;
    private Utilities mUtilities;
    private Typeface font;
    private String mActivity;
    private Lolas currUser;
    private HashMap<String, Integer> colorHashMap;
    /**
     * The preferences file shared by both switches; reads give each switch its first state and
     * writes store its toggles.
     */
    private SharedPreferences prefs;


    private final LayoutInflater mLayoutInflater;

    private static class ViewHolder {
        TextView settingName;
        SlideSwitch mSwitch;
    }

    /**
     * @param context Context
     */
    public SettingsAdapter(Context context)
    {
        // The ArrayAdapter's storage stays empty; getCount fixes the row count instead.
        super(context, 0);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mUtilities=new Utilities(mContext);
        prefs= mContext.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE);
        // The current user comes from the singleton and supplies both the mood for colours and the
        // id for location updates.
        currUser = Singleton.getInstance(mContext).getCurrLola();
        colorHashMap = Singleton.getInstance(mContext).getCon().getColHashmap();



    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent)
    {
        ViewHolder vh;
        // A row is inflated only when no recycled view is offered.
        if (convertview == null)
        {
            vh = new ViewHolder();
            convertview = mLayoutInflater.inflate(R.layout.settings_listview_row, null);

            vh.mSwitch=(SlideSwitch) convertview.findViewById(R.id.settings_switch);
            vh.settingName =(TextView) convertview.findViewById(R.id.row_title);
            convertview.setTag(vh);
        }
        else
        {
            vh = (ViewHolder)convertview.getTag();
        }


        // Hiding the switch first means a recycled row that showed a switch does not keep it for
        // rows 2 to 4.
        vh.mSwitch.setVisibility(View.GONE);
        switch(position)
        {
            case 0:
                vh.settingName.setText("Notifications");
                vh.mSwitch.setVisibility(View.VISIBLE);
                vh.mSwitch.setShapeType(2);
                // The colour resource id is looked up by mood. It is unboxed to int, so a mood
                // missing from the map throws NullPointerException.
                int chosenColor = colorHashMap.get(currUser.getMood());

                vh.mSwitch.setColor(mContext.getResources().getColor(chosenColor));

                //setting the default slider state based on shared prefs
                if(prefs.getBoolean("Notifications",true)) vh.mSwitch.setState(true);
                else vh.mSwitch.setState(false);

                // The listener is replaced on every bind, so a recycled switch writes only this
                // row's key.
                vh.mSwitch.setSlideListener(new SlideSwitch.SlideListener() {
                    @Override
                    public void open() {
                         // apply writes the preference in the background without blocking the UI
                         // thread.
                         prefs.edit().putBoolean("Notifications", true).apply();

                    }

                    @Override
                    public void close() {
                        prefs.edit().putBoolean("Notifications", false).apply();

                    }
                });
                break;

            case 1:
                // chosenColor was declared in case 0, and all cases of a switch share one scope,
                // so it is reassigned here; a mood missing from the map throws
                // NullPointerException the same way.
                chosenColor = colorHashMap.get(currUser.getMood());
                vh.mSwitch.setColor(mContext.getResources().getColor(chosenColor));
                vh.settingName.setText("Show me on Map");

                vh.mSwitch.setVisibility(View.VISIBLE);
                vh.mSwitch.setShapeType(2);

                if(prefs.getBoolean("Show_on_map",true)) vh.mSwitch.setState(true);
                else vh.mSwitch.setState(false);

                vh.mSwitch.setSlideListener(new SlideSwitch.SlideListener() {
                    @Override
                    public void open() {
                        Log.e("AOAOAO", " show on map opened!");
                        prefs.edit().putBoolean("Show_on_map", true).apply();

                    }

                    @Override
                    public void close() {
                        Log.e("AOAOAO", "show on map closed!");
                        prefs.edit().putBoolean("Show_on_map", false).apply();
                        // Besides storing false, closing sends the literal location string
                        // "0.0+0.0" with the user's id.
                        NetworkOperationsService.startUpdatingLocation(mContext,currUser.getUserid(),"0.0+0.0");


                    }
                });

                break;

            case 2:
                vh.settingName.setText("Support");

                break;
            case 3:
                vh.settingName.setText("Change Password");
                break;
            case 4:
                vh.settingName.setText("Sign out");
                break;
        }
        return convertview;

    }
    @Override
    public int getCount() {
        // The count of 5 matches case labels 0 to 4 in getView.
        return 5;
    }
}
