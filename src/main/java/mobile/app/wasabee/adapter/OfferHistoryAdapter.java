/*
 * Fills rows of a transaction history list from a database cursor, parsing each row into a
 * Transaction and showing its timestamp first. Top-up and remittance transactions take a status
 * path: success, failure or pending each pick an icon and a text built with the recipient's raw
 * phone number, and the method returns there. Every other transaction gets the credits icon,
 * swapped for a minus icon for some types, and a text chosen by a chain of type checks and filled
 * with the credit amount. When no check matches, the text is left empty.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.R;
import mobile.app.wasabee.data.Transaction;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.WasabeeUtils;

public class OfferHistoryAdapter extends CursorAdapter {

    /**
     * The status switch matches these strings exactly; any other status leaves the row's icon and
     * text as the recycled view last had them.
     */
    private final String TRANSACTION_SUCCESS = "SUCCESS";
    private final String TRANSACTION_FAILURE = "FAIL";
    private final String TRANSACTION_PENDING = "PENDING";

    private Context mContext;
    private LayoutInflater mInflater;

    public OfferHistoryAdapter(Context context, Cursor cursor) {
        // Flags 0 register neither automatic requery nor a content observer on the cursor.
        super(context, cursor, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    public OfferHistoryAdapter(Context context) {
        // Starts without a cursor, so rows appear only after one is supplied through
        // CursorAdapter's changeCursor or swapCursor.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final ViewHolder viewHolder = new ViewHolder();
        final View view = mInflater.inflate(R.layout.row_offer_history_item, viewGroup, false);
        viewHolder.mOfferTypeImageView = (ImageView) view.findViewById(R.id.offer_type_image);
        // The tint is set once per inflated view and stays on every image set on it later.
        viewHolder.mOfferTypeImageView.setColorFilter(context.getResources().getColor(R.color.wasabee_green));
        viewHolder.mEarnedCreditsText = (TextView) view.findViewById(R.id.offer_earned_credits_text);
        viewHolder.mEarnedCreditsTimestampText = (TextView) view.findViewById(R.id.offer_earned_credits_timestamp_text);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        Transaction transaction = WasabeeDatabaseOperations.parseTransaction(cursor);
        // The timestamp is set before the branching, so it is shown for every transaction type.
        viewHolder.mEarnedCreditsTimestampText.setText(DateTimeUtils.getInstance()
                .getTimestampChatHistory(DateTimeUtils.getMillsFromTimeStamp(transaction.getTimestamp())));

        // if it is a top up transaction then we use different logic
        if (transaction.isTopup() || transaction.isRemittance()){

            final String recipient = WasabeeUtils.getRawPhoneNumber(transaction.getRecipient());

            // A switch on a String compares with equals and throws NullPointerException if the
            // status is null.
            switch (transaction.getTransactionStatus()){

                case TRANSACTION_SUCCESS:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_success);
                    // The format receives the recipient, then the value, then the currency.
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources()
                            .getString(R.string.activity_page_credits_topped_up), recipient, transaction.getValue(), transaction.getCurrency()));
                    break;

                case TRANSACTION_FAILURE:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_failure);
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources()
                            .getString(R.string.activity_page_credits_topped_up_fail), recipient));
                    break;

                case TRANSACTION_PENDING:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_pending);
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources()
                            .getString(R.string.activity_page_credits_topped_up_pending), recipient));
                    break;
            }
            return;
        }

        // Default icon; the call, invitation, SMS and remittance branches replace it with the
        // minus icon.
        viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);

        // -1 means no type check matched.
        int transactionStringId = -1;

        // The checks run in order and the first true one decides, so a transaction that passes two
        // checks gets the earlier string.
        if(transaction.isCall() || transaction.isVoip()){

            transactionStringId = R.string.activity_page_credits_earned_from_call;
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_minus);

        }else if(transaction.isFacebookShare() || transaction.isFacebookReferrer()){

           transactionStringId = R.string.activity_page_credits_earned_from_share;

        }else if(transaction.isInvitation()){

            transactionStringId = R.string.activity_page_credits_earned_from_invitation;
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_minus);

        }else if(transaction.isFacebookLike()){

            transactionStringId = R.string.activity_page_credits_earned_from_invitation;

        }else if(transaction.isFacebookInvitation() || transaction.isFacebookReferrer()){

            transactionStringId = R.string.activity_page_credits_earned_from_invite;

        }else if(transaction.isMigration()){

            transactionStringId = R.string.activity_page_credits_earned_from_migration;

     }else if(transaction.isSms()){

            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_minus);
            transactionStringId = R.string.activity_page_credits_earned_from_sms;

        }else if(transaction.isGooglePlayPurchase()){

            transactionStringId = R.string.activity_page_credits_earned_from_google_play;

        }else if(transaction.isRegistration()){

            transactionStringId = R.string.activity_page_credits_earned_from_registration;

        }else if (transaction.isRefund()){

            transactionStringId = R.string.activity_page_credits_earned_from_refund;

       }else if (transaction.isRemittance()){

           viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_minus);
           transactionStringId = R.string.activity_page_credits_earned_from_remittance;

       }else if (transaction.isTreeReferrer()){

            transactionStringId = R.string.activity_page_credits_earned_from_tree_referral;

        }else if (transaction.isDailyRewards()){

            transactionStringId = R.string.activity_page_credits_earned_from_daily_reward;

        }else if (transaction.isVideo()){

            transactionStringId = R.string.activity_page_credits_earned_from_video;

        }else if (transaction.isLoyaltyRewards()){

            transactionStringId = R.string.activity_page_credits_earned_from_loaylty_reward;

        }else if (transaction.isAdwallTree()){

            transactionStringId = R.string.activity_page_credits_earned_from_adwalltree;

        }else if (transaction.isAdWall()) {

            transactionStringId = R.string.activity_page_credits_earned_from_app;

        }

        // An unmatched type clears the text, so a recycled row does not keep its old label.
        if (transactionStringId != -1) {
            viewHolder.mEarnedCreditsText
                    .setText(String.format(mContext.getResources()
                            .getString(transactionStringId), transaction.getCredits()));
        } else {
            viewHolder.mEarnedCreditsText.setText("");
        }
    }

    /**
     * Static, so holders carry no reference to the adapter.
     */
    private static class ViewHolder {
        ImageView mOfferTypeImageView;
        TextView mEarnedCreditsText, mEarnedCreditsTimestampText;
    }
}
