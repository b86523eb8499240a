/*
 * Holds the logged-in user's account, profile and position as a Realm object, with plain fields
 * that Realm stores and a getter and setter for each. Realm needs the public no-argument
 * constructor to build instances itself. Most values, age, height and the SDK version included,
 * are kept as Strings, while the position is two doubles and the login time a Date. The texted
 * users hang off the row as a RealmList of UsersTexted objects.
 */
package gr.fenlavel.lola.DB;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * The logged-in user's row. No primary key is declared: rows are looked up by userid and created
 * when none is found. verified is "0" or "1", and usersTexted lists the users this one has
 * texted.
 */
public class CurrUser extends RealmObject {

    private String userid;
    private String username;
    private String email;
    private String password;
    private String verified;
    private String femverified;
    private String uuid;
    private String sdkversion;
    /**
     * Kept as an int rather than a boolean; the shown code reads and writes it without checking
     * for any particular values.
     */
    private int autologinEnabled;
    private String profilepicture;
    private String thumbName;
    private String locationName;
    private String shape;
    private String height;
    private String age;
    private String birthday;
    private String mood;
    private String aboutme;
    private Date logindate;
    /**
     * Latitude and longitude default to 0.0 on a row where they were never set.
     */
    private double latitude;
    private double longitude;
    /**
     * On a stored row this list is managed by Realm, so changes made to it are written into that
     * row.
     */
    private RealmList<UsersTexted> usersTexted;

    /**
     * Required by Realm, which builds instances through this constructor.
     */
    public CurrUser(){}

    /**
     * On a stored object, getters read from the database; calling a setter on one needs an open
     * write transaction, while unmanaged copies behave like plain Java objects.
     */
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public void setFemverified(String femverified) {
        this.femverified = femverified;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSdkversion() {
        return sdkversion;
    }

    public void setSdkversion(String sdkversion) {
        this.sdkversion = sdkversion;
    }

    public int getAutologinEnabled() {
        return autologinEnabled;
    }

    public void setAutologinEnabled(int autologinEnabled) {
        this.autologinEnabled = autologinEnabled;
    }

    public String getProfilepicture() {
        return profilepicture;
    }

    public void setProfilepicture(String profilepicture) {
        this.profilepicture = profilepicture;
    }

    public String getThumbName() {
        return thumbName;
    }

    public void setThumbName(String thumbName) {
        this.thumbName = thumbName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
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

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMood() {
        return mood;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public String getAboutme() {
        return aboutme;
    }

    public void setAboutme(String aboutme) {
        this.aboutme = aboutme;
    }

    public Date getLogindate() {
        return logindate;
    }

    public void setLogindate(Date logindate) {
        this.logindate = logindate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public RealmList<UsersTexted> getUsersTexted() {
        return usersTexted;
    }

    /**
     * Replaces the whole list; on a stored row the new contents are written in place of the old.
     */
    public void setUsersTexted(RealmList<UsersTexted> usersTexted) {
        this.usersTexted = usersTexted;
    }
}
