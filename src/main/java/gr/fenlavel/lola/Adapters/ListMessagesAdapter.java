/*
 * Renders the conversation list from a list of Message objects that the constructor sorts in place
 * once with CustomComparator. Each row shows the sender, preview text, time, profile picture and
 * online marker, coloured by seen state. A tap marks that message seen, calls
 * NetworkOperationsService.startUpdateConversationSeen with the sender id and opens
 * ConversationActivity with the sender's id, picture and name as extras. A long press calls
 * showDelete, whose confirm button asks the service to delete the conversation and removes the
 * matching message from the singleton's flat message list. The adapter reads and changes the same
 * list object its caller passed in.
 */
package gr.fenlavel.lola.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import gr.fenlavel.lola.ConversationActivity;
import gr.fenlavel.lola.Message;
import gr.fenlavel.lola.R;
import gr.fenlavel.lola.Services.NetworkOperationsService;
import gr.fenlavel.lola.Singletons.Singleton;
import gr.fenlavel.lola.Utils.Lolas;
import gr.fenlavel.lola.Utils.Utilities;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import gr.fenlavel.lola.Utils.Constants;

/**
 *
 * This is the adapter for the main activity's list with messages.
 *
 */
public class ListMessagesAdapter extends ArrayAdapter<String> {

    //ArrayList that holds our messages
    ArrayList<Message> messages;

    /**
     * Supplies the mood that picks the delete button image and the user id sent with a delete
     * request.
     */
    private Lolas currUser;
    private Context mContext;
    private Utilities mUtilities;
    private HashMap<String, Integer> colorhashMap;
    private Activity mActivity;
    private Realm realm;

    /**
     * Holds the dialog most recently built by showDelete so its button listeners can dismiss it;
     * each long press replaces it.
     */
    private Dialog dialog;
    /**
     * Set by the confirm handler to the message that is then removed from the singleton's flat
     * list.
     */
    private Message toBeDeleted;
    private Animation animation;

    private View viewtoberemoved;

    /**
     * Images are cached in memory and on disk, and the target view is reset before loading, so a
     * recycled row shows the loading drawable instead of the previous contact's picture.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(R.drawable.loading)
            .resetViewBeforeLoading(true)
            .build();

    private ImageLoader mImageLoader;
    private LayoutInflater mLayoutInflater;
    private Typeface font;

    /**
     * Caches a row's child views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        TextView mSender, mTime, mPreviewMessage;
        CircleImageView mUserImage;
        ImageView online_iv;
    }

    /**
     *
     * @param context   Context
     * @param listOfMessages    ArrayList of messages
     * @param activity  Calling activity
     */
    public ListMessagesAdapter(Context context, ArrayList<Message> listOfMessages,Activity activity) {
        // The ArrayAdapter's own storage stays empty; getCount and getView read from messages
        // instead.
        super(context, 0);
        mContext = context;
        messages = listOfMessages;
        mActivity=activity;

        colorhashMap = Singleton.getInstance(mContext).getCon().getColHashmap();
        // Collections.sort reorders the caller's list itself, because messages holds the same
        // reference.
        Collections.sort(messages, new CustomComparator());
        mUtilities = new Utilities(mContext);
        currUser = mUtilities.getCurrentUser();
        mImageLoader = ImageLoader.getInstance();
        mLayoutInflater = LayoutInflater.from(mContext);

        font = mUtilities.getFont(mContext, 1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when the list has no recycled view to offer.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.messages_list_row, null);
            holder.mPreviewMessage = (TextView) convertView.findViewById(R.id.messages_preview);
            holder.mSender = (TextView) convertView.findViewById(R.id.messages_username);
            holder.mTime = (TextView) convertView.findViewById(R.id.messages_time);
            holder.mUserImage = (CircleImageView) convertView.findViewById(R.id.bubble_messages_pic);
            holder.online_iv = (ImageView) convertView.findViewById(R.id.list_online_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();


        }
        holder.mPreviewMessage.setTypeface(font);
        holder.mTime.setTypeface(font);

        // Both branches set visibility so a recycled row does not keep the previous row's marker.
        if(messages.get(position).isContactAvailability()) {
            holder.online_iv.setVisibility(View.VISIBLE);
        } else
            holder.online_iv.setVisibility(View.INVISIBLE);

        // The picture URL is the Constants.media result with the message's profile picture path
        // appended.
        mImageLoader.displayImage(Constants.media("http://media.example/") + messages.get(position).getProfPic(), holder.mUserImage, options);


        // Unseen rows use mood_pink and seen rows white; both branches set both colours for the
        // same recycling reason.
        if(!messages.get(position).isSeen())
        {
            holder.mSender.setTextColor(mContext.getResources().getColor(R.color.mood_pink));
            holder.mPreviewMessage.setTextColor(mContext.getResources().getColor(R.color.mood_pink));
        }
        else
        {
            holder.mSender.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mPreviewMessage.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        holder.mPreviewMessage.setText(messages.get(position).getMessage());
        holder.mSender.setText(messages.get(position).getSender());
        holder.mTime.setText(messages.get(position).getTime());

        // The anonymous listener needs a final copy, because holder is assigned in two branches
        // and so is not effectively final.
        final ViewHolder holder2=holder;
        // Listeners are replaced on every bind, so a recycled row acts on its current position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Colours change at once on tap, before any rebind.
                holder2.mPreviewMessage.setTextColor(mContext.getResources().getColor(R.color.white));
                holder2.mSender.setTextColor(mContext.getResources().getColor(R.color.white));

                // The flag is set on the shared Message, so a later rebind also paints this row
                // white.
                messages.get(position).setSeen(true);

                NetworkOperationsService.startUpdateConversationSeen(mContext, messages.get(position).getSenderID());

                Intent intent = new Intent(mContext, ConversationActivity.class);
                intent.setAction("ListMessagesAdapter");
                intent.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE", messages.get(position).getSenderID()); //senderID extra
                intent.putExtra("fenlavel.lola.gr.TEMP", messages.get(position).getProfPic()); //senderprofPic extra
                intent.putExtra("fenlavel.lola.gr.EXTRA_MESSAGE2", messages.get(position).getSender()); //sendername extra
                // Required because mContext may be a non-activity Context, from which
                // startActivity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }

        });

