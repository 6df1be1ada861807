/*
 * Fills offer-wall list rows from the AdwallOffer items in the ArrayAdapter's own list, reusing
 * inflated rows through a ViewHolder kept as the row tag. getView sets the title, description, a
 * remaining-count line and a credits label, and shows either the offer's bitmap or a loading
 * spinner. The remaining-count line shows the offer's own figure when it is 500 or less. Above 500
 * it shows a random figure from checkAppCountRemaining, and the holder's counter decides whether a
 * reused row gets new text.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Random;

import mobile.app.wasabee.R;
import mobile.app.wasabee.data.AdwallOffer;

public class OfferwallAppAdapter extends ArrayAdapter<AdwallOffer> {
    /**
     * Kept from the constructor so rows can read string resources while being bound.
     */
    private Context mContext;

    public OfferwallAppAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public AdwallOffer getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A new holder is made on every call but only kept when the row is freshly inflated. A
        // recycled row uses the holder from its tag instead, so counter carries over from the
        // offer last bound to that row.
        ViewHolder viewHolder = new ViewHolder();
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_offerwall_app, parent, false);

            viewHolder.appImage = (ImageView) rowView.findViewById(R.id.offer_app_image);
            viewHolder.appName = (TextView) rowView.findViewById(R.id.offer_app_name);
            viewHolder.appDescription = (TextView) rowView.findViewById(R.id.offer_app_description_text);
            viewHolder.appCountRemains = (TextView) rowView.findViewById(R.id.offer_app_count_remains);
            viewHolder.creditsTxt = (TextView) rowView.findViewById(R.id.offer_app_credits_txt);
            viewHolder.imageLoader = (ProgressBar) rowView.findViewById(R.id.offer_app_image_loader);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        AdwallOffer adwallApp = getItem(position);
        viewHolder.appName.setText(adwallApp.mTitle);
        viewHolder.appDescription.setText(adwallApp.mDescription);
        try {
            // The remaining count arrives as a string. A non-numeric value throws here and ends up
            // in the catch below.
            if (Integer.parseInt(adwallApp.getmAppRemains()) > 500) {
                // Only a holder whose counter is still -1 gets a new random figure; a recycled
                // holder keeps the count text it already shows.
                if (viewHolder.counter == -1)
                    viewHolder.appCountRemains.setText(String.format(
                        mContext.getResources().getString(R.string.activity_offerwall_apps_remains), String.valueOf(checkAppCountRemaining())
                ));
            } else {
                viewHolder.appCountRemains.setText(String.format(
                        mContext.getResources().getString(R.string.activity_offerwall_apps_remains), adwallApp.getmAppRemains()
                ));
            }

            // Set after the text, so the next binding of this recycled row sees a value other than
            // -1.
            viewHolder.counter = Integer.parseInt(adwallApp.getmAppRemains());
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), ex.getMessage());

            // If parsing or formatting fails, the text is built from the fixed value 45 instead.
            viewHolder.appCountRemains.setText(String.format(
                    mContext.getResources().getString(R.string.activity_offerwall_apps_remains), 45
            ));
        }

        // Credits are compared against the literal text "null" in any case, and that value shows
        // as 0. The formatted label is uppercased either way.
        if (!adwallApp.mCredits.equalsIgnoreCase("null")) {
            viewHolder.creditsTxt.setText(String.format(
                 mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn), adwallApp.mCredits
            ).toUpperCase());
        } else {
            viewHolder.creditsTxt.setText(String.format(
                    mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn), "0"
            ).toUpperCase());
        }

        // Without a bitmap the image is cleared and the spinner shown, so a recycled row does not
        // keep the previous offer's picture.
        if (adwallApp.getImage() != null) {
            viewHolder.appImage.setImageBitmap(adwallApp.getImage());
            viewHolder.imageLoader.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.appImage.setImageBitmap(null);
            viewHolder.imageLoader.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    /**
     * Returns 500 plus nextInt(451), a value from 500 to 950 inclusive; for example, nextInt
     * returning 120 gives 620. A new Random is created on every call.
     */
    private int checkAppCountRemaining() {
        int minRemaining = 500;
        int maxRemaining = 451;

        return minRemaining + new Random().nextInt(maxRemaining);
    }

    /**
     * ViewHolder pattern for offer rows
     */
    public static class ViewHolder {
        TextView appName;
        TextView appDescription;
        TextView appCountRemains;
        TextView creditsTxt;
        ImageView appImage;
        ProgressBar imageLoader;
        /**
         * -1 marks a holder that has not yet stored a parsed count.
         */
        int counter = -1;
    }
}
