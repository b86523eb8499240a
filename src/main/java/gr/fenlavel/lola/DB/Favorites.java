/*
 * Realm-persisted snapshot of a favorited user's profile: one numeric id, display details kept as
 * strings, and an int flag. Values go in through setters and come back through getters, with no
 * checks or conversions between them.
 */
package gr.fenlavel.lola.DB;

import android.util.Log;

import io.realm.RealmObject;

public class Favorites extends RealmObject {
    private int favuserid;
    private String favusername;
    private String favabout;
    /**
     * Age, height and the other profile details are stored as text, so no numeric range or format
     * is enforced here.
     */
    private String favage;
    private String favheight;
    private String favshape;
    private String favmood;
    private String favlocation;
    private String favprofthumb;
    private String favprofpic;
    private String femverified;
    /**
     * A plain int rather than a boolean; the class puts no limit on its values, and an unset row
     * reads 0.
     */
    private int stillexists;

    /**
     * Realm builds instances through a public no-argument constructor; this one leaves both ints
     * at 0 and every string null.
     */
    public Favorites(){}

    public int getFavuserid() {
        return favuserid;
    }

    public void setFavuserid(int favuserid) {
        this.favuserid = favuserid;
    }

    public String getFavusername() {
        return favusername;
    }

    public void setFavusername(String favusername) {
        this.favusername = favusername;
    }

    public String getFavabout() {
        return favabout;
    }

    public void setFavabout(String favabout) {
        this.favabout = favabout;
    }

    public String getFavshape() {
        return favshape;
    }

    public void setFavshape(String favshape) {
        this.favshape = favshape;
    }

    public String getFavheight() {
        return favheight;
    }

    public void setFavheight(String favheight) {
        this.favheight = favheight;
    }

    public String getFavlocation() {
        return favlocation;
    }

    public void setFavlocation(String favlocation) {
        this.favlocation = favlocation;
    }

    public String getFavmood() {
        return favmood;
    }

    public void setFavmood(String favmood) {
        this.favmood = favmood;
    }

    public String getFavprofpic() {
        return favprofpic;
    }

    public void setFavprofpic(String favprofpic) {
        this.favprofpic = favprofpic;
    }

    public String getFavage() {
        return favage;
    }

    public void setFavage(String favage) {
        this.favage = favage;
    }

    public String getFavprofthumb() {
        return favprofthumb;
    }

    public void setFavprofthumb(String favprofthumb) {
        this.favprofthumb = favprofthumb;
    }

    public int getStillexists() {
        return stillexists;
    }

    public void setStillexists(int stillexists) {
        this.stillexists = stillexists;
    }

    public String getFemverified() {
        return femverified;
    }

    /**
     * Besides storing the value, writes an error-level log entry tagged FemVerified on every call,
     * including when ver is null.
     */
    public void setFemverified(String ver) {
        Log.e("FemVerified","in hereeeeee");
        femverified = ver;
    }
}
