/*
 * Shows one image on a pager page and, on a tap, asks the hosting profile screen to show that
 * image full screen. The URL and a mode come from the fragment arguments: mode 0 treats the URL as
 * a name under the media base, and any other mode treats it as a full address. The flag given to
 * the two-argument constructor picks which activity receives the tap.
 */
package gr.fenlavel.lola;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import gr.fenlavel.lola.Utils.Constants;

public class ImagePagerFragment extends Fragment {

    SimpleDraweeView image;
    private Bitmap mPhoto;

    private int mode;
    private ProgressBar mProgress;
    private String url;
    private ImageLoader mImageLoader;

    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).resetViewBeforeLoading(true)
            .build();
    /**
     * Stays empty when the no-argument constructor is used, so a tap then matches no case and does
     * nothing.
     */
    private String flag = "";
    private Activity mActivity;

    public ImagePagerFragment() {
    }
    @SuppressLint("ValidFragment")
    public ImagePagerFragment(Activity activity, String flag) {
        mActivity = activity;
        this.flag = flag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //this is just called, when a new one is brought in view(view pager needs it)
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.imageadapter_row,
                container, false);

        //so i have now the contents of this frame, now based on values i will put specific images
        final Bundle bundle = getArguments();
        // Without arguments, url and mode keep their field defaults, null and 0.
        if (bundle != null) {
            //called when oncreateView is, so i retrieve the parameters of the instance and show the img
            // with the path specified, or from assets
            url = bundle.getString("url", "none");
            mode = bundle.getInt("mode");
        }
        // Declared final so the click listener can pass the same address on.
        final String finalurl;
        Log.e("Sofffff", url);

        mProgress = (ProgressBar) rootView.findViewById(R.id.progressbar_imagepager);

        mImageLoader = ImageLoader.getInstance();

        image = (SimpleDraweeView) rootView.findViewById(R.id.imageAdapter_imageview);

        // Only mode 0 hides the progress bar; for full addresses it stays visible over the image.
        if (mode == 0) {
            finalurl = Constants.media("http://images.example/") + url;
            image.setImageURI(Uri.parse(finalurl));
            mProgress.setVisibility(View.INVISIBLE);

        } else {
            finalurl = url;
            image.setImageURI(Uri.parse(finalurl));
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                Log.d("tzanouFull"," m pages clicked");
                // The cast must match the real host: "profile" expects ProfileActivity, and
                // "myprofile" expects MyProfile.
                switch(flag)
                {
                    case "profile":
                        ((ProfileActivity)mActivity).setFullScreen(finalurl);
                        break;
                    case "myprofile":
                        ((MyProfile)mActivity).setFullScreen(finalurl);
                        break;
                }
            }
        });
        Log.d("tzanouPager","inside fragmnet success");
        return rootView;
    }
}
