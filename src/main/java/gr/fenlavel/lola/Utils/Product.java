/*
 * Describes one purchasable item for a store listing. The first constructor derives the group
 * title, group description, colour and a list of product id strings from a name key; the second
 * takes the title, description and colour directly and starts with an empty id list. Prices come
 * from a separate name-to-price map that must be supplied with setVariations before
 * getVariationPrice is called.
 */
package gr.fenlavel.lola.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Product {

	
	private String mName, mAppPrice, mAppDesc,  mGroupTittle, mTitle, mGroupDesrciption, mDescription, mColor;
	private HashMap<String, Double> variations;
	private Double mPrice;
	private int mImage;
	private ArrayList<String> vars;
	private int mResource;
	private String mIANAme;
	
	/**
	 * Known names fill the id list with: photos 1 id, voice 7, sneak 7, who 1, premium 1, video
	 * and premium_plus none. Any other name leaves the group title, description and colour null,
	 * and a null name throws NullPointerException at the switch.
	 */
	public Product(String name, int resource, int image){	
			mName = name;
			mResource = resource;
			vars = new ArrayList<String>();

		
			mImage = image;
			
			switch (name) {
			case "photos":
				vars.add("gr.fenlavel.lola.multiple_photos");
				mGroupTittle = "Multiple Photos";
				mGroupDesrciption = "Add as many pics as you like to your profile";
				mColor = "#00b8ff";
				break;
			case "voice":
				vars.add("gr.fenlavel.lola.voice.five");
				vars.add("gr.fenlavel.lola.voice.ten");
				vars.add("gr.fenlavel.lola.voice.twenty");
				vars.add("gr.fenlavel.lola.voice.fifty");
				vars.add("gr.fenlavel.lola.voice.100");	
				vars.add("gr.fenlavel.lola.voice.200");
				vars.add("gr.fenlavel.lola.voice.unlimited");
				mGroupTittle = "Voice Chat";
				mColor = "#47d200";
				mGroupDesrciption = "Say it like you mean it with extra voice-messages";
				break;
			case "sneak":
				vars.add("gr.fenlavel.lola.sneaks.five");
				vars.add("gr.fenlavel.lola.sneaks.ten");
				vars.add("gr.fenlavel.lola.sneaks.twenty");
				vars.add("gr.fenlavel.lola.sneaks.fifty");
				vars.add("gr.fenlavel.lola.sneaks.100");	
				vars.add("gr.fenlavel.lola.sneaks.200");
				vars.add("gr.fenlavel.lola.sneaks.unlimited");
				mGroupTittle = "Flash Photos";
				mColor = "#b258db";
				mGroupDesrciption = "Send photos that'll self-destruct after being viewed";
				break;
				
			case "who":
				vars.add("gr.fenlavel.lola.who.month");
				mGroupTittle = "Who Viewed My Profile";
				mGroupDesrciption = "See who's been checking you out";
				mColor = "#ff8d00";
				break;
			case "premium":
				vars.add("gr.fenlavel.lola.unlimited");
				mGroupTittle = "Premium";
				mColor = "#e137c0";
				mGroupDesrciption = "All the upgrades, no restrictions.";
				break;
				
			case "video":
				mGroupTittle = "Video Call";
				mColor = "#e137c0";
				mGroupDesrciption = "Available only for 5.0+";
				break;
				
			case "premium_plus":
				mGroupTittle = "Premium + Video Call";
				mColor = "#e137c0";
				mGroupDesrciption = "All the upgrades,no restrictions.";
				break;
			default:
				break;
			}
			
			
			
	
	}	
	
	/**
	 * Sets title and description rather than the group fields, so getGroupTittle and
	 * getGroupDesrciption return null unless set later.
	 */
	public Product(String name, String title, String description, int resource, int image, String color){
		mName = name;
		mColor = color;
		mResource = resource;
		mTitle = title;
		mDescription = description;
		vars = new ArrayList<String>();

	
		mImage = image;
	
	}

	public int getResource() {
		return mResource;
	}

	public void setResource(int mResource) {
		this.mResource = mResource;
	}

	public HashMap<String, Double> getVariations() {
		return variations;
	}
	public ArrayList<String> getVars() 
	{
		return vars;
	}

	public void setVars(ArrayList<String> var) {
		this.vars =var;
	}

	public void setVariations(HashMap<String, Double> variations) {
		this.variations = variations;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}
	
	/**
	 * Index into the id list; an id outside 0 to size - 1 throws IndexOutOfBoundsException.
	 */
	public String getVarName(int id)
	{
		return vars.get(id);
	}
	
	/**
	 * Returns the value at position id in the map's iteration order, which HashMap does not tie to
	 * insertion order. If id is past the end or negative it returns 0.11; for example a map of 3
	 * prices asked for id 5 counts 0, 1, 2 and then returns 0.11. A null map throws
	 * NullPointerException.
	 */
	public Double getVariationPrice(int id)
	{
		int i = 0;
		for (Double var: variations.values())
		{
			if (i == id)
			{
				return var;
			}
			i++;
		}
		return 0.11;
	}

	public int getImage() {
		return mImage;
	}

	public void setImage(int mImage) {
		this.mImage = mImage;
	}
	
	public String getGroupDesrciption() {
		return mGroupDesrciption;
	}

	public void setGroupDesrciption(String mGroupDesrciption) {
		this.mGroupDesrciption = mGroupDesrciption;
	}

	public String getGroupTittle() {
		return mGroupTittle;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getAppDescription() {
		return mAppDesc;
	}

	public String getAppPrice() {
		return mAppPrice;
	}

	public void setGroupTittle(String mGroupTittle) {
		this.mGroupTittle = mGroupTittle;
	} 
	
	public String getColor() {
		return mColor;
	}

	public void setColor(String mColor) {
		this.mColor = mColor;
	}
	
}
