package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import gr.fenlavel.lola.Utils.SlideSwitch;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings switches: what a tap tells the listener, and the settings rows keeping the choices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsSwitchesTest {

    @Test
    public void aTapTogglesAndTellsTheListenerButSetStateDoesNot() {
        SlideSwitch toggle = new SlideSwitch(RuntimeEnvironment.getApplication());
        List<String> told = new ArrayList<>();
        toggle.setSlideListener(new SlideSwitch.SlideListener() {
            public void open() {
                told.add("open");
            }

            public void close() {
                told.add("close");
            }
        });
        toggle.setState(true);
        toggle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        toggle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        toggle.setState(false);
        toggle.performClick();
        assertEquals(List.of("close", "open"), told);
    }

    /** Each row's title, with "+" where its switch shows. */
    static String rows(ListView list) {
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows += ((TextView) row.findViewById(R.id.row_title)).getText()
                    + (row.findViewById(R.id.settings_switch).getVisibility() == View.VISIBLE ? "+/" : "/");
        }
        return rows;
    }

    @Test
    public void theSettingsShowTheStoredChoicesAndKeepTheNewOnes() {
        Phone phone = new Phone();
        try {
            phone.signUp("anna");
            SharedPreferences prefs = phone.app.getSharedPreferences("gr.fenlavel.lola", 0);
            prefs.edit().putBoolean("Notifications", false).putBoolean("Show_on_map", false).commit();
            phone.logIn("anna").navigateByPosition(5);
            SettingsActivity settings = phone.waitForActivity(SettingsActivity.class);
            ListView list = (ListView) settings.findViewById(R.id.settings_listview);
            assertEquals("Notifications+/Show me on Map+/Support/Change Password/Sign out/", rows(list));
            assertEquals("Contact Lola/Terms & Conditions/Privacy Policy/Delete My Account/",
                    rows((ListView) settings.findViewById(R.id.settings_sec_listview)));

            // both switches show off, so a tap turns them on (SettingsActivityTest turns them off)
            list.getChildAt(0).findViewById(R.id.settings_switch).performClick();
            list.getChildAt(1).findViewById(R.id.settings_switch).performClick();
            assertTrue(prefs.getBoolean("Notifications", false));
            assertTrue(prefs.getBoolean("Show_on_map", false));
        } finally {
            phone.shutDown();
        }
    }
}
