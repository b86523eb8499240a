package gr.fenlavel.lola.Services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.AuthImageDownloader;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * IntentService that makes the app's REST calls with Ion and reports their outcomes to the UI
 * through EventBus events. Every request carries the user's uuid in the Authorization header.
 */
public class NetworkOperationsService extends IntentService {
	private static String TAG = "NetworkOperationsService";

	private ImageLoader mImageLoader;
    private int counter=0;

	private Utilities util;
	public static String MULTIPART_FORM_DATA = "multipart/form-data";


    private void handleActionUploadImages(ArrayList<Part> fileParts,String userid,final boolean onePiconly){
           //asynchronously upload images
     final     String URL = "https://203.0.113.10:3001/api/containers/lolafilesbucket/upload";
        // util is rebuilt in every handler. Several callbacks call util later, after the handler
        // has returned.
        util = new Utilities(getApplicationContext());
        // Unlike the other handlers, the upload takes its uuid from the database record for the
        // given userid.
        String uuid=util.getCurrentUserFromDB(userid).getUuid();

	        Ion.with(getApplicationContext())
	        .load(URL)
	        .setHeader("Authorization", uuid)
	        .addMultipartParts(fileParts)
	        .setMultipartParameter("userid", userid)
	        .setMultipartContentType(MULTIPART_FORM_DATA)
	        .asString()
	        .setCallback(new FutureCallback<String>() {
			@SuppressLint("LongLogTag")
			@Override
			public void onCompleted(Exception e, String result) {
				if(result!=null) {
				Log.d(TAG +" Files", "uploaded: "+result);
                    // A reply containing "thumb" is taken as the thumbnail upload and ends here.
                    // Only other replies trigger the optional delete and the success event.
                    if (!result.contains("thumb") ) {
                        // In single-picture mode the names stored in the Singleton are deleted
                        // once the new upload succeeds.
                        if (onePiconly){
                            startDeletingPicture(getApplicationContext(), Singleton.getInstance(getApplicationContext()).getPicnamestodelete());
                        }
                        EventBus.getDefault().post(new EventsProvider.PicturesUploadedSuccess(0));
                    }
				}
                // A null result is treated as a failed upload and shown to the user as a long
                // toast.
                if (result==null){
                    Toast.makeText(getApplicationContext(),"Something went wrong with uploading..Try again later!"
                            ,Toast.LENGTH_LONG).show();
					Log.e(TAG+" Files", "Error with uploading .."+e.getMessage());

				}

			}
	        });
        // The counter goes back to zero once it has reached 2.
        if (getCounter()==2){
            counter=0;
        }

    }

    private void setCounter(){
        counter++;
    }

    private int getCounter(){
         return counter;
    }


    /**
     * Asks the server for the picture names of the given user and hands a non-empty result to
     * handleSuccessFindingpics as raw JSON text.
     */
    private void handleActionDownloadingPictureNames(final String userid){
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Userspics/findpicsofuser";
         String uuid = getUuid();

         JsonObject json = new JsonObject();
         json.addProperty("inputuserid", userid);

	        Ion.with(getApplicationContext())
            .load(URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                         @Override
                         public void onCompleted(Exception e, JsonObject result) {
                             if (result!=null) {
                                 JsonElement res = result.get("result");
                                 // The check compares the JSON text of the element. A numeric 0
                                 // serialises as 0 and matches, but a string "0" serialises with
                                 // its quotes and would not match. An empty result posts nothing,
                                 // while a failed request posts FindUserPicsEvent(null).
                                 if (!res.toString().equals("0")) {
                                    handleSuccessFindingpics(res.toString());
                                 } else
                                    Log.d(TAG, "User hasn't uploaded any aditional fotos");
                             }else {
                                 EventBus.getDefault().post(new EventsProvider.FindUserPicsEvent(null));
                                 Log.e(TAG, "Error with finding pics");
                             }

                         }
	        });


    }


