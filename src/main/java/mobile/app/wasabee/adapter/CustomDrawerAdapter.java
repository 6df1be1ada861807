/*
 * Builds the navigation drawer rows from a list of items, using the layout id given at
 * construction, with each row's look fixed by its position: dividers at positions 2 and 4, a top
 * margin at 0, and a label in a fixed colour at 6. The first time position 0 is drawn it is
 * painted with the selected background, guarded by a flag. getView keeps the views last drawn for
 * positions 0 and 1, so that toggleSelectedView can move the highlight between them after a click.
 */
package mobile.app.wasabee.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobile.app.wasabee.R;
import mobile.app.wasabee.view.CustomListItem;

public class CustomDrawerAdapter extends ArrayAdapter<CustomListItem> {

    /**
     * Set after position 0 is first highlighted, so later redraws of that row leave its background
     * to toggleSelectedView.
     */
    boolean isAdapterInitialized = false;
    ImageView imageNewFeature;

    private Context mContext;
    int layoutResID;
    private List<CustomListItem> customListItems = null;

    /**
     * Null until getView has drawn that position; toggleSelectedView needs both rows drawn before
     * it runs case 0 or 1.
     */
    private View mConversationsView;
    private View mCallsView;
    private View mTopupItemView;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<CustomListItem> listItems) {

        super(context, layoutResourceID, listItems);
        mContext = context;
        customListItems = listItems;
        layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view = convertView;

        // The context must be an Activity for this cast; the view is inflated only when none is
        // offered for reuse.
        if (view == null) {
            LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
            view = layoutInflater.inflate(layoutResID, viewGroup, false);
        }

        View divider = view.findViewById(R.id.item_divider);
        // Only positions 2 and 4 show a divider.
        if (position == 2 || position == 4){
            divider.setVisibility(View.VISIBLE);
        }else{
            divider.setVisibility(View.GONE);
            if(!isAdapterInitialized && position == 0 ){
                view.setBackgroundColor(mContext.getResources().getColor(R.color.navigation_drawer_selected_item_background));
                isAdapterInitialized = true;
            }
        }

        CustomListItem customListItem = customListItems.get(position);

        TextView creditsTextView = (TextView)view.findViewById(R.id.creditsTextView);
        TextView itemName = (TextView) view.findViewById(R.id.drawer_itemName);
        ImageView itemIcon = (ImageView) view.findViewById(R.id.drawer_icon);
        View margintopView = view.findViewById(R.id.margin_top_view);

        // At position 0 the credits text view is left as the layout sets it; every other position
        // hides it.
        if (position == 0) {

            margintopView.setVisibility(View.VISIBLE);
            itemName.setText(customListItem.getText());

        } else if (position == 6) {

            margintopView.setVisibility(View.GONE);
            creditsTextView.setVisibility(View.GONE);

            SpannableString spannableString = new SpannableString(customListItem.getText());
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(245, 142, 0));
            // The colour span covers the whole label, from index 0 to its length.
            spannableString.setSpan(fcs, 0, customListItem.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemName.setText(spannableString);

        } else {

            margintopView.setVisibility(View.GONE);
            creditsTextView.setVisibility(View.GONE);
            itemName.setText(customListItem.getText());

        }

        itemIcon.setImageDrawable(customListItem.getImageDrawable());

        // Rows 0 and 1 are remembered for toggleSelectedView.
        if(position == 0){
            mConversationsView = view;
        }
        if(position == 1){
            mCallsView = view;
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Delegates unchanged, so every row keeps the base class's enabled state.
        return super.isEnabled(position);
    }

    /**
     * Method used to toggle the right view
     * @param position - clicked item in list view
     */
    public void toggleSelectedView(int position){
        // Cases 0 and 1 swap the highlight between the two remembered rows; case 3 acts only when
        // mTopupItemView is set; any other position changes nothing.
        switch (position) {
            case 0:
                mConversationsView.setBackgroundColor(mContext.getResources().getColor(R.color.navigation_drawer_selected_item_background));
                mCallsView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                break;
            case 1:
                mCallsView.setBackgroundColor(mContext.getResources().getColor(R.color.navigation_drawer_selected_item_background));
                mConversationsView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                break;
            case 3:
                if(mTopupItemView != null){
                    imageNewFeature.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
