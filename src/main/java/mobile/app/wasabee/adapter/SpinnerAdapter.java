/*
 * Feeds a spinner from two parallel resources, a TypedArray of images and an array of texts, both
 * read by the same position. The closed spinner shows only the image. The drop-down rows add the
 * text and mark the position given to setSelectedTypePosition with a highlight color and bold
 * type. Both views reuse convertView through a tagged ViewHolder, so a layout is inflated only
 * when no recycled view is offered.
 */
package mobile.app.wasabee.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.app.wasabee.R;

public class SpinnerAdapter extends BaseAdapter {

    private static class ViewHolder {
        ImageView mImageView;

        TextView mMessageTypeTextView;

        TextView mMessageCostTextView;
    }

    private Activity mContext;

    private TypedArray mSpinnerImages;

    private String[] mSpinnerTexts;

    /**
     * This defaults to 0, so the first drop-down row is highlighted until setSelectedTypePosition
     * is called.
     */
    private int mSelectedTypePosition;

    public SpinnerAdapter(Context context, TypedArray images, String[] spinnerTexts) {
        super();

        // The cast means the context must be an Activity. Its layout inflater is used for both
        // kinds of view.
        mContext = (Activity) context;
        mSpinnerImages = images;
        mSpinnerTexts = spinnerTexts;
    }

    @Override
    public int getCount() {
        // The entry count comes from the images, so mSpinnerTexts needs at least that many items
        // or the drop-down throws ArrayIndexOutOfBoundsException.
        return mSpinnerImages.length();
    }

    @Override
    public Object getItem(int i) {
        // No item objects or ids are exposed, so callers work only with positions.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getSpinnerDropdownView(convertView, parent, position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getSpinnerSelectorView(view, viewGroup, i);
    }

    private View getSpinnerSelectorView(View convertView, ViewGroup parent, int position) {
        View v = convertView;
        ViewHolder holder;

        // Only the image view is looked up here, so holders created in this branch have null text
        // views.
        if (convertView == null) {
            v = mContext.getLayoutInflater().inflate(R.layout.spinner_selector, parent, false);

            holder = new ViewHolder();
            holder.mImageView = (ImageView) v.findViewById(R.id.spinnerImage);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.mImageView.setImageDrawable(mSpinnerImages.getDrawable(position));
        holder.mImageView.setPadding(1, 1, 1, 1);

        return v;
    }

    private View getSpinnerDropdownView(View convertView, ViewGroup parent, int position) {

        View v = convertView;
        ViewHolder holder;

        if (v == null) {
            v = mContext.getLayoutInflater().inflate(R.layout.row_spinner, parent, false);
            holder = new ViewHolder();

            holder.mImageView = (ImageView) v.findViewById(R.id.spinnerImage);
            holder.mMessageTypeTextView = (TextView) v.findViewById(R.id.spinneMessageTypeText);
            holder.mMessageCostTextView = (TextView) v.findViewById(R.id.spinnerCostText);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.mImageView.setImageDrawable(mSpinnerImages.getDrawable(position));
        holder.mImageView.setPadding(1, 1, 1, 1);

        // Both branches set the background and the typefaces, so a recycled row never keeps the
        // highlight of its earlier position.
        if (mSelectedTypePosition == position) {
            v.setBackgroundColor(mContext.getResources().getColor(R.color.spinner_item_highlight));
            holder.mMessageCostTextView.setTypeface(null, Typeface.BOLD);
            holder.mMessageTypeTextView.setTypeface(null, Typeface.BOLD);
        } else {
            v.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            holder.mMessageCostTextView.setTypeface(null, Typeface.NORMAL);
            holder.mMessageTypeTextView.setTypeface(null, Typeface.NORMAL);

        }

        // A text containing a line break has its second part styled as a hint. A single-line text
        // is shown as it is.
        if (mSpinnerTexts[position].contains("\n")) {
            holder.mMessageTypeTextView.setText(formatHintString(mSpinnerTexts[position]));
        } else {
            holder.mMessageTypeTextView.setText(mSpinnerTexts[position]);
        }

        return v;
    }

    private SpannableString formatHintString(String text) {

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(132, 132, 132));

        SpannableString commentText = new SpannableString(text);
        // Both spans run from the first newline to the end of the text. For "SMS\n0.10" they cover
        // positions 3 to 8, so the second line appears at 75% size in gray.
        commentText.setSpan(new RelativeSizeSpan(0.75f), text.indexOf("\n"), text.length(), 0);
        commentText.setSpan(fcs, text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return commentText;
    }

    public void setSelectedTypePosition(int position) {
        this.mSelectedTypePosition = position;
    }
}
