/*
 * Shows the rows of a chat conversation from a database cursor in a ListView, with incoming rows
 * built from a left-hand layout and all other rows from a right-hand one. bindView turns each row
 * into a Message and fills the bubble for plain text and SMS, shared contact cards, media and
 * locations, then sets status ticks, the day header and the selection highlight. Binding also has
 * side effects: an unread incoming message is marked read in the database and, unless it is an
 * SMS, a read notice is broadcast. Click listeners built per row send retry or cancel broadcasts
 * for media, open a map, an image preview or the contacts editor. Multi-select state lives in
 * three collections that selectView and removeSelection keep in step and bindView reads to colour
 * rows. The Context must implement OnLoadMoreListener, and media previews also cast it to
 * ChatActivity.
 */
package mobile.app.wasabee.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.ViewPagerPreviewActivity;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.SharedContact;
import mobile.app.wasabee.listener.OnLoadMoreListener;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A CursorAdapter, so newView runs only when no recycled row exists, while bindView runs for every
 * row shown and must reset every view it may have changed for an earlier message.
 */
public class ChatAdapterNew extends CursorAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Taken by casting the Context in both constructors, so a Context that does not implement
     * OnLoadMoreListener throws ClassCastException at construction.
     */
    private OnLoadMoreListener mLoadMoreListener;
    private String mHeaderDate;
    /**
     * Selected list positions. toggleSelection reads them to flip a row, but bindView highlights
     * by message id, not by position.
     */
    private SparseBooleanArray mSelectedItemsViewHolderIds;
    /**
     * Ids of selected messages. bindView checks this set to paint the selected background.
     */
    private Set<String> mSelectedItemMessageIds = new HashSet<>();
    /**
     * Kept in step with the id set. Removal depends on how Message defines equals and hashCode,
     * because this is a HashSet.
     */
    private Set<Message> mSelectedItemMessages = new HashSet<>();
    /**
     * When true, bindView shows the load-more button on the row at cursor position 0 only.
     */
    private boolean mLoadMoreEnabled = false;
    /**
     * Captured from the parent in newView and used by the image long-click listeners to check
     * their row.
     */
    private ListView mListView;

    /**
     * Used with two meanings: getItemViewType returns 0 for incoming rows to pick a layout, while
     * bindView uses the same constants to mark whether a row starts a new day group.
     */
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;
    /**
     * Must match the number of distinct values getItemViewType can return (0 and 1), or ListView
     * recycling would hand a row the wrong layout.
     */
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Starts with no cursor and flags 0, so no content observer is registered; getCount reports 0
     * until a cursor is swapped in.
     */
    public ChatAdapterNew(Context context) {
        super(context, null, 0);
        this.mContext = context;
        mLoadMoreListener = (OnLoadMoreListener) context;
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The cursor must be non-null, since moveToFirst is called on it directly. An empty cursor
     * leaves mHeaderDate null.
     */
    public ChatAdapterNew(Context context, Cursor cursor) {
        super(context, cursor);
        this.mContext = context;
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        this.mInflater = LayoutInflater.from(context);
        mLoadMoreListener = (OnLoadMoreListener) context;
        mHeaderDate = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("timestamp")) : null;
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an unselected position becomes
     * selected and a selected one is cleared.
     */
    public void toggleSelection(int position, Object holder) {
        selectView(position, !mSelectedItemsViewHolderIds.get(position), holder);
    }

    /**
     * A new array replaces the old one, while the two sets are cleared in place, so callers
     * holding the sets from the getters see them empty. notifyDataSetChanged redraws the
     * highlighted rows.
     */
    public void removeSelection() {
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        mSelectedItemMessageIds.clear();
        mSelectedItemMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * The holder must be the ViewHolder tag of a bound row; its message is the one from the most
     * recent bindView, which matters because rows are recycled.
     */
    public Message getMessageByViewHolderTag(Object holder) {
        return ((ViewHolder) holder).mMessage;
    }

    /**
     * All three selection collections change together, then the list is redrawn so bindView can
     * apply or remove the highlight.
     */
    public void selectView(int position, boolean value, Object holder) {
        Message message = getMessageByViewHolderTag(holder);
        if(value == true) {
            mSelectedItemsViewHolderIds.put(position, true);
            mSelectedItemMessageIds.add(message.id);
            mSelectedItemMessages.add(message);
        } else {
            mSelectedItemsViewHolderIds.delete(position);
            mSelectedItemMessageIds.remove(message.id);
            mSelectedItemMessages.remove(message);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, not a copy, so later selection changes show through it.
     */
    public Set<Message> getSelectedMessages() {
        return mSelectedItemMessages;
    }

    public Set<String> getSelectedItemMessageIds() {
        return mSelectedItemMessageIds;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // Guards the state where the first constructor was used and no cursor has been swapped in
        // yet.
        return (getCursor() == null) ? 0 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared adapter cursor as a side effect and leaves it on the requested
        // position. A row whose incoming column is 1 gets the left layout (0); every other value
        // gets the right one (1).
        Cursor cursor = getCursor();
        cursor.moveToFirst();
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndexOrThrow("incoming")) == 1
                ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View itemLayout;
        ViewHolder holder = new ViewHolder();
        // getItemViewType repositions the cursor to this same index, so the cursor is still on the
        // row being created after the call.
        int position = cursor.getPosition();
        int type = getItemViewType(position);
        // Assumes the adapter is attached to a ListView; any other parent type throws
        // ClassCastException.
        mListView = (ListView) parent;

        if (type == VIEW_TYPE_GROUP_START) {
            itemLayout = mInflater.inflate(R.layout.row_chat_left, parent, false);
            holder.mMessageBubble = (LinearLayout) itemLayout.findViewById(R.id.row_chat_bubble_left);
            holder.mMessageTextView = (TextView) itemLayout.findViewById(R.id.messageText_left);
            holder.mTimestampTextView = (TextView) itemLayout.findViewById(R.id.timestampTextView);
            holder.mMessageStatusImage = (ImageView) itemLayout.findViewById(R.id.messageStatus);
            holder.mTextMessageDetails = (RelativeLayout) itemLayout.findViewById(R.id.textMessageDetails);

            holder.mMessageImageView = (ImageView) itemLayout.findViewById(R.id.custom_chat_imageview);
            holder.mImageViewContainer = (RelativeLayout) itemLayout.findViewById(R.id.row_custom_imageview_container);
            holder.mImgTimestampRelative = (RelativeLayout) itemLayout.findViewById(R.id.img_timestamp_relative);
            holder.mImgTimestamp = (TextView) itemLayout.findViewById(R.id.img_timestamp);
            holder.mImgStatus = (ImageView) itemLayout.findViewById(R.id.img_status);
            holder.mCustomMaskRelative = (RelativeLayout) itemLayout.findViewById(R.id.custom_mask_relative);

            holder.mContactViewContainer = (RelativeLayout) itemLayout.findViewById(R.id.row_custom_contactview_container);
            holder.mContactName = (TextView) itemLayout.findViewById(R.id.custom_contact_name);
            holder.mReceivedTextview = (TextView) itemLayout.findViewById(R.id.custom_contact_received);
            holder.mTapDownloadTextView = (TextView) itemLayout.findViewById(R.id.custom_contact_tap_to_download);
            holder.mContactTimestampRelative = (RelativeLayout) itemLayout.findViewById(R.id.contact_timestamp_relative);
            holder.mContactTimestamp = (TextView) itemLayout.findViewById(R.id.contact_timestamp);
            holder.mContactStatusImg = (ImageView) itemLayout.findViewById(R.id.contact_status);

            holder.mImageViewStatusContainer = (RelativeLayout) itemLayout.findViewById(R.id.custom_progress_relative);
            holder.mMessageStatusImageButton = (ImageButton) itemLayout.findViewById(R.id.custom_action_button);
            holder.mImageStatusTextViewAbove = (TextView) itemLayout.findViewById(R.id.custom_action_text_above);
            holder.mImageStatusTextViewBelow = (TextView) itemLayout.findViewById(R.id.custom_action_text_below);
            holder.mImageProgressBar = (ProgressBar) itemLayout.findViewById(R.id.custom_horizontal_progressbar);

            holder.mSingleMessageContainer = (RelativeLayout) itemLayout.findViewById(R.id.singleMessageContainer_left);
            holder.mConversationHeaderTextView = (TextView) itemLayout.findViewById(R.id.conversationHeader_left);
            holder.mLoadMoreButton = (Button) itemLayout.findViewById(R.id.loadMoreRowsBtn_left);
            holder.mOverlayImgview = (FrameLayout)itemLayout.findViewById(R.id.custom_overlay_imgview);
        } else {
            itemLayout = mInflater.inflate(R.layout.row_chat_right, parent, false);
            holder.mMessageBubble = (LinearLayout) itemLayout.findViewById(R.id.row_chat_bubble_right);
            holder.mMessageTextView = (TextView) itemLayout.findViewById(R.id.messageText_right);
            holder.mTimestampTextView = (TextView) itemLayout.findViewById(R.id.timestampTextView);
            holder.mMessageStatusImage = (ImageView) itemLayout.findViewById(R.id.messageStatus);
            holder.mTextMessageDetails = (RelativeLayout) itemLayout.findViewById(R.id.textMessageDetails);

            holder.mMessageImageView = (ImageView) itemLayout.findViewById(R.id.custom_chat_imageview);
            holder.mImageViewContainer = (RelativeLayout) itemLayout.findViewById(R.id.row_custom_imageview_container);
            holder.mImgTimestampRelative = (RelativeLayout) itemLayout.findViewById(R.id.img_timestamp_relative);
            holder.mImgTimestamp = (TextView) itemLayout.findViewById(R.id.img_timestamp);
            holder.mImgStatus = (ImageView) itemLayout.findViewById(R.id.img_status);
            holder.mCustomMaskRelative = (RelativeLayout) itemLayout.findViewById(R.id.custom_mask_relative);

            holder.mContactViewContainer = (RelativeLayout) itemLayout.findViewById(R.id.row_custom_contactview_container);
            holder.mContactName = (TextView) itemLayout.findViewById(R.id.custom_contact_name);
            holder.mReceivedTextview = (TextView) itemLayout.findViewById(R.id.custom_contact_received);
            holder.mTapDownloadTextView = (TextView) itemLayout.findViewById(R.id.custom_contact_tap_to_download);
            holder.mContactTimestampRelative = (RelativeLayout) itemLayout.findViewById(R.id.contact_timestamp_relative);
            holder.mContactTimestamp = (TextView) itemLayout.findViewById(R.id.contact_timestamp);
            holder.mContactStatusImg = (ImageView) itemLayout.findViewById(R.id.contact_status);

            holder.mImageViewStatusContainer = (RelativeLayout) itemLayout.findViewById(R.id.custom_progress_relative);
            holder.mMessageStatusImageButton = (ImageButton) itemLayout.findViewById(R.id.custom_action_button);
            holder.mImageStatusTextViewAbove = (TextView) itemLayout.findViewById(R.id.custom_action_text_above);
            holder.mImageStatusTextViewBelow = (TextView) itemLayout.findViewById(R.id.custom_action_text_below);
            holder.mImageProgressBar = (ProgressBar) itemLayout.findViewById(R.id.custom_horizontal_progressbar);

            holder.mSingleMessageContainer = (RelativeLayout) itemLayout.findViewById(R.id.singleMessageContainer_right);
            holder.mConversationHeaderTextView = (TextView) itemLayout.findViewById(R.id.conversationHeader_right);
            holder.mLoadMoreButton = (Button) itemLayout.findViewById(R.id.loadMoreRowsBtn_right);
            holder.mOverlayImgview = (FrameLayout)itemLayout.findViewById(R.id.custom_overlay_imgview);
        }
        itemLayout.setTag(holder);
        return itemLayout;
    }



    /**
     * Only shows the status image; the drawable itself is chosen later in bindView from the
     * message state.
     */
    private void toggleUIMessageRead(ViewHolder holder) {
        holder.mMessageStatusImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Copied into a final local so the long-click listeners below can check this row's
        // position.
        final int pos = cursor.getPosition();
        // A fresh translucent colour placeholder for each bind, shown by Glide while an image
        // loads.
        ColorDrawable placeholderDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.wasabee_last_seen_trans_black));

        // The button is reset to GONE on every other row, because a recycled view may have shown
        // it at position 0 before.
        if(cursor.getPosition() == 0 && mLoadMoreEnabled) {
            holder.mLoadMoreButton.setVisibility(View.VISIBLE);
            holder.mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoadMoreListener.onLoadMoreButtonPressed();
                }
            });
        } else {
            holder.mLoadMoreButton.setVisibility(View.GONE);
        }

        // Stored on the holder so selection code can find the message shown by this exact recycled
        // view.
        Message messageObj = WasabeeQueries.parseMessage(cursor);
        holder.mMessage = messageObj;

        // Marks the message read only if it is incoming and unread, and it is either not media or
        // already received. For example, an incoming image still pending download is not marked
        // read until its state becomes received.
        if (messageObj.incoming && !messageObj.isRead() && (!messageObj.isMedia() || (messageObj.isMedia() && messageObj.isReceived()))) {

            if (!messageObj.isSMS())
            {
                // Non-SMS messages also notify the sender. The read notice travels as a broadcast
                // that some service is expected to handle.
                WasabeeDatabaseOperations.updateWasabeeMessageStatus(mContext, messageObj, Message.MessageState.READ);

                //send a notification to the other party that the message was read
                Message messageReadNotice = createMessageReadNotice(messageObj);
                Intent sendMessageIntent = new Intent("mobile.app.wasabee.service.sendMessage");
                sendMessageIntent.putExtra("mobile.app.wasabee.service.message.outgoing", messageReadNotice);
                mContext.sendBroadcast(sendMessageIntent);
            }
            else
            {
                WasabeeDatabaseOperations.updateWasabeeMessageStatus(mContext, messageObj, Message.MessageState.READ);
            }

        }

        // Cleared first because recycled rows may still show a tick from a previous outgoing
        // message. Later steps show it again where needed.
        holder.mMessageStatusImage.setImageDrawable(null);
        holder.mMessageStatusImage.setVisibility(View.GONE);
        // Plain text and SMS rows hide every contact and image part and show only the text and its
        // details row.
        if (messageObj.isChat() || messageObj.isSMS()) {
            holder.mContactViewContainer.setVisibility(View.GONE);
            holder.mMessageTextView.setText(messageObj.text);

            holder.mImageViewContainer.setVisibility(View.GONE);
            holder.mImageViewStatusContainer.setVisibility(View.GONE);
            holder.mOverlayImgview.setVisibility(View.GONE);
            holder.mImageProgressBar.setVisibility(View.GONE);
            holder.mImgTimestampRelative.setVisibility(View.GONE);
            holder.mTextMessageDetails.setVisibility(View.VISIBLE);
            holder.mMessageTextView.setVisibility(View.VISIBLE);
        } else {
            if (messageObj.isVCard()) {
                //Set visibilities for vcard
                holder.mContactViewContainer.setVisibility(View.VISIBLE);
                holder.mImageViewContainer.setVisibility(View.GONE);
                holder.mImageViewStatusContainer.setVisibility(View.GONE);
                holder.mOverlayImgview.setVisibility(View.GONE);
                holder.mImageProgressBar.setVisibility(View.GONE);
                holder.mImgTimestampRelative.setVisibility(View.GONE);
                holder.mTextMessageDetails.setVisibility(View.GONE);
                holder.mMessageTextView.setVisibility(View.GONE);
                holder.mContactTimestampRelative.setVisibility(View.VISIBLE);
                // Gson throws on malformed JSON, so a message whose text is not a valid contact
                // falls back to the literal label "Contact". A null result would also land here
                // through the contactName access.
                try {
                    Gson gson = new Gson();
                    SharedContact contact = gson.fromJson(messageObj.text, SharedContact.class);
                    holder.mContactName.setText(contact.contactName);
                }
                catch(Exception e) {
                    holder.mContactName.setText("Contact");
                }

                //set "Tap to download" text visibility
                if (!messageObj.incoming) {
                    holder.mReceivedTextview.setVisibility(View.GONE);
                    holder.mTapDownloadTextView.setVisibility(View.GONE);
                } else {
                    holder.mReceivedTextview.setVisibility(View.VISIBLE);
                    holder.mTapDownloadTextView.setVisibility(View.VISIBLE);
                }

                //vcard click listener to add contact, none for a text that isn't a contact
                try {
                    // The listener parses the JSON again while it is being created, so a parse
                    // failure surfaces here and leaves the card with no click action.
                    holder.mContactViewContainer.setOnClickListener(setupVcardOnClickListener(messageObj));
                }
                catch(Exception e) {
                    holder.mContactViewContainer.setOnClickListener(null);
                }


            } else if (messageObj.isMedia()) {
                // Media rows hide the text and contact parts and show the image overlay and the
                // image timestamp. The status container starts hidden and is shown again below
                // only for pending or failed states.
                holder.mContactViewContainer.setVisibility(View.GONE);
                holder.mTextMessageDetails.setVisibility(View.GONE);
                holder.mImageViewStatusContainer.setVisibility(View.GONE);
                holder.mMessageTextView.setText("");
                holder.mOverlayImgview.setVisibility(View.VISIBLE);
                holder.mImgTimestampRelative.setVisibility(View.VISIBLE);

                // Define height and width of image
                float realWidth = WasabeeUtils.convertDpToPixel(200, mContext);

                // Set Background depending on incoming or outgoing message
                if (messageObj.incoming) {
                    holder.mCustomMaskRelative.setBackgroundResource(R.drawable.rounded_layout_incoming_bg);
                } else {
                    holder.mCustomMaskRelative.setBackgroundResource(R.drawable.rounded_layout_ougoing_bg);
                }

                // Sizes the download, cancel or retry overlay as a square of the image width,
                // 200dp converted to pixels, centred in its frame.
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) realWidth, (int) realWidth, Gravity.CENTER);
                holder.mImageViewStatusContainer.setLayoutParams(frameParams);

                // Each view gets its own new listener instance from setupOnClickListener, all
                // closing over this message and holder.
                holder.mImageViewContainer.setOnClickListener(setupOnClickListener(messageObj, holder));

                // The image container handles its own clicks, so this long press checks the row in
                // the ListView to start or extend multi-choice selection.
                holder.mImageViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mListView.setItemChecked(pos, true);
                        return true;
                    }
                });

                holder.mMessageStatusImageButton.setOnClickListener(setupOnClickListener(messageObj, holder));
                holder.mImageViewStatusContainer.setOnClickListener(setupOnClickListener(messageObj, holder));

                // Assumes messageStatus is non-null. States other than pending, sent or failed
                // leave the status container in the hidden state set above.
                if (messageObj.messageStatus.equalsIgnoreCase(Message.MessageState.PENDING.name())) {
                    // An incoming pending file shows a download button without progress. An
                    // outgoing pending one shows cancel and a progress bar while it uploads.
                    if (messageObj.incoming) {
                        holder.mImageViewStatusContainer.setVisibility(View.VISIBLE);
                        holder.mImageProgressBar.setVisibility(View.GONE);
                        holder.mMessageStatusImageButton.setImageResource(R.drawable.btn_image_download);
                        holder.mImageStatusTextViewAbove.setText(R.string.activity_chat_image_status_received);
                        holder.mImageStatusTextViewBelow.setText(R.string.activity_chat_image_status_download);
                    } else {
                        holder.mImageViewStatusContainer.setVisibility(View.VISIBLE);
                        holder.mMessageStatusImageButton.setImageResource(R.drawable.btn_image_cancel);
                        holder.mImageStatusTextViewAbove.setText(R.string.activity_chat_image_status_uploading);
                        holder.mImageProgressBar.setVisibility(View.VISIBLE);
                    }
                } else if (messageObj.messageStatus.equalsIgnoreCase(Message.MessageState.SENT.name())) {
                    holder.mImageViewStatusContainer.setVisibility(View.GONE);
                } else if (messageObj.messageStatus.equalsIgnoreCase(Message.MessageState.FAILED.name())) {
                    // A failed transfer in either direction shows the retry button.
                    holder.mImageViewStatusContainer.setVisibility(View.VISIBLE);
                    holder.mMessageStatusImageButton.setImageResource(R.drawable.btn_image_retry);
                    holder.mImageStatusTextViewAbove.setText(R.string.activity_chat_image_status_retry);
                    holder.mImageProgressBar.setVisibility(View.GONE);
                }


                // The local file is preferred. Otherwise the image comes from previewUrl, but only
                // when url is non-empty; with neither set, no Glide load is started for this bind.
                if (messageObj.localPathUri != null && !messageObj.localPathUri.isEmpty()) {

                    Glide.with(mContext).load(messageObj.localPathUri)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable)
                            .error(R.drawable.img_imageremoved).into(holder.mMessageImageView);
                } else if (messageObj.url != null && !messageObj.url.isEmpty()) {

                    Glide.with(mContext).load(messageObj.previewUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable)
                            .error(R.drawable.img_imageremoved).into(holder.mMessageImageView);
                }
            } else {
                // Location rows reuse the image views and click wiring of media rows, but never
                // show the transfer status container.
                if (messageObj.isLocation()) {
                    holder.mContactViewContainer.setVisibility(View.GONE);
                    holder.mTextMessageDetails.setVisibility(View.GONE);
                    holder.mImageViewContainer.setVisibility(View.GONE);
                    holder.mImageViewStatusContainer.setVisibility(View.GONE);
                    holder.mMessageTextView.setText("");
                    holder.mOverlayImgview.setVisibility(View.VISIBLE);
                    holder.mImgTimestampRelative.setVisibility(View.VISIBLE);

                    // Define height and width of image
                    float realWidth = WasabeeUtils.convertDpToPixel(200, mContext);

                    // Set Background depending on incoming or outgoing message
                    if (messageObj.incoming) {
                        holder.mCustomMaskRelative.setBackgroundResource(R.drawable.rounded_layout_incoming_bg);
                    } else {
                        holder.mCustomMaskRelative.setBackgroundResource(R.drawable.rounded_layout_ougoing_bg);
                    }

                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) realWidth, (int) realWidth, Gravity.CENTER);
                    holder.mImageViewStatusContainer.setLayoutParams(frameParams);

                    holder.mImageViewContainer.setOnClickListener(setupOnClickListener(messageObj, holder));
                    holder.mImageViewContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mListView.setItemChecked(pos, true);
                            return true;
                        }
                    });
                    holder.mImageViewStatusContainer.setOnClickListener(setupOnClickListener(messageObj, holder));

                    // The first two branches mirror the media image source order. The third is
                    // reached only when neither a local file nor a url is present.
                    if (messageObj.localPathUri != null && !messageObj.localPathUri.isEmpty()) {
                        Glide.with(mContext).load(messageObj.localPathUri)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable)
                                .error(R.drawable.img_imageremoved).into(holder.mMessageImageView);
                    } else if (messageObj.url != null && !messageObj.url.isEmpty()) {
                        Glide.with(mContext).load(messageObj.previewUrl)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable)
                                .error(R.drawable.img_imageremoved).into(holder.mMessageImageView);
                    } else if (messageObj.isLocation()) {
                        // Falls back to a 300x300 static map at zoom 16 with a red marker at the
                        // message coordinates. The base comes from JsonRequestManager.host. If the
                        // coordinates cannot be read, nothing is loaded.
                        LatLng latlng = WasabeeUtils.getLatLngFromLocationMessage(messageObj);
                        if (latlng != null) {
                            String localPathUrl = JsonRequestManager.host("http://maps.googleapis.com") + "/maps/api/staticmap?zoom=16&size=300x300&markers=color:red|" + latlng.latitude + "," + latlng.longitude;
                            Glide.with(mContext).load(localPathUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeholderDrawable)
                                    .error(R.drawable.msg_location).into(holder.mMessageImageView);
                        }

                    }
                }
            }

        }

        // Compared by id, so the highlight follows the message, not the list position, after the
        // cursor changes.
        if (mSelectedItemMessageIds.contains(messageObj.id)) {
            holder.mSingleMessageContainer.setBackgroundColor(mContext.getResources().getColor(R.color.multi_choice_selected_item_background));
        } else {
            holder.mSingleMessageContainer.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }

        // A new LayoutParams on every bind, so alignment and BELOW rules from a recycled row never
        // carry over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Incoming bubbles sit on the left with no status image. Outgoing ones sit on the right
        // and show the image only once read, here; the tick logic below may show it for chat as
        // well.
        if (messageObj.incoming) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.mMessageStatusImage.setVisibility(View.GONE);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Message read status
            if (messageObj.isRead()) {
                toggleUIMessageRead(holder);
            }
        }
        // The message timestamp string is converted to milliseconds and then formatted for the
        // chat row.
        String timeDiff = DateTimeUtils.getInstance().getTimeStampChatArray(DateTimeUtils.getMillsFromTimeStamp(messageObj.timestamp));
        // The timestamp goes into the view that matches the layout part shown for the message
        // kind: image overlay, contact card, or the text details row.
        if (messageObj.isSMS() || messageObj.isInvitation()) {
            holder.mTimestampTextView.setText(timeDiff);
        } else if (messageObj.isSmsAnonymous()) {
            holder.mTimestampTextView.setText(timeDiff);
        }
        else if (messageObj.isMedia() || messageObj.isLocation()) {
            holder.mImgTimestamp.setText(timeDiff);
            // Made visible here again because the location branch hid this container earlier in
            // the same bind.
            holder.mImageViewContainer.setVisibility(View.VISIBLE);
        }
        else if(messageObj.isVCard())
        {
            holder.mContactTimestamp.setText(timeDiff);
            holder.mContactTimestamp.setVisibility(View.VISIBLE);
        }
        else {
            holder.mTimestampTextView.setText(timeDiff);
        }

        // SMS ticks: sent gives a blue check and pending a grey one. For any other state the image
        // keeps the null drawable set at the start of the bind.
        if (messageObj.isSMS()) {
            if (messageObj.isSent())
                holder.mMessageStatusImage.setImageResource(R.drawable.msg_check_blue);
            if (messageObj.isPending())
                holder.mMessageStatusImage.setImageResource(R.drawable.msg_check_grey);
        }

        // Outgoing status ticks per kind. Within each block the checks run sent, delivered, read,
        // so if several held, the last match would set the icon.
        if (!messageObj.incoming) {
            if (messageObj.isChat()) {
                holder.mMessageStatusImage.setVisibility(View.VISIBLE);

                // Pending or failed chat messages hide the image timestamp parts. The chat layout
                // does not use those parts otherwise.
                if(messageObj.isPending() || messageObj.isFailed()) {
                    holder.mImgTimestamp.setVisibility(View.GONE);
                    holder.mImgStatus.setVisibility(View.GONE);
                    holder.mImgTimestampRelative.setVisibility(View.GONE);
                }

                if (messageObj.isSent())
                    holder.mMessageStatusImage.setImageResource(R.drawable.msg_check_grey);
                if (messageObj.isDelivered())
                    holder.mMessageStatusImage.setImageResource(R.drawable.msg_doublecheck_grey);
                if (messageObj.isRead())
                    holder.mMessageStatusImage.setImageResource(R.drawable.msg_doublecheck_blue);
            } else {
                // Media and location ticks go on the image overlay in white, or blue once read,
                // and are hidden again while pending or failed, when the retry or cancel overlay
                // is shown instead.
                if (messageObj.isMedia() || messageObj.isLocation()) {
                    holder.mContactViewContainer.setVisibility(View.GONE);
                    holder.mImgStatus.setVisibility(View.VISIBLE);
                    holder.mImgTimestamp.setVisibility(View.VISIBLE);
                    holder.mImgTimestampRelative.setVisibility(View.VISIBLE);
                    if(messageObj.isPending() || messageObj.isFailed()) {
                        holder.mImgTimestamp.setVisibility(View.GONE);
                        holder.mImgStatus.setVisibility(View.GONE);
                        holder.mImgTimestampRelative.setVisibility(View.GONE);
                    }

                    if (messageObj.isSent())
                        holder.mImgStatus.setImageResource(R.drawable.msg_check_white);
                    if (messageObj.isDelivered())
                        holder.mImgStatus.setImageResource(R.drawable.msg_doublecheck_white);
                    if (messageObj.isRead())
                        holder.mImgStatus.setImageResource(R.drawable.msg_doublecheck_blue);
                }
                else if(messageObj.isVCard())
                {
                    holder.mContactStatusImg.setVisibility(View.VISIBLE);
                    holder.mContactTimestampRelative.setVisibility(View.VISIBLE);

                    if(messageObj.isPending() || messageObj.isFailed()) {
                        holder.mContactTimestamp.setVisibility(View.GONE);
                        holder.mContactStatusImg.setVisibility(View.GONE);
                        holder.mContactTimestampRelative.setVisibility(View.GONE);
                    }

                    if (messageObj.isSent())
                        holder.mContactStatusImg.setImageResource(R.drawable.msg_check_white);
                    if (messageObj.isDelivered())
                        holder.mContactStatusImg.setImageResource(R.drawable.msg_doublecheck_white);
                    if (messageObj.isRead())
                        holder.mContactStatusImg.setImageResource(R.drawable.msg_doublecheck_blue);
                }
                else {
                    holder.mMessageStatusImage.setVisibility(View.GONE);
                    holder.mImgStatus.setVisibility(View.GONE);
                }
            }
        }

        String header = "";
        int position = cursor.getPosition();
        String thisDate = DateTimeUtils.getInstance().getTimestampLastSeenChat(messageObj.timestamp);

        // Row 0 always starts a group. Any other row starts one when its formatted day label
        // differs from the previous row's. For example, two messages on the same day give the same
        // label, so the second row hides its header.
        final int nViewType = position == 0 ? VIEW_TYPE_GROUP_START : (isNewGroup(cursor, position) ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT);
        if (nViewType == VIEW_TYPE_GROUP_START){
            // The bubble is placed below the date view, using the left-hand id for both layouts.
            params.addRule(RelativeLayout.BELOW, R.id.dateLinear_left);
            header = thisDate;
            holder.mConversationHeaderTextView.setVisibility(View.VISIBLE);

            // Accents are removed and the label upper-cased, so "é" in a label is shown as "E".
            holder.mConversationHeaderTextView.setText(StringUtils.stripAccents(header).toUpperCase());
        } else {
            holder.mConversationHeaderTextView.setVisibility(View.GONE);
        }

        holder.mMessageBubble.setLayoutParams(params);
        // Set after the params so the bubble's size and position come from this bind's rules.
        holder.mMessageBubble.setBackgroundResource(getBubbleDrawableId(messageObj));
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return super.swapCursor(newCursor);
    }

    /**
     * Holds the child views found once in newView, plus the message last bound to the row. Fields
     * for parts a layout lacks are left null by findViewById.
     */
    private static class ViewHolder {
        LinearLayout mMessageBubble;

        TextView mMessageTextView;
        TextView mTimestampTextView;
        TextView mConversationHeaderTextView;
        ImageView mMessageStatusImage;
        TextView mImgTimestamp;
        ImageView mImgStatus;
        ImageView mMessageImageView;

        Button mLoadMoreButton;

        RelativeLayout mTextContainerRelative;
        RelativeLayout mSingleMessageContainer;
        RelativeLayout mTextMessageDetails;
        RelativeLayout mImageViewContainer;
        RelativeLayout mImageViewStatusContainer;
        RelativeLayout mImgTimestampRelative;
        RelativeLayout mCustomMaskRelative;
        FrameLayout mOverlayImgview;

        ImageView mContactStatusImg;
        TextView mContactName;
        TextView mReceivedTextview;
        TextView mContactTimestamp;
        TextView mTapDownloadTextView;
        RelativeLayout mContactViewContainer;
        RelativeLayout mContactTimestampRelative;

        TextView mImageStatusTextViewAbove;
        TextView mImageStatusTextViewBelow;
        ImageButton mMessageStatusImageButton;
        ProgressBar mImageProgressBar;

        /**
         * Replaced on each bindView; read by getMessageByViewHolderTag when a row is selected or
         * unselected.
         */
        Message mMessage;

    }

    /**
     * Only the type of the copy changes, to READ_NOTICE, so it can be broadcast as an outgoing
     * message that refers to the one read.
     */
    private Message createMessageReadNotice(Message message) {
        Message readNotice = message.copy();
        readNotice.type = Message.Type.READ_NOTICE.name();
        return readNotice;
    }

    /**
     * Incoming rows get chat_others. Outgoing chat, media, contact and location rows get chat_me,
     * anonymous SMS gets its own bubble, and every other outgoing kind gets the SMS bubble.
     */
    private int getBubbleDrawableId(Message message) {
        return message.incoming ? R.drawable.chat_others :
                (message.isChat() || message.isMedia() || message.isVCard() || message.isLocation()) ? R.drawable.chat_me : (message.isSmsAnonymous())?R.drawable.chat_me_sms_anonymous:R.drawable.chat_me_sms;
    }

    /**
     * Reads the previous row's timestamp by moving the cursor back one row, then returns to the
     * given position so the caller's cursor is left on the row being bound. At position 0,
     * moveToPosition(-1) fails and the previous date stays null.
     */
    private boolean isNewGroup(Cursor cursor, int position) {
        String prevDateInCursor = null;
        String thisDateInCursor = cursor.getString(cursor.getColumnIndex("timestamp"));
        if(cursor.moveToPosition(position - 1))
            prevDateInCursor = cursor.getString(cursor.getColumnIndex("timestamp"));
        cursor.moveToPosition(position);
        String thisDate = DateTimeUtils.getInstance().getTimestampLastSeenChat(thisDateInCursor);
        String prevDate = DateTimeUtils.getInstance().getTimestampLastSeenChat(prevDateInCursor);

        // Timestamps are compared after formatting as day labels, so two rows with different times
        // but the same label count as one group.
        return !thisDate.equalsIgnoreCase(prevDate) || prevDate == null;
    }

    private boolean isMobileDataEnabled()
    {
        // Reads the mobile data preference stored through PreferencesManager for this Context.
        return PreferencesManager.getInstance(mContext).isMobileDataEnabled();
    }

    public void setLoadMoreEnabled(boolean enable)
    {
        mLoadMoreEnabled = enable;
    }

    /**
     * Styles only the suffix. For example, "10:30" gives start 5 and s = "10:30  SMS" of length
     * 10, so indices 5 to 10 (two spaces plus "SMS") get the colour, 70% size and bold.
     */
    private SpannableString createSMSlabel(String timestamp, int color) {
        int start = timestamp.length();
        String s = timestamp + "  " + "SMS";
        SpannableString smsSpan = new SpannableString(s);
        smsSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSpan.setSpan(new RelativeSizeSpan(0.7f), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSpan.setSpan(new StyleSpan(Typeface.BOLD), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return smsSpan;
    }

    /**
     * Incoming SMS appends the via-SMS text. Outgoing messages append exactly one suffix: SMS,
     * anonymous SMS, failed, or else the most advanced of read, delivered, sent, with pending as
     * the default.
     */
    private String formatTimeStamp(Message message) {
        String timeDiff = DateTimeUtils.getInstance().getTimeStampChatArray(DateTimeUtils.getMillsFromTimeStamp(message.timestamp));
        String timeStampType = "";
        if (message.incoming) {
            if (message.isSMS())
                timeDiff += mContext.getResources().getString(R.string.message_timestamp_via_sms);
        } else {
            if (message.isSMS())
                timeStampType += mContext.getResources().getString(R.string.message_timestamp_via_sms);
            else if(message.isSmsAnonymous())
                timeStampType += mContext.getResources().getString(R.string.message_timestamp_via_anonymous_sms);
            else if (!message.isFailed()) {
                if (message.isRead())
                    timeStampType = mContext.getResources().getString(R.string.message_timestamp_status_read);
                else if (message.isDelivered())
                    timeStampType = mContext.getResources().getString(R.string.message_timestamp_status_delivered);
                else if (message.isSent())
                    timeStampType = mContext.getResources().getString(R.string.message_timestamp_status_sent);
                else
                    timeStampType = mContext.getResources().getString(R.string.message_timestamp_status_pending);

            } else {
                timeStampType = mContext.getResources().getString(R.string.message_timestamp_status_failed);
            }
            timeDiff += timeStampType;
        }
        return timeDiff;
    }

    /**
     * The listener closes over the message and holder as they were at bind time. A later bind
     * creates new listeners, so a stale one only fires for a view still showing its message.
     */
    private View.OnClickListener setupOnClickListener(final Message message, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Text chat rows react only to long press and selection, never to this click.
                if(message.isChat())
                    return;

                // A failed message is first set back to PENDING in the database before the
                // transfer broadcast is sent.
                if(message.isPending() || message.isFailed()) {
                    if (message.isFailed()) {
                        WasabeeDatabaseOperations.updateWasabeeMessageStatus(mContext, message, Message.MessageState.PENDING);
                    }

                    // This will trigger progressBar for incoming and Retry btn for outgoing
                    if(message.isMedia()) {
                        // The same action and extra key carry both downloads of incoming media and
                        // uploads of outgoing media.
                        Intent intent = new Intent("mobile.app.wasabee.service.sendMedia");
                        intent.putExtra("mobile.app.wasabee.service.message.outgoing", message);
                        mContext.sendBroadcast(intent);

                        // Incoming rows show progress at once instead of waiting for the next
                        // bind.
                        if(message.incoming)
                            holder.mImageProgressBar.setVisibility(View.VISIBLE);
                        else if (message.isPending())
                        {
                            // A tap on an upload in progress cancels it; a failed one is sent again
                            WasabeeApplication.getInstance().cancelPendingRequests(message.localPathUri);
                            // Recorded as FAILED so the next bind shows the retry button for this
                            // upload.
                            WasabeeDatabaseOperations.updateWasabeeMessageStatus(mContext, message, Message.MessageState.FAILED);
                        }
                    }

                }

                // Opening content is only offered once the message is in a settled state:
                // received, read, sent or delivered.
                if(message.isReceived() || message.isRead() ||  message.isSent() || message.isDelivered())
                {
                    if(message.isLocation())
                    {
                        LatLng loc = WasabeeUtils.getLatLngFromLocationMessage(message);
                        if(loc != null) {
                            String label = "";
                            // Builds a geo URI with a labelled query. For example, latitude 1.5
                            // and longitude 2.5 give "geo:1.5,2.5?q=1.5%2C2.5()&z=16", since
                            // Uri.encode escapes the comma but not the parentheses.
                            String uriBegin = "geo:" + loc.latitude + "," + loc.longitude;
                            String query = loc.latitude + "," + loc.longitude + "(" + label + ")";
                            String encodedQuery = Uri.encode(query);
                            String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                            Uri uri = Uri.parse(uriString);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                            mapIntent.setData(uri);
                            // resolveActivity guards startActivity, which would otherwise throw
                            // ActivityNotFoundException when no map app handles geo URIs.
                            if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(mapIntent);
                            } else {
                                Toast.makeText(mContext, "Map couldn't load", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if (message.isMedia()) {
                        // The preview gets the conversation id and the local file of the tapped
                        // image. The Context must be a ChatActivity, since its progress dialog is
                        // started before the preview opens.
                        Intent previewIntent = new Intent(mContext,ViewPagerPreviewActivity.class);
                        previewIntent.putExtra("extraConversationId", message.conversationId);
                        previewIntent.putExtra("extraSelectedImgUri", message.localPathUri);
                        ((ChatActivity)mContext).startProgressDialog();
                        mContext.startActivity(previewIntent);
                    }
                }

            }
        };
    }

    /**
     * The contact is parsed from the message JSON once, when the listener object is created, so
     * parse errors reach the caller of this method instead of the click.
     */
    private View.OnClickListener setupVcardOnClickListener(final Message message) {
        return new View.OnClickListener() {
            Gson gson = new Gson();
            SharedContact contact = gson.fromJson(message.text, SharedContact.class);
            @Override
            public void onClick(View view) {
                // Always passes false, so the insert-or-edit path is taken and the user can add
                // the data to an existing contact or create one.
                insertContactData(contact, false);
            }

            private void insertContactData(SharedContact contact, boolean asNewContact) {
                try {
                    // Converts the shared contact into ContentValues rows that the contacts app
                    // reads from the Insert.DATA extra.
                    ArrayList<ContentValues> data = WasabeeUtils.getSharedContactData(contact);
                    Intent intent = new Intent();
                    if(asNewContact)
                    {
                        intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    }
                    else
                    {
                        // ACTION_INSERT_OR_EDIT with the contact item type opens the system
                        // contact picker; the name and data extras prefill whichever contact is
                        // chosen.
                        intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    }
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.contactName);
                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                    mContext.startActivity(intent);
                }
                catch (Exception e)
                {
                    // Any failure, including no activity handling the intent, is only printed, and
                    // the tap has no visible effect.
                    e.printStackTrace();
                }
            }
        };
    }

}
