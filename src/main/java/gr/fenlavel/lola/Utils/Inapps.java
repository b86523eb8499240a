package gr.fenlavel.lola.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One purchased package of StrawJson: its product id, the purchase date ("dd/MM/yyyy hh:mm:ss")
 * and the store's transaction id. Gson writes these three fields back under the same keys.
 */
public class Inapps {

	private String packagename;
	private String date;
	private String transactionid;

	public Inapps(JsonObject json) {
		packagename = text(json, "packagename");
		date = text(json, "date");
		transactionid = text(json, "transactionid");
	}

	/**
	 * Gson leaves null fields out, so a key may be missing when an entry is read back.
	 */
	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	public String getPackagename() {
		return packagename;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTransactionid() {
		return transactionid;
	}
}
