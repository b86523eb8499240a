package gr.fenlavel.lola;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's Back (named in robolectric.properties): as Android does it, the screen's fragment back
 * stack first, then the screen closes. Robolectric's own only closes the screen.
 */
@Implements(Activity.class)
public class ShadowBackKey extends ShadowActivity {
    @RealObject Activity activity;

    @Implementation
    protected void onBackPressed() {
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            activity.finish();
        }
    }
}
