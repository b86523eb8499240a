/*
 * Process-wide holder of in-app purchase state: flags for unlocked features, per-pack counts of
 * voice and flash credits, gift and purchase transaction ids, store descriptions and prices, and
 * package expiry dates. getInstance creates the single instance lazily from the first Context
 * passed in and reads the device id at that moment. resetSingleton drops the static reference, so
 * the next getInstance builds a new object. Callers fill the maps through setters and read them
 * back. consumeIA reports a consumed transaction to the network service and then has Utilities
 * update this state.
 */
package gr.fenlavel.lola.Singletons;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.Date;
import java.util.HashMap;

public class IASingleton {

    /**
     * Set on the first getInstance and cleared only by resetSingleton.
     */
    private static IASingleton ourInstance;
	private boolean multiple_photos_inapp = false;
	private boolean unlimited_inapp = false;
	private boolean unlimited_soundmsgs_inapp = false;
	private boolean unlimited_flashpics_inapp = false;
	private boolean premium_plus_video_inapp = false;
	private boolean who_viewed_inapp = false;
	private boolean video_inapp = false;
	private int total_voices;
	private int total_flashes;

	private int sound_messages_inapp = 0;
	private int flash_pics_inapp = 0;

	private boolean isSet = false;
	private boolean flag = false;

	/**
	 * voice and flash map pack-size keys to counts; the count getters below read the keys "5",
	 * "10", "20", "50", "100" and "200".
	 */
	private HashMap<String,Integer> voice = new HashMap<>();
	private HashMap<String,Integer> flash = new HashMap<>();
	private HashMap<String,String> giftsExpiration = new HashMap<>();
	private HashMap<String,String> packages = new HashMap<>();
	private HashMap<String,String> gifts = new HashMap<>();
	private HashMap<String,String> purchases = new HashMap<>();

	private HashMap<String, Date> packages_status_expiration = new HashMap<>();

	/**
	 * Public as well as exposed through its getter and setter; null until setPackagesInStore is
	 * called.
	 */
	public HashMap<String, String> packagesInStore = null;

	private HashMap<String, String> mAppPrices;
	private HashMap<String, String> mAppDescriptions;

	private String IMEI;

	private Utilities mUtilities;
	private Context mContext;


