/*
 * Starts Google Tag Manager once per process and keeps its container reachable. The constructor
 * requests a container, preferring a saved or downloaded one over the bundled raw resource. The
 * result callback publishes the holder to ContainerHolderSingleton. The shared Singleton is marked
 * as initialized right away, before that callback has necessarily run. getContainer reads the
 * published holder, so it depends on the callback having stored one first.
 */
package gr.fenlavel.lola.Singletons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import gr.fenlavel.lola.Utils.Utilities;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TagManagerSingleton {
    private static final String CONTAINER_ID = "GTM-XXXXXXX";
    private static SharedPreferences mSharedPreferences;
    private SharedPreferences mDefaultSharedPreferences;
    private ArrayList<Integer> limits = new ArrayList<Integer>();
    private static TagManagerSingleton mInstance = null;
    private Context context;
    private Utilities mUtilities;


    private DataLayer mDataLayer;

    /**
     * Written by the load callback; volatile makes that write visible to other threads.
     * getContainer reads through ContainerHolderSingleton instead of this field.
     */
    private static volatile Container mContainer;

    private static ContainerHolder mContainerHolder;


    /**
     * Ignores the tag argument and logs every message at debug level under one fixed tag.
     */
    public static void L(String tag, String message) {

        Log.d("devTagManager", message);
    }

    private TagManagerSingleton(final Context context) {
        super();
        L("ManagerTag", "Singleton custructor");


        mUtilities=new Utilities(context);
        this.context=context;
        TagManager tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);

        mDataLayer = tagManager.getDataLayer();
        // Prefer a saved or downloaded container over the bundled default.
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault(CONTAINER_ID,
                        gr.fenlavel.lola.R.raw.gmtdefault);
        // The onResult method will be called as soon as one of the following happens:
        //     1. a saved container is loaded
        //     2. if there is no saved container, a network container is loaded
        //     3. the 2-second timeout occurs
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // A refresh is requested before the status check, so it is attempted even when
                // this load failed.
                containerHolder.refresh();
                mContainerHolder = containerHolder;
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                mContainer = mContainerHolder.getContainer();


                ContainerHolderSingleton.setContainerHolder(containerHolder);

                // A failed status only logs. The holder has already been published above, so
                // getContainer still returns whatever container it carries.
                if (!containerHolder.getStatus().isSuccess()) {
                    TagManagerSingleton.L("sanou", "failure loading container");


                } else {
                    ContainerHolderSingleton.setContainerHolder(containerHolder);
                }
            }
        }, 2, TimeUnit.SECONDS);

        // Set immediately rather than in the callback, so the flag means a load was requested, not
        // that a container is ready.
        Singleton.getInstance(context).setTagManagerInit(true);
    }

    /**
     * As with Singleton.getInstance, the context is used only when the instance is first created.
     */
    public static TagManagerSingleton getInstance(Context context) {
        if (mInstance == null) {
            L("ManagerTag", "firsttime instance");
            mInstance = new TagManagerSingleton(context);
        } else {
            L("ManagerTag", "Already has instance instance");
        }

        return mInstance;
    }

    /**
     * Only drops the instance reference. The static container fields and
     * ContainerHolderSingleton's holder remain, and the next getInstance starts a new container
     * load.
     */
    public void resetTagManager(){
        mInstance=null;
    }


    public Container getContainer(){

        return ContainerHolderSingleton.getContainerHolder().getContainer();
    }


    /**
     * Fetches the data layer from TagManager on each call rather than returning the mDataLayer
     * captured in the constructor.
     */
    public DataLayer getDataLayer(){

        return TagManager.getInstance(context).getDataLayer();
    }

}
