package gr.fenlavel.lola.Services;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.koushikdutta.async.http.body.Part;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles each incoming intent on the IntentService worker thread, one at a time, choosing the
 * work by exact match on the action string. An unknown action, or a null intent, does nothing.
 */
public class NetworkOperationsService extends IntentService {

	private int replyid;



	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Action names come from two prefixes, "gr.fenlavel.guythegnetwork" and
			// "gr.fenlavel.lola". Senders must use the exact string, because a near miss falls
			// through every branch.
			if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYUSERNAME".equals(action)) {
				// LOCATION holds "lat+lng". The plus is escaped because split takes a regex, and a
				// bare "+" is a quantifier there. For example, "37.98+23.72" gives ["37.98",
				// "23.72"].
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];

				final String username = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUsersPlus(username, userid, lat, lon);
			} else if ("gr.fenlavel.lola.action.PROFILEINFO".equals(action)) {
				// getIntExtra yields 0 when USERID is missing, and 0 is then passed on as the user
				// id.
				final int userid = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.USERID", 0);
				handleActionFindUserInfo(userid);
			}else if("gr.fenlavel.lola.action.FINDNEARUSERSBOUNDARIES".equals(action)){
				final String latmin = intent.getStringExtra("gr.fenlavel.lola.extra.LATMIN");
				final String latmax = intent.getStringExtra("gr.fenlavel.lola.extra.LATMAX");
				final String lngmin = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMIN");
				final String lngmax = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMAX");
				// LIMIT is read as an int here, so 250 is used when it is absent. The MESSAGES and
				// GET_OLDERMSGS branches read the same key as a String, and a Bundle returns null
				// for a type mismatch.
				final int limit = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.LIMIT", 250);
				handleActionFindNearWithBoundaries(latmin, latmax, lngmin, lngmax, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDUSERSFORGRID".equals(action)) {
				// The grid lookup reuses the LATMIN and LNGMIN keys to carry a single point, not a
				// range.
				final String lat = intent.getStringExtra("gr.fenlavel.lola.extra.LATMIN");
				final String lng = intent.getStringExtra("gr.fenlavel.lola.extra.LNGMIN");
				Log.e("FragmentAnim","χαντλ αξι0ν");
				handleActionGetGridUsers(lat, lng);
			} else if ("gr.fenlavel.guythegnetwork.action.USERLOGIN".equals(action)) {
				final String token = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERANDPASS");

				// token holds "username,password"
				String[] credentials = token.split(",");
				// The stored credentials, autologin flag and SDK version are read only when both
				// fields exist.
				if(credentials.length>1) {
					setUserName(credentials[0]);
					setPass(credentials[1]);
					final int autologin = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.AUTOLOGIN", 0);
					final String sdkversion = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.SDKVESRSION");
					handleActionUserLogin(credentials[0], credentials[1], autologin, sdkversion);
				}else {
					// Posts a LoginSuccessEvent with code 5 when the token has no second field, so
					// listeners still get an answer without a login request.
					EventBus.getDefault().post(new EventsProvider.LoginSuccessEvent(5));
				}
			} else if ("gr.fenlavel.guythegnetwork.action.NOTIFYCALL".equals(action)) {
				final String otheruserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionNotifyForCall(otheruserID);
			} else if ("gr.fenlavel.guythegnetwork.action.COMPLETEREG".equals(action)) {
				final String token = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.AUTH_TOKEN");
				handleActionCompletingRegistration(token);
			} else if ("gr.fenlavel.guythegnetwork.action.VERIFYEMAIL".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionVerifyEmail(userid);
			}else if("gr.fenlavel.guythegnetwork.action.DELETE_ACCOUNT".equals(action)){
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionDeleteAccount(userid);
			}else if("gr.fenlavel.guythegnetwork.action.UPDATE_LOC".equals(action)){
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lng = latlng[1];
				handleActionUpdateUserLocation(userid, lat, lng);
			}else if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSBYID".equals(action)) {
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUsers(userid, lat, lon, use);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDNEARUSERSDISTANCE".equals(action)) {
				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
				final String lat = latlng[0];
				final String lon = latlng[1];
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				// DISTANCE falls back to 100 when the sender omits it.
				final int distance = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.DISTANCE", 100);
				
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindNearUserswithDistance(userid, lat, lon, distance, use);
			} else if ("gr.fenlavel.guythegnetwork.action.USERREGISTER".equals(action)) {
				final String username = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				final String password = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PASSWORD");
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.EMAIL");

				final String[] latlng = intent
						.getStringExtra("gr.fenlavel.guythegnetwork.extra.LOCATION").split("\\+");
					
				// The location is stored before the register call starts.
				updateLocation(latlng[0], latlng[1]);
				handleActionUserRegister(username, password, email);
			} else if ("gr.fenlavel.guythegnetwork.action.RESTORE_PASSWORD".equals(action)) {
				final String submission = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERNAME");
				handleActionRestorePass(submission);
			} else if ("gr.fenlavel.guythegnetwork.action.UPLOADPICTURES".equals(action)) {
				// STATUS is read as a boolean here, while the IAP branches read the same key as a
				// String. The sender decides the type for each action.
				final boolean singlepic = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.STATUS", false);
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// Full pictures are uploaded first and thumbnails second, with setCounter called
				// after each batch.
				ArrayList<Part> fileParts = Singleton.getInstance(
						getApplicationContext()).getTempPics();
				handleActionUploadImages(fileParts, userid,singlepic);
				setCounter();
				// This clears the list returned by getTempPics. The thumbnail list is not cleared
				// in this method.
				fileParts.clear();
				fileParts = Singleton.getInstance(getApplicationContext())
						.getTempThumbs();
				handleActionUploadImages(fileParts, userid,singlepic);
				setCounter();


			} else if ("gr.fenlavel.guythegnetwork.action.FINISHREGISTER".equals(action)) {
				handleActionFinishRegistration();
			} else if ("gr.fenlavel.guythegnetwork.action.CHANGE_PASS".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String oldpass = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PASSWORD");
				final String newpass = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERANDPASS");
				handleActionChangePass(userid, oldpass, newpass);
			} else if ("gr.fenlavel.guythegnetwork.action.GETUSERPICTURES".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");

				handleActionDownloadingPictureNames(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GETUSERPROFPIC".equals(action)) {
				final String profpicpath = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				handleActionDownloadingProfPic(profpicpath);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATEUSER".equals(action)) {
				int method = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.EXTRAMETHOD", 0);
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String mood = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MOOD");
				final String aboutme = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.ABOUT");
				final String birthday = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.BIRTHDAY");
				final String height = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.HEIGHT");
				final String shape = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.SHAPE");
				final String profpic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				// thumb stays null unless method is 0.
				String thumb = null;
				// derive the thumbnail name from the profile picture name
				if (method == 0) {
					// With more than two underscore fields, the first two are kept. For example,
					// "12_34_56.jpg" becomes "12_34_thumb.jpg". Otherwise only the first field is
					// kept, so "12_56.jpg" becomes "12_thumb.jpg".
					String[] parts = profpic.split("_");
					if (parts.length > 2) {
						thumb = parts[0] + "_" + parts[1] + "_thumb.jpg";
					} else {
						thumb = parts[0] + "_thumb.jpg";
					}

				}

				handleActionUpdatingUser(method, userid, mood, aboutme,
						birthday, height, shape, profpic, thumb);
			} else if ("gr.fenlavel.guythegnetwork.action.PICTUREEXISTS".equals(action)) {
				final String pic = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROFPIC");
				handleActionPictureExists(pic);
			} else if ("gr.fenlavel.guythegnetwork.action.PICTURESDELETE".equals(action)) {
				ArrayList<String> toDelete = intent
						.getStringArrayListExtra("gr.fenlavel.guythegnetwork.extra.ARRAY");
				handleActionDeletingPics(toDelete);
			} else if ("gr.fenlavel.guythegnetwork.action.REPLACEMAINPIC".equals(action)) {
				// These extras are read from the USERID, PROF and TOUSERHAS keys, not from keys
				// named for pictures. Senders must fill them the same way.
				final String picname = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String picNameThumb = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PROF");
				final String picpath = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERHAS");
				handleActionReplaceMainPic(picname, picNameThumb, picpath);
			} else if ("gr.fenlavel.guythegnetwork.action.BLOCKREPORT".equals(action)) {
				final String fromuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				// When getReportAndBlock() is false, the call is made with a null reason and "0"
				// in place of the REPORT and REPORT_dummy extras.
				if (getReportAndBlock()) {
					final String reportreason = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.REPORT");
					final String report_dummy = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.REPORT_dummy");
					handleActionReportAndBlock(fromuserid, touserid, reportreason, report_dummy);
				} else {
					handleActionReportAndBlock(fromuserid, touserid, null,"0");
				}
			} else if ("gr.fenlavel.guythegnetwork.action.MALEDETECTED".equals(action)) {
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.EMAIL");
				handleActionMaleDetected(email);
			} else if ("gr.fenlavel.guythegnetwork.action.FAVORITE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionFavoriteUser(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.UNFAVORITE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionUnfavoriteUser(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FAVS".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindFavorites(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_BLOCKED".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindBlocked(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.WHO_BLOCKED_ME".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionWhoBlockedMe(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.MESSAGES".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String lastMessageID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String limit = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.LIMIT");
				handleActionFindNewMessagesOnly(userid, lastMessageID, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FLAT".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindFlatMessages(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.FIRST_FIFTY".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String withuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS");
				final String use = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USE");
				handleActionGetFirstFifty(userid, withuserid, use);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_FULL_CONVERSATION".equals(action)) {
				final String withuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// No message list is read from the intent. The fifty messages and the current user
				// both come from the Singleton, and USERID carries the other user here.
				JsonArray js = Singleton.getInstance(getApplicationContext()).getFiftyMessages();
				Lolas currUser = Singleton.getInstance(
						getApplicationContext()).getCurrLola();
				// The "conversation" tag is passed to the same handler that FIRST_FIFTY results
				// may reach.
				handleActionSuccessGettingFirst50(js,  currUser.getUserid(), withuserid, "conversation");
			} else if ("gr.fenlavel.guythegnetwork.action.SENDTXTMESSAGE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				final String body = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MSGBODY");
				final String type = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MSGTYPE");
				// Duration and isRead default to 0 when they are absent.
				final long duration = intent.getLongExtra("gr.fenlavel.guythegnetwork.extra.MSGDURATION", 0);
				final int isRead = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.MSGISREAD", 0);
				// This local shadows the replyid field, so the field is not changed by this
				// branch. A reply id of 0 is used when the extra is missing.
				final int replyid = intent.getIntExtra("gr.fenlavel.guythegnetwork.extra.MSGREPID", 0);
				handleActionSendMessage(userid, touserid, body, type, duration,
						isRead, replyid);
			} else if ("gr.fenlavel.guythegnetwork.action.DELETE_CONVERSATION".equals(action)) {
				final String currentuserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String withuserID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionDeleteConversation(currentuserID,
						withuserID);
			} else if ("gr.fenlavel.guythegnetwork.action.DELETE_SM".equals(action)) {
				final String messageid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String fromuserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				// Both flags default to false, so a sender that omits them passes false for each
				// side.
				final boolean fromuserhas = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.FROMUSERHAS",
						false);
				final boolean touserhas = intent.getBooleanExtra("gr.fenlavel.guythegnetwork.extra.TOUSERHAS",
						false);
				handleActionDeleteSingleMessage(messageid, fromuserid,
						fromuserhas, touserhas);
			} else if ("gr.fenlavel.guythegnetwork.action.SEEN_CONVERSATION".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");

				handleActionUpdateConversationSeen(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_OLDERMSGS".equals(action)) {
				final String currUserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String otherUserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				final String topMessageID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				final String limit = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.LIMIT");

				handleActionGetOlderMessages(currUserid, otherUserid,
						topMessageID, limit);
			} else if ("gr.fenlavel.guythegnetwork.action.WHOVIEWEDMYPROF".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String touserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionUpdateWhovisitedmyprof(userid, touserid);
			} else if ("gr.fenlavel.guythegnetwork.action.SEEWHOVIEWEDMYPROF".equals(action)) {
				// The user whose viewers are listed is read from TOUSERID.
				final String globaluserid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TOUSERID");
				handleActionSeeWhoViewedMyProf(globaluserid);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATESEEN".equals(action)) {
				final String messageid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.MESSAGEID");
				handleActionUpdateSeen(messageid);
			} else if ("gr.fenlavel.guythegnetwork.action.FINDUSERBYID".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionFindUserByID(userid);
			} else if ("gr.fenlavel.guythegnetwork.action.IN_APP_PURCHASE".equals(action)) {
				final String userid = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				final String packageName = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.PACKAGE");
				final String IMEI = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.IMEI");
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionAddNewIAP(userid, packageName, IMEI, transID,
						status);
			} else if ("gr.fenlavel.guythegnetwork.action.GET_IN_APP".equals(action)) {
				// GET_IN_APP reads the email from the USERID key.
				final String email = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.USERID");
				handleActionGetInApp(email);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATE_IN_APP".equals(action)) {
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String dateCANC = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.DATECANCELED");
				final String timesUsed = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TIMEUSED");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionUpdateIAP(transID, dateCANC, timesUsed, status);
			} else if ("gr.fenlavel.guythegnetwork.action.UPDATE_STATUS_IN_APP".equals(action)) {
				final String transID = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.TRANSID");
				final String status = intent.getStringExtra("gr.fenlavel.guythegnetwork.extra.STATUS");

				handleActionUpdateStatusIAP(transID, status);
			}
		}
	}










}