    /**
     * The Context from the first call is kept in mContext and used by consumeIA; later Contexts
     * are ignored until a reset.
     */
    public static IASingleton getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new IASingleton(context);
		}
		return ourInstance;
	}
	private IASingleton(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    // The device id is read once here; resetSingleton clears it on this object.
	    IMEI =  telephonyManager.getDeviceId();
		mUtilities = new Utilities(context);
		mContext = context;

		mAppPrices = new HashMap<>();
		mAppDescriptions = new HashMap<>();

		packages_status_expiration = new HashMap<>();

	}

    /**
     * Drops the static instance and zeroes the listed flags and counters on this object. The maps,
     * video_inapp, isSet and flag keep their values, but the next getInstance returns a new object
     * anyway.
     */
    public void resetSingleton(Context context){
        ourInstance = null;
        multiple_photos_inapp = false;
        unlimited_inapp = false;
        unlimited_soundmsgs_inapp = false;
        unlimited_flashpics_inapp = false;
        premium_plus_video_inapp = false;
        who_viewed_inapp = false;
        sound_messages_inapp = 0;
        flash_pics_inapp = 0;
		total_flashes = 0;
		total_voices = 0;
        IMEI = null;
    }

	/**
	 * Stores the description and a price string made of currency, a space and the price, so
	 * ("EUR", 4.99) gives "EUR 4.99" and ("EUR", 5.0) gives "EUR 5.0".
	 */
	public void setmAppDescriptions(String packageName, String Description, String currency, double price) {
		mAppDescriptions.put(packageName, Description);
		mAppPrices.put(packageName, currency + " " + price);
	}


	public HashMap<String, String> getmAppDescriptions()
	{
		return mAppDescriptions;
	}

	public HashMap<String, String> getmAppPrices()
	{
		return mAppPrices;
	}

	public void setisSet(boolean set){
		this.isSet = set;
	}

	public boolean isSet(){
		return isSet;
	}

	public void addGiftsExpiration(String gift,String date){
		giftsExpiration.put(gift,date);
	}
	/**
	 * Returns null for a gift with no stored expiration.
	 */
	public String getGiftsExpiration(String gift){
		if (giftsExpiration.keySet().contains(gift)) return giftsExpiration.get(gift);
		return null;
	}
	public boolean getFlag(){
		return flag;
	}
	public void setFlag(boolean fl){
		flag = fl;
	}

	public void removeGiftsExpiration(String gift){
		giftsExpiration.remove(gift);
	}

	public void addGifts(String gift, String transid){
		gifts.put(gift,transid);
	}
	public void removeGifts(String gift){
		gifts.remove(gift);
	}
	public void addPurchases(String pur, String transid){
		purchases.put(pur,transid);
	}
	public void removePurchases(String pur){
		purchases.remove(pur);
	}

	/**
	 * Returns the string "0" when the gift has no stored transaction id; getPurchases does the
	 * same for purchases.
	 */
	public String getGifts(String gift){
		if (gifts.keySet().contains(gift)){
			Log.e("SOF","gift " + gift + " exists! Returning " + gifts.get(gift));
			return gifts.get(gift);
		}
		else return ""+0;
	}
	public String getPurchases(String pur){
		if (purchases.keySet().contains(pur)) return purchases.get(pur);
		else return ""+0;
	}

	public void setFlash_pics_inapp(int flash_pics_inapp) {
		Log.e("Inapp","flash pics total: " + flash_pics_inapp);
		this.flash_pics_inapp = flash_pics_inapp;
	}

	public void setMultiple_photos_inapp(boolean multiple_photos_inapp) {
		Log.e("Inapp","multiple pics total:" + String.valueOf(multiple_photos_inapp));
		this.multiple_photos_inapp = multiple_photos_inapp;
	}

	public void setSound_messages_inapp(int sound_messages_inapp) {
		Log.e("Inapp","sound messages total:" + String.valueOf(sound_messages_inapp));
		this.sound_messages_inapp = sound_messages_inapp;
	}

	public void setUnlimited_inapp(boolean unlimited_inapp) {
		Log.e("Inapp","premium:" + String.valueOf(unlimited_inapp));
		this.unlimited_inapp = unlimited_inapp;
	}

	public void setWho_viewed_inapp(boolean who_viewed_inapp) {
		Log.e("SofTime Inapp","who viewed changed to :" + String.valueOf(who_viewed_inapp));
		this.who_viewed_inapp = who_viewed_inapp;
	}

	public void setUnlimited_flashpics_inapp(boolean unlimited_flashpics_inapp) {
		Log.e("Inapp","unlimited flashpics:" + String.valueOf(unlimited_flashpics_inapp));
		this.unlimited_flashpics_inapp = unlimited_flashpics_inapp;
	}

	public void setUnlimited_soundmsgs_inapp(boolean unlimited_soundmsgs_inapp) {
		Log.e("Inapp","unlimited sound messages:" + String.valueOf(unlimited_soundmsgs_inapp));
		this.unlimited_soundmsgs_inapp = unlimited_soundmsgs_inapp;
	}

	public boolean isMultiple_photos_inapp() {
		Log.e("Inapp","multiple pics total:" + String.valueOf(multiple_photos_inapp));
		return multiple_photos_inapp;
	}

	public boolean isUnlimited_inapp() {
		Log.e("Inapp","unlimited - premium:" + String.valueOf(unlimited_inapp));
		return unlimited_inapp;
	}

	public boolean isWho_viewed_inapp() {
		Log.e("Inapp","who viewed:" + String.valueOf(who_viewed_inapp));
		return who_viewed_inapp;
	}

	/**
	 * Sums the six pack counts in flash; each key must be present, since unboxing a missing key's
	 * null throws NullPointerException. Example: "5"→2, "10"→1, the rest 0 gives 3. The sum also
	 * overwrites any value given to setFlash_pics_inapp.
	 */
	public int getFlash_pics_inapp() {
		int n1 = flash.get("5");
		int n2 = flash.get("10");
		int n3 = flash.get("20");
		int n4 = flash.get("50");
		int n5 = flash.get("100");
		int n6 = flash.get("200");
		int tot = n1 + n2 + n3 + n4 + n5 + n6;
		flash_pics_inapp = tot;
		Log.e("Inapp","flash pics total: " + flash_pics_inapp);
		return tot;
	}


	/**
	 * Same sum over the voice map, with the same need for all six keys; it overwrites the value
	 * given to setSound_messages_inapp.
	 */
	public int getSound_messages_inapp() {

		int n1 = voice.get("5");
		int n2 = voice.get("10");
		int n3 = voice.get("20");
		int n4 = voice.get("50");
		int n5 = voice.get("100");
		int n6 = voice.get("200");
		int tot = n1 + n2 + n3 + n4 + n5 + n6;
		sound_messages_inapp = tot;
		Log.e("Inapp","sound messages total:" + String.valueOf(sound_messages_inapp));
		return tot;
	}

	public String getIMEI() {
		return IMEI;
	}


	public boolean isUnlimited_flashpics_inapp() {
		Log.e("Inapp","unlimited flash pics:" + String.valueOf(unlimited_flashpics_inapp));

		return unlimited_flashpics_inapp;
	}

	public boolean isUnlimited_soundmsgs_inapp() {
		Log.e("Inapp","unlimited sound msgs:" + String.valueOf(unlimited_soundmsgs_inapp));

		return unlimited_soundmsgs_inapp;
	}

	/**
	 * Returns the map itself, so callers' changes show up in the totals.
	 */
	public  HashMap<String,Integer> getFlash() {
		return flash;
	}

	public void setVoice(HashMap<String, Integer> voice){
		this.voice = voice;
	}

	public HashMap<String, Integer> getVoice() {
		return voice;
	}

	public void setFlash(HashMap<String, Integer> f){
		this.flash = f;
	}

	public void setPackagesInStore(HashMap<String, String> packs){
		packagesInStore = packs;
	}

	public HashMap<String, String> getPackagesInStore(){
		return packagesInStore;
	}

	/**
	 * Replaces the whole expiration map with the caller's map.
	 */
	public void setPackages_status(HashMap<String,Date> pac_status){
		packages_status_expiration = pac_status;
	}
	public HashMap<String,Date> getPackages_status(){
		return packages_status_expiration;
	}

	public boolean isPremium_plus_video_inapp() {
		return premium_plus_video_inapp;
	}

	public void setPremium_plus_video_inapp(boolean premium_plus_video_inapp) {
		this.premium_plus_video_inapp = premium_plus_video_inapp;
	}

	public boolean isVideo_inapp() {
		return video_inapp;
	}

	public void setVideo_inapp(boolean video_inapp) {
		this.video_inapp = video_inapp;
	}

	/**
	 * Sends the transaction to startUpdateIAP with "0" and "consumed", then lets Utilities update
	 * this state for the product; isGift is only logged.
	 */
	public void consumeIA(boolean isGift, String transactionID, String productId) {
		Log.e("SofTime SofConsume", "see if is gift -->" + isGift + " transaction id is " + transactionID + " productid is " + productId);
		NetworkOperationsService.startUpdateIAP(mContext, transactionID, "0", null, "consumed");
		mUtilities.updateSingletonAfterConsuming(productId, mContext);
	}
}
