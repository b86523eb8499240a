/*
 * Backs a sticky-header list of upgrade products: each row shows a product's description and
 * price, looked up in IASingleton maps by product name, and a tap either shows a toast or posts a
 * NewPurchase event on the default EventBus. getHeaderId returns the first character of the
 * product title, so adjacent products whose titles share a first letter fall under one header.
 * getHeaderView fills the header from the product at that position. It then reads the rendered
 * title text to decide whether to show a remaining-count label and an expiry date, built from
 * IASingleton counters, gift expirations and stored purchase dates. Every bind reads
 * IASingleton.getInstance(mContext) afresh, so rows show whatever the singleton holds when they
 * are redrawn.
 */
package gr.fenlavel.lola.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Services.EventsProvider;
import gr.fenlavel.lola.Singletons.IASingleton;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.grantland.widget.AutofitHelper;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UpgradeStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Built from the constructor context and used to inflate both the row layout and the header
     * layout.
     */
    private LayoutInflater inflater;
    private Context mContext;
    private Activity mActivity;

    /**
     * Held by reference as passed in, not copied, so the caller's later edits appear the next time
     * rows are bound.
     */
    private ArrayList<Product> mProducts;

    /**
     * Caches a row's text views as the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView childDescription, childNumber, childPrice;
    }

    /**
     * Caches a header's views; mInAppLeft shows a remaining count or "99+", and mExpires shows the
     * expiry text.
     */
    class HeaderViewHolder {
        TextView mParentTitle;
        TextView mParentDescription;
        ImageView mParentImage;
        LinearLayout mParentLayout;
        TextView mInAppLeft, mExpires;
    }

    /**
     * Constructor
     *  @param context  The current context.
     * @param activity The hosting activity.
     * @param products The ArrayList containing the Product objects
     */
    public UpgradeStickyAdapter(Context context, Activity activity, ArrayList<Product> products) {
        // The context is kept for resource, toast and singleton lookups; the activity is stored
        // but not read in any shown method.
        inflater = LayoutInflater.from(context);
        mProducts = products;
        mActivity = activity;
        mContext = context;
    }

    public int getCount() {
        return this.mProducts.size();
    }

    public Object getItem(int position) {
        return this.mProducts.get(position);
    }

    public long getItemId(int position) {
        // Ids are plain positions, so an id names a slot rather than a particular product once the
        // list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final Product prod = mProducts.get(position);

        // A null convertView means nothing can be recycled: inflate the row and store a new holder
        // as its tag; otherwise reuse the holder that the earlier inflation stored.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.expandable_item, parent, false);
            holder.childDescription = (TextView) convertView.findViewById(R.id.expandable_item_desrciption);
            holder.childNumber = (TextView) convertView.findViewById(R.id.expandable_item_number);
            holder.childPrice = (TextView) convertView.findViewById(R.id.expandable_item_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind, whether the row is new or recycled, so the number view is always
        // under autofit.
        AutofitHelper.create(holder.childNumber);

        SpannableString ss = new SpannableString("");
        SpannableString sNumber = new SpannableString("");
        // The descriptions map is keyed by product name and its value is cast to String, so a
        // non-String value there throws ClassCastException.
        String descriptionStr = (String) IASingleton.getInstance(mContext).getmAppDescriptions().get(prod.getName());

        // A product with no loaded description yet shows a placeholder instead of crashing on the
        // contains call below.
        if (descriptionStr == null) {
            descriptionStr = "loading package...";
        }

        // A "%" splits the description into a highlighted number and the remaining text
        if (descriptionStr.contains("%")) {
            // With limit -1 trailing empty parts are kept, so "50%" still yields index 1 as "".
            // For "50%off", the number is "50", drawn 1.5 times larger and bold, followed by
            // "off"; the "%" itself is not shown.
            String numberString = descriptionStr.split("%", -1)[0];
            sNumber = new SpannableString(numberString);
            sNumber.setSpan(new RelativeSizeSpan(1.5f), 0, sNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, sNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Only the text between the first and second "%" is kept: "5%a%b" splits to [5, a, b]
            // and displays "5a".
            descriptionStr = descriptionStr.split("%", -1)[1];
            ss = new SpannableString(descriptionStr);
            // A relative size of 1 leaves the rest of the text at the view's normal size.
            ss.setSpan(new RelativeSizeSpan(1f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Without a "%", sNumber stays empty, so only the plain description is shown.
            ss = new SpannableString(descriptionStr);
        }


        // TextUtils.concat keeps the spans of both parts, so the enlarged bold number and the
        // normal-size text appear in one view.
        holder.childNumber.setText(TextUtils.concat(sNumber,ss));


        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // product's color must be a valid color string such as "#RRGGBB".
        holder.childPrice.setTextColor(Color.parseColor(prod.getColor()));
        // The price comes from the prices map, also keyed by product name; a missing entry passes
        // null to setText, which leaves the price blank.
        holder.childPrice.setText((CharSequence) IASingleton.getInstance(mContext).getmAppPrices().get(
                prod.getName().toString()));

        // Bind our click listener (starts a purchase)
        convertView.setOnClickListener(new View.OnClickListener() {
            // A new listener is set on every bind and captures the final prod, so a recycled row
            // always acts on the product now at its position.
            @Override
            public void onClick(View v) {
                // Do not allow for video products when device does not support video calls
                if (prod.getName().toLowerCase().contains("video") && !Singleton.getInstance(mContext).isVideoCallAvailable()){
                    // A name containing "video" in any letter case is blocked when the singleton
                    // reports video calls unavailable; a toast is shown and no event is posted.
                    Toast.makeText(mContext,"Video isn't available for your device \n (Android 5.0+ is supported)", Toast.LENGTH_LONG).show();
                } else {
                    // Every other tap posts NewPurchase with the product name; subscribers
                    // registered on the default bus act on it.
                    EventBus.getDefault().post(new EventsProvider.NewPurchase(prod.getName().toString()));
                }
            }
        });


        return convertView;
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder parentViewHolder;

        // Same recycling as rows: inflate and tag on the first use, then reuse the stored holder.
        if(convertView == null) {
            parentViewHolder = new HeaderViewHolder();

            convertView = inflater.inflate(R.layout.expandable_header_item, parent, false);
            parentViewHolder.mParentDescription = (TextView) convertView.findViewById(R.id.header_description);
            parentViewHolder.mParentTitle = (TextView) convertView.findViewById(R.id.header_title);
            parentViewHolder.mParentImage = (ImageView) convertView.findViewById(R.id.expandable_header_image);
            parentViewHolder.mParentLayout = (LinearLayout) convertView.findViewById(R.id.expandable_header_layout);
            parentViewHolder.mInAppLeft = (TextView) convertView.findViewById(R.id.in_app_left_textview);
            parentViewHolder.mExpires = (TextView) convertView.findViewById(R.id.in_app_expires_textview);

            convertView.setTag(parentViewHolder);
        }
        else {
            parentViewHolder = (HeaderViewHolder) convertView.getTag();
        }



        // Reset the in-app labels, and then we will set the correct ones
        parentViewHolder.mInAppLeft.setVisibility(View.GONE);
        // Both labels are hidden first because a recycled header may still show them from another
        // product; each branch below turns on only what applies to this title.
        parentViewHolder.mExpires.setVisibility(View.GONE);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        // The title set here is read back from the TextView by every branch below, so the
        // product's title text decides which labels appear.
        parentViewHolder.mParentTitle.setText(mProducts.get(position).getTitle());
        parentViewHolder.mParentDescription.setText(mProducts.get(position).getDescription());


        // Load background
        parentViewHolder.mParentLayout.setBackground(mContext.getResources().getDrawable(mProducts.get(position).getResource()));
        // Bind our image
        parentViewHolder.mParentImage.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), mProducts.get(position).getImage()));

        // Check our in app left messages
        if (parentViewHolder.mParentTitle.getText().toString().contains("Voice Chat")){
            // Logs the voice message count before deciding whether to show it.
            Log.e("banou", "total voice messages : " + IASingleton.getInstance(mContext).getSound_messages_inapp());
            // The count shows only when positive; at zero the label stays hidden from the reset
            // above.
            if (IASingleton.getInstance(mContext).getSound_messages_inapp() > 0) {
                parentViewHolder.mInAppLeft.setVisibility(View.VISIBLE);
                parentViewHolder.mInAppLeft.setText(String.valueOf(IASingleton.getInstance(mContext).
                        getSound_messages_inapp()));
            }
        } else if (parentViewHolder.mParentTitle.getText().toString().contains("Flash Photos")){
            // Same as the voice branch, using the flash photo count.
            Log.e("banou", "total flash pic messages : " + IASingleton.getInstance(mContext).getFlash_pics_inapp());
            if (IASingleton.getInstance(mContext).getFlash_pics_inapp() > 0) {
                parentViewHolder.mInAppLeft.setVisibility(View.VISIBLE);
                parentViewHolder.mInAppLeft.setText(String.valueOf(IASingleton.getInstance(mContext).
                        getFlash_pics_inapp()));
            }
        }

        // Check active packages
        if (parentViewHolder.mParentTitle.getText().toString().contains("Who Viewed")){

            // Logs the who-viewed flag; the flag alone decides whether an expiry line is shown.
            Log.e("SofTime","******************* > > > who viewed is " +
                IASingleton.getInstance(mContext).isWho_viewed_inapp());

            // Expiry sources are tried in order: gift expiration, then stored purchase date plus
            // one month, then now plus one month.
            if (IASingleton.getInstance(mContext).isWho_viewed_inapp()) {
                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                parentViewHolder.mExpires.setVisibility(View.VISIBLE);

                // Check gifts & purchases
                if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.who.month") != null){
                    // The gift expiration must be in "yyyy-MM-dd HH:mm:ss"; Joda's parseDateTime
                    // throws IllegalArgumentException for any other format.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.who.month"));
                    // Output uses a two-digit year and no seconds, in the form dd-MM-yy HH:mm.
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else if (IASingleton.getInstance(mContext).getPackages_status().containsKey("gr.fenlavel.lola.who.month_purchased")){
                    // The packages_status value for this key is cast to Date, so it must hold a
                    // Date object.
                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.who.month_purchased");
                    // Joda's plusMonths clamps to the end of a shorter month, so a purchase on day
                    // 31 expires on day 30 of a 30-day month.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusMonths(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // With no gift or purchase record, the shown date is now plus one month,
                    // recomputed on each bind, so it moves forward every time the header is
                    // redrawn.
                    expdate = new DateTime().plusMonths(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                }

                // The label was made visible before the branch, so it always shows some date when
                // the flag is set.
                parentViewHolder.mExpires.setText("Expires : " + expDateStr);
            }


        } else if (parentViewHolder.mParentTitle.getText().toString().contains("Voice Chat")){

            // Check unlimited & pro users
            if (IASingleton.getInstance(mContext).isUnlimited_soundmsgs_inapp()){

                // For unlimited voice, "99+" replaces any count set by the earlier voice branch,
                // because this block runs after it.
                parentViewHolder.mInAppLeft.setVisibility(View.VISIBLE);
                parentViewHolder.mInAppLeft.setText("99+");
                parentViewHolder.mExpires.setVisibility(View.VISIBLE);
                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                // Here the stored purchase date is checked before any gift, the reverse of the
                // who-viewed order, and the term is one year.
                if (IASingleton.getInstance(mContext).getPackages_status().
                        containsKey("gr.fenlavel.lola.voice.unlimited_purchased")) {

                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.voice.unlimited_purchased");
                    // One year from the purchase date; Joda clamps a leap day to the last day of
                    // February in a non-leap year.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                } else if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.voice.unlimited") != null){
                    // The gift string must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).
                            getGiftsExpiration("gr.fenlavel.lola.voice.unlimited"));
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // Fallback is now plus one year, recomputed on each bind.
                    expdate = new DateTime().plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                }

                parentViewHolder.mExpires.setText("Expires : " + expDateStr);

            }

        } else if (parentViewHolder.mParentTitle.getText().toString().contains("Flash Photos")){

            // Check unlimited or pros
            if (IASingleton.getInstance(mContext).isUnlimited_flashpics_inapp()){

                // For unlimited flash photos, "99+" replaces the count shown by the earlier flash
                // branch.
                parentViewHolder.mInAppLeft.setVisibility(View.VISIBLE);
                parentViewHolder.mInAppLeft.setText("99+");
                parentViewHolder.mExpires.setVisibility(View.VISIBLE);

                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                // Purchase date first, then gift, then now; every source gives a one-year term.
                if (IASingleton.getInstance(mContext).getPackages_status().
                        containsKey("gr.fenlavel.lola.sneaks.unlimited_purchased")) {

                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.sneaks.unlimited_purchased");
                    // One year after the stored purchase date.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                } else if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.sneaks.unlimited") != null){
                    // The gift string must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).
                            getGiftsExpiration("gr.fenlavel.lola.sneaks.unlimited"));
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // Fallback is now plus one year, recomputed on each bind.
                    expdate = new DateTime().plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                }

                parentViewHolder.mExpires.setText("Expires : " + expDateStr);

            }

        } else if (parentViewHolder.mParentTitle.getText().toString().equals("Premium")){

            // This title needs an exact match, so "Premium + Video Call" never enters this branch;
            // only the expiry label is used, and the count label stays hidden.
            if (IASingleton.getInstance(mContext).isUnlimited_inapp()){

                parentViewHolder.mExpires.setVisibility(View.VISIBLE);
                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                // Purchase date first, then gift, then now, each with a one-year term.
                if (IASingleton.getInstance(mContext).getPackages_status().
                        containsKey("gr.fenlavel.lola.unlimited_purchased")) {

                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.unlimited_purchased");
                    // One year after the stored purchase date.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                } else if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.unlimited") != null){
                    // The gift string must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).
                            getGiftsExpiration("gr.fenlavel.lola.unlimited"));
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // Fallback is now plus one year, recomputed on each bind.
                    expdate = new DateTime().plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                }

                parentViewHolder.mExpires.setText("Expires : " + expDateStr);


            }

        } else if (parentViewHolder.mParentTitle.getText().toString().equals("Premium + Video Call")){

            // Exact title match; only the expiry label is shown.
            if (IASingleton.getInstance(mContext).isPremium_plus_video_inapp()){

                parentViewHolder.mExpires.setVisibility(View.VISIBLE);
                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                // Purchase date first, then gift, then now, each with a one-year term.
                if (IASingleton.getInstance(mContext).getPackages_status().
                        containsKey("gr.fenlavel.lola.premiumplusvideo_purchased")) {

                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.premiumplusvideo_purchased");
                    // One year after the stored purchase date.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                } else if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.premiumplusvideo") != null){
                    // The gift string must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).
                            getGiftsExpiration("gr.fenlavel.lola.premiumplusvideo"));
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // Fallback is now plus one year, recomputed on each bind.
                    expdate = new DateTime().plusYears(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                }

                parentViewHolder.mExpires.setText("Expires : " + expDateStr);

            }

        } else if (parentViewHolder.mParentTitle.getText().toString().equals("Video Call")){

            // Exact title match; unlike the premium branches, this term is one month.
            if (IASingleton.getInstance(mContext).isVideo_inapp()){

                parentViewHolder.mExpires.setVisibility(View.VISIBLE);
                DateTime expdate;
                DateTimeFormatter fmt;
                String expDateStr = "";

                // Purchase date first, then gift, then now.
                if (IASingleton.getInstance(mContext).getPackages_status().
                        containsKey("gr.fenlavel.lola.videocall_purchased")) {

                    Date dateofPurchaseFromGoogle = (Date) IASingleton.getInstance(mContext).getPackages_status().
                            get("gr.fenlavel.lola.videocall_purchased");
                    // One month after purchase, clamped to the end of a shorter month.
                    expdate = new DateTime(dateofPurchaseFromGoogle).plusMonths(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);

                } else if (IASingleton.getInstance(mContext).getGiftsExpiration("gr.fenlavel.lola.videocall") != null){
                    // The gift string must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    expdate = formatter1.parseDateTime(IASingleton.getInstance(mContext).
                            getGiftsExpiration("gr.fenlavel.lola.videocall"));
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                } else {
                    // Fallback is now plus one month, recomputed on each bind.
                    expdate = new DateTime().plusMonths(1);
                    fmt = DateTimeFormat.forPattern("dd-MM-yy HH:mm");
                    expDateStr = expdate.toString(fmt);
                }

                parentViewHolder.mExpires.setText("Expires : " + expDateStr);

            }
        }


        return convertView;
    }


    /**
     * The char is widened to a long, so a title starting with 'P' gives 80 and adjacent 'P' titles
     * share a header; an empty title throws StringIndexOutOfBoundsException.
     */
    @Override
    public long getHeaderId(int position) {
        //return the first character of the product title as ID because this is what headers are based upon
        return mProducts.get(position).getTitle().charAt(0);
    }
}
