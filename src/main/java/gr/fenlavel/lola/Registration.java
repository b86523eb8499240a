/*
 * Runs the multi-step profile setup for a newly signed-up user: a gender check, one cropped
 * profile picture, height and birth date, and a mood. These steps are pages of a ViewFlipper that
 * next and prev move between, while three dot images mark the current step. A picture goes through
 * a permission check, the camera or gallery, the Crop library and then handleCrop, which keeps a
 * scaled bitmap and a 200-pixel thumbnail and writes two cache files wrapped as upload parts.
 * Finish works only while the connectivity receiver last reported a network; it hands the parts to
 * the upload service, saves the profile into the shared user object and a Realm record, and sends
 * a PUT to the API. A successful reply makes sure a GCM registration id is stored and opens
 * MainActivity.
 */
package gr.fenlavel.lola;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;
import gr.fenlavel.lola.Utils.Constants;

/**
 * Implements the date and spinner listener interfaces, and EasyPermissions.PermissionCallbacks so
 * that runtime permission results reach onPermissionsGranted and onPermissionsDenied. Several
 * public methods that take a View, such as uploadimage, removeimage and moodbuttonpressed, are not
 * attached to any view in onCreate.
 */
public class Registration extends Activity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, EasyPermissions.PermissionCallbacks {
	/**
	 * File URI the camera app is told to write into. onActivityResult reads it back for
	 * PICK_FROM_CAMERA rather than using the result intent.
	 */
	private Uri mImageCaptureUri;
	private Bitmap profPic;
	private Button b1,b2,b3,b4; 
	private String weekday, monthname;
	public static String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * Upload parts for the profile picture and its thumbnail. prepareMultiPartsfromBt appends one
     * part to each list, removeimage clears both, and finishRegistration passes both lists to
     * Singleton for the upload service.
     */
    private ArrayList<Part> picParts, thumbParts;
    /**
     * Blurred snapshot of mMainLayout, built on the first showPopup call and reused by any later
     * call.
     */
    private Bitmap mSrceenshot;
    private ImageView mBlurBackImage;
    private Bitmap  pictureBits, thumbBits;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * picturenames and thumbnames hold the cache file names chosen in prepareMultiPartsfromBt.
     * finishRegistration copies them onto the user object and the Realm record, and removeimage
     * resets them to empty strings.
     */
    private String picturepaths, picturenames, thumbnames;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PICK_FROM_CAMERA = 1;
    public static final int RC_CAMERA_PERM=101;
    public static final int RC_STORAGE_PERM=102;
    private GoogleCloudMessaging gcm;
    private String regid;
    String age;
    private String userBirthday;
    private Button possitive;
    Utilities util;
    private LinearLayout mMainLayout;
    private MaterialDialog  mMaterialDialog;
    /**
     * Size of mMainLayout, recorded by the pre-draw listener in onCreate and used by
     * getScreenViewBitmap. Both stay 0 until that first draw pass.
     */
    private int mWidth;
    private int mHeight;
    private static final String TAG = "Registration";
    private String message = "";
    private FrameLayout move;
    private ImageSwitcher addpic;
    private ProgressDialog progress;
    private AlertDialog netalert;
    private LinearLayout dots, infolayout;
    private Spinner spinner;
    private String []averageArr = {"Chubby", "Athletic" , "Slim", "Gorgeous"};
    /**
     * Set by the first mood button press and never reset, so getnextview shows finish again
     * whenever the mood page is reached later.
     */
    private boolean buttonPressed = false;
    private TextView userView,dateView, next, prev, finish, height, mGenderInfo;
    private int year, month, day;
    private Calendar calendar;
    private View infoLayout, removeLayout;
    private ImageView  circle1, circle2, circle3, arrowright, arrowleft;
    private ViewFlipper viewFlipper;
    private Dialog dialog;
    private Button mMaleButton, mFemaleButton;
    /**
     * Empty until showDate fills it as year-month-day without zero padding, for example 1990-5-15;
     * it is the value sent to the server.
     */
    private String birthdate = "";
    /**
     * Kept as Friendly until a mood button is pressed. showVerifyPopup also uses it to look up its
     * button icon, so that lookup always sees this default.
     */
    private String mood = "Friendly";
    /**
     * Replaced with the stored user's id in onCreate. finishRegistration uses it as the key of the
     * Realm record.
     */
    private String userid = "0";
    private String picFilename = "";
    private int picnum = 0;
    private String thumbFileName = "";
    /**
     * Current user object, fetched from the Singleton once when the activity is built. Every later
     * read in this class and every setter call in finishRegistration act on this same object.
     */
    private final Lolas lola = Singleton.getInstance(this).getCurrLola();
    private int position = 0;
    private int noOfPics = 0;
    private boolean checkUpload = false;
    /**
     * Written only by mNetworkStateChange and read by the finish button. It starts false and stays
     * false until the receiver has handled a broadcast that carries extras.
     */
    private boolean networkFlag = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, otherwise the
        // platform throws.
        getWindow().requestFeature( Window.FEATURE_ACTION_BAR );
        setContentView(R.layout.activity_registration);
        //Listen for connectivity changes
        registerReceiver(mNetworkStateChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A caller can pass incomplete in this extra for a profile left unfinished earlier. Only a
        // toast follows; the rest of the setup is the same.
        if("incomplete".equals(getIntent().getStringExtra("fenlavel.lola.gr.EXTRA_MESSAGE"))){
        	Toast.makeText(this, "Your profile is incomplete! Please continue with the rest of the process", Toast.LENGTH_LONG).show();
        }
        //Arrays used to store pictures from Camera or gallery
        picParts = new ArrayList<Part>();
        thumbParts = new ArrayList<Part>();
        util = new Utilities(this);
        ImageView reglogo = (ImageView)findViewById(R.id.reglogo);
        ImageView footer_reg = (ImageView)findViewById(R.id.footer_reg);
        addpic = (ImageSwitcher)findViewById(R.id.addpic);
        userView = (TextView)findViewById(R.id.greeting);
        infoLayout = findViewById(R.id.linear_info);
        removeLayout = findViewById(R.id.linear_remove);
        circle1 = (ImageView)findViewById(R.id.circle1);
        circle2 = (ImageView)findViewById(R.id.circle2);
        circle3 = (ImageView)findViewById(R.id.circle3);
        height = (TextView)findViewById(R.id.height);
        mGenderInfo = (TextView)findViewById(R.id.info_text_gender);
        mFemaleButton = (Button)findViewById(R.id.button_female);
        mMaleButton = (Button)findViewById(R.id.button_male);
        move = (FrameLayout)findViewById(R.id.frame);
        dots = (LinearLayout)findViewById(R.id.dots);
        infolayout = (LinearLayout)findViewById(R.id.infolayout);
        next = (TextView)findViewById(R.id.next);
        prev = (TextView)findViewById(R.id.prev);
        finish = (TextView)findViewById(R.id.finish);
        b1 = (Button)findViewById(R.id.button_mood1);
        b2 = (Button)findViewById(R.id.button_mood2);
        b3 = (Button)findViewById(R.id.button_mood3);
        b4 = (Button)findViewById(R.id.button_mood4);
        arrowleft = (ImageView)findViewById(R.id.arrowleft);
        arrowright = (ImageView)findViewById(R.id.arrowright);
		viewFlipper = (ViewFlipper) findViewById(R.id.register_flipper);
		dateView = (TextView) findViewById(R.id.date_textview);
		spinner = (Spinner) findViewById(R.id.bodytype);
        mMainLayout = (LinearLayout)findViewById(R.id.movelay);
        // The layout size is known only after layout. A one-shot pre-draw listener records it and
        // removes itself so that it does not run on every frame.
        ViewTreeObserver treeObserver=mMainLayout.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                    	mMainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        mWidth = mMainLayout.getWidth();
                        mHeight = mMainLayout.getHeight();
                        return true;
                    }
                });
        reglogo.setImageBitmap(util.downscaleBitmapUsingDensities(Registration.this, 1, R.drawable.setuplogo));
        // The factory builds the ImageView that the ImageSwitcher displays. It has to be set
        // before the setImageDrawable call below, which needs such a view to hold the image.
        addpic.setFactory(new ViewSwitcher.ViewFactory() {
	         
	        public View makeView() {
	            ImageView myView = new ImageView(getApplicationContext());
	            myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            myView.setLayoutParams(new
	                    ImageSwitcher.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	            return myView;
	        }
	    });
        addpic.setImageDrawable(new BitmapDrawable(util.downscaleBitmapUsingDensities(Registration.this, 1, R.drawable.add)));
        footer_reg.setImageBitmap(util.downscaleBitmapUsingDensities(Registration.this, 1, R.drawable.footer_pattern));
        // Greets the user by the username of the shared user object.
        userView.setText("Hello " + lola.getUsername());
		userid = lola.getUserid();
        // A verified value of 0 means the email is unconfirmed. In that case the gender buttons,
        // info text and dots are hidden, a verification mail is requested and a non-cancelable
        // dialog covers the screen.
        if(lola.getVerified().equals("0")){
        	mFemaleButton.setVisibility(View.INVISIBLE);
        	mMaleButton.setVisibility(View.INVISIBLE);
        	infolayout.setVisibility(View.INVISIBLE);
        	dots.setVisibility(View.INVISIBLE);
        	NetworkOperationsService.startVerifyUserEmail(this, lola.getUserid());
        	showVerifyPopup();
        }
	    // The spinner lists the four body types in averageArr. finishRegistration later reads the
	    // selected entry straight from the spinner.
	    ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(Registration.this,    R.layout.spinner_custom, averageArr);
	    adapter_state
	            .setDropDownViewResource(android.R.layout.simple_list_item_1);
	    spinner.setAdapter(adapter_state);
	    spinner.setOnItemSelectedListener(this);
	    setFonts();
	    // get current date time with Calendar()
	    calendar = Calendar.getInstance();
	    year = calendar.get(Calendar.YEAR);
	    month = calendar.get(Calendar.MONTH);
	    day = calendar.get(Calendar.DAY_OF_MONTH);
	    // Open the date picker when the date field is tapped
		dateView.setOnClickListener(new View.OnClickListener() {

			    public void onClick(View v)
			    {
			        // 999 is the id that onCreateDialog answers with the date picker. Through the
			        // activity's managed dialogs it is created once and reused on later taps.
			        showDialog(999);
			    }
			});
		height.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v){
		   	 setheight(v);
		    }
		});
	    next.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v){
                getnextview(v);
		    }
		});
	    prev.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v){
		   	 	getprevview(v);
		    }
		});
	    finish.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v){

                // The click is switched off while the request runs and switched back on either by
                // the timer after 4000 ms or by the failure callback, whichever comes first. The
                // 1000 ms ticks do nothing.
                if(networkFlag){
                    finish.setClickable(false);
                    // finishRegistration starts the network work asynchronously, so this toast
                    // appears right away.
                    finishRegistration();
                    Toast.makeText(Registration.this, "Your profile is getting ready! Please wait..", Toast.LENGTH_LONG).show();
                    new CountDownTimer(4000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            finish.setClickable(true);
                        }
                    }.start();
                }else{
                    Toast.makeText(Registration.this, "Check your internet connection and try again!", Toast.LENGTH_LONG).show();
                }
		    }
		});
	    // The female choice only moves the flipper from page 0 to page 1. The dot images are not
	    // changed for this step.
	    mFemaleButton.setOnClickListener(new OnClickListener(){

	    	public void onClick(View v){
                Log.e("Sofsof", "in here");

                getnextview(v);
	    	}
	    	});
	    mMaleButton.setOnClickListener(new OnClickListener(){

	    	public void onClick(View v){
	    		// Tells the server about the male sign-up. showPopup hides its button until
	    		// MaleDetectedSuccessEvent arrives from that request.
	    		NetworkOperationsService.startMaleDetected(Registration.this, lola.getEmail());
	    		
                infolayout.setVisibility(View.GONE);
                mMaleButton.setVisibility(View.GONE);
	            mFemaleButton.setVisibility(View.GONE);
				showPopup(Registration.this, "Gotcha!\nLola is for women only. Find what you are looking for with Sex.Only app - available on Google Play!", "Exit");
	    	}
	    	});
	    }
    /**
     * Recomputes networkFlag from the active network and from the network info carried by each
     * connectivity broadcast.
     */
    private final BroadcastReceiver mNetworkStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected;  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            // A broadcast without extras leaves networkFlag as it was.
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null) {
                    Log.d("internetreceiver", ni.getTypeName());
                }
                // && binds tighter than ||, so the flag becomes true when either the broadcast's
                // own network is connected or the system reports any active network connected or
                // connecting. For example, a Wi-Fi loss broadcast while mobile data is active
                // still sets true through isConnected.
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED || isConnected) {
                    networkFlag =true;
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("internetreceiver", "There's no network connectivity");
                    networkFlag =false;
                } else {
                    networkFlag =false;
                }
            }
        }
    };
    
  @Override
  protected void onResume() {
      super.onResume();
      // Register and unregister are paired in onResume and onPause, so EventBus events reach this
      // activity only while it is in the foreground.
      EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
      super.onPause();
      EventBus.getDefault().unregister(this);
  }
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  // Pairs with the registerReceiver call in onCreate; without it the receiver would stay
	  // registered against a destroyed activity.
	  unregisterReceiver(mNetworkStateChange);
  }

  /**
   * Shows the popup's exit button once the male-detection call has succeeded. possitive is
   * assigned in showPopup, which the male button calls right after starting that call.
   */
  @Subscribe
  public void onEventMainThread(EventsProvider.MaleDetectedSuccessEvent event) {

	  possitive.setVisibility(View.VISIBLE);

    }
  /**
   * Builds a full-screen popup over a blurred image of the current layout, with a title and one
   * positive button. The negative button and footer are hidden, along with the dots, greeting and
   * gender text behind the popup.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showPopup(Context context,String titleText,String possitiveText){        

	        LayoutInflater layoutInflater 
	         = (LayoutInflater)context
	         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       View layoutt = layoutInflater.inflate(R.layout.custom_popup_window, null);
	       Button neg = (Button)layoutt.findViewById(R.id.negative_button);
	       TextView footer = (TextView)layoutt.findViewById(R.id.footer_text);
	       RelativeLayout mainLayout = (RelativeLayout)layoutt.findViewById(R.id.popup_main_layout);
	       mBlurBackImage = (ImageView)layoutt.findViewById(R.id.blur_back_imageview);
	       TextView title = (TextView) layoutt.findViewById(R.id.title_text);
	       possitive = (Button) layoutt.findViewById(R.id.possitive_button);
	       // The blurred screenshot is made only once and cached in mSrceenshot. Capturing it
	       // depends on mWidth and mHeight having been set by the pre-draw listener.
	       if(mSrceenshot==null){
	        mSrceenshot = util.blurBitmap(getScreenViewBitmap(mMainLayout));}
	       mBlurBackImage.setImageBitmap(mSrceenshot);
	        neg.setVisibility(View.INVISIBLE);
	        dots.setVisibility(View.GONE);
	        userView.setVisibility(View.GONE);
	        mGenderInfo.setVisibility(View.GONE);
	       title.setTypeface(util.getFont(getApplicationContext(), 1));
	       title.setText(titleText);
	       title.setTextColor(Color.parseColor("#ffffff"));
	       title.setTextSize(22);
	       possitive.setTypeface(util.getFont(getApplicationContext(), 1));
	       possitive.setText(possitiveText);
	       // The button starts hidden; onEventMainThread makes it visible.
	       possitive.setVisibility(View.GONE);
	       possitive.setBackground(getResources().getDrawable(R.drawable.rounded_button_purple));
	       footer.setVisibility(View.GONE);
	       mainLayout.setPadding(20, 20, 20, 20);
	       
	        // The last argument makes the window focusable, so it takes touch and key input away
	        // from the activity underneath.
	        final PopupWindow pwindow = new PopupWindow(
	          layoutt,        
	          LayoutParams.MATCH_PARENT,
	          LayoutParams.MATCH_PARENT,
	          true);
	        pwindow.setAnimationStyle(R.style.custom_popup);
	        pwindow.showAtLocation(
	        move, 
	        Gravity.CENTER, 
	        0, 
	        0);
	        // The positive button opens a store listing through a market URI and then closes this
	        // activity.
	        possitive.setOnClickListener(new OnClickListener(){
	        	public void onClick(View v){
	
				    Intent intent = new Intent(Intent.ACTION_VIEW,
				    	    Uri.parse("market://details?id=xxx.iku"));
				    startActivity(intent);
	     finish();
				    
	        	}
	        });
   } 
    /**
     * Font 1 from Utilities is applied to the greeting, height field, gender text and buttons,
     * navigation labels, mood buttons and date field.
     */
    private void setFonts(){
    	Typeface roboto = util.getFont(getApplicationContext(), 1);
    	util.getFont(getApplicationContext(), 2);
    	util.getFont(getApplicationContext(), 3);
    	userView.setTypeface(roboto);
    	height.setTypeface(roboto);
    	mGenderInfo.setTypeface(roboto);
    	mFemaleButton.setTypeface(roboto);
    	mMaleButton.setTypeface(roboto);
    	next.setTypeface(roboto);
    	prev.setTypeface(roboto);
    	finish.setTypeface(roboto);
    	b1.setTypeface(roboto);
    	b2.setTypeface(roboto);
    	b3.setTypeface(roboto);
    	b4.setTypeface(roboto);
    	dateView.setTypeface(roboto);
    }


	/**
	 * Re-selects the reported position on the spinner. The body type itself is read from the
	 * spinner in finishRegistration, so nothing is stored here.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		spinner.setSelection(position);
        String selState =
           (String) spinner.getSelectedItem();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	
		
	}
	// Opens the date picker dialog
	public void setDate(View view) {
		showDialog(999);
		Toast.makeText(getApplicationContext(), "ca", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Only id 999 gets a dialog: a date picker that starts at today and reports through
	 * myDateListener. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 999) {
			DatePickerDialog dd = new DatePickerDialog(this, myDateListener, year, month, day);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				// The date is parsed in the device's default time zone and used as the picker's
				// maximum, so users cannot choose a later birth date.
				date = formatter.parse("1997-12-31");
				long millis = date.getTime();
				dd.getDatePicker().setMaxDate(millis);
			} catch (ParseException e) {
				 e.printStackTrace();
			}
		
			return dd;
		}
		return null;
	}

	/**
	 * Picker callback handed to the DatePickerDialog. The interface method onDateSet at the end of
	 * the class is not the one that runs.
	 */
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			showDate(year, monthOfYear, dayOfMonth);
		}
	};

    /**
     * Formats the chosen date for display, stores it in three forms and refreshes next. month is
     * zero-based as DatePicker reports it. For 1990, 4, 15 the field shows the weekday, 15, May
     * and 1990 separated by runs of spaces, birthdate becomes 1990-5-15, and userBirthday becomes
     * 15, then util.getMonthName of 5, then 1990.
     */
    private void showDate(int year, int month, int day) {
		
		Calendar calendar = new GregorianCalendar(year, month, day);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int monthIndex = calendar.get(Calendar.MONTH);

        // Calendar.DAY_OF_WEEK counts from 1 for Sunday to 7 for Saturday, which these cases
        // follow.
        switch (dayOfWeek) {
        case 1:
        	weekday = "Sun";
            break;
        case 2:
        	weekday = "Mon";
            break;
        case 3:
        	weekday = "Tue";
            break;
        case 4:
        	weekday = "Wed";
            break;
        case 5:
        	weekday = "Thu";
            break;
        case 6:
        	weekday = "Fri";
            break;
        case 7:
        	weekday = "Sat";
            break;
        }
        // Calendar.MONTH is zero-based, so 0 is January and 11 is December.
        switch (monthIndex) {
        case 0:
        	monthname = "Jan";
            break;
        case 1:
        	monthname = "Feb";
            break;
        case 2:
        	monthname = "Mar";
            break;
        case 3:
        	monthname = "Apr";
            break;
        case 4:
        	monthname = "May";
            break;
        case 5:
        	monthname = "Jun";
            break;
        case 6:
        	monthname = "Jul";
            break;
        case 7:
        	monthname = "Aug";
            break;
        case 8:
        	monthname = "Sep";
            break;
        case 9:
        	monthname = "Oct";
            break;
        case 10:
        	monthname = "Nov";
            break;
        case 11:
        	monthname = "Dec";
            break;
        }
		dateView.setText(weekday + " " + day + " " + "" + " " + monthname + " " + "" + " " + "" + " " + year);
		// month + 1 turns the zero-based month into calendar numbering. No zero padding is added,
		// so 5 May gives -5-5 rather than -05-05.
		birthdate = String.valueOf(year) + "-" + String.valueOf(month+1) + "-" + String.valueOf(day);
        userBirthday = String.valueOf(day) + " " + util.getMonthName(String.valueOf(month+1)) + " " +  String.valueOf(year);
        // Age is derived by Utilities from the birthdate string; finishRegistration stores it on
        // the user object and the Realm record.
        age = util.countAge(birthdate, "Registration");
		checkFields();
	}

  
    /**
     * Explains why a permission is needed before the system prompt appears. caseofPerms selects
     * the request on Accept, and only Camera and Storage trigger a request. Decline closes the
     * activity and ends the process.
     */
    private void showMessageForRequestingPerms(final String caseofPerms, String prompt) {
		mMaterialDialog = new MaterialDialog(this)
				.setTitle(caseofPerms + " "+getResources().getString(R.string.access_needed))
				.setMessage(prompt+ " " + getResources().getString(R.string.permissionsButtons))
				.setPositiveButton(getResources().getString(R.string.Accept), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMaterialDialog.dismiss();
						switch (caseofPerms){
							case("Camera") :
								// The request code is how onPermissionsGranted and
								// onPermissionsDenied later tell which action to resume.
								EasyPermissions.requestPermissions(Registration.this, getString(R.string.camera_perms), RC_CAMERA_PERM, Manifest.permission.CAMERA);
								break;
							case("Storage") :
								EasyPermissions.requestPermissions(Registration.this, getString(R.string.storage_perms), RC_STORAGE_PERM,  Manifest.permission.READ_EXTERNAL_STORAGE);
								break;
						}

					}
				})
				.setNegativeButton(getResources().getString(R.string.Decline), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					finish();
						// System.exit ends the whole process, not just this screen.
						System.exit(0);
					}
				});
		mMaterialDialog.show();
	}

    
    /**
     * Lets the user choose the camera or the gallery. Each choice first checks its runtime
     * permission and, if it is missing, goes through the explanation dialog; the actual pick then
     * resumes from onPermissionsGranted.
     */
    public void uploadimage(View v) {
        String[] items = new String[] {"Take from camera", "Select from gallery"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                if (item == 0) {
					if (ActivityCompat.checkSelfPermission(Registration.this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
						showMessageForRequestingPerms("Camera",getResources().getString(R.string.camera_perms));} else {
						pickFromCamera();
					}
                } else {
					if (ActivityCompat.checkSelfPermission(Registration.this, Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						showMessageForRequestingPerms("Storage",getResources().getString(R.string.storage_perms));} else {
						// Crop.pickImage opens a gallery picker whose result comes back with
						// Crop.REQUEST_PICK.
						Crop.pickImage(Registration.this);
					}

                }
            }
        });
        final AlertDialog dialog = builder.create();
        // The chooser cannot be dismissed by touching outside; one of the two items has to be
        // picked.
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Starts the camera app with a timestamped file in external storage as its output target. The
     * URI is kept in mImageCaptureUri because the camera writes to that file instead of returning
     * the image in the result intent.
     */
    private void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                         "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Routes the results of the three-step picture flow: a gallery pick or camera shot starts a
     * crop, and a finished crop goes to handleCrop. Any result other than RESULT_OK returns early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == Crop.REQUEST_PICK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP){
            handleCrop(resultCode, result);
        }else if(requestCode == PICK_FROM_CAMERA){
            beginCrop(mImageCaptureUri);
        }
    }
    /**
     * Crops the source to a square and writes it to a cache file named cropped. The same name is
     * used every time, so each crop overwrites the last one.
     */
    private void beginCrop(Uri source) {
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }
/**
 * Takes a successful crop and records one picture as the current set. It builds the thumbnail,
 * keeps a reduced bitmap for the user object, shows the crop in the switcher, swaps the add hint
 * for the remove controls, shows next, and writes the upload files.
 */
