/*
 * Builds four drawable maps and one colour map in its constructor and serves them by mood name.
 * Two static methods give server bases from Java system properties with built-in defaults, so
 * setting a property redirects every later call.
 */
package gr.fenlavel.lola.Utils;

import android.content.Context;

import gr.fenlavel.lola.R;

import java.util.HashMap;

/**
 * Per-mood resource ids (drawables by key, colours by mood name) and the server settings. Moods are
 * "Friendly", "Curious", "Flirty" and "Naughty"; "Sexy" is the same as "Flirty", and a null or
 * unknown mood gets the Friendly drawables.
 */
public class Constants {

    /**
     * Keys are mood names; "Flirty" and "Sexy" hold the same map object, so a change through
     * either one is seen through both.
     */
    private HashMap<String, HashMap<String, Integer>> moodMaps = new HashMap<>();
    /**
     * There is no fallback entry: get with an unknown or null mood returns null, which throws if
     * unboxed to int.
     */
    private HashMap<String, Integer> colors = new HashMap<>();

    public Constants(Context context) {
        HashMap<String, Integer> friendly = new HashMap<>();
        // Each mood map needs these same eleven keys. SettingsActivity.setUpButtons unboxes
        // get("positive_icon") straight into an int, so a key missing from one mood would throw
        // for users in that mood.
        friendly.put("positive_icon", R.drawable.moodbutton1);
        friendly.put("menu_upgrade", R.drawable.menu_upgrade_friendly);
        friendly.put("menu_message", R.drawable.menu_message_friendly);
        friendly.put("marker", R.drawable.marker_friendly);
        friendly.put("bubble_out", R.drawable.bubble_out_friendly);
        friendly.put("bubble_mood", R.drawable.bubble_mood_friendly);
        friendly.put("favorite_icon", R.drawable.favorite_icon_friendly);
        friendly.put("verify_icon", R.drawable.verify_icon_friendly);
        friendly.put("mood_circle", R.drawable.mood_circle_friendly);
        friendly.put("profile_replaced", R.drawable.profile_replaced_friendly);
        friendly.put("save_changes", R.drawable.save_changes_friendly);

        HashMap<String, Integer> curious = new HashMap<>();
        curious.put("positive_icon", R.drawable.moodbutton2);
        curious.put("menu_upgrade", R.drawable.menu_upgrade_curious);
        curious.put("menu_message", R.drawable.menu_message_curious);
        curious.put("marker", R.drawable.marker_curious);
        curious.put("bubble_out", R.drawable.bubble_out_curious);
        curious.put("bubble_mood", R.drawable.bubble_mood_curious);
        curious.put("favorite_icon", R.drawable.favorite_icon_curious);
        curious.put("verify_icon", R.drawable.verify_icon_curious);
        curious.put("mood_circle", R.drawable.mood_circle_curious);
        curious.put("profile_replaced", R.drawable.profile_replaced_curious);
        curious.put("save_changes", R.drawable.save_changes_curious);

        HashMap<String, Integer> flirty = new HashMap<>();
        flirty.put("positive_icon", R.drawable.moodbutton3);
        flirty.put("menu_upgrade", R.drawable.menu_upgrade_flirty);
        flirty.put("menu_message", R.drawable.menu_message_flirty);
        flirty.put("marker", R.drawable.marker_flirty);
        flirty.put("bubble_out", R.drawable.bubble_out_flirty);
        flirty.put("bubble_mood", R.drawable.bubble_mood_flirty);
        flirty.put("favorite_icon", R.drawable.favorite_icon_flirty);
        flirty.put("verify_icon", R.drawable.verify_icon_flirty);
        flirty.put("mood_circle", R.drawable.mood_circle_flirty);
        flirty.put("profile_replaced", R.drawable.profile_replaced_flirty);
        flirty.put("save_changes", R.drawable.save_changes_flirty);

        HashMap<String, Integer> naughty = new HashMap<>();
        naughty.put("positive_icon", R.drawable.moodbutton4);
        naughty.put("menu_upgrade", R.drawable.menu_upgrade_naughty);
        naughty.put("menu_message", R.drawable.menu_message_naughty);
        naughty.put("marker", R.drawable.marker_naughty);
        naughty.put("bubble_out", R.drawable.bubble_out_naughty);
        naughty.put("bubble_mood", R.drawable.bubble_mood_naughty);
        naughty.put("favorite_icon", R.drawable.favorite_icon_naughty);
        naughty.put("verify_icon", R.drawable.verify_icon_naughty);
        naughty.put("mood_circle", R.drawable.mood_circle_naughty);
        naughty.put("profile_replaced", R.drawable.profile_replaced_naughty);
        naughty.put("save_changes", R.drawable.save_changes_naughty);

        moodMaps.put("Friendly", friendly);
        moodMaps.put("Curious", curious);
        moodMaps.put("Flirty", flirty);
        moodMaps.put("Sexy", flirty);
        moodMaps.put("Naughty", naughty);

        colors.put("Friendly", R.color.mood_friendly);
        colors.put("Curious", R.color.mood_curious);
        colors.put("Flirty", R.color.mood_flirty);
        colors.put("Sexy", R.color.mood_flirty);
        colors.put("Naughty", R.color.mood_naughty);
    }

    /**
     * Base of every API endpoint, e.g. "https://203.0.113.10:3001/api/". Read at each call.
     */
    public static String api() {
        // Without the "lola.api" property the literal default is returned. Utilities' hostname
        // check takes the host from this same value, so overriding it also changes which host is
        // accepted.
        return System.getProperty("lola.api", "https://203.0.113.10:3001/api/");
    }

    /**
     * One media base for every media host: the "lola.media" property if set, otherwise the given
     * literal. Read at each call.
     */
    public static String media(String literal) {
        // Each caller passes its own literal, but once "lola.media" is set they all get that one
        // value; e.g. two calls with different hosts both return the property's value.
        return System.getProperty("lola.media", literal);
    }

    /**
     * Drawable ids by key for the mood. The map is shared, so callers must not change it.
     */
    public HashMap<String, Integer> getHashmap(String mood) {
        // The null test only routes to the fallback; e.g. "Sexy" returns the Flirty map, while
        // "Happy" or null returns the Friendly map.
        if (mood == null || !moodMaps.containsKey(mood))
            return moodMaps.get("Friendly");
        return moodMaps.get(mood);
    }

    /**
     * Colour resource ids by mood name.
     */
    public HashMap<String, Integer> getColHashmap() {
        // The live field is returned, so a change by any caller alters the colours for every later
        // lookup.
        return colors;
    }
}
