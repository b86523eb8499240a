/*
 * Collects small static payload classes that carry results and data between components; the outer
 * class itself holds no fields or methods. Each payload is built in one step by its constructor,
 * which stores the given arguments, and is then read through public fields or getters. The classes
 * share no state and do not call one another. Many carry an int result code whose meaning is fixed
 * by whoever creates them, alongside lists of Lolas or Message objects, Realm Messages lists, JSON
 * arrays or an Android Bundle. A few expose setters, so a receiver can change those values after
 * construction.
 */
package gr.fenlavel.lola.Services;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.JsonArray;

import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.Utils.Lolas;

import io.realm.RealmList;

import java.util.ArrayList;

public class EventsProvider {


    /**
     * Carries the login outcome as a bare int code in a public field; the class gives the values
     * no meaning.
     */
    public static class LoginSuccessEvent{
        public int result;

        public LoginSuccessEvent(int res){
            this.result=res;
        }



    }

    /**
     * Pairs a location with a flag. The false initializer is always overwritten by the single
     * constructor, so only setStickyEnabled can change the flag later.
     */
    public static class ShowLocationStickyEvent{
        private Location userLocation;
        private boolean stickyEnabled = false;

        /**
         * Stores loc as given, null included; there is no setter, so the location is fixed once
         * the object is built.
         */
        public ShowLocationStickyEvent(Location loc, boolean enabled){
            this.userLocation=loc;
            this.stickyEnabled = enabled;
        }

        public boolean isStickyEnabled() {
            return stickyEnabled;
        }

        public void setStickyEnabled(boolean stickyEnabled) {
            this.stickyEnabled = stickyEnabled;
        }

        public Location getUserLocation() {
            return userLocation;
        }

    }

    /**
     * Has the same fields and methods as ShowLocationStickyEvent. Because it is a distinct type,
     * it is told apart from that class by its type rather than by any field.
     */
    public static class ShowLocationMiddleStickyEvent{
        private Location userLocation;
        private boolean stickyEnabled = false;

        public ShowLocationMiddleStickyEvent(Location loc, boolean enabled){
            this.userLocation=loc;
            this.stickyEnabled = enabled;
        }

        public boolean isStickyEnabled() {
            return stickyEnabled;
        }

        public void setStickyEnabled(boolean stickyEnabled) {
            this.stickyEnabled = stickyEnabled;
        }

        public Location getUserLocation() {
            return userLocation;
        }

    }


    /**
     * The empty list set at declaration is replaced by the constructor argument, so getGridusers
     * returns exactly what was passed, null included.
     */
    public static class GridUsersEvent{
        private ArrayList<Lolas> gridusers = new ArrayList<Lolas>();
        private int result;

        public GridUsersEvent(int res, ArrayList<Lolas> users){
            this.result=res;
            this.gridusers = users;
        }

        public ArrayList<Lolas> getGridusers() {
            return gridusers;
        }

        public int getResult() {
            return result;
        }

    }


    /**
     * Wraps a found-users list with a success flag. The two are stored independently, so a true
     * flag says nothing about whether the list is non-empty.
     */
    public static class NearUsersSuccessBoundaries{
        private ArrayList<Lolas> usersOBJS;
        private boolean success;
        public NearUsersSuccessBoundaries(ArrayList<Lolas> lolasfound,boolean success){
            this.usersOBJS = lolasfound;
            this.success = success;
        }

        public ArrayList<Lolas> getUsersOBJS() {
            return usersOBJS;
        }

        public boolean isSuccess() {
            return success;
        }
    }


    /**
     * Carries a free-form string alongside the users list; its values are decided by the creator,
     * not here.
     */
    public static class NearUsersSuccessEvent{
        private String use;
        private ArrayList<Lolas> lolasfound;
        public NearUsersSuccessEvent(String use,ArrayList<Lolas> lolakia){
            this.use = use;
            this.lolasfound = lolakia;
        }

        public ArrayList<Lolas> getLolasfound() {
            return lolasfound;
        }

        public String getUse() {
            return use;
        }

    }

    /**
     * Like NearUsersSuccessEvent, but the constructor takes its arguments in the opposite order:
     * the list first, then the message string.
     */
    public static class NearUsersSuccessEventPlus{
        private String message;
        private ArrayList<Lolas> foundLolas;
        public NearUsersSuccessEventPlus(ArrayList<Lolas> foundlolas,String msg){
            this.foundLolas = foundlolas;
            this.message = msg;
        }

