/*
 * Holds one chat message for display: its sender and receiver, its content, a media bitmap or URL,
 * a duration, flags for seen, sent, retry and snap-opened state, and a ready-made time label. Each
 * constructor fills only the fields its kind of message needs. It turns the date into mTime right
 * away, either as a calendar label through createMsgTime or as a relative label through
 * getTimeDiff, so the label is fixed text that does not change as time passes. Integer type codes
 * become type strings through getTypeExp, and the full constructor uses that string to decide
 * where the content goes.
 */
package gr.fenlavel.lola;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class Message {
   private String mSender;
   private String mSenderID;
   private String mReceiver;
   /**
    * A display label, not a parsable time: "Today 14:30", a month/day/year label with the time, or
    * a relative phrase such as "5 minutes ago".
    */
   private String mTime;
   private String mMessage;
   private String mprofImage;
   private String mSoundpath;
   private String mInvReply;
   private String mUrl;
   private int messageId;
   private long mDuration;
   private boolean seen;
   private int mReplyId;
   private Bitmap mImage;
   private Bitmap mSenderimage;

   private String mLocation;

   /**
    * Holds a name from getTypeExp, "text" from the first constructor, or "" for an unknown code;
    * the second constructor never sets it, so it stays null there.
    */
   private String mType;
   private boolean justSent=false;
   private boolean snapopened;
   private boolean mSent;
   private boolean retry;
   private boolean contactAvailability;

   /**
    * Builds a text message with a calendar-style label. currDate is the reference day that decides
    * between "Today" and a full date; no sender ID, receiver or message ID is set.
    */
   public Message (String sender,String content,Date msgdate,Date currDate){

      String finalDate = createMsgTime(msgdate, currDate);
      mSender=sender;
      mMessage=content;
      mTime=finalDate;
      seen=false;
      mType="text";
   }

   /**
    * Builds a conversation-summary message that carries a profile image name and the contact's
    * availability; it gets a relative time label but no type.
    */
   public Message (int msgid,String sender,String senderID,boolean contactAvailability,String receiver,String content,String image, Date date,boolean seen){
       String finalDate;

       // The date becomes an ISO-style string with milliseconds and a zone offset, written in UTC,
       // and getTimeDiff parses that string back with Joda DateTime.
       DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
       sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
       String dtt1 = sdf.format(date);
       finalDate=getTimeDiff(dtt1);
       mTime=finalDate;
       mSender=sender;
       mSenderID=senderID;
       mReceiver=receiver;
       mMessage=content;
       mprofImage=image;
       this.seen=seen;
       this.contactAvailability=contactAvailability;
       messageId=msgid;
   }

   /**
    * Builds a media message from an integer type code, where the bitmap is the media itself; no
    * text, receiver or time label is set, so getTime returns null.
    */
   public Message(String sender, Bitmap image, int typ, int id){
      String type=getTypeExp(typ);
      mSender=sender;
      mImage=image;
      seen=false;
      mType=type;
      messageId=id;
   }

   /**
    * Same as the previous constructor but also stores a duration; this class does not fix its
    * unit.
    */
   public Message(String sender, Bitmap image, int typ, int id,long duration){
     String type=getTypeExp(typ);
     mSender=sender;
     mImage=image;
     seen=false;
     mType=type;
     messageId=id;
     mDuration=duration;

   }

   /**
    * Keeps a remote URL instead of a bitmap, so getImageBt returns null for messages built this
    * way.
    */
   public Message(String sender, String url, int typ, int id,long duration){
     String type=getTypeExp(typ);
     mSender=sender;
     mUrl=url;
     seen=false;
     mType=type;
     messageId=id;
     mDuration=duration;

   }

   /**
    * Builds a stored message. It marks the message as sent and not waiting for a retry, keeps the
    * content in mMessage, and also copies it into the field that its type reads.
    */
   public Message (String senderName,String senderID,String receiver,String content,int type,Bitmap imagebit,int id,int replyid,
           String location,long duration, int opened,Date msgtime ,boolean seen,int snapopened){
      mSent=true;
      retry=false;
      String typeStr= getTypeExp(type);
      mSender=senderName;
      mSenderID=senderID;
      mReceiver=receiver;
      this.seen=seen;
      mType=typeStr;
      messageId=id;
      mMessage=content;

      // The content plays a different role for each type: a media URL for sound, snap, image and
      // video, and the reply text for invitationreply. Text, location and unknown codes keep it
      // only in mMessage.
      switch(typeStr){
        case "sound":
             mImage=imagebit;
             mDuration=duration;
             mUrl=content;
             break;
        case "snap":
             // Only 0 and 1 are mapped; any other value leaves snapopened at its default of false.
             switch(snapopened){
                case 0:
                    this.snapopened=false;
                break;
                case 1:
                    this.snapopened=true;
                break;
             }
             mUrl=content;
             mImage=imagebit;
             mDuration=duration;
             break;
        case "invitation":
             // Both invitation types keep replyid; every other type leaves mReplyId at 0.
             mReplyId=replyid;
            break;
        case "invitationreply":
            mInvReply=content;
            mReplyId=replyid;
            break;
        case "image":
            mUrl=content;
            mImage=imagebit;
            break;
        case "video":
            mUrl=content;
            break;
        default:
             break;
      }

      String finalDate="";
      DateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      String dtt1 = sdf.format(msgtime);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The label is relative to the moment of construction, so a message 3 hours old gets "3
      // hours ago" and keeps that text afterwards.
      finalDate=getTimeDiff(dtt1);
      mTime=finalDate;
    }

    /**
     * Builds a calendar label. Both dates are formatted to year-month-day and parsed back, which
     * drops the time of day, so the comparison is by calendar day in the default time zone. A
     * message at 09:05 on the same day as currDate gives "Today 09:05"; one from any other day,
     * earlier or later, gives month/day/year followed by the time. If parsing fails, the error is
     * logged and "" is returned.
     */
    private String createMsgTime(Date msgdate,Date currDate ){
       String finalDate="";
       SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
       SimpleDateFormat msgFormat = new SimpleDateFormat("HH:mm");
       String dtt1 = sdf.format(msgdate);
       String dtt2 = sdf.format(currDate);
        try {
             // dates and time converted to string
             Date dt1=sdf.parse(dtt1); // msgdate truncated
             Date dt2=sdf.parse(dtt2); // currdate also truncated
                if(dt1.compareTo(dt2)==0){ // message come from the same day as currDate
                    msgFormat=new SimpleDateFormat("HH:mm");
                    finalDate="Today "+msgFormat.format(msgdate);
                }else{ // message comes from a day previous to currDate
                    msgFormat=new SimpleDateFormat("HH:mm");
                    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    finalDate=df.format(msgdate)+" "+msgFormat.format(msgdate);
                }
       } catch (ParseException e) {
           Log.e("Message","exception during date parsing "+e.toString());
       }
       return finalDate;
    }

    /**
     * Maps the stored type codes 0 to 7 to names, for example 6 to "sound"; any other code yields
     * "", which the full constructor's switch handles like text.
     */
    private String getTypeExp(int type){
      String typeString="";
      switch(type){
          case 0:
              typeString="text";
              break;
          case 1:
              typeString="invitation";
              break;
          case 2:
              typeString="invitationreply";
              break;
          case 3:
              typeString="location";
              break;
          case 4:
              typeString="image";
              break;
          case 5:
              typeString="video";
              break;
          case 6:
              typeString="sound";
              break;
          case 7:
              typeString="snap";
              break;
          default:
              break;

      }
      return typeString;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean ismSent() {
        return mSent;
    }

    public void setmSent(boolean sent) {
        this.mSent = sent;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String mSender) {
        this.mSender = mSender;
    }

   public String getSenderID() {
       return mSenderID;
   }

   public void setSenderID(String sender) {
       this.mSenderID = sender;
   }

   public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String mReceiver) {
        this.mReceiver = mReceiver;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage =  mMessage;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

   public void setProfPic(String profPic) {
      mprofImage=profPic;
   }

   public String getProfPic() {
      return mprofImage;
   }

   public String getmSoundpath() {
      return mSoundpath;
   }

   public void setmSoundpath(String soundPath) {
      mSoundpath = soundPath;
   }

   public void setmInvReply(String reply) {
        this.mInvReply = reply;
    }

    public String getmInvReply() {
        return mInvReply;
    }

    public void setmReplyId(int replyId) { this.mReplyId = replyId; }

    public int getmReplyId() { return mReplyId; }

   public Bitmap getImageBt() {
      return mImage;
   }

   public void setImageBt(Bitmap mImage) {
      this.mImage = mImage;
   }

   public Bitmap getmSenderimage() {
      return mSenderimage;
   }

   public void setmSenderimage(Bitmap mImage) {
      this.mSenderimage = mImage;
   }

    public boolean isSnapopened() {
        return snapopened;
    }

    public void setSnapopened(boolean opened) {
        this.snapopened = opened;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
       this.mDuration = mDuration;
    }

    public String getUrl() {
       return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public boolean isJustSent() {
        return justSent;
    }

    public void setJustSent(boolean justSent) {
       this.justSent = justSent;
    }

    public boolean isContactAvailability() {
        return contactAvailability;
    }

    public void setContactAvailability(boolean contactAvailability) {
       this.contactAvailability = contactAvailability;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getmLocation() {
        return mLocation;
    }

    /**
     * Turns an ISO-style timestamp into a rough age measured against the current clock. Each level
     * is checked only after the one below it passes a strict greater-than test, so exact
     * boundaries fall to the smaller unit. 60 seconds gives "Just now", and so does 61 to 119
     * seconds, which is 1 whole minute. 2 minutes gives "2 minutes ago", 61 minutes gives "1 hour
     * ago", 24 hours gives "24 hours ago" and 30 hours gives "1 day ago".
     */
    public static String getTimeDiff(String time){
        DateTime created=new DateTime(time);
        DateTime now=new DateTime();
        // Joda counts whole units and drops the remainder, so 119 seconds is 1 minute. A time
        // ahead of now gives negative counts, which fall through to "Just now".
        Days days=Days.daysBetween(created,now);
        Hours hours=Hours.hoursBetween(created,now);
        Minutes minutes=Minutes.minutesBetween(created,now);
        Seconds seconds=Seconds.secondsBetween(created,now);
        String timeDiff="";
        if(seconds.getSeconds()>60){
            if(minutes.getMinutes()>60){
                if(hours.getHours()>24){
                    // Hours above 24 means days is at least 1, so the singular branch covers 25 to
                    // 47 hours.
                    if(days.getDays()>1){
                        timeDiff=String.valueOf(Math.abs(days.getDays())+" days ago");
                    }else{
                        timeDiff=String.valueOf(Math.abs(days.getDays())+" day ago");
                    }
                }else{
                    // Minutes above 60 means hours is at least 1, so the singular branch is
                    // exactly one hour.
                    if(hours.getHours() > 1){
                        timeDiff=String.valueOf(Math.abs(hours.getHours())+" hours ago");
                    }else{
                        timeDiff=String.valueOf(Math.abs(hours.getHours())+" hour ago");
                    }
                }
            }else{
                if(minutes.getMinutes() > 1){
                    timeDiff=String.valueOf(Math.abs(minutes.getMinutes())+" minutes ago");
                }else{
                    timeDiff="Just now";
                }
            }
        }else {
            timeDiff="Just now";
        }
        return timeDiff;
    }


}
