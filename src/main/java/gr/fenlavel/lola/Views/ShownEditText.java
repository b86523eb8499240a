package gr.fenlavel.lola.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field of the login and sign-up forms: a plain EditText usable from XML.
 */
public class ShownEditText extends EditText {

    public ShownEditText(Context context) {
        super(context);
    }

    public ShownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShownEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
