/*
 * Lets the signed-in user edit the profile held in currLola (mood, shape, birthday, height,
 * about-me text) and manage the profile pictures shown in a ViewPager. onCreate copies the
 * starting values into userBeforeChanges, fills the views and asks NetworkOperationsService for
 * the user's pictures. The pictures come back as a FindUserPicsEvent over EventBus, which is
 * registered only between onResume and onPause, and that event builds the pager adapter. Each edit
 * is written into currLola at once and recorded in somethingchanged, changes, imagesToBeDeleted,
 * or the parallel upload lists that handleCrop and prepareMultiPartsfromBt fill. Back or Save runs
 * saveChanges, which compares against the snapshot, starts the upload, delete and update services,
 * and finishes when both UpdatingSuccessEvent and PicturesUploadedSuccess have set their flags;
 * Discard restores the snapshot instead.
 */
package gr.fenlavel.lola;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.soundcloud.android.crop.Crop;
import com.viewpagerindicator.CirclePageIndicator;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.GPSTracker;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * This class enables a currLola to edit his/her personal information
 * and upload new pictures using two lists, one for extra pictures and one for thumbnails
 * It also enables a currLola to set another picture as his/her profile picture, delete 
 * a picture or replace the main profile picture 
 *  */

public class MyProfile extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
	private TextView mShapeTitle;
	private TextView mood_text, myheight, myshape, birthdate;
	private Button saveChanges;

	private RelativeLayout moodlayout;
	private DefaultSliderView textSliderView;
	private CirclePageIndicator indicator;
	private LinearLayout addMoreLayout,removeLayout;
	private ImageView mEditMood, mEditShape, mEditBirthday, mEditHeight;
	private EditText mAboutMeEditText;
	private Button mDiscardChanges;
	private TextView mAboutMetitle, mHeightTitle, mBirthdayTitle;
	private ImageView mMoreButton;
	private LinearLayout mMoreLayout;

	private ImageView mOneProfileImage;
	private TextView mDeleteImageTitle, mSetProfilePicTitle, mAddImageTitle;
	private RelativeLayout mFullImageLayout;
	private SimpleDraweeView mFullImageview;
	private LinearLayout mAboutMeLayout;
	private LinearLayout mMoreReplaced;
	private ImageView mReplacedPic;
	private String mymood;
	private TextView myusername;

	/**
	 * Every edit on this screen is written into this object right away, so userBeforeChanges holds
	 * the only record of the values needed to roll back or to decide what saveChanges sends.
	 */
	private Lolas currLola = Singleton.getInstance(this).getCurrLola();
	private int shapeindex, colorindex, x;
	private LinearLayout move;
	private Toolbar mToolbar;
	// for date picker
	private int year;
	/**
	 * year, month and day seed the birthday DatePickerDialog; month is 0-based as the picker
	 * expects and is derived in onCreate from the stored month name.
	 */
	private int month;
	private int day;
	private String birth, monthname;
	// for spinner or alertdialog
	private Dialog dialog;
	/**
	 * The mood currently shown. It starts as the saved mood and advances with each tap on the mood
	 * button or mood strip; saveChanges compares it with the snapshot, and showUploadDialog takes
	 * its button drawable from it.
	 */
	private String moodchosen;
	/**
	 * Set only by showDate. userbirthday stays null until a date is picked, and saveChanges then
	 * falls back to rebuilding the birthday from the snapshot.
	 */
	private String userbirthday, age;
	/**
	 * Picture name picked as profile picture; saveChanges sends it as the new profile picture when
	 * it differs from the snapshot value.
	 */
	private String chosenProfpic;

	// hashmap
	private HashMap<String, Integer> moodHashMap, colorHashMap;

	// for setting profile picture, deleting, uploading
	private ArrayList<String> picturenames, thumbnames, picturepaths,
			imagesToBeDeleted;
	/**
	 * handleCrop adds one entry per cropped image to picturepaths and pictureBits, createThumbNail
	 * to thumbBits, and prepareMultiPartsfromBt to the name and part lists; removeimage and the
	 * cancel-upload popup remove the same index from, or clear, all seven, so they are kept
	 * index-aligned.
	 */
	private ArrayList<Bitmap> thumbBits, pictureBits;
	private ArrayList<Part> thumbParts, picParts;
	private String prevprofpic;
	/**
	 * Cache file names of the last image prepared while imageposition was 0; saveChanges installs
	 * them as the new main picture when page 0 is among the replaced pages.
	 */
	private String profPicReplaced, profThumbReplaced;
	/**
	 * Pager positions whose picture is queued for replacement in the non-upgraded flow. handleCrop
	 * adds imageposition while replacePic is set, and the more button opens the limited menu for
	 * these positions.
	 */
	private ArrayList<Integer> replacedPics;
	/**
	 * Pager page that the last menu action applied to; it is read from mPager before delete,
	 * set-as-profile and menu toggling, and is 0 until one of those runs.
	 */
	private int imageposition;
	private ProgressDialog progress;
	private ImageLoader mImageLoader;
	private Bitmap profPic;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true).resetViewBeforeLoading(true).build();
	// for getting changes
	private HashMap<String, String> userBeforeChanges;
	/**
	 * Picture list restored by the discard popup; onCreate takes it from currLola, and it is
	 * reassigned when the server list arrives.
	 */
	private ArrayList<String> userPicturesBeforeChanges;

	private Calendar calendar;
	private AlertDialog netalert;
	private ImageSwitcher addpic;
	private ImageView removeImage, addmoreImageview, arrowleft, arrowright;
	private ImageView mDeleteImage;
	private ImageView mSetAsProfilePic;
	private ImageView mAddNew;
	// for fonts
	private Utilities mUtilities = new Utilities(this);
	/**
	 * picnum counts images cropped in the upload dialog, position is the index shown in its image
	 * switcher, and noOfPics counts server pictures beyond the first plus each cropped image.
	 */
	private int picnum = 0, position = 0, noOfPics = 0;

	/**
	 * PICK_FROM_CAMERA is the request code onActivityResult matches for the camera intent;
	 * RC_CAMERA_PERM ties the EasyPermissions request to the granted and denied callbacks.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int RC_CAMERA_PERM = 50;
	private Uri mImageCaptureUri;

	private MaterialDialog mMaterialdialog;
	private ScreenSlidePagerAdapter mAdapter;
	private String[] averageArr = {
		"Chubby",
		"Athletic",
		"Slim",
		"Gorgeous"
	};

	/**
	 * somethingchanged marks a flagged edit. picturesuploaded and updatingsuccess are the two
	 * halves that saveChanges waits for before finishing. replacePic selects the replace flow
	 * started from showUpgrade, upgradeEnabled marks the add flow for users with a photo package,
	 * and networkFlag is kept by mNetworkStateChange and gates saveChanges.
	 */
	private boolean somethingchanged = false;
	private boolean picturesuploaded = false;
	private boolean updatingsuccess = false;
	private boolean replacePic = false;
	private boolean upgradeEnabled = false;
	private boolean networkFlag = false;

	private ViewPager mPager;

	/**
	 * Keeps networkFlag in step with connectivity broadcasts; it is registered in onCreate and
	 * unregistered in onDestroy. networkFlag starts false, so saving is refused until a broadcast
	 * has set it.
	 */
	private BroadcastReceiver mNetworkStateChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();

			// A broadcast without extras leaves networkFlag as it was.
			if (intent.getExtras() != null) {
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (ni != null)
					Log.d("internetreceiver", ni.getTypeName());

				// Because && binds tighter than ||, this reads (ni present and CONNECTED) or
				// isConnected, so an active connected or connecting network from
				// ConnectivityManager is enough to set the flag.
				if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED || isConnected) {
					networkFlag = true;
				} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					Log.d("internetreceiver", "There's no network connectivity");
					networkFlag = false;
				} else {
					networkFlag = false;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresco has to be initialised before setContentView inflates the layout, because the
		// layout holds the SimpleDraweeView used for the full-size image.
		Fresco.initialize(this);
		setContentView(R.layout.activity_my_profile);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// Hide change main screen fragment
		LinearLayout changeMainFragment = (LinearLayout) findViewById(R.id.change_main_screen_ll);
		changeMainFragment.setVisibility(View.GONE);

		registerReceiver(mNetworkStateChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// A non-null bundle means the activity is being recreated. This block rebuilds currLola,
		// first from the Realm row with a fresh GPS location and then from the bundle, and stores
		// it with new Constants in the Singleton. It then restarts MainActivity with CLEAR_TOP and
		// calls finish; finish does not return from onCreate, so the setup below still runs with
		// the rebuilt currLola.
		if (savedInstanceState != null) {
			// Create a temprorary utilities object just to get the location
			// name if needed
			mUtilities = new Utilities(this);
			Location loc = new Location("");

			try {
				mUtilities.setUpSSLConn();
			} catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException e) {
				e.printStackTrace();
				Log.e(getClass().getSimpleName(),
						"Exception:" + e.getMessage());
			}
			Log.e("MAP", "in onResume");
			// If currLola obj is null, create it
			if (currLola == null) {
				GPSTracker gpsTracker = new GPSTracker(this);
				loc = new Location("");
				double lat = gpsTracker.getLatitude();
				double lng = gpsTracker.getLongitude();
				loc.setLatitude(lat);
				loc.setLongitude(lng);
				SharedPreferences prefs = getSharedPreferences(
						"gr.fenlavel.lola", Context.MODE_PRIVATE);
				String confirmedLogin = prefs.getString("userid", "none");
				CurrUser myuserinDB = mUtilities.getCurrentUserFromDB(confirmedLogin);
				if (myuserinDB != null) {
					currLola = mUtilities.userFromDBtoLola(myuserinDB);
					currLola.setLocation(loc);
					currLola.setLocationName(mUtilities.getLocationName(
							loc.getLatitude(), loc.getLongitude(), this));
				}
			}
			// Bundle fallback: the keys match those written in onSaveInstanceState, and the
			// location is the GPS one built above rather than the saved lat and lng strings.
			if (currLola == null)
				currLola = new Lolas(
						savedInstanceState.getString("userid"),
						savedInstanceState.getString("username"),
						savedInstanceState.getString("email"),
						loc,
						savedInstanceState.getString("locationName"),
						savedInstanceState.getString("mood"),
						savedInstanceState.getString("aboutme"),
						savedInstanceState.getString("shape"),
						savedInstanceState.getString("age"),
						savedInstanceState.getString("birthday"),
						savedInstanceState.getString("height"),
						savedInstanceState.getString("pic"),
						savedInstanceState.getString("thumbName"),
						savedInstanceState.getStringArrayList("restPictureNames"));
			Singleton.getInstance(this).setCurrLola(currLola);
			Constants con = new Constants(this);
			Singleton.getInstance(this).setCon(con);
			startActivity(new Intent(this, MainActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}

		// The configuration is applied only when ImageLoader has not been initialised yet, so the
		// first screen to initialise it decides the settings. The disk cache holds 50 × 1024 ×
		// 1024 bytes under MD5 file names, and the newest request runs first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.MIN_PRIORITY + 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.imageDownloader(new AuthImageDownloader(this, 10 * 1000, 10 * 1000))
				.build();
		mImageLoader = ImageLoader.getInstance();
		if (!mImageLoader.isInited())
			mImageLoader.init(config);

		// Every working list starts empty here; the click handlers and event subscribers below
		// assume they are non-null.
		changes = new ArrayList<>();
		picParts = new ArrayList<>();
		thumbParts = new ArrayList<>();
		thumbBits = new ArrayList<>();
		pictureBits = new ArrayList<>();
		picturenames = new ArrayList<>();
		thumbnames = new ArrayList<>();
		picturepaths = new ArrayList<>();
		imagesToBeDeleted = new ArrayList<>();
		replacedPics = new ArrayList<>();

		// for getting changes
		userBeforeChanges = new HashMap<>();
		// The snapshot below is what saveChanges, onBackPressed and the discard popup compare
		// against or restore, so it has to be taken before any handler can write to currLola.
		userPicturesBeforeChanges = currLola.getRestPictureNames();
		userBeforeChanges.put("mood",
				currLola.getMood());
		userBeforeChanges.put("aboutme", currLola.getAboutMe());
		userBeforeChanges.put("birthday",
				currLola.getBirthday());
		userBeforeChanges.put("age", currLola.getAge());
		userBeforeChanges.put("height",
				currLola.getHeight());
		userBeforeChanges.put("shape",
				currLola.getShape());
		userBeforeChanges.put("profpic",
				currLola.getPicture());

		// my profpic
		// updating profile picture area
		mPager = (ViewPager) findViewById(R.id.profile_picture);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		moodlayout = (RelativeLayout) findViewById(R.id.moodlayout);
		mood_text = (TextView) findViewById(R.id.mood_text);
		myheight = (TextView) findViewById(R.id.my_height);
		myshape = (TextView) findViewById(R.id.my_shape);
		birthdate = (TextView) findViewById(R.id.birthdate);
		saveChanges = (Button) findViewById(R.id.save_changes);
		mEditMood = (ImageView) findViewById(R.id.profile_mood_button);
		mEditShape = (ImageView) findViewById(R.id.profile_shape_button);
		mEditBirthday = (ImageView) findViewById(R.id.profile_birthday_button);

		mEditHeight = (ImageView) findViewById(R.id.profile_height_button);
		mAboutMeEditText = (EditText) findViewById(R.id.aboutme_editext);
		mDiscardChanges = (Button) findViewById(R.id.discard_changes);
		mAboutMetitle = (TextView) findViewById(R.id.profile_aboutme_title);
		mShapeTitle = (TextView) findViewById(R.id.profile_shape_title);
		mHeightTitle = (TextView) findViewById(R.id.profile_height_title);
		mBirthdayTitle = (TextView) findViewById(R.id.profile_birthday_title);
		mMoreButton = (ImageView) findViewById(R.id.profile_more_button);
		mMoreLayout = (LinearLayout) findViewById(R.id.profile_more_layout);
		mMoreReplaced = (LinearLayout) findViewById(R.id.profile_more_limited);
		myusername = (TextView) findViewById(R.id.main_username_text);
		mDeleteImage = (ImageView) findViewById(R.id.deleteimage_button);
		mSetAsProfilePic = (ImageView) findViewById(R.id.setprofilepic_button);
		mAddNew = (ImageView) findViewById(R.id.addimage_button);
		mAboutMeLayout = (LinearLayout) findViewById(R.id.aboutme_editext_layout);

		mOneProfileImage = (ImageView) findViewById(R.id.one_profile_image);
		mDeleteImageTitle = (TextView) findViewById(R.id.delete_image_text);
		mSetProfilePicTitle = (TextView) findViewById(R.id.set_profile_pic_text);
		mAddImageTitle = (TextView) findViewById(R.id.add_imge_text);

		move = (LinearLayout) findViewById(R.id.movingLayout);
		mFullImageLayout = (RelativeLayout) findViewById(R.id.profile_full_layout);
		mFullImageview = (SimpleDraweeView) findViewById(R.id.profile_full_image);
		mReplacedPic = (ImageView) findViewById(R.id.replaced_image);

		RelativeLayout forDev = (RelativeLayout) findViewById(R.id.for_dev);

		// The for_dev panel is made visible only for this single user id, and it shows Yes when
		// getFemverified equals "1" and No otherwise.
		if (currLola.getUserid().equals("144")) {
			forDev.setVisibility(View.VISIBLE);
			TextView textForFem = (TextView) findViewById(R.id.verifiedFem);
			if (currLola.getFemverified().equals("1"))
				textForFem.setText("Yes");
			else
				textForFem.setText("No");
		}

		setFonts();

		// Every bitmap on this screen goes through downscaleBitmapUsingDensities with 1; the edit
		// icon is decoded once and shared by the shape, birthday and height buttons.
		Bitmap edit = mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile);

		mAboutMeLayout.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.aboume_backround)));

		mEditShape.setImageBitmap(edit);
		mEditBirthday.setImageBitmap(edit);
		mEditHeight.setImageBitmap(edit);
		mEditMood.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile_icon_white));
		mMoreButton.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile_menu_icon));
		mDeleteImage.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile_delete_icon));
		mSetAsProfilePic.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile_set_icon));
		mAddNew.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				R.drawable.edit_profile_addnew_icon));

		// Consume all touches on the more layout
		mMoreLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Setting scroller for edittext to scroll
		mAboutMeEditText.setScroller(new Scroller(getApplicationContext()));
		mAboutMeEditText.setVerticalScrollBarEnabled(true);
		mAboutMeEditText.setMovementMethod(new ScrollingMovementMethod());
		mAboutMeEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is on the about-me field, its grandparent view is told not to
				// intercept, so drags scroll the field's own text; ACTION_UP gives interception
				// back. Returning false leaves the EditText's normal touch handling in place.
				if (v.getId() == R.id.aboutme_editext) {
					v.getParent().getParent()
							.requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent().getParent()
									.requestDisallowInterceptTouchEvent(false);
							break;
						default:
							break;
					}
				}
				return false;
			}
		});

		// Get and show username
		myusername.setText(currLola.getUsername());

		// Get mood
		mymood = currLola.getMood();
		// Get and show hashmap(depending of mood) and depending of mood, set
		// background
		moodHashMap = Singleton.getInstance(this).getCon().getHashmap(mymood);
		// The mood names are the keys of colorHashMap, so the saved mood must be one of them; a
		// missing key makes get return null, and unboxing it for getColor throws.
		colorHashMap = Singleton.getInstance(this).getCon().getColHashmap();
		moodlayout.setBackgroundColor(getResources().getColor(
				colorHashMap.get(mymood)));

		mReplacedPic.setImageBitmap(mUtilities.downscaleBitmapUsingDensities(
				getApplicationContext(),
				1,
				moodHashMap.get("profile_replaced")));
		mood_text.setText("Feeling " + mymood);
		// Get and show height
		myheight.setText(currLola.getHeight());
		// Get and show shape
		myshape.setText(currLola.getShape());
		// Get and show birthdate
		birthdate.setText(currLola.getBirthday());
		chosenProfpic = currLola.getPicture();

		// Get and show aboutme
		if (!currLola.getAboutMe().isEmpty())
			mAboutMeEditText.setText(currLola.getAboutMe());
		// Find extra pictures at the server
		NetworkOperationsService.startFindingUserPictures(this,
				currLola.getUserid());

		// Toggles between closed and one of two menus: the full menu, or mMoreReplaced for a page
		// already in replacedPics. Opening swaps the icon to the close icon. Closing uses
		// INVISIBLE, which still counts as not VISIBLE, so the next tap opens again.
		mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageposition = mPager.getCurrentItem();
				if (mMoreLayout.getVisibility() != View.VISIBLE
						&& mMoreReplaced.getVisibility() != View.VISIBLE) {
					if (replacedPics.contains(imageposition)) {
						mMoreLayout.setVisibility(View.GONE);
						mMoreReplaced.setVisibility(View.VISIBLE);
					} else {
						mMoreLayout.setVisibility(View.VISIBLE);
						mMoreReplaced.setVisibility(View.GONE);
						mMoreReplaced.setVisibility(View.GONE);
					}
					mMoreButton.setImageBitmap(mUtilities
							.downscaleBitmapUsingDensities(
									getApplicationContext(),
									1,
									R.drawable.profile_close_icon));
				} else {
					if (mMoreLayout.getVisibility() == View.VISIBLE)
						mMoreLayout.setVisibility(View.INVISIBLE);
					else
						mMoreReplaced.setVisibility(View.INVISIBLE);
					mMoreButton.setImageBitmap(mUtilities
							.downscaleBitmapUsingDensities(
									getApplicationContext(),
									1,
									R.drawable.edit_profile_menu_icon));
				}
			}
		});

		ArrayList<String> moodarraylist = new ArrayList<>(colorHashMap.keySet());

		moodchosen = mymood;
		// Each tap moves Naughty → Friendly → Curious → Flirty → Naughty by matching the label, so
		// the label must read "Feeling " plus one of these four; any other text leaves moodchosen
		// as it was. The background and the save button art follow the new mood, and changes can
		// gain "mood" several times.
		mEditMood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Integer> chosenmoodHashmap;
				switch (mood_text.getText().toString()) {
					case "Feeling Naughty":
						mood_text.setText("Feeling Friendly");
						moodchosen = "Friendly";
						break;
					case "Feeling Friendly":
						mood_text.setText("Feeling Curious");
						moodchosen = "Curious";
						break;
					case "Feeling Curious":
						mood_text.setText("Feeling Flirty");
						moodchosen = "Flirty";
						break;
					case "Feeling Flirty":
						mood_text.setText("Feeling Naughty");
						moodchosen = "Naughty";
						break;
				}

				chosenmoodHashmap = Singleton.getInstance(MyProfile.this)
						.getCon().getHashmap(moodchosen);
				moodlayout.setBackgroundColor(getResources().getColor(
						colorHashMap.get(moodchosen)));
				saveChanges.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
						getApplicationContext(),
						1,
						chosenmoodHashmap.get("save_changes"))));

				// The mood is written to currLola each time; only one different from the one the
				// screen opened with is recorded in changes.
				currLola.setMood(moodchosen);
				if (!moodchosen.equals(userBeforeChanges.get("mood"))) {
					somethingchanged = true;
					changes.add("mood");
				}
			}
		});

		// Runs the same cycle as mEditMood, so a tap anywhere on the mood strip also advances the
		// mood; an edit to one handler has to be repeated in the other.
		moodlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Integer> chosenmoodHashmap;
				switch (mood_text.getText().toString()) {
					case "Feeling Naughty":
						mood_text.setText("Feeling Friendly");
						moodchosen = "Friendly";
						break;
					case "Feeling Friendly":
						mood_text.setText("Feeling Curious");
						moodchosen = "Curious";
						break;
					case "Feeling Curious":
						mood_text.setText("Feeling Flirty");
						moodchosen = "Flirty";
						break;
					case "Feeling Flirty":
						mood_text.setText("Feeling Naughty");
						moodchosen = "Naughty";
						break;
				}
				chosenmoodHashmap = Singleton.getInstance(MyProfile.this)
						.getCon().getHashmap(moodchosen);
				moodlayout.setBackgroundColor(getResources().getColor(
						colorHashMap.get(moodchosen)));
				saveChanges.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
						getApplicationContext(),
						1,
						chosenmoodHashmap.get("save_changes"))));

				currLola.setMood(moodchosen);
				if (!moodchosen.equals(userBeforeChanges.get("mood"))) {
					somethingchanged = true;
					changes.add("mood");
				}
			}
		});

		// The birthday is stored as "day MonthName year"; "15 March 1990" gives year 1990, month 2
		// and day 15. Fewer than three space-separated parts throws here, and an unknown month
		// name makes getMonth return 0, so month becomes -1.
		String birthday = currLola.getBirthday();

		String[] birthparts = birthday.split(" ");
		year = Integer.valueOf(birthparts[2]);
		monthname = birthparts[1];
		month = getMonth(monthname) - 1;
		day = Integer.valueOf(birthparts[0]);

		mEditBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 999 is the birthday dialog built by onCreateDialog; the managed-dialog
				// mechanism creates it once and reuses that dialog on later taps.
				showDialog(999);
			}
		});

		mEditHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setHeight(v);
			}
		});

		mEditShape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shapechosen starts as the stored shape, so a label outside the four known names
				// writes the same shape back.
				String shapechosen = currLola.getShape();
				switch (myshape.getText().toString()) {
					case "Chubby":
						myshape.setText("Athletic");
						shapechosen = "Athletic";
						break;
					case "Athletic":
						myshape.setText("Slim");
						shapechosen = "Slim";
						break;
					case "Slim":
						myshape.setText("Gorgeous");
						shapechosen = "Gorgeous";
						break;
					case "Gorgeous":
						myshape.setText("Chubby");
						shapechosen = "Chubby";
						break;
				}

				// Cycles Chubby, Athletic, Slim, Gorgeous and back to Chubby; the shape is written
				// each time, and only one different from the starting one is recorded.
				currLola.setShape(shapechosen);
				if (!shapechosen.equals(userBeforeChanges.get("shape"))) {
					somethingchanged = true;
					changes.add("shape");
				}
			}
		});

		saveChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mDiscardChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "discard" key selects the branch of confirmationPopup that rolls back the
				// recorded edits and closes the screen without saving.
				confirmationPopup("Are you sure you want to discard your changes?", "Yes", "Cancel", "discard");
			}
		});

		mDeleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageposition = mPager.getCurrentItem();
				// The current profile picture, and the last remaining picture, cannot be deleted;
				// any other page is removed only after confirmation, through removePage.
				if (currLola.getRestPictureNames().size() == 1
						|| currLola.getRestPictureNames().get(imageposition)
						.equals(currLola.getPicture())) {
					Toast.makeText(MyProfile.this,
							"You cannot delete your profile picture!",
							Toast.LENGTH_LONG).show();
				} else {
					confirmationPopup(
							"Are you sure".concat(" ")
									.concat("you want to delete this image?"),
							"Yes", "Cancel", "delete");
				}
			}
		});

		mSetAsProfilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageposition = mPager.getCurrentItem();
				ArrayList<String> userpictures = currLola.getRestPictureNames();
				// When the page is not already the profile picture, its name becomes chosenProfpic
				// and currLola's picture, and its adapter entry is swapped with entry 0 so the new
				// profile picture shows first. The server learns of the change only in
				// saveChanges, through the profpic comparison.
				if (userpictures.size() == 1
						|| currLola.getPicture().equals(
						userpictures.get(imageposition))) {
					Toast.makeText(MyProfile.this,
							"This is already your profile picture!",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.e("banou", "imageposition " + imageposition);
					if (userpictures != null) {
						chosenProfpic = userpictures.get(imageposition);
						currLola.setPicture(chosenProfpic);
						somethingchanged = true;
						String moving = mAdapter.mUrls.get(imageposition);
						mAdapter.mUrls.set(imageposition, mAdapter.mUrls.get(0));
						mAdapter.mUrls.set(0, moving);
						mAdapter.notifyDataSetChanged();
					}
					Toast.makeText(MyProfile.this,
							"Profile Picture will be changed in a while!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding photos needs at least one of the three in-app purchases that IASingleton
				// reports. Without any of them, showUpgrade offers the upgrade screen or replacing
				// the current picture. upgradeEnabled, set here, switches the upload dialog texts
				// and saveChanges to the append flow.
				if (!IASingleton.getInstance(MyProfile.this).isUnlimited_inapp()
						&& !IASingleton.getInstance(MyProfile.this)
						.isPremium_plus_video_inapp()
						&& !IASingleton.getInstance(MyProfile.this)
						.isMultiple_photos_inapp()) {
					showUpgrade("Get the Upgrade Package of Multiple Photos and add more photos to your profile!");
				} else {
					upgradeEnabled = true;
					showUploadDialog(MyProfile.this);

				}
			}
		});


		mFullImageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFullImageLayout.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Writes the currLola fields that the recreation path in onCreate reads back by the same keys;
	 * getLocation must be non-null at this point.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		String lat = String.valueOf(currLola.getLocation().getLatitude());
		String lng = String.valueOf(currLola.getLocation().getLongitude());
		savedInstanceState.putString("username", currLola.getUsername());
		savedInstanceState.putString("userid", currLola.getUserid());
		savedInstanceState.putString("pic", currLola.getPicture());
		savedInstanceState.putString("lat", lat);
		savedInstanceState.putString("lng", lng);
		savedInstanceState.putString("locationName",
				currLola.getLocationName());
		savedInstanceState.putString("mood", currLola.getMood());
		savedInstanceState.putString("shape", currLola.getShape());
		savedInstanceState.putString("age", currLola.getAge());
		savedInstanceState.putString("birthday", currLola.getBirthday());
		savedInstanceState.putString("height", currLola.getHeight());
		savedInstanceState.putString("verified", currLola.getVerified());
		savedInstanceState.putString("femverified", currLola.getFemverified());
		savedInstanceState
				.putStringArrayList("blocked", currLola.getBlocked());
		savedInstanceState.putString("thumbName", currLola.getThumbName());
		savedInstanceState.putString("email", currLola.getEmail());
		savedInstanceState.putString("aboutme", currLola.getAboutMe());
		savedInstanceState.putStringArrayList("restPictureNames",
				currLola.getRestPictureNames());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The @Subscribe methods below receive events only between here and onPause; non-sticky
		// events posted while the screen is paused are not delivered to them.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@SuppressWarnings("deprecation")
	public void setFonts() {
		// Three typefaces are fetched from Utilities by index and applied to every label and
		// button of the screen.
		Typeface roboto = mUtilities.getFont(getApplicationContext(), 1);
		Typeface roboto_italic = mUtilities.getFont(getApplicationContext(), 2);
		Typeface roboto_bold = mUtilities.getFont(getApplicationContext(), 3);
		mood_text.setTypeface(roboto);
		myheight.setTypeface(roboto);
		myshape.setTypeface(roboto);
		birthdate.setTypeface(roboto);
		saveChanges.setTypeface(roboto);
		mAboutMeEditText.setTypeface(roboto_italic);
		mAboutMetitle.setTypeface(roboto);
		mShapeTitle.setTypeface(roboto);
		mHeightTitle.setTypeface(roboto);
		mBirthdayTitle.setTypeface(roboto);
		mDiscardChanges.setTypeface(roboto);
		myusername.setTypeface(roboto_bold);
		mDeleteImageTitle.setTypeface(roboto);
		mSetProfilePicTitle.setTypeface(roboto);
		mAddImageTitle.setTypeface(roboto);
	}

	/**
	 * Shared by two subscribers: the picture-list handler reads it to see whether the profile
	 * picture is already in the server list, and PicFoundSuccessEvent overwrites it. It is not
	 * reset before the search loop, so it keeps whatever value was last written.
	 */
	private boolean found;

	@Subscribe
	public void onEvent(EventsProvider.FindUserPicsEvent event) {
		// A null list is the failure signal, which gives an empty adapter and a connectivity
		// toast. Otherwise the profile picture is appended when the server list lacks it and then
		// moved to page 0.
		if (event.paths != null) {
			if (event.paths.size() != 0) {

				for (String path : event.paths) {
					if (path.equals(currLola.getPicture())) {
						found = true;
						break;
					}
				}
				if (!found)
					event.paths.add(currLola.getPicture());
			} else {
				event.paths.add(currLola.getPicture());
			}

			mAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager(), event.paths);

			// Set current picture on position zero of viewpager.
			int pos = mAdapter.mUrls.indexOf(currLola.getPicture());
			// A swap keeps the list size instead of shifting entries. For example, ["a","b","p"]
			// with profile picture "p" gives pos 2, then ["a","b","a"], then ["p","b","a"].
			mAdapter.mUrls.set(pos, mAdapter.mUrls.get(0));
			mAdapter.mUrls.set(0, currLola.getPicture());
			mAdapter.notifyDataSetChanged();
			currLola.setRestPictureNames(mAdapter.mUrls);
			// userPicturesBeforeChanges is now the same list object as mAdapter.mUrls, not a copy,
			// so removePage and the set-as-profile swap change it as well.
			userPicturesBeforeChanges = mAdapter.mUrls;
			mPager.setAdapter(mAdapter);
			indicator.setViewPager(mPager);
			// noOfPics counts the pictures beyond the first; handleCrop adds one for each new
			// crop.
			noOfPics = currLola.getRestPictureNames().size() - 1;
		} else {
			mAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager(), new ArrayList<String>());
			mPager.setAdapter(mAdapter);
			indicator.setViewPager(mPager);
			noOfPics = 0;
			Toast.makeText(this,
					"Check your internet connection and try again later!",
					Toast.LENGTH_LONG).show();
		}
		// Show a toast message to encourage user to upload a picture
		if (currLola.getPicture().equals("defaultAvatar.jpeg"))
			Toast.makeText(this,
					"Upload a picture of you! Show the world how beautiful you are :)",
					Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The connectivity receiver registered in onCreate is removed here, once per activity
		// instance.
		unregisterReceiver(mNetworkStateChange);
		finish();
	}

	@Subscribe
	public void onEvent(EventsProvider.UpdatingSuccessEvent event) {
		// A non-zero result means the update failed: the progress dialog closes and the screen
		// stays open. progress is created only in saveChanges, so this event is expected only
		// after that call.
		if (event.result != 0) {
			progress.dismiss();
			Toast.makeText(this, "Check your internet connection and try again", Toast.LENGTH_LONG).show();
			return;
		}
		// Finishing needs both flags, so whichever of this event and PicturesUploadedSuccess
		// arrives second shows the toast and closes the screen. saveChanges sets one flag in
		// advance when its side has no work; for example, a mood-only edit sets picturesuploaded,
		// so this event alone finishes.
		updatingsuccess = true;
		if (picturesuploaded) {
			Toast.makeText(this, "Changes Saved!", Toast.LENGTH_LONG).show();
			progress.dismiss();
			finish();
		}
	}

	@Subscribe
	public void onEvent(EventsProvider.PicturesUploadedSuccess event) {
		// Counterpart of UpdatingSuccessEvent: the flag is set even when this event comes first,
		// so a later successful update completes the pair.
		picturesuploaded = true;
		if (updatingsuccess) {
			progress.dismiss();
			Toast.makeText(this, "Changes Saved!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Just checks if the message is 'success'
	 */
	@Subscribe
	public void onEvent(EventsProvider.PicFoundSuccessEvent event) {
		// The outcome goes into the same found flag that the picture-list handler reads, so the
		// order in which these two events arrive changes that handler's result.
		if (event.message.equals("success")) {
			found = true;
		} else {
			found = false;
		}
	}

	@Subscribe
	public void onEvent(EventsProvider.PicDeletedSuccessEvent event) {
		// Only logs; no field of the screen changes on this event.
		Log.e("Pictures couldn't be deleted", "error");
	}

	/**
	 * Builds the translucent upload dialog around an ImageSwitcher that previews cropped images.
	 * It is stored in the dialog field, which showUpgrade also writes, so only the latest of the
	 * two is reachable. Reopening it shows the first image already queued, with the remove and
	 * add-more controls, and with the arrows when two or more images are queued.
	 */
	protected void showUploadDialog(Context context) {
		this.dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.custom_upload_window);

		RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
		TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
		mTitle.setTypeface(mUtilities.getFont(this));
		Button positive = (Button) dialog.findViewById(R.id.possitive_button);
		Button negative = (Button) dialog.findViewById(R.id.negative_button);
		removeLayout = (LinearLayout) dialog.findViewById(R.id.linear_remove);
		removeImage = (ImageView) dialog.findViewById(R.id.setup_rem_icon);
		addmoreImageview = (ImageView) dialog.findViewById(R.id.setup_add_more);
		addMoreLayout = (LinearLayout) dialog.findViewById(R.id.linear_addmore);

		// The positive button art follows moodchosen, the mood currently shown, while showUpgrade
		// uses mymood, the mood the screen opened with.
		int buttondrawable = Singleton.getInstance(this).getCon()
				.getHashmap(moodchosen).get("positive_icon");
		positive.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				buttondrawable)));
		negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				R.drawable.cancelbutton)));
		positive.setTypeface(mUtilities.getFont(this));
		negative.setTypeface(mUtilities.getFont(this));

		// for imageswitcher
		addpic = (ImageSwitcher) dialog.findViewById(R.id.addpic);
		arrowleft = (ImageView) dialog.findViewById(R.id.arrowleft);

		arrowright = (ImageView) dialog.findViewById(R.id.arrowright);

		// The factory makes the two ImageViews that the switcher alternates between; each fills
		// the frame and fits the image centred.
		addpic.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});

		addpic.setImageDrawable(
				new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				R.drawable.add)));

		arrowleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previmage(v);
			}
		});

		arrowright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextimage(v);
			}
		});

		// A tap on the preview starts picking. handleCrop makes the switcher unclickable after the
		// first image, so later images are added through add-more.
		addpic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				uploadimage();
			}
		});

		if (pictureBits.size() > 0) {
			addpic.setImageDrawable(new BitmapDrawable(pictureBits.get(0)));
			addMoreLayout.setVisibility(View.VISIBLE);
			removeLayout.setVisibility(View.VISIBLE);
			removeImage.setVisibility(View.VISIBLE);
			addmoreImageview.setVisibility(View.VISIBLE);
			if (pictureBits.size() > 1) {
				arrowleft.setVisibility(View.VISIBLE);
				arrowright.setVisibility(View.VISIBLE);
			}

		}
		// Image maintenance
		removeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeimage(v);
			}
		});

		addmoreImageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addmorepics(v);
			}
		});

		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK only informs the user; nothing is sent here. Queued images wait in the lists
				// until saveChanges. The message depends on upgradeEnabled (replace on return
				// versus upload soon), and the open menu is closed.
				if (!picturenames.isEmpty()) {
					if (!upgradeEnabled) {
						Toast.makeText(
								getApplicationContext(),
								"This picture will be replaced when you return to the map! :)",
								Toast.LENGTH_LONG
						).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"Images will be uploaded in a while.",
								Toast.LENGTH_SHORT
						).show();
					}
					if (mMoreLayout.getVisibility() == View.VISIBLE)
						mMoreLayout.setVisibility(View.INVISIBLE);
				}
				dialog.dismiss();
			}
		});

		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With paths queued, Cancel asks whether to keep them; the upload dialog closes
				// either way, and "Cancel the upload" empties every list in confirmationPopup.
				if (!picturepaths.isEmpty()) {
					confirmationPopup(
							"You have previously selected pictures to upload.Do you want to cancel the upload?",
							"Keep the photos", "Cancel the upload", "upload");
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Offers camera or gallery. For the camera, a missing permission is requested through
	 * EasyPermissions, and onPermissionsGranted repeats the capture setup; otherwise the photo is
	 * written to a timestamped file in external storage, whose Uri is kept in mImageCaptureUri for
	 * onActivityResult. The gallery uses the crop library's picker, and both paths end in
	 * beginCrop. setCancelable(false) keeps back from closing the chooser.
	 */
	public void uploadimage() {
		String[] items = new String[]{"Take from camera",
				"Select from gallery"};
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// pick from camera
				if (item == 0) {
					if (!EasyPermissions.hasPermissions(MyProfile.this, Manifest.permission.CAMERA)) {
						EasyPermissions.requestPermissions(
								MyProfile.this, 
								getString(R.string.camera_perms),
								RC_CAMERA_PERM, 
								Manifest.permission.CAMERA);
					} else {
						// Construct an intent to allow the user to take a
						// picture
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Clip image needs to be saved
						mImageCaptureUri = Uri.fromFile(new java.io.File(
								Environment.getExternalStorageDirectory(), 
								"tmp_avatar_" + String.valueOf(System.currentTimeMillis()) 
								+ ".jpg"));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

						try {

							intent.putExtra("return-data", true);

							startActivityForResult(intent, PICK_FROM_CAMERA);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else {
					Crop.pickImage(MyProfile.this);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks, captures and crops are ignored. Pick and camera results both start a
		// crop, and the crop result goes on to handleCrop.
		if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				beginCrop(data.getData());
			} else if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, data);
			} else if (requestCode == PICK_FROM_CAMERA) {
				// The camera result is read from mImageCaptureUri rather than data, because
				// EXTRA_OUTPUT sent the photo to that file; the field must still hold that Uri
				// when this callback runs.
				beginCrop(mImageCaptureUri);
			}
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file "cropped", so each crop overwrites the last
		// one; asSquare fixes the crop frame at 1:1.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			String imagePath = getRealPathFromURI(Crop.getOutput(result));
			// The counters include the new image and position points at it; for example, the third
			// crop gives picnum 3 and position 2.
			picnum++;
			noOfPics++;
			position = picnum - 1;
			picturepaths.add(imagePath);
			Bitmap thum = createThumbNail(imagePath);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// With inDensity 2 and inTargetDensity 1, BitmapFactory scales the decode by 1/2 in
			// each dimension, so a 1000×1000 crop becomes a 500×500 preview bitmap.
			bitmapOptions.inDensity = 2;
			bitmapOptions.inTargetDensity = 1;
			profPic = BitmapFactory.decodeFile(imagePath, bitmapOptions);
			pictureBits.add(profPic);
			// In the replace flow, the page being replaced (imageposition) is queued and the
			// switcher locks on this one image with remove and add-more hidden. Otherwise the
			// first image locks the switcher's own click, and later ones are shown by position.
			if (replacePic) {
				replacedPics.add(imageposition);
				addMoreLayout.setVisibility(View.GONE);
				removeLayout.setVisibility(View.GONE);

				addpic.setImageURI(Crop.getOutput(result));
				addpic.setClickable(false);
			} else {
				if (picnum == 1) {
					addpic.setImageURI(Crop.getOutput(result));
					addpic.setClickable(false);
					if (upgradeEnabled)
						removeLayout.setVisibility(View.VISIBLE);
				} else
					addpic.setImageDrawable(new BitmapDrawable(
							pictureBits.get(position)));
			}
			Bitmap photo;
			// The upload parts are built from a full-size bitmap read from the crop output, not
			// from the halved profPic. If that read throws IOException, nothing is added to the
			// name or part lists for this image.
			try {
				photo = MediaStore.Images.Media.getBitmap(getContentResolver(),
						Crop.getOutput(result));
				prepareMultiPartsfromBt(photo, thum);
			} catch (IOException e) {
			}

		} else if (resultCode == Crop.RESULT_ERROR) {
			// A crop error shows the crop library's own message in a short toast.
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A Uri the resolver can query is turned into a file path through the DATA column of the first
	 * row. When query returns null, the Uri's path part is returned as is.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null, null,
				null);
		if (cursor == null) {
			return contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String s = cursor.getString(idx);
			cursor.close();
			return s;
		}
	}

	public void setDate(View view) {
		showDialog(999);
		Toast.makeText(getApplicationContext(), "ca", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the deprecated managed-dialog mechanism; the year, month and day
		// fields at that moment seed the picker, with month 0-based. Any other id returns null.
		if (id == 999) {
			return new DatePickerDialog(this, myDateListener, year, month, day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker pickerView, int selectedYear,
							  int selectedMonth, int selectedDay) {
			showDate(selectedYear, selectedMonth, selectedDay);
		}
	};

	/**
	 * month arrives 0-based from the picker. For (1990, 2, 15) this shows "15 March 1990", sets
	 * birth to "1990-3-15" and builds userbirthday from day 15 and month "3". Only a birthday
	 * different from the opening one updates age and currLola.
	 */
	private void showDate(int year, int month, int day) {

		// Passing the values through GregorianCalendar normalises the month, so the switch below
		// sees an index from 0 to 11 for any date the picker returns.
		int monthIndex = new GregorianCalendar(year, month, day).get(Calendar.MONTH);

		switch (monthIndex) {
			case 0:
				monthname = "January";
				break;
			case 1:
				monthname = "February";
				break;
			case 2:
				monthname = "March";
				break;
			case 3:
				monthname = "April";
				break;
			case 4:
				monthname = "May";
				break;
			case 5:
				monthname = "June";
				break;
			case 6:
				monthname = "July";
				break;
			case 7:
				monthname = "August";
				break;
			case 8:
				monthname = "September";
				break;
			case 9:
				monthname = "October";
				break;
			case 10:
				monthname = "November";
				break;
			case 11:
				monthname = "December";
				break;
		}

		birthdate.setText(new StringBuilder().append(day).append(" ")
				.append(monthname).append(" ").append(year));

		birth = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-"
				+ String.valueOf(day);
		userbirthday = String.valueOf(day) + " "
				+ mUtilities.getMonthName(String.valueOf(month + 1)) + " "
				+ String.valueOf(year);

		if (!userbirthday.equals(userBeforeChanges.get("birthday"))) {
			age = mUtilities.countAge(birth, "Registration");
			currLola.setBirthday(userbirthday);
			currLola.setAge(age);
			somethingchanged = true;
			changes.add("birthday");
		}
	}

	/**
	 * Maps an English month name to 1–12 by way of a two-digit string, for example "March" → "03"
	 * → 3. Matching is case-sensitive, and any other name keeps "0" and returns 0. onCreate
	 * subtracts one for the picker, and saveChanges uses the value unpadded.
	 */
	private int getMonth(String monthname) {
		String month = "0";
		switch (monthname) {
			case "January":
				month = "01";
				break;
			case "February":
				month = "02";
				break;
			case "March":
				month = "03";
				break;
			case "April":
				month = "04";
				break;
			case "May":
				month = "05";
				break;
			case "June":
				month = "06";
				break;
			case "July":
				month = "07";
				break;
			case "August":
				month = "08";
				break;
			case "September":
				month = "09";
				break;
			case "October":
				month = "10";
				break;
			case "November":
				month = "11";
				break;
			case "December":
				month = "12";
				break;
		}

		return Integer.valueOf(month);

	}

	/**
	 * The stored height must look like "1.75 m": the text before the dot fills the first field,
	 * and the text after it, up to the space, fills the second, so "1.75 m" gives 1 and 75. A
	 * height without a dot throws at index 1.
	 */
	public void setHeight(View view) {
		Log.e("SofHeight", currLola.getHeight());
		Log.e("SofHeight", "length is " + currLola.getHeight().length());
		String lolaHeight = currLola.getHeight();
		String cm = lolaHeight.split("\\.")[0];

		LayoutInflater li = LayoutInflater.from(this);
		View textEntryView = li.inflate(R.layout.height_custom, null);

		final EditText input1 = (EditText) textEntryView.findViewById(R.id.height_ed1);
		final EditText input2 = (EditText) textEntryView.findViewById(R.id.height_ed2);
		input1.setText(cm);
		cm = lolaHeight.split("\\.")[1].split(" ")[0];
		input2.setText(cm);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Save gets a null listener here, and its real listener is attached after show. Dialog
		// buttons exist only once the dialog is shown, and a builder listener would close the
		// dialog even on invalid input.
		alert.setTitle("Height:").setView(textEntryView)
				.setPositiveButton("Save", null)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});


		final AlertDialog alertDialog = alert.create();

		alertDialog.show();


		Button theButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if EditTexts are empty. We don't want to have the dialog dismissed if the inputs are invalid
				if (input1.getText().toString().isEmpty() || input2.getText().toString().isEmpty()) {
					Toast.makeText(MyProfile.this, "You must fill both fields", Toast.LENGTH_SHORT).show();
					return;
				} else if (Integer.valueOf(input1.getText().toString()) <= 0 || Integer.valueOf(input1.getText().toString()) > 2 || Integer.valueOf(input2.getText().toString()) > 99) {
					Toast.makeText(MyProfile.this, "Invalid data", Toast.LENGTH_SHORT).show();
				}
				else {
					setheight(input1.getText().toString() + "." + input2.getText().toString() + " m");
					alertDialog.dismiss();
				}

			}
		});
	}

	/**
	 * The label always shows h; currLola and the change list are updated only when h differs from
	 * the height the screen opened with.
	 */
	public void setheight(String h) {
		myheight.setText(h);
		if (!h.equals(userBeforeChanges.get("height"))) {
			currLola.setHeight(h);
			somethingchanged = true;
			changes.add("height");
		}
	}

	/** Popup windows to confirm user action. Confirm user deletion, discard updated info or to cancel the the upload of new photos */
	private void confirmationPopup(String msg, String posbutton,
			String negbutton, String use) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);

		// For "upload", the positive button keeps the queued images. The negative button empties
		// all seven parallel lists, resets picnum and position, and makes the switcher clickable
		// again, so the next pick starts at picnum 1.
		if (use.equals("upload")) {
			builder.setPositiveButton(posbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setNegativeButton(negbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							picturepaths.clear();
							pictureBits.clear();
							thumbBits.clear();
							thumbParts.clear();
							picParts.clear();
							picturenames.clear();
							thumbnames.clear();
							picnum = 0;
							position = 0;
							addpic.setClickable(true);
							dialog.dismiss();
						}
					});
		} else if (use.equals("delete")) {
			builder.setPositiveButton(posbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// result is null if the page cannot be removed
							ArrayList<String> picturesOfUser = currLola
									.getRestPictureNames();
							// removePage drops the page from the adapter and queues its name in
							// imagesToBeDeleted; the server deletion runs only in saveChanges.
							if (imageposition < picturesOfUser.size()) {
								String result = removePage(imageposition);
								if (result == null)
									Toast.makeText(MyProfile.this,
											"Image could not be deleted",
											Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(
											MyProfile.this,
											"Image will be deleted after saving changes",
											Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}
					}).setNegativeButton(negbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		} else if (use.equals("discard")) {
			builder.setPositiveButton(posbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Inside this block, only the fields named in changes are rolled back,
							// while picture, about-me and the picture list are restored whenever
							// something changed. Age is not rolled back here, while the final else
							// branch below restores it too.
							if (somethingchanged) {
								for (String change : changes) {
									switch (change) {
										case "mood":
											currLola.setMood(userBeforeChanges.get("mood"));
											break;
										case "shape":
											currLola.setShape(userBeforeChanges.get("shape"));
											break;
										case "birthday":
											currLola.setBirthday(userBeforeChanges.get("birthday"));
											break;
										case "height":
											currLola.setHeight(userBeforeChanges.get("height"));
											break;
									}
								}
								currLola.setPicture(userBeforeChanges.get("profpic"));
								currLola.setAboutMe(userBeforeChanges.get("aboutme"));
								currLola.setRestPictureNames(userPicturesBeforeChanges);
							}
							dialog.dismiss();
							finish();
						}
					}).setNegativeButton(negbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		} else {
			// Any other use value restores every snapshot field, age included, whether or not
			// anything changed, and returns to MainActivity instead of only finishing.
			builder.setPositiveButton(posbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							currLola.setBirthday(userBeforeChanges.get("birthday"));
							currLola.setShape(userBeforeChanges.get("shape"));
							currLola.setMood(userBeforeChanges.get("mood"));
							currLola.setPicture(userBeforeChanges.get("profpic"));
							currLola.setAboutMe(userBeforeChanges.get("aboutme"));
							currLola.setHeight(userBeforeChanges.get("height"));
							currLola.setAge(userBeforeChanges.get("age"));
							currLola.setRestPictureNames(userPicturesBeforeChanges);
							dialog.dismiss();
							startActivity(new Intent(MyProfile.this,
									MainActivity.class));
							finish();
						}
					}).setNegativeButton(negbutton,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Resets the preview to the add image and opens the picker; the arrows become visible at once,
	 * so the images already queued can be browsed.
	 */
	public void addmorepics(View view) {
		addpic.setImageDrawable(new BitmapDrawable(
				mUtilities.downscaleBitmapUsingDensities(
						this,
						1,
						R.drawable.add)));
		uploadimage();
		arrowleft.setVisibility(View.VISIBLE);
		arrowright.setVisibility(View.VISIBLE);
	}

	/**
	 * Steps back through pictureBits with a slide-in-from-left animation and wraps from 0 to the
	 * last index; for example, with three images at position 0 it shows index 2. With a single
	 * image it indexes by picturenames.size() - 1.
	 */
	public void previmage(View view) {
		Animation in = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		addpic.setInAnimation(in);
		addpic.setOutAnimation(out);
		if (pictureBits.size() == 1) {
			setPosition(picturenames.size() - 1);
			addpic.setImageDrawable(new BitmapDrawable(
					pictureBits.get(getPosition())));
		} else if (pictureBits.size() > 1) {
			if (position == 0) {
				setPosition(pictureBits.size() - 1);
				addpic.setImageDrawable(new BitmapDrawable(
						pictureBits.get(getPosition())));
			} else {
				setPosition(position - 1);
				addpic.setImageDrawable(new BitmapDrawable(
						pictureBits.get(getPosition())));
			}
		}
	}

	/**
	 * Moves only when two or more paths are queued, and wraps from the last index to 0, so three
	 * images at position 2 go to 0. It sizes by picturepaths while previmage sizes by pictureBits,
	 * which match as long as the lists stay aligned.
	 */
	public void nextimage(View view) {
		if (picturepaths.size() > 1) {
			Animation in = AnimationUtils.loadAnimation(this,
					R.anim.in_from_right);
			Animation out = AnimationUtils.loadAnimation(this,
					R.anim.out_to_left);
			addpic.setInAnimation(in);
			addpic.setOutAnimation(out);
			if (getPosition() == picturepaths.size() - 1) {
				setPosition(0);
				addpic.setImageDrawable(new BitmapDrawable(
						pictureBits.get(getPosition())));
			} else {
				setPosition(position + 1);
				addpic.setImageDrawable(new BitmapDrawable(
						pictureBits.get(getPosition())));
			}
		}
	}

	/**
	 * Removes the shown image from all seven lists. With one image it returns to the empty add
	 * state. With two it removes index position, shows the survivor at 0 and hides the arrows.
	 * With more it removes position and calls previmage; for example, three images at position 1
	 * end at position 0, and at position 0 they wrap to 1. picnum drops by one in the last two
	 * cases.
	 */
	public void removeimage(View view) {
		if (picnum == 1) {
			addpic.setImageDrawable(new BitmapDrawable(
					mUtilities.downscaleBitmapUsingDensities(
							this,
							1,R.drawable.add)));
			addMoreLayout.setVisibility(View.VISIBLE);
			removeLayout.setVisibility(View.GONE);
			arrowleft.setVisibility(View.GONE);
			arrowright.setVisibility(View.GONE);
			picturepaths.clear();
			pictureBits.clear();
			thumbBits.clear();
			thumbParts.clear();
			picParts.clear();
			picturenames.clear();
			thumbnames.clear();
			picnum = 0;
			position = 0;
			addpic.setClickable(true);
		} else if (picnum == 2) {
			picnum--;
			int pos = position;
			picturepaths.remove(pos);
			pictureBits.remove(pos);
			thumbBits.remove(pos);
			thumbParts.remove(pos);
			picParts.remove(pos);
			picturenames.remove(pos);
			thumbnames.remove(pos);
			addpic.setImageDrawable(new BitmapDrawable(pictureBits.get(0)));
			arrowleft.setVisibility(View.GONE);
			arrowright.setVisibility(View.GONE);
		} else {
			picturepaths.remove(getPosition());
			pictureBits.remove(getPosition());
			thumbBits.remove(getPosition());
			thumbParts.remove(getPosition());
			picParts.remove(getPosition());
			picturenames.remove(getPosition());
			thumbnames.remove(getPosition());
			previmage(view);
			picnum--;
		}

		if (picnum != 0) {
			Log.e("MyProfile Photos", "After Removing");
			Log.e("MyProfile Photos", "picnum: " + picnum);
		}
	}

	private int getPosition() {
		return position;
	}

	private void setPosition(int pos) {
		position = pos;
	}

	private void setPicFilename(String name) {
		picturenames.add(name);
	}

	private void setThumbFilename(String name) {
		thumbnames.add(name);
	}

	/**
	 * Writes the full image and the thumbnail as PNG data into cache files named from one random
	 * base (base_prof.jpg, base_thumb.jpg), and queues a FilePart for each under the field
	 * "extraPictures". The names are added before writing, so a failed write leaves a name without
	 * a part. PNG ignores the quality argument 0.
	 */
	private void prepareMultiPartsfromBt(Bitmap mainpic, Bitmap thumbpic) {
		ByteArrayOutputStream bos;
		String baseName = mUtilities.randomFileName(currLola.getUsername());
		String randomPicName = baseName.trim() + "_prof.jpg";
		String randomThumbName = baseName.trim() + "_thumb.jpg";

		// Create a filePart from main picture
		java.io.File f = new java.io.File(getCacheDir(), randomPicName);
		setPicFilename(randomPicName);
		try {
			f.createNewFile();
			bos = new ByteArrayOutputStream();
			mainpic.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bitmapdata);
			FilePart tempFilePart = new FilePart("extraPictures",
					f);
			picParts.add(tempFilePart);
		} catch (IOException e) {
			Log.e("Profile Error", "Cannot create file from bitmap");
		}

		// Create a filePart from the thumbnail
		java.io.File f1 = new java.io.File(getCacheDir(), randomThumbName);
		setThumbFilename(randomThumbName);
		try {
			f1.createNewFile();
			bos = new ByteArrayOutputStream();
			thumbpic.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(f1);
			fos.write(bitmapdata);
			FilePart tempFilePart = new FilePart("extraPictures",
					f1);
			thumbParts.add(tempFilePart);
		} catch (IOException e) {

		}
		// imageposition is 0 until a menu action sets it, so images prepared before the menu has
		// been used also count as page 0 here.
		if (imageposition == 0) {
			profPicReplaced = randomPicName;
			profThumbReplaced = randomThumbName;
		}
	}

	/**
	 * Decodes the full file and centre-crops it to a 200×200 thumbnail. The thumbnail is also
	 * appended to thumbBits, so this method must run once per cropped image, in the same order as
	 * the other lists.
	 */
	private Bitmap createThumbNail(String filepath) {
		// Create bitmap thumbnail
		Bitmap thumbImage = ThumbnailUtils.extractThumbnail(
				BitmapFactory.decodeFile(filepath), 200, 200);
		thumbBits.add(thumbImage);
		return thumbImage;
	}

	/**
	 * Names of edited fields ("mood", "shape", "birthday", "height"), possibly repeated; the
	 * discard popup is the only reader.
	 */
	private ArrayList<String> changes;

	// ******************************************** SAVE
	// CHANGES*****************************************************************************
	private void saveChanges() {

		// Without network nothing is sent and a toast shows, but the Singleton and Realm updates
		// at the end of this method still run with the edited currLola.
		if (networkFlag) {
			progress = new ProgressDialog(this);
			progress.setMessage("Saving Profile Changes..");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(false);
			progress.setIndeterminate(true);
			progress.show();
			// doUpdate collects any field that needs startUserUpdate, picsToUpload marks queued
			// images, and picsTodelete marks deletions; together they choose how the save
			// completes at the end.
			boolean doUpdate = false;
			boolean picsToUpload = false;
			boolean picsTodelete = false;

			// A new profile picture posts a sticky DataUpdated carrying its name, and prevprofpic
			// keeps the old name for the existence check below.
			if (!userBeforeChanges.get("profpic")
					.equals(currLola.getPicture())) {
				prevprofpic = userBeforeChanges.get("profpic");
				doUpdate = true;
				EventBus.getDefault().postSticky(new EventsProvider.DataUpdated(currLola.getPicture()));
			}

			// If picture is replaced, check whether the previous one exists
			if (prevprofpic != null)
				NetworkOperationsService.startPictureExists(this, prevprofpic);

			// The queued parts are stored in the Singleton before any upload service is started.
			if (picnum != 0) {

				Singleton.getInstance(this).setTempPics(picParts);
				Singleton.getInstance(this).setTempThumbs(thumbParts);
				if (!upgradeEnabled) {
					// user has only one picture
					if (currLola.getRestPictureNames().size() == 1) {
						// Single-picture case: the first queued image becomes both the profile
						// picture and the whole picture list, every current adapter name is handed
						// to the Singleton as names to delete, and the main picture is replaced
						// before the upload starts with true.
						currLola.setPicture(picturenames.get(0));
						ArrayList<String> restpics = new ArrayList<String>();
						restpics.add(picturenames.get(0));
						currLola.setRestPictureNames(restpics);
						Singleton.getInstance(this).setPicnamestodelete(mAdapter.mUrls);
						NetworkOperationsService.startReplacingMainProfPic(this,
								currLola.getUserid(), picturenames.get(0),
								thumbnames.get(0));

						NetworkOperationsService.startUploadingPictures(this,
								currLola.getUserid(), true);
					} else {
						// Replace case with several pictures: each replaced page's name is sent
						// for deletion and removed from the list, except that page 0 drops the
						// profile picture by name and takes profPicReplaced. The new images are
						// then uploaded, and the main picture is swapped only when page 0 was
						// among the replaced pages.
						picsTodelete = true;
						boolean profPicWasReplaced = false;
						ArrayList<String> replacedPic = new ArrayList<String>();
						Log.e("pics", "restpictureNames size is " + currLola.getRestPictureNames().size());
						// Highest page first, so each removal leaves the lower positions in place.
						Collections.sort(replacedPics, Collections.reverseOrder());
						// For example, replacedPics [1, 3] is walked as [3, 1]; removing 3 first
						// leaves index 1 pointing at the same picture it pointed at when it was
						// chosen.
						for (int pos : replacedPics) {
							Log.e("pics", "position to be replaced is " + pos);
							String urlName = currLola.getRestPictureNames().get(pos);
							Log.e("pics", "picturename to be replaced is " + urlName);
							replacedPic.add(urlName);
							if (pos == 0) {
								Log.e("pics", "picture to be replaced is profpic!");
								profPicWasReplaced = true;
								currLola.getRestPictureNames().remove(currLola.getPicture());
								currLola.setPicture(profPicReplaced);
							} else {
								currLola.getRestPictureNames().remove(pos);
							}
						}
						mAdapter.notifyDataSetChanged();
						for (String name : picturenames) {
							Log.e("pics", "picturename to be uploaded is " + name);
						}
						NetworkOperationsService.startDeletingPicture(
								this,
								replacedPic);
						NetworkOperationsService.startUploadingPictures(this,
								currLola.getUserid(), false);
						if (profPicWasReplaced)
							NetworkOperationsService.
									startReplacingMainProfPic(
											this,
											currLola.getUserid(),
											profPicReplaced,
											profThumbReplaced);
					}
				} else {
					// Add flow: the new names are appended after the existing ones, and the
					// profile picture stays as it was.
					ArrayList<String> picturesBefore = currLola
							.getRestPictureNames();
					if (picturesBefore == null)
						picturesBefore = new ArrayList<String>();
					// user pictures
					for (String s : picturenames) {
						picturesBefore.add(s);
					}
					currLola.setRestPictureNames(picturesBefore);
					NetworkOperationsService.startUploadingPictures(this,
							currLola.getUserid(), false);
				}
				picsToUpload = true;
			}
			// Pages removed through removePage are deleted on the server now, in one call with the
			// whole list.
			if (!imagesToBeDeleted.isEmpty()) {
				picsTodelete = true;
				NetworkOperationsService.startDeletingPicture(this,
						imagesToBeDeleted);
			}

			String changedHeight;
			String changedShape;
			String changedProfpic;
			String changedMood;
			String changedAbout;
			String changedBirthday;

			// Height and shape are compared through their labels rather than currLola. For each
			// field below, the unchanged snapshot value is still sent, because startUserUpdate
			// takes the full set.
			if (!userBeforeChanges.get("height").equals(myheight
					.getText().toString())) {
				changedHeight = myheight.getText().toString();
				doUpdate = true;
			} else {
				changedHeight = userBeforeChanges.get("height");
			}
			if (!userBeforeChanges.get("shape").equals(myshape
					.getText().toString())) {
				changedShape = myshape.getText().toString();
				doUpdate = true;
			} else {
				changedShape = userBeforeChanges.get("shape");
			}
			// The server gets the birthday as year-month-day. When no date was picked, or the
			// picked date matches the snapshot, it is rebuilt from the stored text, so "15 March
			// 1990" becomes "1990-3-15" with the month not zero-padded.
			if (!(userbirthday == null)) {
				if (!userBeforeChanges.get("birthday").equals(userbirthday)) {
					doUpdate = true;
					changedBirthday = birth;
				} else {
					String[] birthparts = userBeforeChanges
							.get("birthday").split(" ");
					String year = birthparts[2];
					String month = String.valueOf(getMonth(birthparts[1]));
					String day = birthparts[0];
					changedBirthday = year + "-" + month + "-" + day;
				}
			} else {
				String[] birthparts = userBeforeChanges
						.get("birthday").split(" ");
				String year = birthparts[2];
				String month = String.valueOf(getMonth(birthparts[1]));
				String day = birthparts[0];
				changedBirthday = year + "-" + month + "-" + day;
			}

			// A mood change also posts a sticky DataUpdated carrying the current picture name.
			if (!userBeforeChanges.get("mood").equals(moodchosen)) {
				EventBus.getDefault().postSticky(new EventsProvider.DataUpdated(
						currLola.getPicture()));
				changedMood = moodchosen;
				doUpdate = true;
			} else {
				changedMood = userBeforeChanges.get("mood");
			}

			if (!userBeforeChanges.get("profpic").equals(
					chosenProfpic)) {
				doUpdate = true;
				changedProfpic = chosenProfpic;
			} else {
				changedProfpic = userBeforeChanges.get("profpic");
			}
			// About-me is read from the EditText only here; it is the one field copied into
			// currLola at save time rather than when it is edited.
			if (!userBeforeChanges.get("aboutme").equals(
					mAboutMeEditText.getText().toString())) {
				doUpdate = true;
				currLola.setAboutMe(mAboutMeEditText.getText().toString());
				changedAbout = mAboutMeEditText.getText().toString();
			} else {
				changedAbout = userBeforeChanges.get("aboutme");
			}
			// An update without pictures sets picturesuploaded in advance, so UpdatingSuccessEvent
			// alone finishes. Pictures without an update set updatingsuccess in advance, so
			// PicturesUploadedSuccess alone finishes. With neither, only deletions or nothing were
			// pending, so the screen closes now with the matching toast.
			if (doUpdate) {
				if (!picsToUpload)
					picturesuploaded = true;

				Log.e("ProfilePicUpload","will update user now");
				// Make an intent to update user's attributes
				NetworkOperationsService.startUserUpdate(this, 0,
						currLola.getUserid(), changedMood,
						changedAbout,
						changedBirthday,
						changedHeight,
						changedShape,
						changedProfpic);
			} else if (picsToUpload)
				updatingsuccess = true;
			else {
				if (picsTodelete)
					Toast.makeText(this, "Changes Saved!", Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(this, "Nothing has changed!",
							Toast.LENGTH_SHORT).show();
				progress.dismiss();
				finish();
			}


		} else {
			Toast.makeText(
					this,
					"Check your internet connection and try again",
					Toast.LENGTH_LONG).show();
		}
		// Store the updated user in the Singleton and the local database
		Singleton.getInstance(this).setCurrLola(currLola);
		// executeTransaction runs the block synchronously on this thread, and getCurrentUserFromDB
		// has to return a row for this user id for the setters to run.
		Realm realm = Realm.getInstance(this);
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				CurrUser myuser = mUtilities.getCurrentUserFromDB(currLola
						.getUserid());
				myuser.setAboutme(currLola.getAboutMe());
				myuser.setMood(currLola.getMood());
				myuser.setHeight(currLola.getHeight());
				myuser.setShape(currLola.getShape());
				myuser.setProfilepicture(currLola.getPicture());
				myuser.setThumbName(currLola.getThumbName());
				myuser.setAge(currLola.getAge());
			}
		});

	}

	// //***********************************ACTIONBAR
	// ITEMS**********************************************

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	// Adds a url page at the end of the adapter (viewpager).
	// Returns the index of the added page

	public int addPage(String url) {
		// Creates the adapter on demand and returns the new page's index, so adding to a two-page
		// list returns 2. An adapter built with a null list has no mUrls, which the second check
		// covers.
		if (mAdapter == null)
			mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), null);

		if (mAdapter.mUrls == null)
			mAdapter.mUrls = new ArrayList<String>();

		mAdapter.mUrls.add(url);
		mAdapter.notifyDataSetChanged();
		return mAdapter.getCount()-1;
	}

	public String removePage(int position) {
		String url = null;

		// Cannot remove if the position is out of bounds

		if (position>=0 && position<mAdapter.getCount()) {
			// Cannot remove a picture if it's the only one left
			if (mAdapter.getCount()>1) {

				// If the picture is the last one of the adapter, set as a
				// current item the second to last
				if (position == mAdapter.getCount()-1) {
					mPager.setCurrentItem(position-1);
				} else {
					// Else if it's not the last, but it's the first, set as
					// current item the next page
					if (position == 0) {
						mPager.setCurrentItem(1);
					} else {
						// Else just set the current item to be the first
						mPager.setCurrentItem(0);
					}
				}

				// Assign the url to be returned, remove the page from the
				// adapter and notify it of the change
				url = mAdapter.mUrls.remove(position);
				mAdapter.notifyDataSetChanged();
				// The name is only queued: saveChanges sends imagesToBeDeleted to the delete
				// service, and onBackPressed treats a non-empty queue as a change. A null return
				// means the position was out of range or only one page was left.
				imagesToBeDeleted.add(url);
			}
		}
		return url;
	}
	/**
	 * Shows the current image in full size. (Called from the ImagePagerFragment)
	 * @param url
	 */
	public void setFullScreen(String url) {
		Log.d("tzanouFull", "will set fullscreen");
		// The overlay stays until it is tapped or back is pressed; onBackPressed closes it before
		// any save logic runs.
		mFullImageLayout.setVisibility(View.VISIBLE);
		mFullImageview.setImageURI(Uri.parse(url));
	}

	/**
	 * Shows a popup offering the upgrades screen or the replacement of the current picture
	 */
	public void showUpgrade(String message) {
		// Stores the new dialog in the dialog field, replacing any earlier one held there. The
		// third button starts the replace flow by opening the upload dialog and setting
		// replacePic, which handleCrop and saveChanges read; nothing resets the flag for the rest
		// of this screen's life.
		this.dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.custom_upgrade_window);

		RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
		TextView mTitle = (TextView) dialog.findViewById(R.id.title_text);
		TextView mFooter = (TextView) dialog.findViewById(R.id.footer_text);
		mTitle.setTypeface(mUtilities.getFont(getApplicationContext()));
		mFooter.setTypeface(mUtilities.getFont(getApplicationContext()));
		mFooter.setText("*Going to upgrades screen will not charge you.");
		mTitle.setText(message);
		Button positive = (Button) dialog.findViewById(R.id.possitive_button);
		Button negative = (Button) dialog.findViewById(R.id.negative_button);
		Button third = (Button) dialog.findViewById(R.id.third_button);
		third.setVisibility(View.VISIBLE);
		positive.setTypeface(mUtilities.getFont(getApplicationContext()));
		negative.setTypeface(mUtilities.getFont(getApplicationContext()));
		third.setTypeface(mUtilities.getFont(getApplicationContext()));

		int buttondrawable = Singleton.getInstance(this).getCon()
				.getHashmap(mymood).get("positive_icon");
		positive.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				buttondrawable)));
		negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				R.drawable.cancelbutton)));
		third.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(
				this,
				1,
				buttondrawable)));
		positive.setText("Take me to Upgrades");
		negative.setText("Cancel");
		third.setText("Replace current");

		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						UpgradeActivity.class));
				dialog.dismiss();
			}
		});

		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		third.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showUploadDialog(MyProfile.this);
				// replacePic is set after showUploadDialog returns, but crops arrive later through
				// activity results, so handleCrop already sees it set.
				replacePic = true;
			}
		});

		dialog.show();
	}

	/**
	 * Pager adapter over picture URLs. Each page is a new ImagePagerFragment that gets its url
	 * through its arguments, and saveState returns null, so no fragment state is kept. The given
	 * list is used by reference, so the caller's list and mUrls change together.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<String> mUrls;

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<String> urls) {
			super(fm);
			// With urls null, mUrls stays null until addPage creates a list, and getCount needs a
			// list.
			if (urls == null)
				new ArrayList<String>();
			else
				mUrls = urls;
		}

		@Override
		public Fragment getItem(int position) {
			ImagePagerFragment frag = new ImagePagerFragment(
					MyProfile.this,
					"myprofile"
			);
			Bundle bundle = new Bundle();
			bundle.putString("url", mUrls.get(position));
			frag.setArguments(bundle);
			return frag;
		}

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Closes the full size image, or leaves the screen saving the changes (if any).
	 */
	@Override
	public void onBackPressed() {
		// Full image dismissed
		if (mFullImageLayout.getVisibility() == View.VISIBLE) {
			mFullImageLayout.setVisibility(View.GONE);
		} else {
			// No change occurred
			if (!somethingchanged && imagesToBeDeleted.isEmpty() && picnum <= 0
					&& userBeforeChanges.get("aboutme").equals(mAboutMeEditText.getText().toString())) {
				// Reached only when nothing was flagged, no page is queued for deletion, no image
				// was cropped and the about-me text matches the snapshot. Typing in about-me sets
				// no flag, so this text check is what catches that edit.
				Log.e("ProfilePicUpload", "saveChanges will not be called");
				finish();
			}
			else {
				// Changes occurred
				Log.e("ProfilePicUpload", "saveChanges will be called");
				// Back and "Save changes" save. Leaving with changes runs saveChanges, and without
				// network the screen stays open with a message.
				saveChanges();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * RunTime permissions for Android 6.0 and higher
	 *
	 * @param requestCode
	 * @param perms
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Granting camera access runs the same capture setup as uploadimage, with a new
		// timestamped file, so the two copies need to stay alike.
		switch (requestCode) {

			case RC_CAMERA_PERM:
				// Construct an intent to allow the user to take a
				// picture

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Clip image needs to be saved
				mImageCaptureUri = Uri.fromFile(new java.io.File(
						Environment.getExternalStorageDirectory(), "tmp_avatar_"
						+ String.valueOf(System.currentTimeMillis())
						+ ".jpg"));

				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

				try {

					intent.putExtra("return-data", true);

					startActivityForResult(intent, PICK_FROM_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
			case RC_CAMERA_PERM:
				// Retry asks again with the same request code, so a later grant lands in
				// onPermissionsGranted and opens the camera.
				mMaterialdialog = new MaterialDialog(this)
						.setTitle(
								"Denied access to Camera")
						.setMessage(
								"Lola needs access to your camera, in order to allow you take a new picture. Select Retry, to give us access to your camera, or Cancel to close this feature.")
						.setPositiveButton("Retry", new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialdialog.dismiss();
								EasyPermissions.requestPermissions(
										MyProfile.this,
										getString(R.string.camera_perms),
										RC_CAMERA_PERM,
										Manifest.permission.CAMERA
								);
							}
						}).setNegativeButton("Cancel", new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel closes only this dialog; the screen and its edits stay.
								mMaterialdialog.dismiss();
							}
						});
				mMaterialdialog.show();
		}
	}
}
