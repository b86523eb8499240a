/*
 * Holds one user profile as plain fields with getters and setters, plus a set of string keys, and
 * loads the profile picture and thumbnail through the shared Universal Image Loader singleton on
 * background threads. The Context constructor configures that singleton and initialises it if it
 * has not been initialised yet; the field-by-field constructor only takes the existing instance.
 * createPictureBit and createPicturethumb each start a new thread whose task builds a URL from a
 * stored file name, loads the image synchronously and stores the Bitmap through a setter, so
 * callers see the image only after that thread finishes.
 */
package gr.fenlavel.lola.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class Lolas implements Serializable{

	private String userid, username;
	/**
	 * Android Location of the user; set by the field constructor or setLocation.
	 */
	private Location location;
	private String locationName, mood, shape, height, aboutme, password,uuid, lastseentime, birthday, verified, femverified;
	private String status, email, whoviewedDate;
	/**
	 * Lists are stored by reference; no setter copies them.
	 */
	private ArrayList<String> blocked, favorites;
	/**
	 * Loaded bitmaps for additional pictures, set only through setRestPics and separate from
	 * restPictureNames.
	 */
	private ArrayList<Bitmap> pictures;
	private ArrayList<String> restPictureNames;
	private Bitmap thumbnail;
	private String age;
	private String thumbName;
	private String sdkVersion;
	private boolean available = false;

	private boolean isFavorite = false;

	private Context mContext;

	private String profilepicture;
	private Bitmap bitmapPic;
	private ImageLoader mImageLoader;

	/**
	 * Keys used elsewhere in the program; for several the Java name differs from the string value,
	 * for example LOCATION is "lastlocation" and SHAPE is "bodytype".
	 */
	public static final String USERID = "userid";
	public static final String GCMID = "gcmid";
	public static final String CANID = "canid";
	public static final String LOCATION = "lastlocation";
	public static final String LAT_MAX = "latMax";
	public static final String LAT_MIN = "latMin";
	public static final String LNG_MAX = "lngMax";
	public static final String LNG_MIN = "lngMin";
	public static final String PROF_PIC = "picturepath";
	public static final String THUMB_PIC = "thumbpath";
	public static final String MOOD = "mood";
	public static final String ABOUT_ME = "aboutuser";
	public static final String VERIFIED = "verified";
	public static final String FEMVERIFIED = "femverified";
	public static final String PASSWORD = "password";
	public static final String LOCATION_NAME = "locationname";
	public static final String BIRTHDAY = "birthdate";
	public static final String LAST_SEEN = "lastlocationtime";
	public static final String LIMIT = "limit";
	public static final String AVAILABILITY_STATUS = "availabilityStatus";
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";
	public static final String SHAPE = "bodytype";
	public static final String HEIGHT = "height";	
	public static final String SDK_Version = "androidVersion";

	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheOnDisk(true)
	.resetViewBeforeLoading(true)
	.build();		

	public Lolas(Context context) {
		mContext = context;
		// Loader settings: thread priority NORM_PRIORITY - 2 = 3, a disk cache of 50 * 1024 * 1024
		// = 52,428,800 bytes, MD5-hashed cache file names, newest requests processed first (LIFO),
		// and an AuthImageDownloader built with this context.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024) // 50 Mb
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.imageDownloader(new AuthImageDownloader(context, 10 * 1000, 10 * 1000))
		.build();

		mImageLoader = ImageLoader.getInstance();
		// The singleton is initialised only once, so this configuration applies from the first
		// Context-built profile; later instances reuse the loader as it was first configured.
		if (!mImageLoader.isInited()) {
			mImageLoader.init(config);			
		}
		// Gives a Context-built profile a non-null about-me text until setAboutMe replaces it.
		aboutme = "";		
	}

	/**
	 * This constructor leaves mContext null. The picture loaders read mImageLoader, which is set
	 * here to the shared loader.
	 */
	public Lolas(String uID, String user, String email, Location loc, String locName, String mood, String about, 
			String bodyType, String age, String birthday, String height, String pic, String thumbname, ArrayList<String> restPicNames)
	{
		this.userid = uID;
		this.username = user;
		this.location = loc;
		locationName = locName;
		this.mood = mood;
		this.shape = bodyType;
		this.age = age;
		this.birthday = birthday;
		this.height = height;
		this.profilepicture = pic;
		this.thumbName = thumbname;
		this.email = email;
		this.restPictureNames = restPicNames;
		aboutme = about;
		// Only takes the shared instance; it is initialised in the Context constructor, and any
		// exception raised while a picture task loads is caught and logged there.
		mImageLoader = ImageLoader.getInstance();
	}


	public String getUuid() {
		return uuid;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserID(String uID)
	{
		userid = uID;
	}

	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}

	public Location getLocation() {
		return location;
	}
	
		
	public void setLocationName(String loc){
		this.locationName = loc;
	}
	
	public String getLocationName(){
		return this.locationName;
	}

	public void setLocation(Location loc){
		this.location = loc;
	}

	public String getMood() {
		return mood;
	}


	public void setMood(String mood) {
		// Stores "Flirty" in place of "Sexy" and any other value unchanged; a null mood throws
		// NullPointerException from equals.
		this.mood = mood.equals("Sexy")?"Flirty":mood;
	}
	

	public String getUsername() {
		return username;
	}


	public void setUsername(String name) {
		this.username = name;
	}


	public String getBirthday() {
		return birthday;
	}


	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}


	public String getAboutMe() {
		return aboutme;
	}


	public void setAboutMe(String aboutme) {
		this.aboutme = aboutme;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age){
		this.age = age;
	}
	
	public String getShape() {
		return shape;
	}


	public void setShape(String shape) {
		this.shape = shape;
	}


	public String getHeight() {
		return height;
	}


	public void setHeight(String height) {
		this.height = height;
	}	


	/**
	 * On a first call this starts a background load and returns the current value, usually null;
	 * later calls return the bitmap once the thread has set it. Each call made while the field is
	 * still null starts another thread.
	 */
	public Bitmap getBitmapPic() {
		if (bitmapPic == null)
		{
			createPictureBit();
		}
		return bitmapPic;	
	}

	public void setBitmapPic(Bitmap bt)
	{
		this.bitmapPic = bt;
	}
	public String getPicture() {
		return profilepicture;
	}


	public void setPicture(String pic) {
		this.profilepicture = pic;
	}

	public ArrayList<Bitmap> getRestPics() {
		return pictures;
	}

	public void setRestPics(ArrayList<Bitmap> pics) {
		this.pictures = pics;
	}

	public String getVerified() {
		return verified;
	}

	public void setVerified(String verified) {
		this.verified = verified;
	}

	public String getFemverified() {
		return femverified;
	}

	public void setFemVerified(String femverified) {
		this.femverified = femverified;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public ArrayList<String> getBlocked() {
		return blocked;
	}

	public void setBlocked(ArrayList<String> bl) {
		this.blocked = bl;
		Log.e("Lolas","blocked settled");
	}

	public void setRestPictureNames(ArrayList<String> rpn){
		this.restPictureNames = rpn;
	}
	
	public ArrayList<String> getRestPictureNames(){
		return this.restPictureNames;
	}

	public void setStatus(String stat){
		this.status = stat;
	}

	public String getStatus(){
		return status;
	}
	public void setThumbnail(Bitmap thumb){
		this.thumbnail = thumb;
	}
	
	public String getThumbName(){
		return this.thumbName;
	}
	public Bitmap getThumbnail(){
		return this.thumbnail;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}	

	public String getLastseentime() {
		return lastseentime;
	}

	public void setLastseentime(String lastseentime) {
		this.lastseentime = lastseentime;
	}	

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}	

	/**
	 * Lazily fills the date with the current time as a Joda DateTime string and keeps it, so later
	 * calls return that same first value.
	 */
	public String getWhoviewedDate() {
		if (this.whoviewedDate == null)
			whoviewedDate = new DateTime().toString();

		return whoviewedDate;
	}

	public void setWhoviewedDate(String whoviewedDate) {
		this.whoviewedDate = whoviewedDate;
	}      

	public void createPictureBit()
	{
		// Returns at once; the loaded image arrives later through setBitmapPic on the new thread.
		new Thread(new PictureTask()).start();
	}                  


	public void setThumbName(String thumbName) {
		this.thumbName = thumbName;
	}	

	public void createPicturethumb()
	{
		// Like createPictureBit, but stores the result with setThumbnail.
		new Thread(new ThumbnailTask()).start();
	}                

	/**
	 * Inner class, so it reads the loader and thumb name of the enclosing profile when it runs,
	 * not when it is created.
	 */
	class ThumbnailTask implements Runnable {
		ThumbnailTask()
		{			

		}	
		@Override
		public void run() {	
			try 
			{
				// Joins the result of Constants.media for the image base with the thumb name; a
				// null thumb name is appended as the text "null". On any exception the error is
				// logged and the thumbnail stays as it was.
				Bitmap bmp = mImageLoader.loadImageSync(Constants.media("http://images.example/") + getThumbName());
				setThumbnail(bmp);
			} 
			catch(Exception e) {
				Log.e("Lolas", e.toString());
			}
		}
	}

	class PictureTask implements Runnable {
		PictureTask()
		{			

		}	
		@Override
		public void run() {	
			try 
			{
				// Same URL building as the thumbnail task, using the profile picture name;
				// failures are logged and bitmapPic keeps its previous value.
				Bitmap bmp = mImageLoader.loadImageSync(Constants.media("http://images.example/") + getPicture());
				setBitmapPic(bmp);
			} 
			catch(Exception e) {
				Log.e("Lolas", e.toString());
			}
		}
	}	

}
