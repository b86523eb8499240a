package gr.fenlavel.lola;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gr.fenlavel.lola.Adapters.UpgradeStickyAdapter;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Inapps;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Product;
import gr.fenlavel.lola.Utils.StrawJson;
import gr.fenlavel.lola.Utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The upgrade store: every package under its group's header, with the store's prices, the counts
 * left and the expiry of what the user owns. A tap on a package buys it through Google Play; a
 * purchase is recorded on the server, in IASingleton and in the "packages_purchased" preference
 * that Splash checks at start.
 */
public class UpgradeActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static final String TAG = "UpgradeActivity";

    private BillingProcessor bp;
    private UpgradeStickyAdapter mAdapter;
    private ArrayList<Product> mProducts;
    private Utilities mUtilities;
    private Lolas currUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        mUtilities = new Utilities(this);
        currUser = mUtilities.getCurrentUser();
        EventBus.getDefault().register(this);

        // Video calls run in a WebView with WebRTC, which needs Android 5.0
        Singleton.getInstance(this).setVideoCallAvailable(Build.VERSION.SDK_INT >= 21);

        // Same order as the groups in Product; no two neighbouring titles share a first letter,
        // which is the header id
        mProducts = new ArrayList<>();
        addGroup(new Product("photos", R.drawable.product_photos_background, R.drawable.product_photos_image));
        addGroup(new Product("voice", R.drawable.product_voice_background, R.drawable.product_voice_image));
        addGroup(new Product("sneak", R.drawable.product_sneak_background, R.drawable.product_sneak_image));
        addGroup(new Product("who", R.drawable.product_who_background, R.drawable.product_who_image));
        addGroup(new Product("premium", R.drawable.product_premium_background, R.drawable.product_premium_image));
        addGroup(new Product("video", R.drawable.product_video_background, R.drawable.product_video_image),
                "gr.fenlavel.lola.videocall");
        addGroup(new Product("premium_plus", R.drawable.product_premium_plus_background, R.drawable.product_premium_plus_image),
                "gr.fenlavel.lola.premiumplusvideo");

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.upgrade_listview);
        mAdapter = new UpgradeStickyAdapter(this, this, mProducts);
        listView.setAdapter(mAdapter);

        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
    }

    //One row per product id of the group; "video" and "premium_plus" list none, so theirs is given
    private void addGroup(Product group, String... ids) {
        ArrayList<String> names = new ArrayList<>(group.getVars());
        for (String id : ids) {
            names.add(id);
        }
        for (String name : names) {
            mProducts.add(new Product(name, group.getGroupTittle(), group.getGroupDesrciption(), group.getResource(), group.getImage(), group.getColor()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (bp != null) {
            bp.release();
        }
    }

    @Override
    public void onBillingInitialized() {
        ArrayList<String> ids = new ArrayList<>();
        for (Product product : mProducts) {
            ids.add(product.getName());
        }
        // null when the store could not be reached: the rows keep "loading package..."
        List<SkuDetails> details = bp.getPurchaseListingDetails(ids);
        if (details != null) {
            for (SkuDetails sku : details) {
                IASingleton.getInstance(this).setmAppDescriptions(sku.productId, sku.description, sku.currency, sku.priceValue);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.NewPurchase event) {
        // false when billing isn't ready (no store on the device): nothing is bought
        if (!bp.purchase(this, event.getProductName())) {
            Toast.makeText(this, "The store isn't available right now, so nothing was bought. Please try again later.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "purchased " + productId);
        String transactionId = details.orderId != null ? details.orderId : details.purchaseToken;
        IASingleton ia = IASingleton.getInstance(this);

        // handleActionAddNewIAP reads the purchase date from here
        ia.getPackages_status().put(productId + "_purchase", details.purchaseTime);
        NetworkOperationsService.startNewIAP(this, currUser.getUserid(), productId, transactionId, mUtilities.getIdentifier(), "purchased");

        // The feature opens now, by the same rules as the purchases restored at login
        JsonObject purchase = new JsonObject();
        purchase.addProperty("packagename", productId);
        purchase.addProperty("status", "purchased");
        purchase.addProperty("transactionid", transactionId);
        purchase.addProperty("datepurch", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(details.purchaseTime));
        JsonArray purchases = new JsonArray();
        purchases.add(purchase);
        mUtilities.arrangeInappsAfterLogin(purchases);

        // Splash.checkInAppsinShared consumes it in Google Play after 3 days
        SharedPreferences prefs = getSharedPreferences("gr.fenlavel.lola", MODE_PRIVATE);
        String packages = prefs.getString("packages_purchased", "");
        StrawJson straw;
        if (packages.length() > 0) {
            straw = new StrawJson(new JsonParser().parse(packages).getAsJsonObject());
        } else {
            straw = new StrawJson();
            straw.setInapps(new ArrayList<Inapps>());
        }
        straw.addNewInapptoJson(productId, new SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(details.purchaseTime), transactionId);
        prefs.edit().putString("packages_purchased", straw.getToString()).apply();

        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventsProvider.AddNewIAP event) {
        if (event.result == 0) {
            Toast.makeText(this, "Your upgrade is ready!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Something went wrong.. Please check your internet connection and try again!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e(TAG, "billing error " + errorCode);
        // Without a store to bind to, the user is told so when she starts a purchase
        if (errorCode != Constants.BILLING_RESPONSE_RESULT_USER_CANCELED && errorCode != Constants.BILLING_ERROR_BIND_PLAY_STORE_FAILED) {
            Toast.makeText(this, "The purchase couldn't be completed, so nothing was bought.", Toast.LENGTH_LONG).show();
        }
    }
}