//________________________________________________________CHANGING THE PASSWORD____________________________________________//

    private void handleActionChangePass(String userid, String oldpass,String newPass){
    util = new Utilities(getApplicationContext());
    String URL = "https://203.0.113.10:3001/api/UsersLolas/changePassword";
    String uuid = getUuid();

    JsonObject json = new JsonObject();
    json.addProperty("userid", userid);
    json.addProperty("oldPassword", oldpass);
    json.addProperty("newPassword", newPass);

        Ion.with(getApplicationContext())
                .load(URL)
                .setHeader("Authorization", uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            JsonElement res = result.get("code");
                            // A code of 100 posts PasswordChanged(1). Any other code, or a failed
                            // request, posts 0. A string "100" would serialise with quotes and
                            // fall into the 0 branch.
                            if (!res.toString().equals("100")) {
                                EventBus.getDefault().post(new EventsProvider.PasswordChanged(0));
                            }else{
                                EventBus.getDefault().post(new EventsProvider.PasswordChanged(1));
                            }

                        } else {
                            EventBus.getDefault().post(new EventsProvider.PasswordChanged(0));
                            Log.d(TAG, "Error with changing pass");
                        }
                    }
                });


    }





//_______________________________________________DOWNLOADING THE PROFILE PIC (OTHER THAN THUMBNAIL)__________________________________//
	private void handleActionDownloadingProfPic(String path){
	// setup config fro Universal Image Loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                        // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs().imageDownloader(new AuthImageDownloader(getApplicationContext(), 10000, 10000))
                .build();
        //initialise
        this.mImageLoader=ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton. The config is applied only on the first call,
        // and later calls reuse it even if it differs.
        if (!mImageLoader.isInited()) {
            this.mImageLoader.init(config);
        }
        // loadImageSync blocks the calling thread until the image is loaded or fails. Its result
        // is stored in the Singleton as is.
        Bitmap bmp = mImageLoader.loadImageSync("https://media-cdn.example/"+ path );
        Singleton.getInstance(getApplicationContext()).setCurrProfPic(bmp);
        // This event carries "ok" whatever loadImageSync returned. Subscribers read the bitmap
        // from the Singleton.
        EventBus.getDefault().post(new EventsProvider.DownloadProfPicSuccessEventMsg("ok"));


	}

//_________________________________UPDATING THE CURRENT USER INFO ON THE SERVER___________________________________________________//
    private void handleActionUpdatingUser(int method, String userid, String mood, String aboutme,
                                          String birthday, String height, String shape, String profpic,
                                          String thumb){
        util = new Utilities(getApplicationContext());
		String URL;
		if (method==0) {
			URL = "https://203.0.113.10:3001/api/UsersLolas/" + userid;
		}else {
			URL = "https://203.0.113.10:3001/api/UsersLolas/" + userid;
		}
		String uuid = getUuid();

        JsonObject json = new JsonObject();
		// Method 0 sends the full profile. Any other value sends only the mood field to the same
		// user URL.
		if (method==0) {
			json.addProperty("userid", userid);
			json.addProperty("mood", mood);
			json.addProperty("aboutuser", aboutme);
			json.addProperty("birthdate", birthday);
			json.addProperty("height", height);
			json.addProperty("bodytype", shape);
			json.addProperty("picturepath", profpic);
			json.addProperty("thumbpath", thumb);
		}else{
			json.addProperty("mood", mood);
		}
        Log.d(TAG,"updating..."+json.toString());
		Log.e("ProfilePicUpload","on Ion Call profpic is "+profpic);
        Ion.with(getApplicationContext())
            .load("PUT" ,URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {

                @Override
                public void onCompleted(Exception e, JsonObject result) {
					if (result!=null){
						Log.e("","on Ion Call result is "+result.toString());
					}
                   // This is called whether the request failed or not. The result is only logged.
                   handleSuccessUpdating();
                }
            });

    }




