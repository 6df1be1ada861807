/*
 * Binds a cursor of per-contact call aggregations into call-history rows, using
 * WasabeeBaseAdapter's inflater, context, avatar and search-highlight helpers. For each row,
 * bindView parses the aggregation and looks up the contact, falling back to the aggregation's own
 * number and name if anything fails. It then queries that number's full call history to show the
 * call count and the type and time of the list's last call. Selection is tracked by position,
 * which drives the highlighted background, and by aggregation id, which getSelectedItemsDBIds
 * exposes. Toggling, selecting and clearing all call notifyDataSetChanged so the rows repaint.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.database.Cursor;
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
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.view.AvatarImageView;

public class PhoneCallHistoryAdapter extends WasabeeBaseAdapter {
    /**
     * Never assigned in this class, so bindView always passes false to the highlight helper.
     */
    private boolean mShowContactPhoneNumber = false;
    /**
     * Aggregation ids of the selected rows, returned as the live set by getSelectedItemsDBIds.
     */
    private Set<String> mSelectedItemPhoneCallAggregationIds = new HashSet<>();
    /**
     * Maps position to a selected flag; unlike the id set, this is what bindView uses for the
     * background.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public PhoneCallHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // mInflater and mContext come from the base adapter.
        View itemLayout = mInflater.inflate(R.layout.call_list_item, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mCallListContainer = (RelativeLayout) itemLayout.findViewById(R.id.list_item_layout);
        viewHolder.contactNameTextView = (TextView) itemLayout
                .findViewById(R.id.contactNameTextView);
        viewHolder.contactLastSeenTextView = (TextView) itemLayout
                .findViewById(R.id.user_call_last_seen_text);
        viewHolder.contactBlockedImageView = (ImageView) itemLayout
                .findViewById(R.id.user_call_blocked_contact_image);
        viewHolder.latestMessageTextView = (TextView) itemLayout
                .findViewById(R.id.latestMessageTextView);
        viewHolder.avatarImageView = (AvatarImageView) itemLayout
                .findViewById(R.id.contactAvatarImageView);
        viewHolder.avatarTextView = (TextView) itemLayout
                .findViewById(R.id.contactAvatarTextView);
        viewHolder.avatarImageViewNoName = (AvatarImageView) itemLayout
                .findViewById(R.id.contactAvatarNoNameBackground);
        viewHolder.wasabeeBadge = (ImageView) itemLayout.findViewById(R.id.wasabeeBadgeIcon);
        viewHolder.customDivider = itemLayout.findViewById(R.id.item_divider);
        viewHolder.mNameTextView = (TextView) itemLayout.findViewById(R.id.contactNameTextView);
        viewHolder.wasabeeBadge = (ImageView) itemLayout.findViewById(R.id.wasabeeBadgeIcon);
        viewHolder.mCallType = (ImageView) itemLayout.findViewById(R.id.call_type);
        viewHolder.mCallCounter = (TextView) itemLayout.findViewById(R.id.call_counter);
        viewHolder.mCallTimestamp = (TextView) itemLayout.findViewById(R.id.contact_list_timeStamp);
        // The holder travels as the view tag so that bindView and getPhoneCallByViewHolderTag can
        // reach it.
        itemLayout.setTag(viewHolder);
        return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.mPhoneCallAggregation = WasabeeQueries.parsePhoneCallAggregation(cursor);
        try {
            // Any exception from the lookup, including one caused by a null result, goes to the
            // catch, which builds a Contact from the aggregation instead.
            viewHolder.mContact = WasabeeQueries.queryContact(context, viewHolder.mPhoneCallAggregation.contactMsisdn);
            // A contact without a name shows its number instead.
            if (viewHolder.mContact.name == null){
                viewHolder.mContact.name = viewHolder.mContact.msisdn;
            }
        }catch (Exception ex) {
            Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), ex.getMessage());
            viewHolder.mContact = new Contact();
            viewHolder.mContact.msisdn = viewHolder.mPhoneCallAggregation.contactMsisdn;
            viewHolder.mContact.name = viewHolder.mPhoneCallAggregation.contactName;
        }

        // Runs one history query for every bound row. An empty list returns early and leaves the
        // row's views as they were.
        ArrayList<PhoneCall> phoneCalls = WasabeeQueries.queryPhoneCallHistory(context, viewHolder.mPhoneCallAggregation.contactMsisdn);
        if (phoneCalls.size() == 0)
            return;

        // The last element of the list supplies the time and the call-type icon.
        PhoneCall phoneCall = phoneCalls.get(phoneCalls.size() - 1);

        viewHolder.mNameTextView.setText(viewHolder.mContact.name);
        viewHolder.mCallTimestamp.setText(DateTimeUtils.getInstance().getTimestampChatHistory(DateTimeUtils.getMillsFromTimeStamp(phoneCall.timestamp)));
        // The count is wrapped in parentheses; for example, three calls show as (3).
        viewHolder.mCallCounter.setText("(" + String.valueOf(phoneCalls.size()) + ")");
        if (phoneCall.incoming) {
            viewHolder.mCallType.setImageResource(R.drawable.ic_incoming_call_list);
        } else {
            viewHolder.mCallType.setImageResource(R.drawable.ic_outgoing_call_list);
        }


        // The divider is hidden under the final row only.
        viewHolder.customDivider.setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);

        // The background follows cursor position, so a mark stays with the position rather than
        // the aggregation if the cursor contents change.
        if (mSelectedItemsIds.get(cursor.getPosition())) {
            viewHolder.mCallListContainer.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.multi_choice_selected_item_background));
        } else {
            viewHolder.mCallListContainer.setBackgroundColor(mContext.getResources().
                    getColor(android.R.color.transparent));
        }

        // Both helpers receive the contact resolved above, whether it came from the lookup or from
        // the fallback.
        highlightSearchTextIfExists(viewHolder, viewHolder.mContact, mShowContactPhoneNumber);
        createAvatar(viewHolder, viewHolder.mContact);
    }

    @Override
    public Conversation getConversationByViewHolderTag(Object viewHolderTag) {
        // Call rows carry no conversation, so callers always get null.
        return null;
    }

    @Override
    public PhoneCallAggregation getPhoneCallByViewHolderTag(Object viewHolderTag) {
        ViewHolder viewHolder = (ViewHolder) viewHolderTag;
        return viewHolder.mPhoneCallAggregation;
    }

    @Override
    public void toggleSelection(int position, Object viewHolderTag) {
        // An unset position reads as false, so the first toggle selects it.
        boolean isViewSelected = mSelectedItemsIds.get(position);
        selectView(position, !isViewSelected, viewHolderTag);
    }

    @Override
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        mSelectedItemPhoneCallAggregationIds.clear();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value, Object viewHolderTag) {
        try {

            // The cast of viewHolderTag happens inside the try, so a tag of another type is logged
            // rather than thrown.
            PhoneCallAggregation phoneCallAggregation = getPhoneCallByViewHolderTag(viewHolderTag);

            if (value) {
                mSelectedItemsIds.put(position, true);
                // A null aggregation still marks the position but adds no id.
                if (phoneCallAggregation != null) {
                    mSelectedItemPhoneCallAggregationIds.add(phoneCallAggregation.id);
                }
            } else {
                mSelectedItemsIds.delete(position);
                if (phoneCallAggregation != null) {
                    mSelectedItemPhoneCallAggregationIds.remove(phoneCallAggregation.id);
                }
            }
            notifyDataSetChanged();
        }catch (Exception ex){
            Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public Set<String> getSelectedItemsDBIds() {
        return mSelectedItemPhoneCallAggregationIds;
    }

    @Override
    public Set<String> getSelectedItemsContactMsisdns() {
        // Contact numbers are not tracked for call rows, so this always returns null.
        return null;
    }

    private class ViewHolder extends WasabeeBaseAdapter.ViewHolder {
        TextView mCallCounter;
        ImageView mCallType;
        TextView mNameTextView;
        TextView mCallTimestamp;
        PhoneCallAggregation mPhoneCallAggregation;
        View customDivider;
        RelativeLayout mCallListContainer;
    }

}