private void handleCrop(int resultCode, Intent result) {
    if (resultCode == RESULT_OK) {
    	String imagePath = getRealPathFromURI(Crop.getOutput(result));
        position = 0;
		noOfPics = 1;
		picnum = 1;
		picturepaths = imagePath;
    	Bitmap thum = createThumbNail(imagePath);
    	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // inDensity 2 with inTargetDensity 1 scales the decoded image by one half; for example, a
        // 1600 by 1600 crop becomes 800 by 800 in profPic.
        bitmapOptions.inDensity = 2;
        bitmapOptions.inTargetDensity = 1;
    	profPic = BitmapFactory.decodeFile(imagePath, bitmapOptions); 
        pictureBits = profPic;
        addpic.setImageURI(Crop.getOutput(result));
        addpic.setClickable(false);
		Log.e("Pic to upload", imagePath);
        infoLayout.setVisibility(View.GONE);
        removeLayout.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
		try {
			// The upload file is made from the full-size crop read through the content resolver,
			// not from the halved profPic. If reading fails, no parts are added.
			Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(result)); ;
			prepareMultiPartsfromBt(photo, thum);
		} catch (IOException e) {

		};
		
    } else if (resultCode == Crop.RESULT_ERROR) {
       
    	Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
    }
}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
		// onPermissionsDenied on this activity.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
		/**
		 * Resumes the action that the permission was requested for, chosen by the same request
		 * codes used in the requests.
		 */
		@Override public void onPermissionsGranted(int requestCode, List<String> perms) {
			switch (requestCode){
				case(RC_CAMERA_PERM) :
			pickFromCamera();
					break;
				case(RC_STORAGE_PERM):
					Crop.pickImage(Registration.this);
			break;
		}
		}

	/**
	 * Offers Retry, which asks for the same permission again with the same request code, or Exit,
	 * which finishes the activity and ends the process.
	 */
	@Override public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
			case (RC_CAMERA_PERM) :
			mMaterialDialog = new MaterialDialog(this)
					.setTitle("Denied access to Camera")
					.setMessage("Lola can't open the camera, if it doesn't have access to it. Select Retry, to give Lola the required permissions to your camera, or Exit to leave the app.")
					.setPositiveButton("Retry", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mMaterialDialog.dismiss();

									EasyPermissions.requestPermissions(Registration.this, getString(R.string.camera_perms), RC_CAMERA_PERM, Manifest.permission.CAMERA);

						}
					})
					.setNegativeButton("Exit", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
							System.exit(0);
						}
					});
			mMaterialDialog.show();
			break;
			case (RC_STORAGE_PERM) :
			mMaterialDialog = new MaterialDialog(this)
					.setTitle("Denied access to Storage")
					.setMessage("Lola can't select an image\n" +
							"if it doesn't have access to your device storage.\n" +
							"Select Retry to give Lola the permissions needed,\n" +
							"or Exit to exit the app.")
					.setPositiveButton("Retry", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mMaterialDialog.dismiss();

									EasyPermissions.requestPermissions(Registration.this, getString(R.string.storage_perms), RC_STORAGE_PERM, Manifest.permission.READ_EXTERNAL_STORAGE);

						}
					})
					.setNegativeButton("Exit", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
							System.exit(0);
						}
					});
			mMaterialDialog.show();
			break;
		}
	}


	/**
	 * Maps a content URI to a file path through its DATA column. When the resolver returns no
	 * cursor, the URI's own path is used instead.
	 */
	private String getRealPathFromURI(Uri contentURI) {
    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null); 
    if (cursor == null) {
        return contentURI.getPath();
    } else { 
        // Reads only the first row; the URI is expected to point to a single image.
        cursor.moveToFirst(); 
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
        String result = cursor.getString(idx);
        cursor.close();
        return result; 
    }
	}
    /**
     * Returns the picture step to its empty state: names, bitmaps and both part lists are cleared,
     * the counters go back to 0, the add image is shown again and clickable, and next is hidden.
     */
    public void removeimage(View view){
    	infoLayout.setVisibility(View.VISIBLE);
    	removeLayout.setVisibility(View.GONE);
    	picturepaths = "";
    	picturenames = "";
    	thumbnames = "";
    	thumbFileName = "";
    	picFilename = "";
    	pictureBits = null;
    	thumbBits = null;
    	thumbParts.clear();
        picParts.clear();
		picnum = 0;
		noOfPics = 0;
        addpic.setClickable(true);
        addpic.setImageURI(null);
        next.setVisibility(View.GONE);
        addpic.setImageDrawable(new BitmapDrawable(util.downscaleBitmapUsingDensities(Registration.this, 1, R.drawable.add)));
    }

    private int getPosition(){
    	return position;
    }

    private void setPosition(int pos){
    	position = pos;
    }
	

	/**
	 * Highlights the pressed mood button, sets the other three back to their normal backgrounds,
	 * takes the mood from the button's label and shows finish.
	 */
	public void moodbuttonpressed(View v){
		if (v.getId()==b1.getId()){
			v.setBackground(getResources().getDrawable(R.drawable.moodbuttonpressed1));
			b2.setBackground(getResources().getDrawable(R.drawable.moodbutton2));
			b3.setBackground(getResources().getDrawable(R.drawable.moodbutton3));
			b4.setBackground(getResources().getDrawable(R.drawable.moodbutton4));
		
		}else if (v.getId()==b2.getId()){
			v.setBackground(getResources().getDrawable(R.drawable.moodbuttonpressed2));
			b1.setBackground(getResources().getDrawable(R.drawable.moodbutton1));
			b3.setBackground(getResources().getDrawable(R.drawable.moodbutton3));
			b4.setBackground(getResources().getDrawable(R.drawable.moodbutton4));
			
		}else if (v.getId()==b3.getId()){
			v.setBackground(getResources().getDrawable(R.drawable.moodbuttonpressed3));
			b2.setBackground(getResources().getDrawable(R.drawable.moodbutton2));
			b1.setBackground(getResources().getDrawable(R.drawable.moodbutton1));
			b4.setBackground(getResources().getDrawable(R.drawable.moodbutton4));
			
		
		}else if (v.getId()==b4.getId()){
			v.setBackground(getResources().getDrawable(R.drawable.moodbuttonpressed4));
			b2.setBackground(getResources().getDrawable(R.drawable.moodbutton2));
			b3.setBackground(getResources().getDrawable(R.drawable.moodbutton3));
			b1.setBackground(getResources().getDrawable(R.drawable.moodbutton1));
		
		}
		buttonPressed =true;
		Button b = (Button)v;
		// The visible button label is exactly the mood string sent to the server.
		mood = b.getText().toString();
		finish.setVisibility(View.VISIBLE);
	}
	/**
	 * Moves forward one page. Page 0 to 1 only animates. Page 1 to 2 marks the second dot, shows
	 * prev and offers next once height and date are filled. Page 2 to 3 marks the third dot and
	 * shows finish only if a mood was already pressed. On page 3 nothing happens.
	 */
	public void getnextview(View view) {
		if (viewFlipper.getDisplayedChild() == 0) {
			viewFlipper.setInAnimation(this, R.anim.in_from_right);
			viewFlipper.setOutAnimation(this, R.anim.out_to_left);
			viewFlipper.showNext();
		} else if (viewFlipper.getDisplayedChild() == 1) {	
			viewFlipper.setInAnimation(this, R.anim.in_from_right);
			viewFlipper.setOutAnimation(this, R.anim.out_to_left);
			viewFlipper.showNext();
			circle2.setImageResource(R.drawable.pink_circle_setup);
			circle3.setImageResource(R.drawable.gray_circles_setup);
			circle1.setImageResource(R.drawable.gray_circles_setup);
			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
			// checkFields runs after next is hidden, so next comes back at once when height and
			// date are already filled.
			checkFields();
			finish.setVisibility(View.GONE);
			
			
		}else if (viewFlipper.getDisplayedChild() == 2) {

			viewFlipper.setInAnimation(this, R.anim.in_from_right);
			viewFlipper.setOutAnimation(this, R.anim.out_to_left);
			viewFlipper.showNext();
			circle3.setImageResource(R.drawable.pink_circle_setup);
			circle2.setImageResource(R.drawable.gray_circles_setup);
			circle1.setImageResource(R.drawable.gray_circles_setup);
			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
			if(buttonPressed){
				finish.setVisibility(View.VISIBLE);
			}
				
			else
				finish.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Moves back one page. Page 2 to 1 marks the first dot and hides prev. Page 3 to 2 marks the
	 * second dot and rechecks the fields. From page 0 or 1 nothing happens, so the gender page
	 * cannot be reached again by prev.
	 */
	public void getprevview(View view) {
		if (viewFlipper.getDisplayedChild() == 2) {
			viewFlipper.setInAnimation(this, R.anim.in_from_left);
			viewFlipper.setOutAnimation(this, R.anim.out_to_right);
			viewFlipper.showPrevious();
			circle1.setImageResource(R.drawable.pink_circle_setup);
			circle3.setImageResource(R.drawable.gray_circles_setup);
			circle2.setImageResource(R.drawable.gray_circles_setup);
			prev.setVisibility(View.GONE);
			finish.setVisibility(View.GONE);
			// infoLayout is visible only when no picture is held, since handleCrop hides it and
			// removeimage shows it. So next is offered only when a picture has been chosen.
			if(infoLayout.getVisibility() == View.VISIBLE){
				next.setVisibility(View.GONE);
			}else
				next.setVisibility(View.VISIBLE);
			
		} else if (viewFlipper.getDisplayedChild() == 3 ) {
			viewFlipper.setInAnimation(this, R.anim.in_from_left);
			viewFlipper.setOutAnimation(this, R.anim.out_to_right);
			viewFlipper.showPrevious();
			circle2.setImageResource(R.drawable.pink_circle_setup);
			circle3.setImageResource(R.drawable.gray_circles_setup);
			circle1.setImageResource(R.drawable.gray_circles_setup);
			prev.setVisibility(View.VISIBLE);
			checkFields();
			finish.setVisibility(View.GONE);
			
		} 
	}

	/**
	 * Asks for height as a whole metre digit and a centimetre part and writes them to the height
	 * field as metres.
	 */
	public void setheight(View view) {

		LayoutInflater factory = LayoutInflater.from(this);
	    final View textEntryView = factory.inflate(R.layout.height_custom, null);
	    final EditText input1 = (EditText) textEntryView.findViewById(R.id.height_ed1);
	    final EditText input2 = (EditText) textEntryView.findViewById(R.id.height_ed2);
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Height:").setView(textEntryView).setPositiveButton("Save",null)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    
					}
				});
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
		// The positive button gets its listener after show, replacing the builder's null listener.
		// The dialog then stays open on invalid input and is dismissed only by the explicit call
		// below.
		Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v){
				if(!input1.getText().toString().isEmpty() && !input2.getText().toString().isEmpty()){
					// Metres must be 1 or 2 and the second field at most 99. For example, 1 and 72
					// give 1.72 m, while 3 and 10 are rejected. The second field is joined as
					// typed, so 1 and 5 give 1.5 m.
					if (Integer.valueOf(input1.getText().toString())<= 0 || Integer.valueOf(input1.getText().toString())> 2 || Integer.valueOf(input2.getText().toString())> 99 ) {
				    	Toast.makeText(Registration.this, "Invalid data", Toast.LENGTH_SHORT).show();

				    } else {
				    	setHeight(input1.getText().toString() + "." + input2.getText().toString() + " " + "m");
				        alertDialog.dismiss();
				        checkFields();
				    }
				}
				else{
					Toast.makeText(Registration.this, "You must fill both fields", Toast.LENGTH_SHORT)
					.show();
				}
			
			}
			});
	};
	
	public void setHeight(String h){
			height.setText(h);
	}
	/**
	 * Shows next once both height and date text are non-empty. It never hides next; callers hide
	 * it first when needed.
	 */
	private void checkFields(){
	if(!height.getText().toString().isEmpty() && !dateView.getText().toString().isEmpty())
			next.setVisibility(View.VISIBLE);
			
		}



    /**
     * Submits the profile. Parts go to the Singleton before the upload service starts, the user
     * object and the Realm record are updated locally, and then the PUT is sent. The local updates
     * happen whatever the server answers.
     */
    private void finishRegistration(){
        Realm realm = Realm.getInstance(Registration.this);
        String uuid = lola.getUuid();
        // The upload service is started with the user id only, so the parts have to be in the
        // Singleton before it starts.
        Singleton.getInstance(this).setTempPics(picParts);
        Singleton.getInstance(this).setTempThumbs(thumbParts);
        NetworkOperationsService.startUploadingPictures(Registration.this, lola.getUserid(), false);
        String URL = Constants.api() + "UsersLolas/" + lola.getUserid();
        JsonObject json = new JsonObject();
        json.addProperty("birthdate", birthdate);
        json.addProperty("bodytype",spinner.getSelectedItem().toString());
        json.addProperty("height", height.getText().toString());
        json.addProperty("mood",mood);
        json.addProperty("aboutuser","");
        // The place name is looked up from the stored location's coordinates and sent with the
        // profile.
        json.addProperty("locationname",util.getLocationName(lola.getLocation().getLatitude(), lola.getLocation().getLongitude(), this));
        lola.setPicture(getPicFilename());
        lola.setThumbName(getThumbFilename());
        lola.setThumbnail(thumbBits);
        lola.setAge(age);
        lola.setBirthday(userBirthday);
        lola.setMood(mood);
        lola.setShape(spinner.getSelectedItem().toString());
        lola.setHeight(height.getText().toString());
        ArrayList<Lolas> favs = new ArrayList<Lolas>();
        // Starts the session with an empty favourites list.
        Singleton.getInstance(this).setFavedUsers(favs);
        lola.setBitmapPic(pictureBits);
        lola.setRestPics(new ArrayList<>());
        realm.beginTransaction();
        // Updates the existing record for this userid or creates one if none exists. Creation and
        // field writes happen inside one transaction, committed before the request is sent.
        RealmResults<CurrUser> user = realm.where(CurrUser.class).equalTo("userid", userid).findAll();
        CurrUser myUser;
        if (!(user.size() > 0))
        {
            myUser = realm.createObject(CurrUser.class);
        }
        else
        {
            myUser = user.get(0);
        }
        myUser.setUserid(userid);
        myUser.setProfilepicture(getPicFilename());
        myUser.setThumbName(getThumbFilename());
        myUser.setAge(age);
        myUser.setBirthday(userBirthday);
        myUser.setMood(mood);
        myUser.setShape(spinner.getSelectedItem().toString());
        myUser.setHeight(height.getText().toString());
        myUser.setAboutme("");
        realm.commitTransaction();
        // The user's uuid is sent as the Authorization header and the JSON object as the body.
        Ion.with(this)
                .load("PUT",URL)
                .setHeader("Authorization",uuid)
                .setJsonPojoBody(json)
                .asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
               // Success means a non-null reply with no error member. A transport failure gives a
               // null result and takes the error branch.
               if(result != null && !result.has("error")){
                   Log.e("banou", "result from registration update is " + result.toString());
                   SharedPreferences prefs = getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE);
                   // getRegistrationId returns null when no id is stored and an empty string after
                   // an app version change, so both cases start a new registration.
                   String registrationId = getRegistrationId(Registration.this);
                   if(registrationId ==null||registrationId.isEmpty()){
                       Log.e(TAG, "user didn't have a reg id so we will have one now...");
                       registerInBackground();
                   }
                   Intent i = new Intent(Registration.this, MainActivity.class);
                   i.setAction("Registration");
                   // MainActivity receives registration: followed by the user id, together with
                   // the Registration action.
                   i.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", "registration:" + Singleton.getInstance(Registration.this).getCurrLola().getUserid());
                   startActivity(i);
                   Toast.makeText(Registration.this, "Registration Complete!", Toast.LENGTH_LONG).show();
                   finish();
               }else{
                   // Re-enables finish so the user can retry without waiting for the timer.
                   finish.setClickable(true);
                   Toast.makeText(Registration.this, "Error with registration..Try again in a while!", Toast.LENGTH_LONG).show();
               }
            }
        });

    }
    /**
     * Full-screen, non-cancelable dialog about the verification email. Resend asks for the mail
     * again and then hides itself. Exit dismisses the dialog and closes the activity.
     */
    protected void showVerifyPopup(){
        dialog = new Dialog(Registration.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.custom_popup_window);
        dialog.setCancelable(false);
        RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.main_popup_layout);
        final TextView mTitle = (TextView)dialog.findViewById(R.id.title_text);
        TextView footer = (TextView)dialog.findViewById(R.id.footer_text);
        footer.setVisibility(View.GONE);
        mTitle.setTypeface(util.getFont(this));
        mTitle.setText("A confirmation email will\n be sent to you shortly.\nPlease check your inbox or spam folder\nand followthe instructions!");
        final Button positive = (Button)dialog.findViewById(R.id.possitive_button);
        Button negative = (Button)dialog.findViewById(R.id.negative_button);
        // The positive icon is looked up by mood in a table from the Singleton. This runs from
        // onCreate, so the default Friendly mood is the key.
        int buttondrawable = Singleton.getInstance(this).getCon().getHashmap(mood).get("positive_icon");
        positive.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(Registration.this, 1, buttondrawable)));
            negative.setBackground(new BitmapDrawable(util.downscaleBitmapUsingDensities(Registration.this, 1, R.drawable.cancelbutton)));
        positive.setTypeface(util.getFont(this));
        negative.setTypeface(util.getFont(this));
        positive.setText("Resend the email");
        negative.setText("Exit");
        
        positive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    	       // Each tap requests another verification mail; hiding the button allows one resend
    	       // per dialog.
    	       NetworkOperationsService.startVerifyUserEmail(Registration.this, lola.getUserid());
    	       mTitle.setText("Done! Please check your inbox or spam folder.");
    	       positive.setVisibility(View.GONE);
            }
        });

        negative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	finish();
            }
        }); 
        dialog.show();	
	}

	/**
	 * Returns the stored GCM id. It returns null when none is stored, an empty string when it was
	 * stored under a different app version, and the id otherwise.
	 */
	protected String getRegistrationId(final Context context) {
	    SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    Log.i(TAG+"-regid", registrationId);
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return null;
	    }
	    // Treat the stored ID as stale if the app version changed
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE);
	}

	/**
	 * Reads versionCode from the package manager. A missing package is turned into an unchecked
	 * exception.
	 */
	protected static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * Registers with GCM on a background thread because register is a blocking network call. On
	 * success the id is sent on and stored with the app version; an IOException only changes the
	 * returned message.
	 */
	protected void registerInBackground(){
		new AsyncTask(){

			@Override
			protected Object doInBackground(Object[] params) {
				String msg = "";
				 try {
					 // The GoogleCloudMessaging instance is created once and kept in the gcm field
					 // for any later call.
					 if (gcm == null) {
					 gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					 }
	             regid = gcm.register("YOUR_GCM_SENDER_ID");
	             msg = "Device registered, registration ID=" + regid;
					 sendRegistrationIdToBackend(regid);
					 storeRegistrationId(getApplicationContext(), regid);
	         } catch (IOException ex) {
	             msg = "Error :" + ex.getMessage();
	         }
				return msg;
			}}.execute(null, null, null);
	}
	/**
	 * Stores the id together with the current versionCode, which getRegistrationId compares on
	 * later reads.
	 */
	protected void storeRegistrationId(Context context, String regId) {

	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.apply();
	}

	/**
	 * Writes the id under the same preference key and starts the service call that reports it to
	 * the server.
	 */
	protected void sendRegistrationIdToBackend(String id){
		SharedPreferences prefs = getSharedPreferences("Gcm_Pref_Key", Context.MODE_PRIVATE);
		prefs.edit().putString(PROPERTY_REG_ID, id).apply();
		NetworkOperationsService.startUserCompletingRegistration(this.getApplicationContext(), id);

	}

    private void setPicFilename(String name){
    	picturenames = name;
    }
    private String getPicFilename(){
    	return picturenames;
    }
    private void setThumbFilename(String name){
    	thumbnames = name;
    }
    private String getThumbFilename(){
    	return thumbnames;
    }
    /**
     * Writes both bitmaps into the cache directory under names built from a random base, records
     * the names, and wraps each file in a FilePart. For a base b the files are b_prof.jpg and
     * b_thumb.jpg. Each file is handled in its own try, so a failure on one does not stop the
     * other.
     */
    private void prepareMultiPartsfromBt(Bitmap mainpic, Bitmap thumbpic){
    	//Creating image file for the main picture
        String s = util.randomFileName(Singleton.getInstance(this).getCurrLola().getUsername());
		String randomPicName = s + "_prof.jpg";
		String randomThumbName = s + "_thumb.jpg";
    	File f = new File(getCacheDir(), randomPicName);
        setPicFilename(randomPicName);
    	try {
			f.createNewFile();
	    	//Convert bitmap to byte array
	    	Bitmap bitmap = mainpic;
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	//PNG is lossless, so the quality argument is ignored
	    	bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); 
	    	byte[] bitmapdata = bos.toByteArray();
	    	//Write the bitmap data to the file
	    	FileOutputStream fos = new FileOutputStream(f);
	    	fos.write(bitmapdata);
	    	// The part name prof is the form field name the picture file is uploaded under.
	    	FilePart tempFilePart = new FilePart("prof",f);


	    	picParts.add(tempFilePart);

		} catch (IOException e) {
			Log.e("Registration", "Cannot create file from bitmap");
		}
    	//Creating image file for the thumbnail picture
    	File f1 = new File(getCacheDir(), randomThumbName);
        setThumbFilename(randomThumbName);
    	try {
			f1.createNewFile();
	    	Bitmap bitmap = thumbpic;
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); 
	    	byte[] bitmapdata = bos.toByteArray();
	    	//write the bytes in file
	    	FileOutputStream fos = new FileOutputStream(f1);
	    	fos.write(bitmapdata);
	    	// The thumbnail is uploaded under the form field name thumb.
	    	FilePart tempFilePart = new FilePart("thumb",f1);
	    	thumbParts.add(tempFilePart);
	    	
		} catch (IOException e) {
			Log.e("Registration", "Cannot create file from bitmap");
		}
    	
    }
	
	/**
	 * Decodes the image at full size and takes a centred 200 by 200 crop of it. The result is also
	 * kept in thumbBits for the user object.
	 */
	private Bitmap createThumbNail(String filepath) {
		Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(
	     BitmapFactory.decodeFile(filepath), 200, 200);
		thumbBits = ThumbImage;
		return ThumbImage;
	}


	/**
	 * Back does not leave directly; it asks for confirmation first.
	 */
	public void onBackPressed(){
		doExit();
	}
	private void doExit() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Registration.this.finish();
			}
		});
		alertDialog.setNegativeButton("Cancel", null);
		alertDialog.setMessage("Do you want to exit?");
		alertDialog.setTitle("Exit");
		alertDialog.show();
	}
	/**
	 * Lays the view out at the stored size and draws it into a new ARGB_8888 bitmap, 4 bytes per
	 * pixel; for example, 1080 by 1920 takes about 8.3 MB.
	 */
	private Bitmap getScreenViewBitmap(View v) {
        Bitmap b = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, mWidth, mHeight);
        v.draw(c);
        return b;
    }
	/**
	 * Required by the interface but left empty; picked dates arrive through myDateListener.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
	}
   
   }
