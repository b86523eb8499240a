/*
 * Builds four fixed label rows for a second settings list, choosing each label by position in
 * getView. Unlike SettingsAdapter it never shows, hides or configures the row's SlideSwitch, so
 * the switch keeps whatever state the inflated settings_listview_row layout gives it.
 */
package gr.fenlavel.lola.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.SlideSwitch;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.HashMap;

/**
 * Adapter for the settings activity's listview.
 */
public class SettingsSecAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private Dialog dialog;
    private Utilities mUtilities;
    private Typeface font;
    private String mActivity;
    private Lolas currUser;
    private HashMap<String, Integer> colorHashMap;
    private SharedPreferences prefs;

    private final LayoutInflater mLayoutInflater;

    private static class ViewHolder {
        TextView settingName;
        SlideSwitch mSwitch;
    }

    /**
     * @param context Context
     */
    public SettingsSecAdapter(Context context)
    {
        // The ArrayAdapter's storage stays empty; getCount fixes the row count instead.
        super(context, 0);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mUtilities=new Utilities(mContext);
        prefs= mContext.getSharedPreferences("gr.fenlavel.lola", Context.MODE_PRIVATE);
        currUser = mUtilities.getCurrentUser();
        colorHashMap = Singleton.getInstance(mContext).getCon().getColHashmap();



    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent)
    {
        ViewHolder vh;
        // A row is inflated only when no recycled view is offered, and its child views are cached
        // in the tag.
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


        // Only the label is set for each row; no click or switch listener is attached here.
        switch(position)
        {
            case 0:

                vh.settingName.setText("Contact Lola");
                break;

            case 1:
                vh.settingName.setText("Terms & Conditions");
                break;
            case 2:
                vh.settingName.setText("Privacy Policy");
                break;
            case 3:
                vh.settingName.setText("Delete My Account");
                break;

        }
        return convertview;

    }
    @Override
    public int getCount()
    {
        // The count of 4 matches case labels 0 to 3, so every requested position gets a label.
        return 4;
    }
}