//____________________________________CHECK IF A PICTURE EXISTS_____________________________________________________//
    private void handleActionPictureExists(String picname){
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Pictures/pictureexists";
        String uuid = getUuid();

        JsonObject json = new JsonObject();
                json.addProperty("picturepath",picname);

        Ion.with(getApplicationContext())
            .load( URL)
            .setHeader("Authorization", uuid)
            .setJsonObjectBody(json)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                         @Override
                         public void onCompleted(Exception e, JsonObject result) {
                             // Both a failed request and an empty-array body are reported as
                             // "failure".
                             if (result == null || result.toString().equals("[]"))
                             {
                                 EventBus.getDefault().post(new EventsProvider.PicFoundSuccessEvent("failure"));
                             }else{
                                 EventBus.getDefault().post(new EventsProvider.PicFoundSuccessEvent("success"));
                             }


                         }
	        });


    }

//_____________________________________DELETING PICS____________________________________________//
	/**
	 * Deletes the given user pictures
	 */
    private void handleActionDeletingPics(final ArrayList<String> picstodelete) {
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Userspics/deletePicsofUser";
        String uuid = getUuid();

        // One request is sent per picture name. An empty list sends nothing and calls no success
        // handler.
        for (String s: picstodelete) {
            Log.d("SofPicsToDelete",s);
            JsonObject json = new JsonObject();
            json.addProperty("pictodelete", s);

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization", uuid)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result!=null){
                                Log.d("SofPicsToDelete","result from server is "+result);
                                // The PicDeletedSuccessEvent is posted only when the reply
                                // contains "error". Other replies are just logged.
                                if (result.toString().contains("error")){
                                    Log.d("SofPicsToDelete","result from server has error "+result);
                                    EventBus.getDefault().post(new EventsProvider.PicDeletedSuccessEvent());
                                }

                            }else{
                                Log.d("SofPicsToDelete","result is null");
                            }

                        }
                    });

            // This runs as soon as the request is queued. Ion calls are asynchronous, so it does
            // not wait for the server's reply, and it runs once for every name.
            handleSuccessDeletingPic(s);

        }
    }

//____________________________________________REPLACING THE MAIN PROF PIC____________________//

	private void handleActionReplaceMainPic(String userid, String profpic, String thumbpic){
		util = new Utilities(getApplicationContext());
		String URL = "https://203.0.113.10:3001/api/UsersLolas/" +userid;
		String uuid = getUuid();

		JsonObject json = new JsonObject();
		json.addProperty("picturepath", profpic);
		json.addProperty("thumbpath", thumbpic);

		Log.e("ProfilePicUpload","picture t be uploaded is "+profpic);
		Ion.with(getApplicationContext())
				.load("PUT", URL)
				.setHeader("Authorization", uuid)
				.setJsonObjectBody(json)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (result!=null){
							Log.e("ProfilePicUpload","result from server is "+result.toString());
						}
						// PictureReplaced(0) is posted for every completion, including failures.
						EventBus.getDefault().post(new EventsProvider.PictureReplaced(0));
					}
				});

	}

