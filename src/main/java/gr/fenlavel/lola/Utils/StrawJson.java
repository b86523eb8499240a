/*
 * Keeps a list of Inapps records parsed from the "inapps" member of a JSON object and lets callers
 * add, remove or re-date entries by package name. getToString turns the whole object back into
 * JSON with Gson, so the list is written under its field name, inapps. The no-argument constructor
 * leaves the list null, so setInapps must run before any add, remove or date change.
 */
package gr.fenlavel.lola.Utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class StrawJson {

	private ArrayList<Inapps> inapps;

	public StrawJson(){	}
	public StrawJson(JsonObject json) {	
		inapps = new ArrayList<Inapps>();
		// Needs an "inapps" member holding a JSON array; getAsJsonArray throws
		// IllegalStateException for any other element kind.
		JsonArray arrayInapps = json.get("inapps").getAsJsonArray();
		if (arrayInapps != null)
		{
			for (int j = 0, arrayInappsLength = arrayInapps.size(); j < arrayInappsLength; j++)
			{
				JsonElement keyInapp = arrayInapps.get(j);
				// Each array element must be a JSON object, as getAsJsonObject throws
				// IllegalStateException otherwise.
				JsonObject objInapp = keyInapp.getAsJsonObject();
				if (objInapp != null)
				{
					inapps.add(new Inapps(objInapp));
				}
			}
		}
		else
		{
			JsonObject objInapp = json.get("inapps").getAsJsonObject();
			if (objInapp != null)
			{
				inapps.add(new Inapps(objInapp));
			}
		}
	}

	public ArrayList<Inapps> getInapps() {
		return inapps;
	}

	public void setInapps(ArrayList<Inapps> inapps) {
		this.inapps = inapps;
	}

	public String getToString()
	{
		Gson gson = new Gson();
		// Serialises twice, once for the log and once for the return value; both contain the same
		// text.
		Log.d("tzanouDeserialize", " string is " + gson.toJson(this));
		return gson.toJson(this);
	}

	/**
	 * Builds an object with the packagename, date and transactionid keys and hands it to Inapps;
	 * it adds a new entry even if one for the same package already exists.
	 */
	public void addNewInapptoJson(String packageName, String date, String transid)
	{
		JsonObject json = new JsonObject();
		json.addProperty("packagename",packageName);
		json.addProperty("date",date);
		json.addProperty("transactionid",transid);
		inapps.add(new Inapps(json));
	}

	public void removeInappfromStraw(String packageName)
	{
		// remove through the iterator to avoid a ConcurrentModificationException
		Iterator<Inapps> iterator = inapps.iterator();
		while (iterator.hasNext())
		{
			Inapps stint = iterator.next();
			// Every entry with a matching package name is removed, not only the first; an entry
			// whose package name is null throws NullPointerException here.
			if (stint.getPackagename().equals(packageName))
			{
				iterator.remove();
			}
		}		
	}
	
	public void changeDateofPackage(String packageName, String date)
	{
		for (Inapps stint: inapps)
		{
			if (stint.getPackagename().equals(packageName))
			{
				stint.setDate(date);
				Log.e("SofTime", "date for package "+ packageName+ " was requested to change to "+ date);
				// Stops after the first match, so only one entry per package name gets the new
				// date.
				break;
			}
		}	
	}
}
