/*
 * Binds a cursor of phone call records to list rows; each row is parsed into a PhoneCall by
 * WasabeeQueries.parsePhoneCall and kept in the row's ViewHolder. A date header appears on the
 * first row and on any row whose formatted day differs from the row above, which is found by
 * stepping the cursor back one row and then returning. Selection is kept twice: by list position,
 * for toggling, and by call id, which decides the highlighted background and is exposed through
 * getSelectedItemPhoneCallIds. Every selection change calls notifyDataSetChanged so that bindView
 * repaints the backgrounds.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.util.DateTimeUtils;

public class PhoneCallDetailsAdapter extends CursorAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    private LayoutInflater mInflater;

    private Context mContext;
    private String mPreviousDateInMillis = "";
    private String mPreviousDateInMillisAscending = "";
    private int mPreviousCursorPosition = -1;
    /**
     * Maps position to a selected flag; toggleSelection reads it to decide whether a tap selects
     * or deselects.
     */
    private SparseBooleanArray mSelectedItemsViewHolderIds;
    /**
     * Ids of the selected calls. bindView paints the selected background from this set, not from
     * positions.
     */
    private Set<String> mSelectedItemPhoneCallIds = new HashSet<>();

    public PhoneCallDetailsAdapter(Context context) {
        // Starts with no cursor, so the list shows no rows until a cursor is given to the
        // CursorAdapter.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
    }

    /**
     * Flips the selection state at position. An unset position reads as false, so the first toggle
     * selects it.
     */
    public void toggleSelection(int position, Object viewHolderTag) {
        boolean isViewSelected = mSelectedItemsViewHolderIds.get(position);
        selectView(position, !isViewSelected, viewHolderTag);
    }

    public void removeSelection() {
        // Both selection structures are reset together so they stay in step, and then every row is
        // repainted.
        mSelectedItemsViewHolderIds = new SparseBooleanArray();
        mSelectedItemPhoneCallIds.clear();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value, Object viewHolderTag) {
        // The tag must be this adapter's ViewHolder and already bound by bindView, because the
        // call id comes from its mPhoneCall.
        PhoneCall phoneCall = getPhoneCallByViewHolderTag(viewHolderTag);

        if (value) {
            mSelectedItemsViewHolderIds.put(position, true);
            mSelectedItemPhoneCallIds.add(phoneCall.id);
        } else {
            mSelectedItemsViewHolderIds.delete(position);
            mSelectedItemPhoneCallIds.remove(phoneCall.id);
        }
        notifyDataSetChanged();
    }

    public PhoneCall getPhoneCallByViewHolderTag(Object viewHolderTag) {
        ViewHolder viewHolder = (ViewHolder) viewHolderTag;
        return viewHolder.mPhoneCall;
    }

    public Set<String> getSelectedItemPhoneCallIds() {
        // Returns the live set, so callers see later selection changes and can also alter it.
        return mSelectedItemPhoneCallIds;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View itemLayout = mInflater.inflate(R.layout.row_call_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mRowContainer = (RelativeLayout) itemLayout.findViewById(R.id.row_call_container);
        viewHolder.mCallInfoTextView = (TextView) itemLayout.findViewById(R.id.row_call_type_txt);
        viewHolder.mCallOriginImageView = (ImageView) itemLayout.findViewById(R.id.row_call_type_img);
        viewHolder.mDateHeaderTextView = (TextView) itemLayout.findViewById(R.id.row_call_date_header);
        viewHolder.mCallDurationTextView = (TextView) itemLayout.findViewById(R.id.row_call_duration_txt);
        itemLayout.setTag(viewHolder);
        return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        PhoneCall phoneCall = WasabeeQueries.parsePhoneCall(cursor);
        // A row that fails to parse is left unbound.
        if (phoneCall == null)
            return;

        viewHolder.mPhoneCall = phoneCall;
        int viewType;
        int cursorPosition = cursor.getPosition();
        // Row 0 always gets a header, because the check below needs a previous row and row 0 has
        // none.
        if (cursorPosition == 0) {
            viewType = VIEW_TYPE_HEADER;
        } else {
            boolean isNewGroup = isNewGroup(cursor, cursorPosition);
            if (isNewGroup) {
                viewType = VIEW_TYPE_HEADER;
            } else {
                viewType = VIEW_TYPE_ITEM;
            }
        }

        if (viewType == VIEW_TYPE_HEADER) {
            viewHolder.mDateHeaderTextView.setVisibility(View.VISIBLE);
            // The header text is the same day string that isNewGroup compares, so two neighbouring
            // rows share a header exactly when those strings match, ignoring case.
            viewHolder.mDateHeaderTextView.setText(DateTimeUtils.getTimestampCallDetails(phoneCall.timestamp));
        } else {
            viewHolder.mDateHeaderTextView.setVisibility(View.GONE);
        }

        if (phoneCall.incoming) {
            viewHolder.mCallOriginImageView.setImageResource(R.drawable.ic_incoming_call_list);
        } else {
            viewHolder.mCallOriginImageView.setImageResource(R.drawable.ic_outgoing_call_list);
        }

        String callInfo = phoneCall.incoming ? mContext.getResources().getString(R.string.incoming_call)
                : mContext.getResources().getString(R.string.outgoing_call);

        // For example, an incoming call reads as the incoming-call string, a comma, and then the
        // call time from getTimeStampChatArray.
        callInfo = callInfo + ", " + DateTimeUtils.getInstance().getTimeStampChatArray(DateTimeUtils.getMillsFromTimeStamp(phoneCall.timestamp));
        viewHolder.mCallInfoTextView.setText(callInfo);
        viewHolder.mCallDurationTextView.setText(String.valueOf(formatDurationString(phoneCall.duration)));

        // The highlight is driven by call id, so it follows the call even when its position in the
        // cursor shifts.
        if (mSelectedItemPhoneCallIds.contains(phoneCall.id)) {
            viewHolder.mRowContainer.setBackgroundColor(mContext.getResources().getColor(R.color.multi_choice_selected_item_background));
        } else {
            viewHolder.mRowContainer.setBackgroundColor(mContext.getResources().
                    getColor(android.R.color.transparent));
        }

        if (cursor.isLast()) {
            mPreviousDateInMillis = "";
            mPreviousDateInMillisAscending = "";
        }
    }

    private boolean isNewGroup(Cursor cursor, int postition) {
        PhoneCall phoneCall = WasabeeQueries.parsePhoneCall(cursor);
        String currentCallInCursor = phoneCall.timestamp;


        // Moves to the previous row to parse it and then moves back. bindView and the
        // CursorAdapter expect the cursor to be at postition again when this returns.
        cursor.moveToPosition(postition - 1);

        PhoneCall phoneCallNext = WasabeeQueries.parsePhoneCall(cursor);
        String previousCallInCursor = phoneCallNext.timestamp;

        cursor.moveToPosition(postition);

        String currentItemDate = DateTimeUtils.getTimestampCallDetails(currentCallInCursor);
        String prevItemDate = DateTimeUtils.getTimestampCallDetails(previousCallInCursor);

        // A header is needed when the day strings differ, for example a call on one day that
        // follows a call from the day before.
        boolean isForHeader = !currentItemDate.equalsIgnoreCase(prevItemDate) || prevItemDate == null;

        return isForHeader;
    }

    private String formatDurationString(long duration) {
        String secondsSring;

        // duration is taken as milliseconds and cut to whole seconds: 125400 becomes 125, which
        // gives seconds 5 and minutes 2.
        long durationInMillisRound = (duration - duration % 1000) / 1000;
        long seconds = durationInMillisRound % 60;
        long minutes = (durationInMillisRound - seconds) / 60;

        // Anything under one whole second, such as 800, counts as unanswered.
        if (minutes == 0 && seconds == 0){
            secondsSring = mContext.getResources().getString(R.string.no_answer);
        }else {
            // With one minute or more only the minutes are shown, so 125 seconds prints as 2 in
            // the minutes string and the 5 seconds are dropped.
            if (minutes > 0) {
                secondsSring = String.format(mContext.getResources().getString(R.string.dialpad_minutes), minutes);
            }else {
                // Otherwise only the seconds are shown; for example, 45000 gives 45.
                secondsSring = String.format(mContext.getResources().getString(R.string.detail_adapter_seconds), seconds);
            }
        }

        return secondsSring;
    }

    private class ViewHolder {
        TextView mCallInfoTextView;
        TextView mCallDurationTextView;
        ImageView mCallOriginImageView;
        TextView mDateHeaderTextView;
        PhoneCall mPhoneCall;
        RelativeLayout mRowContainer;
    }
}
