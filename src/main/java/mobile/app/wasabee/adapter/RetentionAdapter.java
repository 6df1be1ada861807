/*
 * Shows a list of Retention items in a RecyclerView. Each row has a title, a logo, a claim button
 * and up to five reward-day circles. onBindViewHolder sets the button state from the item's
 * availability time and passes each of the first five RetentionDay entries to renderDayView. The
 * button's view id is replaced by the row position, and onClick uses it as the list index before
 * handing the item to the hosting RetentionActivity. The adapter keeps the caller's list object
 * itself, so addItem and removeAll also change the caller's list.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.RetentionActivity;
import mobile.app.wasabee.data.Retention;
import mobile.app.wasabee.data.RetentionDay;
import mobile.app.wasabee.util.DateTimeUtils;

public class RetentionAdapter extends RecyclerView.Adapter<RetentionAdapter.RetentionViewHolder>
        implements View.OnClickListener {

    /**
     * This is the list passed to the constructor, not a copy. getItemCount, binding and onClick
     * all index into it by position.
     */
    private ArrayList<Retention> retentionItemList;
    private Context mContext;

    private String mClickId = "";

    /**
     * Scratch field for the day being drawn in the current loop pass. It is overwritten on every
     * bind and holds no meaning between calls.
     */
    private RetentionDay mRetentionDay;

    private RetentionDay mNextRetentionDay;

    public static class RetentionViewHolder extends RecyclerView.ViewHolder {

        private Button mButton;

        private ImageView mImageView;

        private TextView mTitle;

        private TextView mFirstTextview;

        private TextView mSecondTextview;

        private TextView mThirdTextview;

        private TextView mFourthTextview;

        private TextView mFifthTextview;

        private String mClickId;

        public RetentionViewHolder(View v) {
            super(v);

            mTitle = (TextView) v.findViewById(R.id.retention_app_title);
            mImageView = (ImageView) v.findViewById(R.id.retention_app_image);

            mFirstTextview = (TextView) v.findViewById(R.id.row_retention_text_day_1);
            mSecondTextview = (TextView) v.findViewById(R.id.row_retention_text_day_2);
            mThirdTextview = (TextView) v.findViewById(R.id.row_retention_text_day_3);
            mFourthTextview = (TextView) v.findViewById(R.id.row_retention_text_day_4);
            mFifthTextview = (TextView) v.findViewById(R.id.row_retention_text_day_5);

            mButton = (Button) v.findViewById(R.id.row_retention_button);
        }
    }

    public RetentionAdapter(Context context, ArrayList<Retention> retentions) {
        retentionItemList = retentions;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return retentionItemList.size();
    }

    @Override
    public void onBindViewHolder(RetentionViewHolder retentionViewHolder, int i) {
        Retention mRetentionItem = retentionItemList.get(i);

        retentionViewHolder.mButton.setOnClickListener(this);
        // The button id becomes the adapter position. onClick reads it back as the index into
        // retentionItemList.
        retentionViewHolder.mButton.setId(i);

        retentionViewHolder.mTitle.setText(mRetentionItem.getmTitle());
        retentionViewHolder.mImageView.setImageDrawable(mRetentionItem.getmLogoImage());
        mClickId = mRetentionItem.getmClickId();
        ArrayList<RetentionDay> mDays = mRetentionItem.getmReward();

        // if the app credits are available then enable the button and show the get-credits text
        // if the app credits are not available yet
        // then show the button disabled and with remaining time

        long currentTime = System.currentTimeMillis();
        // mAvailableat is compared with System.currentTimeMillis(), so it is read as epoch
        // milliseconds. Because the test is strictly less-than, a row available at 5000 still
        // shows the countdown when now is 5000 and is enabled once now is 5001.
        if (mRetentionItem.mAvailableat < currentTime) {
            retentionViewHolder.mButton.setBackgroundResource(R.drawable.selector_get_credits_loaylty_rewards);
            retentionViewHolder.mButton.setEnabled(true);
            retentionViewHolder.mButton.setText(mContext.getResources().getString(R.string.activity_retention_button_get_credits));
        } else {
            // The remaining time is formatted by DateTimeUtils and inserted into the next-in-time
            // string by String.format.
            String mTime = DateTimeUtils.getRemainingTime(mContext, mRetentionItem.mAvailableat, false);

            retentionViewHolder.mButton.setEnabled(false);
            retentionViewHolder.mButton.setText(String.format(mContext.getResources().getString(R.string.activity_retention_button_next_in_time), mTime));
            retentionViewHolder.mButton.setTextColor(mContext.getResources().getColor(R.color.wasabee_white));
            retentionViewHolder.mButton.setTextSize(10f);
        }

        // Only indices 0 to 4 have a day circle. Any later days in a longer reward list fall to
        // the default case and are not drawn.
        for (int j = 0; j < mDays.size(); j++) {
            mRetentionDay = mDays.get(j);

            // check if the retention day has a next one
            if (j < mDays.size() - 1) {
                mNextRetentionDay = mDays.get(j + 1);
            } else {
                mNextRetentionDay = null;
            }

            switch (j) {
                case 0:
                    renderDayView(retentionViewHolder.mFirstTextview, mRetentionDay);
                break;

                case 1:
                    renderDayView(retentionViewHolder.mSecondTextview, mRetentionDay);
                break;

                case 2:
                    renderDayView(retentionViewHolder.mThirdTextview, mRetentionDay);
                break;

                case 3:
                    renderDayView(retentionViewHolder.mFourthTextview, mRetentionDay);
                break;

                case 4:
                    renderDayView(retentionViewHolder.mFifthTextview, mRetentionDay);
                break;

                default:
                break;
            }
        }
    }

    /**
     * An unclaimed day shows a circle with its credit text, and a three-character amount such as
     * "150" is shrunk to size 11. A consumed day shows a check mark with no text.
     */
    private void renderDayView (TextView textView, RetentionDay retentionDay) {
        if (!retentionDay.mConsumed) {
            textView.setBackgroundResource(R.drawable.ic_retention_circle);
            textView.setText(retentionDay.mCredits);
            if (retentionDay.mCredits.length() == 3) {
                textView.setTextSize(11.0f);
            }
        } else {
            textView.setBackgroundResource(R.drawable.ic_retention_check);
            textView.setText("");
        }
    }

    @Override
    public RetentionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_retention_app, viewGroup, false);

        return new RetentionViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        // The view id is the position stored during binding. The cast requires the context to be a
        // RetentionActivity, otherwise it throws ClassCastException.
        Retention mRetentionItem = retentionItemList.get(v.getId());
        ((RetentionActivity) mContext).onClickedAdapter(mRetentionItem);
    }

    public void addItem(int position, Retention data) {
        // ArrayList.add throws IndexOutOfBoundsException unless position is between 0 and the
        // current size. notifyDataSetChanged redraws every row.
        retentionItemList.add(position, data);

        notifyDataSetChanged();
    }

    public void removeAll() {
        // Passing the list to its own removeAll empties it completely.
        retentionItemList.removeAll(retentionItemList);
    }
}
