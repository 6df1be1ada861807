/*
 * Fills each row of a contact or conversation list from a database cursor, in one of two modes
 * fixed at construction. In conversation mode a row parses a conversation, looks up its contact,
 * loads its chat history and unread count, and shows the last message's preview, direction or
 * status icon, type icon, timestamp and unread badge. In contact mode the row is parsed straight
 * into a contact. Rows that run to the end of bindView then get the selection background and the
 * divider, and the base adapter's name highlighting and avatar. Multi-choice state lives in three
 * structures that selectView updates together and removeSelection clears together: row positions,
 * conversation ids and contact msisdns.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.WasabeeTextUtils;
import mobile.app.wasabee.view.AvatarImageView;

public class ContactsAndConversationsAdapter extends WasabeeBaseAdapter {

    /**
     * True selects contact mode, where rows come from a contact cursor and no conversation,
     * history or unread count is queried.
     */
    private boolean mShowContactPhoneNumber;
    /**
     * Ids of the conversations in selected rows; being a Set, the same id is kept only once.
     */
    private Set<String> mSelectedItemChatIds = new HashSet<String>();
    /**
     * Filled with contact.msisdn values in selectView and returned by
     * getSelectedItemsContactMsisdns.
     */
    private Set<String> mSelectedItemContactIds = new HashSet<String>();
    /**
     * Shared by all rows and overwritten on each conversation bind; starts at -1, and if the count
     * query throws, the value left by the previously bound row remains.
     */
    private int mUnreadMessagesCounter = -1;
    /**
     * Stores the currently selected item positions of the adapter
     */
    private SparseBooleanArray mSelectedItemsIds;

    @Override
    public Set<String> getSelectedItemsDBIds() {
        // Returns the field itself, so callers see later selection changes through it.
        return mSelectedItemChatIds;
    }

    @Override
    public Set<String> getSelectedItemsContactMsisdns() {
        return mSelectedItemContactIds;
    }

    public ContactsAndConversationsAdapter(Context context, boolean showContactPhoneNumber) {
        super(context);
        // Keyed by cursor position; only selected positions are stored as true.
        mSelectedItemsIds = new SparseBooleanArray();
        mShowContactPhoneNumber = showContactPhoneNumber;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each child view is looked up once here and cached on the holder, so bindView works only
        // through the tag.
        final View view = mInflater.inflate(R.layout.row_conversations_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        // The root view is the layout whose background marks a selected row.
        viewHolder.contactListItemLayout = (RelativeLayout) view;
        viewHolder.contactNameTextView = (TextView) view.findViewById(R.id.contactNameTextView);
        viewHolder.contactBlockedImageView = (ImageView) view.findViewById(R.id.conversation_blocked_contact_image);
        viewHolder.contactLastSeenTextView = (TextView) view.findViewById(R.id.conversation_last_seen_text);
        viewHolder.latestMessageTextView = (TextView) view.findViewById(R.id.latestMessageTextView);
        viewHolder.avatarImageView = (AvatarImageView) view.findViewById(R.id.contactAvatarImageView);
        viewHolder.avatarTextView = (TextView) view.findViewById(R.id.contactAvatarTextView);
        viewHolder.avatarImageViewNoName = (AvatarImageView) view.findViewById(R.id.contactAvatarNoNameBackground);
        viewHolder.wasabeeBadge = (ImageView) view.findViewById(R.id.wasabeeBadgeIcon);
        viewHolder.customDivider = view.findViewById(R.id.item_divider);
        viewHolder.timeStamp = (TextView) view.findViewById(R.id.contact_list_timeStamp);
        viewHolder.messageStatus = (ImageView) view.findViewById(R.id.messageStatus);
        viewHolder.messageType = (ImageView) view.findViewById(R.id.message_type);
        viewHolder.counterUnread = (TextView) view.findViewById(R.id.counterUnreadMessages);
        // bindView casts this tag back to this adapter's ViewHolder.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final Contact messageContact;

        if (!mShowContactPhoneNumber) {

            // Kept on the holder so getConversationByViewHolderTag can hand it to selectView.
            final Conversation conversation = WasabeeQueries.parseConversation(cursor);
            viewHolder.conversation = conversation;

            try {
                // The contact is found by the string form of the member list; a missing name falls
                // back to the msisdn so the row still has a label.
                messageContact = WasabeeQueries.queryContact(context, conversation.conversationMembers.toString());
                if (messageContact.name == null) {
                    messageContact.name = messageContact.msisdn;
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
                e.printStackTrace();
                return;
            }

            // The whole history is loaded; only its size and last element are used below.
            final ArrayList<Message> messageHistory = WasabeeQueries.queryChatHistory(context, conversation.id);

            try{
                mUnreadMessagesCounter = WasabeeQueries.queryCountUnreadMessages(context, conversation.id);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
                e.printStackTrace();
            }

            // This branch returns before the selection background and divider steps at the end of
            // the method.
            if (messageHistory.size() == 0) {
                // An empty conversation shows its contact alone, nothing of the row's last binding
                viewHolder.latestMessageTextView.setVisibility(View.INVISIBLE);
                viewHolder.timeStamp.setVisibility(View.INVISIBLE);
                viewHolder.messageStatus.setVisibility(View.GONE);
                viewHolder.messageType.setVisibility(View.GONE);
                viewHolder.counterUnread.setVisibility(View.INVISIBLE);
                viewHolder.mContact = messageContact;
                highlightSearchTextIfExists(viewHolder, messageContact, mShowContactPhoneNumber);
                createAvatar(viewHolder, messageContact);
                return;
            }
            // The last element of the history list is taken as the latest message.
            final Message lastMessage = messageHistory.get(messageHistory.size() - 1);

            if (messageHistory.size() == 0) {
                viewHolder.latestMessageTextView.setVisibility(View.VISIBLE);
                viewHolder.latestMessageTextView.setText(lastMessage.text);
                viewHolder.timeStamp.setVisibility(View.VISIBLE);
            } else {

                // set last message created on conversation
                if (lastMessage.isMedia()){
                    viewHolder.latestMessageTextView.setText(mContext
                            .getResources().getString(R.string.chat_adapter_image));
                }  else if (lastMessage.isLocation()){
                    viewHolder.latestMessageTextView.setText(mContext
                            .getResources().getString(R.string.activity_chat_menu_send_location));
                } else {
                    if(lastMessage.text.length() >= 30){
                        viewHolder.latestMessageTextView.setText(lastMessage.text.substring(0,27)+"...");
                    }else {
                        viewHolder.latestMessageTextView.setText(lastMessage.text);
                    }
                }
                viewHolder.latestMessageTextView.setVisibility(View.VISIBLE);
                // The type icon is hidden first and shown again below only for location, contact
                // card or media.
                viewHolder.messageType.setVisibility(View.GONE);

                //incomming message
                if (lastMessage.incoming){
                    // Incoming chat, media, location and contact-card messages get the incoming
                    // icon; any other incoming type gets one of two SMS icons, chosen by isSMS or
                    // isInvitation.
                    if( lastMessage.isChat() || lastMessage.isMedia() || lastMessage.isLocation() || lastMessage.isVCard()){
                        viewHolder.messageStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_incomimg_msg_list));
                        viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    }
                    else{
                        if (lastMessage.isSMS() || lastMessage.isInvitation()) {
                            viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_sms_msg_list));
                        }else{
                            viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_smsanon_msg_list));
                        }
                        viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    }
                    // For these three types the preview text set above is replaced, and the
                    // matching type icon is shown.
                    if (lastMessage.isLocation()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_menu_send_location));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_location));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    } else if (lastMessage.isVCard()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_menu_send_contact));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_contact));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    }else if (lastMessage.isMedia()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_image_notification));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_picture));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    }
                    // Typeface is set in both branches because a recycled row may still carry bold
                    // from an earlier binding.
                    if(lastMessage.isRead() ){
                        viewHolder.latestMessageTextView.setTypeface(null, Typeface.NORMAL);
                    }else {
                        viewHolder.latestMessageTextView.setTypeface(null, Typeface.BOLD);
                    }
                }
                //out going message
                else{
                    // Outgoing chat-class messages show a status check chosen by the first true
                    // test among sent, delivered and read.
                    if (lastMessage.isSMS() || lastMessage.isInvitation()) {
                        viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_sms_msg_list));
                    } else if (lastMessage.isChat() || lastMessage.isMedia() || lastMessage.isLocation() || lastMessage.isVCard()) {
                        if( lastMessage.isSent() ){
                            viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_check_grey));
                            viewHolder.messageStatus.setVisibility(View.VISIBLE);
                        }else if( lastMessage.isDelivered() ){
                            viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_doublecheck_grey));
                            viewHolder.messageStatus.setVisibility(View.VISIBLE);
                        }else if( lastMessage.isRead() ){
                            viewHolder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_doublecheck_blue));
                            viewHolder.messageStatus.setVisibility(View.VISIBLE);
                        }
                    }
                    if (lastMessage.isLocation()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_menu_send_location));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_location));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    }else if (lastMessage.isVCard()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_menu_send_contact));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_contact));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    }else if (lastMessage.isMedia()){
                        viewHolder.latestMessageTextView.setText(mContext
                                .getResources().getString(R.string.activity_chat_image_notification));
                        viewHolder.messageType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.msg_picture));
                        viewHolder.messageType.setVisibility(View.VISIBLE);
                    }

                    // Outgoing previews always use the normal typeface.
                    viewHolder.latestMessageTextView.setTypeface(null, Typeface.NORMAL);
                }

                //Set time stamp
                viewHolder.timeStamp.setText(DateTimeUtils.getInstance().getTimestampChatHistory((DateTimeUtils.getMillsFromTimeStamp(lastMessage.timestamp))));
                viewHolder.timeStamp.setVisibility(View.VISIBLE);


                // The badge caps at nine: 4 shows " 4", 12 shows " 9+", and 0 or -1 hides it.
                if (mUnreadMessagesCounter > 0){
                    viewHolder.counterUnread.setVisibility(View.VISIBLE);
                    viewHolder.counterUnread.setText((mUnreadMessagesCounter > 9) ? " 9+" : " "+String.valueOf(mUnreadMessagesCounter));
                }else{
                    viewHolder.counterUnread.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Contact mode reads the contact straight from the cursor row.
            messageContact =  WasabeeQueries.parseContact(cursor);
        }

        // Kept for getContactByViewHolderTag, which selectView uses for the msisdn.
        viewHolder.mContact = messageContact;

        //set the selected item background
        if (mSelectedItemsIds.get(cursor.getPosition())) {
            // Both colours are set explicitly because a recycled view keeps whatever background it
            // had before.
            viewHolder.contactListItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.multi_choice_selected_item_background));
        } else {
            viewHolder.contactListItemLayout.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }

        // Only the cursor's last row hides its divider.
        viewHolder.customDivider.setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);

        highlightSearchTextIfExists(viewHolder, messageContact, mShowContactPhoneNumber);
        createAvatar(viewHolder, messageContact);
    }


    @Override
    protected void highlightSearchTextIfExists(WasabeeBaseAdapter.ViewHolder viewHolder, Contact messageContact, boolean showContactPhoneNumber){
        // The base highlighting runs first, so the typing label set below replaces whatever
        // preview text is on the row.
        super.highlightSearchTextIfExists(viewHolder, messageContact, showContactPhoneNumber);

        // Typing status applies only in conversation mode, where the row has a message preview to
        // replace.
        if (!showContactPhoneNumber && messageContact.isTyping) {
            viewHolder.latestMessageTextView.setText(WasabeeTextUtils.getTypingSpannableStringGreen(mContext.getResources().getString(R.string.contact_status_typing)));
            ((ViewHolder)viewHolder).messageStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public Conversation getConversationByViewHolderTag(Object tag) {
        // The tag must be a holder made in newView; in contact mode its conversation is never set
        // by bindView.
        final ViewHolder viewHolder = (ViewHolder) tag;
        return viewHolder.conversation;
    }

    @Override
    public PhoneCallAggregation getPhoneCallByViewHolderTag(Object tag) {
        // This adapter has no call rows, so it returns null.
        return null;
    }

    @Override
    public void toggleSelection(int position, Object tag) {
        // Flips the stored state: an absent position counts as false and becomes selected.
        selectView(position, !mSelectedItemsIds.get(position), tag);
    }

    @Override
    public void removeSelection() {
        // A fresh array and emptied sets drop every selection; the notify makes bound rows repaint
        // their backgrounds.
        mSelectedItemsIds = new SparseBooleanArray();
        mSelectedItemChatIds.clear();
        mSelectedItemContactIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Set a item as selected or unselected
     *
     * @param position - the adapter position of the item
     * @param value  - boolean value indication
     *               weather the item is selected or not
     */
    public void selectView(int position, boolean value, Object tag) {
        // Any exception is logged instead of thrown, and in that case notifyDataSetChanged is not
        // reached.
        try {
            final Conversation conversation = getConversationByViewHolderTag(tag);
            final Contact contact = getContactByViewHolderTag(tag);
            if (value) {
                // Unselecting deletes the key rather than storing false, so the array holds only
                // selected positions.
                mSelectedItemsIds.put(position, value);
                // In contact mode there is no conversation, so only the msisdn set changes.
                if (conversation != null) {
                    mSelectedItemChatIds.add(conversation.id);
                }
                mSelectedItemContactIds.add(contact.msisdn);
            } else {
                mSelectedItemsIds.delete(position);
                if (conversation != null) {
                    mSelectedItemChatIds.remove(conversation.id);
                }
                mSelectedItemContactIds.remove(contact.msisdn);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Adds the conversation-row widgets and the bound conversation to the base holder's fields.
     */
    private class ViewHolder extends WasabeeBaseAdapter.ViewHolder{
        RelativeLayout contactListItemLayout;
        Conversation conversation;
        View customDivider;
        ImageView messageStatus;
        TextView timeStamp;
        ImageView messageType;
        TextView counterUnread;
    }
}
