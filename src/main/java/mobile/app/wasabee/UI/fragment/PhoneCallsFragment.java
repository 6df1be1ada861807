package mobile.app.wasabee.UI.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Set;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.StartChatActivity;
import mobile.app.wasabee.UI.base.BaseListFragment;
import mobile.app.wasabee.UI.dialog.BlockContactConfirmationDialog;
import mobile.app.wasabee.UI.dialog.UnblockContactConfirmationDialog;
import mobile.app.wasabee.adapter.PhoneCallHistoryAdapter;
import mobile.app.wasabee.adapter.WasabeeBaseAdapter;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.PreferencesManager;

public class PhoneCallsFragment extends BaseListFragment
        implements AbsListView.OnScrollListener, OnDialogDismissListener {

    private static final int LOADER_ID = 4;

    private static final int DIALOG_FRAGMENT = 5;

    boolean mFloatingButtonVisible = true;
    ImageView mStartConversationFloatingButton;
    private ImageView mOfferwallFloatingBtn;

    private Contact mSelectedContact;
    private ArrayList<Contact> mSelectedContacts = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        PreferencesManager.getInstance(getActivity()).setCallsDrawerItemPressed(true);

        // show the floating button and pass onClick listener to it
        mStartConversationFloatingButton = (ImageView) getView().findViewById(R.id.floating_button);
        mStartConversationFloatingButton.setVisibility(View.VISIBLE);
        mStartConversationFloatingButton.setImageResource(R.drawable.btn_floating_startcall);
        mStartConversationFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startChatIntent = new Intent(getActivity(), StartChatActivity.class);
                startActivity(startChatIntent);
            }
        });

        mEmptyViewImageView.setImageResource(R.drawable.img_emptystate_nocalls);

        mEmptyViewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startChatIntent = new Intent(getActivity(), StartChatActivity.class);
                startActivity(startChatIntent);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(setupMultiChoiceModeListener());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // get the contact and the call aggregation from the selected list item
        Contact contact = mAdapter.getContactByViewHolderTag(v.getTag());
        PhoneCallAggregation phoneCallAggregation = mAdapter.getPhoneCallByViewHolderTag(v.getTag());
        if (phoneCallAggregation == null) {
            phoneCallAggregation = WasabeeQueries.queryPhoneCallAggregationByMsisdn(mActivity, contact.msisdn);
        }

        // notify the listener that a contact was selected
        mOnContactSelectedListener.onContactSelectedToStartOrViewPhoneCall(contact, phoneCallAggregation);
    }


    @Override
    protected WasabeeBaseAdapter initAdapter() {
        return new PhoneCallHistoryAdapter(mActivity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == getLoaderId()) {
            Uri contentUri = WasabeeContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS;

            // prepare filter query for contacts with given name
            String selection = null;
            String[] selectionArgs = null;
            if (mSearchTerm != null) {
                selection = "calledContactName LIKE ? COLLATE NOCASE";
                selectionArgs = new String[]{"%" + mSearchTerm + "%"};
            }

            loader = new CursorLoader(getActivity(),
                    contentUri,
                    WasabeeContentProvider.PHONE_CALL_AGGREGATIONS_PROJECTION,
                    selection,
                    selectionArgs,
                    "orderTimestamp DESC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


        // check whether there are data or it is empty
        if (data == null || data.getCount() == 0) {

            // set to null the data of the adapter in order to show the empty view
            mAdapter.swapCursor(null);

            mEmptyViewImageView.setVisibility(View.VISIBLE);
            mEmptyViewTitleTextView.setVisibility(View.VISIBLE);
            if (mSearchTerm != null) {
                // setup margins for empty view when search view is enabled in order not to hide by soft input mode
                setEmptyLayoutSearchViewMargins(25, 200);
                mEmptyViewMessageTextView.setVisibility(View.INVISIBLE);
                mEmptyViewTitleTextView.setText(getResources().getString(R.string.calls_list_search_view_no_results));
                mEmptyViewImageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nocallsfound));
            } else {
                // setup margins for empty view when search view is not enabled in order to be in the center
                setEmptyLayoutSearchViewMargins(0, 0);
                mEmptyViewMessageTextView.setVisibility(View.VISIBLE);
                mEmptyViewMessageTextView.setText(getResources().getString(R.string.calls_list_empty_view_message));
                mEmptyViewTitleTextView.setText(getResources().getString(R.string.calls_list_empty_view_title));
                mEmptyViewImageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nocalls));
            }

        } else {
            // there are data so hide empty view and show the data
            mEmptyViewImageView.setVisibility(View.INVISIBLE);
            mEmptyViewTitleTextView.setVisibility(View.INVISIBLE);
            mEmptyViewMessageTextView.setVisibility(View.INVISIBLE);
            mAdapter.swapCursor(data);
        }
    }

    /**
     * Setup the top and bottom margin of the empty layout in order to fit the layout's content
     * @param marginFromTop the margin from the top of the layout
     * @param marginFromBottom the margin from the bottom of the layout
     */
    private void setEmptyLayoutSearchViewMargins(int marginFromTop, int marginFromBottom) {
        RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) mEmptyViewLayout.getLayoutParams();
        headParams.setMargins(0,marginFromTop,0,marginFromBottom);
        mEmptyViewLayout.setLayoutParams(headParams);
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    /**
     * Setup the multi-select callback listener. The callback is called upon a long click
     * on one list item and provides methods for selecting multiple items from the list.
     * Upon item selection or de-selection it also enables some menu options or disables them if
     * needed.
     *
     * @return the multi-choice mode listener for the list
     */
    private AbsListView.MultiChoiceModeListener setupMultiChoiceModeListener() {

        return new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Calls when selected item is pressed
                final int checkedCount = getListView().getCheckedItemCount();

                mode.setTitle(String.valueOf(checkedCount));
                mode.setTag(position);

                // get the view by its index from listview
                View view = getViewByPosition(position, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                mSelectedContact = contact;

                if (checked) {
                    mSelectedContacts.add(contact);
                } else if (mSelectedContacts.contains(contact)) {
                    mSelectedContacts.remove(contact);
                }

                mAdapter.toggleSelection(position, view.getTag());

                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Calls on onLongPress
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.activity_start_chat_context_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // block / unblock options depend on the selected contacts
                MenuItem blockItem = menu.findItem(R.id.action_block_contact);
                MenuItem unblockItem = menu.findItem(R.id.action_unblock_contact);

                if (mSelectedContacts.size() > 0) {
                    if(mSelectedContacts.size() > 1) {
                        blockItem.setVisible(false);
                        unblockItem.setVisible(false);

                    } else {
                        if (mSelectedContacts.get(0).isWasabeeUser) {
                            if(WasabeeQueries.isBlockedMsisdn(getActivity(), mSelectedContacts.get(0).msisdn)) {
                                blockItem.setVisible(false);
                                unblockItem.setVisible(true);
                            } else {
                                blockItem.setVisible(true);
                                unblockItem.setVisible(false);
                            }
                        }
                    }

                } else {
                    blockItem.setVisible(false);
                    unblockItem.setVisible(false);
                }

                getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // selected option from context menu
                final int itemPosition = Integer.parseInt(mode.getTag().toString());
                // get view from position
                View view = getViewByPosition(itemPosition, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                // Block and unblock act on the one contact still selected, whichever row was toggled last
                mSelectedContact = mSelectedContacts.size() == 1 ? mSelectedContacts.get(0) : contact;
                boolean result = true;
                switch (item.getItemId()) {
                    // delete selected calls
                    case R.id.action_delete_contact:
                        Set<String> idSet = mAdapter.getSelectedItemsDBIds();
                        String[] messageIds = idSet.toArray(new String[idSet.size()]);
                        WasabeeDatabaseOperations.deletePhoneCallAggregationById(getActivity(), messageIds);
                        mode.finish();
                        break;

                    case R.id.action_block_contact:
                        showDialog("BlockContactConfirmationDialog");
                        break;

                    case R.id.action_unblock_contact:
                        showDialog("UnblockContactConfirmationDialog");
                        break;

                    default:
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Called when action menu is removed
                // remove any saved references to selected items and selected item view positions
                mAdapter.removeSelection();
                mSelectedContacts.clear();
                mSelectedContact = null;
                getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        };
    }

    /**
     * Get the view from ListView by its position
     *
     * @param pos the position of the view to return
     * @param listView the list view from which view will be returned
     * @return {@link View} instance from the ListView
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }


    /**
     * Show dialog identified by the <code>dialogTag</code>.
     *
     * @param dialogTag the dialog tag
     */
    private void showDialog(String dialogTag) {
        DialogFragment dialogFragment = null;

        // open transaction
        FragmentTransaction ft =
                getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev =
                getActivity().getSupportFragmentManager().findFragmentByTag(
                        dialogTag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            // create dialog
            switch (dialogTag) {
                case "BlockContactConfirmationDialog":
                   dialogFragment = new BlockContactConfirmationDialog();
                    Bundle d = new Bundle();
                    d.putString("user", mSelectedContact.name);
                    d.putString("type", "fragment");
                    dialogFragment.setArguments(d);
                    dialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
                    break;

                case "UnblockContactConfirmationDialog":
                    dialogFragment = new UnblockContactConfirmationDialog();
                    Bundle e = new Bundle();
                    e.putString("user", mSelectedContact.name);
                    e.putString("type", "fragment");
                    dialogFragment.setArguments(e);
                    dialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
                    break;

                default:
                    break;
            }
            // display dialog
            if (dialogFragment != null) {
                dialogFragment.show(ft, dialogTag);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (mStartConversationFloatingButton != null) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    // toggle the floating button: move it to the bottom or bring it back
                    if (mFloatingButtonVisible) {
                        mStartConversationFloatingButton.animate().cancel();
                        mStartConversationFloatingButton.animate().translationY(350);
                        mFloatingButtonVisible = false;
                    } else {
                        mStartConversationFloatingButton.animate().cancel();
                        mStartConversationFloatingButton
                                .animate().translationY(0);
                        mFloatingButtonVisible = true;
                    }
                    break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass.equals(BlockContactConfirmationDialog.class)){
            WasabeeDatabaseOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);

        } else if (dialogClass.equals(UnblockContactConfirmationDialog.class)) {
            String[] msisdn = {mSelectedContact.msisdn};
            WasabeeDatabaseOperations.deleteBlockUserFromDB(getActivity(), msisdn);
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        getActivity().onBackPressed();
    }
}