        // Returning true consumes the long press so the click listener does not also fire.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                viewtoberemoved=v;
                showDelete(position);
                return true;
            }

        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The count follows messages, so a list swapped in with setListOfMessages changes the number
     * of rows.
     */
    @Override
    public int getCount()
    {
        return messages.size();
    }
    /**Function to show dialogue of deleting conversation.
     * On possitive button click, deletes all messages of that conversation.
     * @param position position of the conversation in the list
     */
    public void showDelete(final int position) {

        // The dialog is built from mActivity because a Dialog needs an activity window; a new one
        // is created on every call.
        dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.setContentView(R.layout.custom_popup_delete);
        RelativeLayout layout= (RelativeLayout) dialog.findViewById(R.id.main_popup_layout);
        TextView mTitle= (TextView) dialog.findViewById(R.id.title_text);
        TextView mFooter= (TextView) dialog.findViewById(R.id.footer_text);
        mTitle.setTypeface(mUtilities.getFont(mContext));
        mFooter.setTypeface(mUtilities.getFont(mContext));
        Button positive = (Button) dialog.findViewById(R.id.possitive_button);
        Button negative = (Button) dialog.findViewById(R.id.negative_button);

        // The button image depends on the current user's mood. The entry is unboxed to int, so a
        // mood with no "positive_icon" entry throws NullPointerException.
        int buttondrawable = Singleton.getInstance(mContext).getCon().getHashmap(currUser.getMood()).get("positive_icon");

        // The positive button image is a resource id taken from the mood map and downscaled before
        // use.
        positive.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(mContext, 1, buttondrawable)));
        negative.setBackground(new BitmapDrawable(mUtilities.downscaleBitmapUsingDensities(mContext, 1, R.drawable.cancelbutton)));

        positive.setTypeface(mUtilities.getFont(mContext));
        negative.setTypeface(mUtilities.getFont(mContext));

        positive.setText("Delete conversation");
        negative.setText("Cancel");

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This finds the first message in sorted order whose contact id equals the
                // pressed row's. The pressed row's own message always matches, so a match is found
                // and toBeDeleted is set.
                String senderID = "";
                for (Message mess : messages)
                {
                    if(mess.getSenderID().equals(messages.get(position).getSenderID()))
                    {
                        senderID = mess.getSenderID();
                        toBeDeleted=mess;

                        break;
                    }
                }
                Log.d("ConversationDelete", "user is " + messages.get(position).getSender()+ " and id is"+senderID);
                // The request carries the current user's id and the contact id found by the loop
                // above.
                NetworkOperationsService.startDeletingConversation(mContext, currUser.getUserid(), senderID);

                Singleton.getInstance(mContext).getFlatMessages().remove(toBeDeleted);

                // Asks the list to rebind its rows from messages after the removal.
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the live list, not a copy, so caller changes appear on the next
     * notifyDataSetChanged.
     */
    public ArrayList<Message> getListOfMessages() {
        return messages;
    }

    /**
     * Swaps the list without sorting it, unlike the constructor, and without notifying; the caller
     * must call notifyDataSetChanged.
     */
    public void setListOfMessages(ArrayList<Message> newList) {
        messages = null;
        messages = newList;
    }

    /**
     * Overloads ArrayAdapter.remove for Message, removing by equals from messages only, with no
     * notification.
     */
    public void remove(Message mess)
    {
        messages.remove(mess);
    }

}
