/*
 * Holds app-wide session state in one process-wide instance: the signed-in user, the nearby,
 * viewed and favorited user lists, temporary upload parts, message caches and assorted feature
 * flags. Callers get the instance through getInstance. They then read or replace fields through
 * plain getters and setters. Several getters create and keep an empty collection when their field
 * is null, so a caller that adds to the returned collection changes the shared state.
 * resetSingleton clears most fields on the current instance and detaches it, so the next
 * getInstance call builds a fresh one.
 */
package gr.fenlavel.lola.Singletons;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.koushikdutta.async.http.body.Part;

import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Utils.Constants;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Singleton {

    /**
     * Created lazily by getInstance and set back to null by resetSingleton.
     */
    private static Singleton mInstance = null;

    /**
     * Filled on demand by getUserCurrectLocation from the stored user record when nothing has been
     * set. It is separate from currLoc, which only changes through setCurrLoc.
     */
    private Location userCurrectLocation;
    private Lolas currLola,tempMsgUser;
    private CurrUser currUser;
    private ArrayList<Lolas> templolas,nearUsers,whoviewed,favedUsers;
    private Constants con;
    private Location currLoc;
    /**
     * resetSingleton puts nearUsersChanged back to false but does not touch deactivated.
     */
    private boolean nearUsersChanged=false,deactivated=false;
    private ArrayList<Part> tempPics,tempThumbs;
    private String tempDate;
    private Bitmap currProf;
    private String lastUseridLogged;
    private int newMessages=0;
    /**
     * Set to true only by resetSingleton, on the instance being discarded. A fresh instance from
     * getInstance starts with false, so only holders of an old reference see true.
     */
    public boolean singletonReset=false;
    private Bitmap profbit;
    public ArrayList<String> whoBlockedMe=null,regids=null,nearusersIDS=null;
    private ArrayList<String> picnamestodelete=null;
    /**
     * Starts as an empty map, but resetSingleton sets it to null and getTextedUserMessagesSettled
     * does not recreate it.
     */
    private HashMap<String,Boolean> textedUserMessagesSettled=new HashMap<>();
    private HashSet<String> usersTextedIDSNewMessages;
    private ArrayList<Message> flatMessages;
    private HashSet<Integer> messagesDeleted;
    public JsonArray inAppsJson=null;
    public boolean tagManagerInit=false;
    private boolean sslSet=false,videoCallAvailable=false,customUserShown=false,messagesLoaded=false;
    private JsonArray fiftyMessages;
    private String lastMessageGot;


    /**
     * The context from the first getInstance call that created this instance; it is read only to
     * build the Utilities lookup in getUserCurrectLocation.
     */
    private Context context;

    private Singleton(Context context){

        this.context=context;


    }
    /**
     * The context argument matters only when no instance exists yet; later calls return the
     * existing instance unchanged. For example, after resetSingleton the next call's context
     * becomes the stored one.
     */
    public static Singleton getInstance(Context context){
        if (mInstance == null) {
            Log.d("ManagerTag", "firsttime instance");
            mInstance = new Singleton(context);
        }



        return mInstance;
    }


    public void refresh(){
    }

    public boolean isTagManagerInit() {
        return tagManagerInit;
    }

    public void setTagManagerInit(boolean tagManInit) {
        this.tagManagerInit = tagManInit;
    }

    public JsonArray getInAppsJson() {
        return inAppsJson;
    }

    public void setInAppsJson(JsonArray inAppsJson) {
        this.inAppsJson = inAppsJson;
    }

    /**
     * Never returns null: a missing list is replaced by a new empty one that is kept, so additions
     * made by callers persist. getWhoviewed, getFavedUsers, getWhoBlockedMe, getNearusersIDS,
     * getUsersTextedIDSNewMessages and getMessagesDeleted follow the same pattern.
     */
    public ArrayList<Lolas> getNearUsers() {
        if(nearUsers==null){
            nearUsers=new ArrayList<>();
        }
        return nearUsers;
    }

    public Lolas getCurrLola() {

        return currLola;
    }

    public void setCurrLola(Lolas lola) {
        currLola=lola;

    }

    public CurrUser getCurrUser() {
        return currUser;
    }

    public void setCurrUser(CurrUser lola) {
        currUser=lola;
    }

    public void setNearUsers(ArrayList<Lolas> array) {
        nearUsers=array;
    }

    public void setCon(Constants con) {
        this.con=con;
    }

    public Constants getCon() {
        return con;
    }

    public void setCurrLoc(Location location){
        currLoc=location;
    }

    public Location getCurrLoc(){
        return currLoc;
    }

    public void setTemplola(ArrayList<Lolas> lolakia){
        templolas=lolakia;
    }

    /**
     * Unlike the lazily created lists, this returns null until setTemplola has supplied a list.
     */
    public ArrayList<Lolas> getTemplola(){

        return templolas;
    }

    public void setWhoviewed(ArrayList<Lolas> lolakia){
        whoviewed=lolakia;
    }

    public ArrayList<Lolas> getWhoviewed(){
        if(whoviewed==null){
            whoviewed=new ArrayList<>();
        }
        return whoviewed;

    }

    public void setFavedUsers(ArrayList<Lolas> lolakia){
        favedUsers=lolakia;
    }

    public ArrayList<Lolas> getFavedUsers(){
        if(favedUsers==null){
            favedUsers=new ArrayList<>();
        }
        return favedUsers;

    }

    /**
     * Requires setTemplola to have been given a non-null list first; otherwise clear() runs on
     * null and throws NullPointerException. The field holds the reference that was passed in, so
     * this empties the caller's list in place.
     */
    public void clearTempLolas(){
        templolas.clear();
    }

    public void setTempPics(ArrayList<Part> picParts){
        tempPics=picParts;
    }

    public ArrayList<Part> getTempPics(){
        return tempPics;
    }

    public void setTempThumbs(ArrayList<Part> picParts){
        tempThumbs=picParts;
    }

    public ArrayList<Part> getTempThumbs(){
        return tempThumbs;
    }

    public String getTempDate() {
        return tempDate;
    }

    public void setTempDate(String birthdate) {

        this.tempDate = birthdate;
    }
    public void setCurrProfPic(Bitmap currProf){

        this.currProf=currProf;
    }
    public Bitmap getCurrProfPic(){

        return currProf;
    }
    public String getLastUseridLogged() {
        return lastUseridLogged;
    }

    public void setLastUseridLogged(String userid) {
        this.lastUseridLogged = userid;
    }

    public void setNearUsersChanged(boolean change){
        nearUsersChanged=change;

    }

    public boolean getNearUsersChanged(){
        return nearUsersChanged;

    }

    public int getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(int newMsgs) {
        this.newMessages = newMsgs;
    }

    public void setTempMsgUser(Lolas user){
        this.tempMsgUser=user;
    }

    public Lolas getTempMsgUser(){

        return tempMsgUser;
    }

    public void setWhoBlockedMe(ArrayList<String> whoBlockedMe) {
        this.whoBlockedMe = whoBlockedMe;
    }

    public ArrayList<String> getWhoBlockedMe() {
        if(whoBlockedMe==null){
            whoBlockedMe=new ArrayList<>();
        }
        return whoBlockedMe;
    }

    /**
     * Clears this instance's fields and sets mInstance to null. Anyone still holding this object
     * sees emptied state and singletonReset set to true, while the next getInstance call creates a
     * new object. nearUsers, con, deactivated and regids are not among the fields cleared here.
     */
    public void resetSingleton(Context context){

        mInstance=null;
        currLola=null;
        currUser=null;
        currLoc=null;
        templolas=null;
        whoviewed=null;
        favedUsers=null;

        userCurrectLocation=null;
        tempPics=null;
        tempThumbs=null;
        tempDate=null;
        currProf=null;
        nearUsersChanged=false;
        newMessages=0;
        tempMsgUser=null;
        flatMessages=null;
        currProf=null;
        lastUseridLogged=null;
        nearUsersChanged=false;
        newMessages=0;
        tempMsgUser=null;
        profbit=null;
        singletonReset=true;

        whoBlockedMe=null;
        nearusersIDS=null;
        picnamestodelete=null;
        textedUserMessagesSettled=null;
        usersTextedIDSNewMessages=null;
        messagesDeleted=null;
        inAppsJson=null;
        tagManagerInit=false;
        sslSet=false;
        videoCallAvailable=false;
        messagesLoaded=false;
        customUserShown=false;
        fiftyMessages=null;
    }

    public Bitmap getDrawable(){
        return profbit;
    }

    public void setDrawable(Bitmap bt){
        profbit=bt;
    }

    public void setDeactivated(boolean deactivated){
        this.deactivated=deactivated;
    }

    public boolean getDeactivated(){
        return deactivated;
    }

    /**
     * Declared with the raw ArrayList type and returns null until setRegids is called.
     */
    public ArrayList getRegids(){
        return regids;
    }

    public void setRegids(ArrayList<String> regids){
        this.regids=regids;
    }

    public void setPicnamestodelete(ArrayList<String> picarray){
        picnamestodelete=picarray;
    }

    public ArrayList<String> getPicnamestodelete(){
        return picnamestodelete;
    }

    public boolean isVideoCallAvailable() {

        return videoCallAvailable;
    }

    public void setVideoCallAvailable(boolean available) {
        videoCallAvailable=available;
    }

    public ArrayList<String> getNearusersIDS() {
        if (nearusersIDS==null){
            nearusersIDS=new ArrayList<>();
        }
        return nearusersIDS;
    }

    public void setNearusersIDS(ArrayList<String> nearusersIDS) {
        this.nearusersIDS = nearusersIDS;
    }

    public boolean isSslSet() {
        return sslSet;
    }

    public void setSslSet(boolean sslSet) {
        this.sslSet = sslSet;
    }

    public boolean isCustomUserShown() {
        return customUserShown;
    }

    public void setCustomUserShown(boolean customUserShown) {
        this.customUserShown = customUserShown;
    }

    public boolean isMessagesLoaded() {
        return messagesLoaded;
    }

    public void setMessagesLoaded(boolean messagesLoaded) {
        this.messagesLoaded = messagesLoaded;
    }

    public JsonArray getFiftyMessages() {
        return fiftyMessages;
    }

    public void setFiftyMessages(JsonArray fiftyMessages) {
        this.fiftyMessages = fiftyMessages;
    }

    /**
     * No lazy creation here. It returns the map made at construction or whatever the setter last
     * stored, which may be null after resetSingleton.
     */
    public HashMap<String, Boolean> getTextedUserMessagesSettled() {

        return textedUserMessagesSettled;
    }

    public void setTextedUserMessagesSettled(HashMap<String, Boolean> textedUserMessagesSettled) {
        this.textedUserMessagesSettled = textedUserMessagesSettled;
    }

    public HashSet<String> getUsersTextedIDSNewMessages() {
        if(usersTextedIDSNewMessages==null){
            usersTextedIDSNewMessages=new HashSet<>();
        }

        return usersTextedIDSNewMessages;
    }

    public void setUsersTextedIDSNewMessages(HashSet<String> usersTextedIDSNewMessages) {
        this.usersTextedIDSNewMessages = usersTextedIDSNewMessages;
    }

    public ArrayList<Message> getFlatMessages() {
        return flatMessages;
    }

    public void setFlatMessages(ArrayList<Message> flatMessages) {
        this.flatMessages = flatMessages;
    }

    public HashSet<Integer> getMessagesDeleted() {
        if(messagesDeleted==null){

            messagesDeleted=new HashSet<>();
        }

        return messagesDeleted;
    }

    public void setMessagesDeleted(HashSet<Integer> messagesDeleted) {
        this.messagesDeleted = messagesDeleted;
    }
    public void setUserCurrectLocation(Location userCurrectLocation) {
        this.userCurrectLocation = userCurrectLocation;
    }

    /**
     * When no location has been set, reads it from the current user record through a new Utilities
     * built on the stored context, then caches it. Later calls skip the lookup until the setter or
     * resetSingleton replaces it. The lookup needs getCurrentUser() to return a non-null user, or
     * calling getLocation throws.
     */
    public Location getUserCurrectLocation() {
        if (userCurrectLocation==null){

            Utilities mUtilities= new Utilities(context);
            // A null location is stored as null, so the next call repeats the lookup.
            userCurrectLocation = mUtilities.getCurrentUser().getLocation();

        }
        return userCurrectLocation;
    }

    public String getLastMessageGot() {
        return lastMessageGot;
    }

    public void setLastMessageGot(String lastMessageGot) {
        this.lastMessageGot = lastMessageGot;
    }




}