        public ArrayList<Lolas> getFoundLolas() {
            return foundLolas;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Registration outcome: an int code plus a reason string, both public and writable by any
     * holder.
     */
    public static class RegistrationResult{
        public int result;
        public String reason;
        public RegistrationResult(int res, String reason){
            this.result=res;
            this.reason = reason;
        }

    }

    public static class UserFound{
        public int result;

        public UserFound(int res){
            this.result=res;
        }

    }

    /**
     * Result 0 when the server took the update, 1 when the request failed.
     */
    public static class UpdatingSuccessEvent{
        public int result;

        public UpdatingSuccessEvent(int res){
            this.result=res;
        }

    }

    /**
     * Carries no data; receiving an object of this type is the whole signal.
     */
    public static class SDKUpdateSuccess{

        public SDKUpdateSuccess(){
        }

    }

    public static class DownloadProfPicSuccessEventMsg{
        public String msg;

        public DownloadProfPicSuccessEventMsg(String msg){
            this.msg=msg;
        }

    }

    /**
     * Keeps the list reference as passed, so later changes to that list by its creator show
     * through paths.
     */
    public static class FindUserPicsEvent{
        public ArrayList<String> paths;

        public FindUserPicsEvent(ArrayList<String> foundpics){
            this.paths=foundpics;
        }

    }

    public static class PictureReplaced{
        public int result;

        /**
         * The argument is named msgid but is stored in result, so result carries whatever id the
         * creator passes.
         */
        public PictureReplaced(int msgid){
            this.result = msgid;
        }

    }


    public static class PicFoundSuccessEvent{

        public String message;

        public PicFoundSuccessEvent(String message){

            this.message = message;
        }

    }





    /**
     * Carries a room identifier string; unlike most events here, it can be reassigned after
     * construction through setRoomID.
     */
    public static class NotifyForCallWithRoomIdEvent{

        private String roomID;

        public NotifyForCallWithRoomIdEvent(String roomid){

            this.roomID = roomid;
        }

        public String getRoomID() {
            return roomID;
        }

        public void setRoomID(String roomID) {
            this.roomID = roomID;
        }
    }

    /**
     * An empty marker event: the type alone signals the outcome.
     */
    public static class PicDeletedSuccessEvent{

        public PicDeletedSuccessEvent(){

        }

    }

    /**
     * Bundles a profile lookup: the user, whether that user is favorited or blocked, a success
     * flag, and the pictures as a JSON array. There are no setters, so the values are fixed after
     * construction.
     */
    public static class ProfileInfoFound{

        private Lolas userFound ;
        private boolean userFav;
        private boolean userBlocked;
                private boolean success;
        private JsonArray pics;

        /**
         * The argument order differs from the field order, with success first and pictures last.
         * Because faved and blocked are both booleans, passing them swapped would still compile.
         */
        public ProfileInfoFound(boolean success,Lolas prof,boolean faved,boolean blocked,JsonArray pictures){

            this.userFound=prof;
            this.userFav = faved;
            this.userBlocked = blocked;
            this.success=success;
            this.pics = pictures;
        }

        /**
         * The getter is named getProfInfo, but it returns the userFound field.
         */
        public Lolas getProfInfo(){
            return userFound;
        }

        public boolean isUserBlocked() {
            return userBlocked;
        }

        public boolean isUserFav() {
            return userFav;
        }

        public boolean isSuccess() {
            return success;
        }

        public JsonArray getPics() {
            return pics;
        }
    }

    public static class DataUpdated{

        private String imagepath;

        /**
         * The empty-string assignment is overwritten on the next line, so imagepath ends up
         * exactly as path, null included.
         */
        public DataUpdated(String path){

            this.imagepath = "";

            this.imagepath = path;
        }

        public String getImagepath() {
            return imagepath;
        }
    }


    /**
     * Carries an Android Bundle and a notified flag. The Bundle reference is kept as passed, so
     * the receiver sees the same object the creator holds.
     */
    public static class NotifyForLiveCallEvent{

        private Bundle data;
        private boolean notified;

        public NotifyForLiveCallEvent(boolean not, Bundle data){

            this.notified = not;
            this.data = data;

        }

        public Bundle getData() {
            return data;
        }

        public boolean isNotified() {
            return notified;
        }
    }

    /**
     * Holds the same Bundle payload as NotifyForLiveCallEvent, but with a flag for whether an
     * activity is running, and the constructor takes the Bundle first.
     */
    public static class NotifyForLiveCallNotificationEvent{

        private Bundle data;
        private boolean activityIsRunning;

        public NotifyForLiveCallNotificationEvent(Bundle data, boolean activityIsRunning){

            this.data = data;
            this.activityIsRunning = activityIsRunning;
        }

        public Bundle getData() {
            return data;
        }

        public boolean isActivityIsRunning() {
            return activityIsRunning;
        }
    }


    /**
     * Both flags start false and are set separately through setReportRes and setBlockRes. As a
     * result, a receiver cannot tell a flag that was never set from one set to false.
     */
    public static class ReportBlockSuccessEvent{
        public boolean reportRes = false;
        public boolean blockres = false;
        public ReportBlockSuccessEvent(){

        }

        public void setReportRes(boolean res){
            this.reportRes = res;
        }


        public void setBlockRes(boolean res){
            this.blockres = res;
        }
    }


    public static class MaleDetectedSuccessEvent{

        public MaleDetectedSuccessEvent(){

        }

    }


    /**
     * Favorite outcome: an int code and a string naming what was favorited, both as public fields.
     */
    public static class FavoriteSuccessEvent{
        public int result;
        public String favorited ;
        public FavoriteSuccessEvent(int res,String fv){
            this.result=res;
            this.favorited = fv;
        }

    }

    /**
     * The counterpart of FavoriteSuccessEvent for the reverse action, with the same two public
     * fields.
     */
    public static class UnfavoriteSuccessEvent{
        public int result;
        public String unfaved ;
        public UnfavoriteSuccessEvent(int res,String unfaved){
            this.result=res;
            this.unfaved = unfaved;
        }

    }

    /**
     * The full conversation as a Message list plus an int result code; the list reference is
     * stored as passed.
     */
    public static class  FullConversationPerUser{
        private ArrayList<Message> finalMessages;
        private int result;
        public  FullConversationPerUser(int result,ArrayList<Message> foundMsgs){
            this.finalMessages = foundMsgs;
            this.result=result;
        }

        public ArrayList<Message> getFinalMessages() {
            return finalMessages;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Holds a RealmList of stored Messages rows, a result code and a count of new messages. The
     * count is taken as given and is not derived from the list.
     */
    public static class  WholeConversationFound{
        private RealmList<Messages> msglist;
        private int result;
        private int newMsgsNo;
        public  WholeConversationFound(int res,RealmList<Messages> msglist,int newMsgs){
            this.result=res;
            this.msglist = msglist;
            this.newMsgsNo=newMsgs;
        }

        public int getNewMsgsNo() {
            return newMsgsNo;
        }

        public int getResult() {
            return result;
        }

        public RealmList<Messages> getMsglist() {
            return msglist;
        }
    }


    /**
     * Holds only a result code and a new-message count, with no message list attached.
     */
    public static class  MessagesStatusCheck{
        private int newMsgs;
        private int result;
        public  MessagesStatusCheck(int res,int newMsgs){
            this.result=res;
            this.newMsgs = newMsgs;
        }

        public int getResult() {
            return result;
        }

        public int getNewMsgs() {
            return newMsgs;
        }
    }

    /**
     * The constructor order is result, count, then list; the count is not checked against the list
     * size.
     */
    public static class  FindMessagesFlat{
        private ArrayList<Message> messagesFlat;
        private int result,newMsgsNumber;
        public  FindMessagesFlat(int res,int newMessages,ArrayList<Message> flatmsgs){
            this.result=res;
            this.newMsgsNumber = newMessages;
            this.messagesFlat =flatmsgs;
        }

        public int getResult() {
            return result;
        }

        public ArrayList<Message> getMessagesFlat() {
            return messagesFlat;
        }

        public int getNewMsgsNumber() {
            return newMsgsNumber;
        }
    }

    /**
     * Carries two lists: Message objects and Realm Messages rows, plus a result code and a
     * new-message count. Nothing in this class ties the two lists' sizes or order together.
     */
    public static class  FindUserMessages{

        private ArrayList<Message> newMessageArray;
        private ArrayList<gr.fenlavel.lola.DB.Messages> newMessagesArray;
        private int result,newMsgs;
        public  FindUserMessages(int res,ArrayList<Message> newms,ArrayList<gr.fenlavel.lola.DB.Messages> newMs2,int newMsgs){
            this.result=res;
            this.newMessageArray = newms;
            this.newMessagesArray = newMs2;
            this.newMsgs = newMsgs;
        }

        public int getResult() {
            return result;
        }

        public int getNewMsgs() {
            return newMsgs;
        }

        /**
         * getNewMessage, singular, returns the Message list, while getNewMessages, plural, returns
         * the Realm Messages list; the two names differ only by the final s.
         */
        public ArrayList<Message> getNewMessage() {
            return newMessageArray;
        }

        public ArrayList<gr.fenlavel.lola.DB.Messages> getNewMessages() {
            return newMessagesArray;
        }

    }

    /**
     * Carries only a result code and a new-message count, with no messages.
     */
    public static class  FiftyFirstMessagesFound{
        private int result,newMsgsNo;
        public  FiftyFirstMessagesFound(int res,int newMsgs){
            this.result=res;
            this.newMsgsNo = newMsgs;
        }

        public int getResult() {
            return result;
        }

        public int getNewMsgsNo() {
            return newMsgsNo;
        }


    }

    /**
     * Holds a list of older messages plus a result code. Both can be replaced through setters
     * after construction, and the constructor takes the list before the result.
     */
    public static class  LoadOlderMessagesEvent{
        private ArrayList<Message> olderMessages;
        private int result;
        public  LoadOlderMessagesEvent(ArrayList<Message> olderMsgs,int res){
            this.olderMessages=olderMsgs;
            this.result=res;
        }

        public ArrayList<Message> getOlderMessages() {
            return olderMessages;
        }

        public int getResult() {
            return result;
        }

        public void setOlderMessages(ArrayList<Message> olderMessages) {
            this.olderMessages = olderMessages;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }

    /**
     * Send outcome: a result code, a URL string and the Message concerned. The constructor order
     * is result, url, msg.
     */
    public static class  SendMessageEvent{
        private Message msg;
        private int result;
        private String url;

        public  SendMessageEvent(int res,String url,Message msg){
            this.result=res;
            this.msg=msg;
            this.url = url;
        }

        public int getResult() {
            return result;
        }

        public Message getMsg() {
            return msg;
        }

        public String getUrl() {
            return url;
        }
    }


    /**
     * The favorite users as Lolas objects behind a getter; here result is the list, not an int
     * code.
     */
    public static class  FindFavoriteUsersSuccessEvent{
        private ArrayList<Lolas> result;
        public  FindFavoriteUsersSuccessEvent(ArrayList<Lolas> res){
            this.result=res;
        }

        public ArrayList<Lolas> getResult() {
            return result;
        }
    }

    /**
     * The blocked users as strings in a public field, unlike the Lolas list in
     * FindFavoriteUsersSuccessEvent.
     */
    public static class  FindBlockedUsersSuccessEvent{
        public ArrayList<String> result;
        public  FindBlockedUsersSuccessEvent(ArrayList<String> res){
            this.result=res;
        }

    }

    /**
     * The profile viewers as a Lolas list behind a getter; again, result names the list rather
     * than a code.
     */
    public static class  SeeWhoViewedMyProfileSuccess{
        private ArrayList<Lolas> result;
        public  SeeWhoViewedMyProfileSuccess(ArrayList<Lolas> res){
            this.result=res;
        }

        public ArrayList<Lolas> getResult() {
            return result;
        }
    }

    /**
     * This class and RestorePassword, AccountDeactivated and PasswordChanged share one shape: a
     * single public int result set by the constructor, with codes defined by the creator.
     */
    public static class PicturesUploadedSuccess{
        public int result;

        public PicturesUploadedSuccess(int res){
            this.result=res;
        }

    }

    public static class RestorePassword{
        public int result;

        public RestorePassword(int res){
            this.result=res;
        }

    }

    public static class AccountDeactivated{
        public int result;

        public AccountDeactivated(int res){
            this.result=res;
        }

    }


    public static class PasswordChanged{
        public int result;

        public PasswordChanged(int res){
            this.result=res;
        }

    }



    /**
     * Pairs the outcome code with the sender id as a string, so the code can be matched to a
     * sender.
     */
    public static class DeleteConversationSuccess{
        public int result;
        public String senderid;

        public DeleteConversationSuccess(int res,String senderid){
            this.result=res;
            this.senderid=senderid;
        }

    }

    /**
     * Holds only the deleted message's int id, with no result code.
     */
    public static class DeleteSingleMessageSuccess{
        public int messageID;

        public DeleteSingleMessageSuccess(int msgid){
            this.messageID = msgid;
        }

    }

    public static class AddNewIAP{
        public int result;

        public AddNewIAP(int res){
            this.result=res;
        }

    }


    /**
     * A result code plus a JsonArray payload, both public; the array is kept as the same object
     * that was passed in.
     */
    public static class GetInAppSuccess{
        public int result;
        public JsonArray jsonresult;

        public GetInAppSuccess(int res,JsonArray js){
            this.result=res;
            this.jsonresult = js;
        }

    }

    /**
     * Unlike its neighbours, this class keeps result private behind a getter and a setter, so the
     * code can still be changed after construction.
     */
    public static class UpdateIAPSuccess{
        private int result;

        public UpdateIAPSuccess(int res){
            this.result=res;
        }

        public void setResult(int res){
            this.result=res;

        }

        public int getResult(){
            return result;
        }

    }

    /**
     * A free-form message string in a public field; its values are agreed between sender and
     * receiver, not defined here.
     */
    public static class CommunicationBetweenActivities{
        public String message;

        public CommunicationBetweenActivities(String msg){
            this.message=msg;
        }

    }

    /**
     * Carries a product name string that setProductName can replace after construction.
     */
    public static class NewPurchase{

        private String productName;

        public NewPurchase(String prodName){
            this.productName = prodName;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String prod) {
            this.productName = prod;
        }
    }

}
