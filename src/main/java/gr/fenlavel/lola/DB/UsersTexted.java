/*
 * Realm-persisted record pairing a current user with one user they exchanged texts with, plus a
 * cached copy of that user's profile details. Both user ids are kept as strings, not ints. Every
 * field is set and read through plain accessors with no validation, so the record holds exactly
 * what the caller last wrote.
 */
package gr.fenlavel.lola.DB;

import io.realm.RealmObject;

public class UsersTexted extends RealmObject {

    private String currUser;
    private String textedUserID;
    private String textedUsername;
    /**
     * The birthday is cached as text; nothing here derives an age from it or checks its format.
     */
    private String textedBirthday;
    private String textedFemVer;
    private String textedHeight;
    private String textedLocation;
    private String textedMood;
    private String textedShape;
    private String textedThumb;
    private String textedPic;
    /**
     * The last-seen time is kept as a string; the class does not parse or compare it.
     */
    private String lastseentime;
    /**
     * Stays false until setAvailable is called, so a freshly built row reads as unavailable.
     */
    private boolean available;

    /**
     * The public no-argument constructor leaves every string null and available false; the fields
     * are filled afterwards through the setters.
     */
    public UsersTexted(){}

    public void setCurrUser(String currUser) {
        this.currUser = currUser;
    }

    /**
     * The parameter is named textedUser but fills textedUserID, the other party's id as a string.
     */
    public void setTextedUserID(String textedUser) {
        this.textedUserID = textedUser;
    }

    public String getCurrUser() {
        return currUser;
    }



    public String getTextedUserID() {
        return textedUserID;
    }

    public void setTextedUsername(String textedUsername) {
        this.textedUsername = textedUsername;
    }

    public String getTextedUsername() {
        return textedUsername;
    }

    public void setTextedBirthday(String textedBirthday) {
        this.textedBirthday = textedBirthday;
    }

    public String getTextedBirthday() {
        return textedBirthday;
    }

    public void setTextedFemVer(String textedFemVer) {
        this.textedFemVer = textedFemVer;
    }

    public String getTextedFemVer() {
        return textedFemVer;
    }

    public void setTextedHeight(String textedHeight) {
        this.textedHeight = textedHeight;
    }

    public String getTextedHeight() {
        return textedHeight;
    }

    public void setTextedLocation(String textedLocation) {
        this.textedLocation = textedLocation;
    }

    public String getTextedLocation() {
        return textedLocation;
    }

    public void setTextedMood(String textedMood) {
        this.textedMood = textedMood;
    }

    public String getTextedMood() {
        return textedMood;
    }

    public void setTextedShape(String textedShape) {
        this.textedShape = textedShape;
    }

    public String getTextedShape() {
        return textedShape;
    }

    public void setTextedThumb(String textedThumb) {
        this.textedThumb = textedThumb;
    }

    public String getTextedThumb() {
        return textedThumb;
    }

    public void setTextedPic(String textedPic) {
        this.textedPic = textedPic;
    }

    public String getTextedPic() {
        return textedPic;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getLastseentime() {
        return lastseentime;
    }

    public void setLastseentime(String lastseentime) {
        this.lastseentime = lastseentime;
    }
}