//__________________________________________REPORTing AND BLOCKING USERS________________________//
    private void handleActionReportAndBlock(final String fromuserid, final String touserid, String reportreason,String dummyReport){
        util = new Utilities(getApplicationContext());
        // This one event object is shared by both requests, so the report flag set in the first
        // callback is still set when the block callback posts it.
        final EventsProvider.ReportBlockSuccessEvent event = new EventsProvider.ReportBlockSuccessEvent();
		String uuid = getUuid();

        if (getReportAndBlock()) {
            //Report first, then block
            String URL = "https://203.0.113.10:3001/api/Reports";

            JsonObject json = new JsonObject();
            json.addProperty("rid", "0");
            json.addProperty("reportdesc", reportreason);
            json.addProperty("reason", dummyReport);
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("reportdate", util.getDateCorrectly());

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization",uuid)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The block request is sent only from inside the report callback, and
                            // only if the report reply has no "error" in it. If the report reply
                            // has "error", nothing is posted.
                            if (result!=null){
                                if (!(result.toString().contains("error"))) {
                                    event.setReportRes(true);

                                    String URL = "https://203.0.113.10:3001/api/BlockedUsers";

                                    JsonObject json = new JsonObject();
                                    json.addProperty("bid", "0");
                                    json.addProperty("fromuserid", fromuserid);
                                    json.addProperty("touserid", touserid);
                                    json.addProperty("blockdate", util.getDateCorrectly());

                                    Ion.with(getApplicationContext())
                                            .load( URL)
                                            .setHeader("Authorization", uuid)
                                            .setJsonObjectBody(json)
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                // This callback checks only for an exception. A
                                                // completed call posts the event even if the block
                                                // itself failed, with blockRes left false.
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    if (e == null) {
                                                        Log.d(TAG, "Report and block result:" + result.toString());
                                                        if (!(result.toString().contains("error"))) {
                                                            event.setBlockRes(true);
                                                        }
                                                        EventBus.getDefault().post(event);

                                                    } else {
                                                        Log.d(TAG, "Error with report and block .." + e.getMessage());
                                                    }

                                                }
                                            });
                                }
                            }else{
                                Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
                                        Toast.LENGTH_LONG).show();
                            }



                        }
                    });
        }else {
            //Block only
            String URL = "https://203.0.113.10:3001/api/BlockedUsers";

            JsonObject json = new JsonObject();
            json.addProperty("bid", "0");
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("blockdate", util.getDateCorrectly());

            Ion.with(getApplicationContext())
                    .load(URL)
					.setHeader("Authorization", uuid)
					.setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A null body with no exception is shown to the user as a connectivity
                            // problem. No event is posted then.
                            if (e == null) {
                                 if (result!=null) {
                                     if (!(result.toString().contains("error"))) {
                                         // In block-only mode a successful block also sets the
                                         // report flag, so subscribers see both flags true just as
                                         // after a full report-and-block.
                                         event.setBlockRes(true);
                                         event.setReportRes(true);
                                     }
                                     EventBus.getDefault().post(event);

                                 }else{
                                     Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
                                             Toast.LENGTH_LONG).show();
                                 }
                            } else {
                                Log.d(TAG, "Error with block .." + e.getMessage());
                            }

                        }
                    });

        }


    }

//_______________________________________MALE DETECTED EVENT___________________________________________//
    private void handleActionMaleDetected(String email){
        // Posts the email to the Bannedusers endpoint with the current date from util.
        String URL = "https://203.0.113.10:3001/api/Bannedusers";

        JsonObject json = new JsonObject();
        util = new Utilities(getApplicationContext());
        String currDate=util.getDateCorrectly();

        json.addProperty("banid", "0");
        json.addProperty("banemail", email);
        json.addProperty("bandate", currDate);
		Log.d("Sofusers","User in Singleton :"+ Singleton.getInstance(getApplicationContext()).getLastUseridLogged());

        String uuid= getUuid();
		Log.d("Sofusers","User in Singleton UUID set: "+ (uuid != null));

        Ion.with(getApplicationContext())
                .load( URL)
                .setHeader("Authorization",uuid)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e==null) {
							if (result!=null){
								Log.d(TAG, "Male detected result " + result.toString());
								// The success event is posted only for a non-empty reply without
								// "error". Other outcomes show a toast or only log.
								if (!(result.toString().contains("error"))) {
									EventBus.getDefault().post(new EventsProvider.MaleDetectedSuccessEvent());
								}
							}else{
								Toast.makeText(getApplicationContext(),"Check your internet connection and try again later!",
										Toast.LENGTH_LONG).show();
								Log.d(TAG, "error with male detection .. empty result");
							}

                        }else {
                            Log.d(TAG, "error with male detection .." + e.getMessage());
                        }
                    }
                });

    }


