/*
 * Lists the nearby users that GridFragment stored in the Singleton, under a custom action bar
 * whose "MAP VIEW" button closes this screen.
 */
package gr.fenlavel.lola;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.fenlavel.lola.Adapters.ListAdapter;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;

public class ListedActivity extends Activity {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getActionBar();
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        // The custom view is attached before setContentView, and its header text and button are
        // then looked up by id.
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        Utilities util = new Utilities(this);

        ImageView rightbutton_actionbar = (ImageView) findViewById(R.id.right_button_actionbar);
        rightbutton_actionbar.setImageBitmap(util.downscaleBitmapUsingDensities(this, 1, R.drawable.map_actionbar));

        View rightChoice = findViewById(R.id.right_choice_actionbar);
        TextView textHeader = (TextView) findViewById(R.id.textheader);
        textHeader.setText("MAP VIEW");

        setContentView(R.layout.activity_listed);

        list = (ListView) findViewById(R.id.list);

        // The Singleton list is read once here, so later changes to it are not shown until the
        // activity is opened again.
        ArrayList<Lolas> lolas = Singleton.getInstance(this).getNearUsers();
        ListAdapter adapter = new ListAdapter(this, lolas, "List");
        list.setAdapter(adapter);

        // finish() is the only action here; it returns to whatever started this activity.
        rightChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