//__________________________________________FAVORITING A USER_____________________________________//
    private void handleActionFavoriteUser(final String fromuserid, final String touserid){
        util = new Utilities(getApplicationContext());
		String uuid = getUuid();


        String URL = "https://203.0.113.10:3001/api/Favorites";
            JsonObject json = new JsonObject();
            json.addProperty("favid", "0");
            json.addProperty("fromuserid", fromuserid);
            json.addProperty("touserid", touserid);
            json.addProperty("favdate", util.getDateCorrectly());

        Ion.with(getApplicationContext())
                 .load(URL)
                 .setHeader("Authorization", uuid)
                 .setJsonObjectBody(json)
                 .asString()
                 .setCallback(new FutureCallback<String>() {
                     @Override
                     public void onCompleted(Exception e, String result) {
                         // Code 0 with the target id means success. Code 1 with null is used for
                         // both an exception and an empty body. A body containing "error" posts
                         // nothing.
                         if (e==null){
                            if (result!=null){
                                Log.d("ProfileActivity", "Added a Favorite:" + result);
								if (!(result.contains("error"))) {
									EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(0,touserid));
								}
							}else{
								EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(1,null));
							}
                         }else {

							 Log.e(TAG+" error with favorites", e.getMessage());
							 EventBus.getDefault().post(new EventsProvider.FavoriteSuccessEvent(1,null));
						 }


					 }
                 });
    }


//__________________________________________UN FAVORITING A USER_____________________________________//

    private void handleActionUnfavoriteUser(final String fromuserid, final String touserid){
        util = new Utilities(getApplicationContext());
        String URL = "https://203.0.113.10:3001/api/Favorites/unfavorite";
        String uuid = getUuid();
        JsonObject json = new JsonObject();
            json.addProperty("curruser", fromuserid);
            // The unfavourite endpoint takes the current and target users under the names curruser
            // and notfaveduser.
            json.addProperty("notfaveduser", touserid);

            Ion.with(getApplicationContext())
                    .load(URL)
                    .setHeader("Authorization", uuid)
                    .setJsonObjectBody(json)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            Log.d(TAG, "Removed a Favorite:" + result);
                            // Only the exception decides the outcome. The reply body is logged but
                            // not checked.
                            if (e==null){
                                EventBus.getDefault().post(new EventsProvider.UnfavoriteSuccessEvent(0,touserid));
                            }else {
								EventBus.getDefault().post(new EventsProvider.UnfavoriteSuccessEvent(1,null));
							}
                        }
                    });
    }

//__________________________________FINDING ALL FAVORITED USERS__________________________________//
    private void handleActionFindFavorites(String userid){
        util = new Utilities(getApplicationContext());
        // userid is appended to the query string as given.
        String URL = "https://203.0.113.10:3001/api/Favorites/getFavoritedUsers?userId=" + userid;
        String uuid = getUuid();

        Ion.with(getApplicationContext())
                .load(URL)
				.setHeader("Authorization", uuid)
				.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                     @Override
                     public void onCompleted(Exception e, JsonObject result) {
                         if (result!=null){
                             // A reply containing "error" posts no event and leaves the
                             // Singleton's favourites unchanged.
                             if (!(result.toString().contains("error"))) {
                                 Log.i(TAG, "favorites " + result.toString());
                                 // An empty object means the user has no favourites. Subscribers
                                 // get an empty list rather than null, and the Singleton is
                                 // cleared to match.
                                 if (result.toString().equals("{}")) {
                                     Log.i(TAG, "No favorites");
                                     ArrayList<Lolas> lolas = new ArrayList<>();
                                     EventBus.getDefault().post(new EventsProvider.FindFavoriteUsersSuccessEvent(lolas));
                                     Singleton.getInstance(getApplicationContext()).setFavedUsers(lolas);
                                 } else {
                                     Log.i(TAG, "Favorites:" + result);
                                     // A non-empty reply is expected to have a "usersToReturn"
                                     // array.
                                     JsonArray res = result.get("usersToReturn").getAsJsonArray();
                                     handleSuccessFindingFavs(res);
                                 }
                             }

                         }else {
                             // On a failed request, the favourites in the Singleton are reset to
                             // an empty list before the event is posted.
                             Singleton.getInstance(getApplicationContext()).setFavedUsers(new ArrayList<Lolas>());
                              EventBus.getDefault().post(
                                      new EventsProvider.FindFavoriteUsersSuccessEvent(new ArrayList<Lolas>()));
                             Toast.makeText(getApplicationContext(),"Please check your internet connection!", Toast.LENGTH_SHORT).show();
                             Log.d(TAG, "Favorites Json null ");
                         }

                     }
                 });

    }

}
