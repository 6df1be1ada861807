/*
 * Lists existing conversations from the content provider, optionally filtered by a search term,
 * with an empty state whose image, text and margins depend on whether a search is active. A modal
 * multi-choice mode lets the user delete the checked conversations or block or unblock one contact
 * through a confirmation dialog. The dialog reports back through the OnDialogDismissListener
 * callbacks. Selection state in mSelectedContacts and mSelectedContact is filled as rows are
 * checked, read by showDialog and the dialog callbacks, and cleared when the action mode ends. A
 * floating button opens StartChatActivity and slides out of view or back each time a touch scroll
 * starts.
 */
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
import mobile.app.wasabee.UI.base.BaseContactsFragment;
import mobile.app.wasabee.UI.dialog.BlockContactConfirmationDialog;
import mobile.app.wasabee.UI.dialog.UnblockContactConfirmationDialog;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.PreferencesManager;

public class ExistingChatsListFragment extends BaseContactsFragment implements AbsListView.OnScrollListener, OnDialogDismissListener {

    ImageView mStartConversationFloatingButton;
    ImageView mStartConversationImage;
    /**
     * Used both to init or restart the loader and to recognise the request in onCreateLoader.
     */
    private static final int LOADER_ID = 2;
    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }
    /**
     * Request code given to setTargetFragment for both the block and unblock dialogs.
     */
    private static final int DIALOG_FRAGMENT = 4;
    private ImageView mOfferwallFloatingBtn;
	/**
	 * True while the floating button sits at its resting position; flipped each time
	 * onScrollStateChanged moves it.
	 */
	boolean mFloatingButtonVisible = true;
    private ActionMode mActionMode;
    /**
     * The contact that the block and unblock dialogs and their callbacks act on.
     */
    private Contact mSelectedContact;
    /**
     * Contacts checked in the current action mode, in the order they were checked; emptied when
     * the mode ends.
     */
    private ArrayList<Contact> mSelectedContacts = new ArrayList<Contact>();
    @Override
    protected boolean shouldShowPhoneNumberField() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the calls drawer flag in preferences each time this list's activity is created.
        PreferencesManager.getInstance(getActivity()).setCallsDrawerItemPressed(false);
        mStartConversationFloatingButton = (ImageView) getView().findViewById(R.id.floating_button);
        mStartConversationFloatingButton.setVisibility(View.VISIBLE);
        mStartConversationFloatingButton.setOnClickListener(setupStartConversationOnClickListener());
        mEmptyViewImageView.setImageResource(R.drawable.img_emptystate);
        // Tapping the empty-state image opens a new chat, just like the floating button.
        mEmptyViewImageView.setOnClickListener(setupStartConversationOnClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In CHOICE_MODE_MULTIPLE_MODAL a long press starts the action mode, and each later check
        // change goes to the listener built below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(setupMultiChoiceModeListener());
    }

    @Override
    public void onResume() {
        // Loading only happens when mPreviouslySelectedSearchItem is 0; otherwise the list is left
        // as it is on resume.
        if (mPreviouslySelectedSearchItem == 0) {
            if (getLoaderManager().getLoader(getLoaderId()) != null) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);
            } else {
                getLoaderManager().initLoader(getLoaderId(), null, this);
            }
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The row view's tag identifies both its contact and its conversation; when the adapter
        // has no conversation for the row, one is looked up by the contact's msisdn.
        Contact contact = mAdapter.getContactByViewHolderTag(v.getTag());
        Conversation conversation = mAdapter.getConversationByViewHolderTag(v.getTag());
        if( conversation == null ){
            conversation = WasabeeQueries.queryConversationByMsisdn(mActivity, contact.msisdn);
        }
        mOnContactSelectedListener.onContactSelectedToStartOrViewConversation(contact,conversation);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        if (id == getLoaderId()) {
            Uri uri = WasabeeContentProvider.CONTENT_URI_CONVERSATIONS;
            String selection = null;
            String[] selectionArgs = null;
            if (mSearchTerm != null) {
                // The term is wrapped in % wildcards for a case-insensitive substring match and
                // bound as an argument rather than spliced into the SQL; for example "ann" matches
                // a member name "Joanne".
                selection = "conversationMembersName LIKE ? COLLATE NOCASE";
                selectionArgs = new String[] { "%" + mSearchTerm + "%" };
            }
            loader = new CursorLoader(getActivity(), uri,
                    WasabeeContentProvider.CONVERSATIONS_PROJECTION, selection, selectionArgs,
                    "orderTimestamp DESC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor and an empty cursor both lead to the empty state.
        if (data != null && data.getCount() != 0) {
            mEmptyViewImageView.setVisibility(View.INVISIBLE);
            mEmptyViewTitleTextView.setVisibility(View.INVISIBLE);
            mEmptyViewMessageTextView.setVisibility(View.INVISIBLE);
            mAdapter.swapCursor(data);
        } else {
            mAdapter.swapCursor(null);
            mEmptyViewImageView.setVisibility(View.VISIBLE);
            mEmptyViewTitleTextView.setVisibility(View.VISIBLE);
            // During a search the layout is shifted 25 down with 200 below, the message is hidden
            // and the no-results image and title are shown; otherwise margins return to 0 and the
            // default empty image, title and message come back.
            if (mSearchTerm != null) {
                setEmptyLayoutSearchViewMargins(25, 200);
                mEmptyViewMessageTextView.setVisibility(View.GONE);
                mEmptyViewImageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate_nochatsfound));
                mEmptyViewTitleTextView.setText(getResources().getString(R.string.existing_chats_search_view_no_results));
            } else {
                setEmptyLayoutSearchViewMargins(0, 0);
                mEmptyViewMessageTextView.setVisibility(View.VISIBLE);
                mEmptyViewImageView.setImageDrawable(getResources().getDrawable(R.drawable.img_emptystate));
                mEmptyViewTitleTextView.setText(getResources().getString(R.string.main_activity_empty_view_title));
            }
        }
    }

    /**
     * Only the top and bottom margins change; left and right are always set to 0.
     */
    private void setEmptyLayoutSearchViewMargins(int top, int bottom) {
        RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) mEmptyViewLayout.getLayoutParams();
        headParams.setMargins(0, top, 0, bottom);
        mEmptyViewLayout.setLayoutParams(headParams);
    }

    /**
     * setup listener for multichoice context menu in action bar
     * @return MultiChoiceModeListener
     */
    private AbsListView.MultiChoiceModeListener setupMultiChoiceModeListener() {
        return new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                final int checkedCount = getListView().getCheckedItemCount();
                // The title shows how many rows are checked, and the tag keeps the last toggled
                // position for onActionItemClicked to read.
                mode.setTitle(String.valueOf(checkedCount));
                mode.setTag(position);

                // The toggled row may be off screen, so the view comes from getViewByPosition
                // rather than straight from the list's children.
                View view = getViewByPosition(position, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                mSelectedContact = contact;

                if (checked == true) {
                    mSelectedContacts.add(contact);
                } else {
                    // Unchecking removes the first equal contact only if it is present.
                    if (mSelectedContacts.contains(contact)) {
                        mSelectedContacts.remove(contact);
                    }
                }

                mAdapter.toggleSelection(position, view.getTag());
                // Invalidating makes the framework call onPrepareActionMode again, so the block
                // and unblock items follow the new selection.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.activity_start_chat_context_menu, menu);
                mActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem blockContact = menu.findItem(R.id.action_block_contact);
                MenuItem unblockContact = menu.findItem(R.id.action_unblock_contact);
                // With no contacts or more than one contact checked, both items are hidden. With
                // exactly one Wasabee user, the item shown depends on whether that msisdn is
                // already blocked. With one non-Wasabee contact, the items keep whatever
                // visibility they had.
                if (mSelectedContacts.size() > 0) {
                    if (mSelectedContacts.size() > 1) {
                        blockContact.setVisible(false);
                        unblockContact.setVisible(false);
                    } else {
                        if (mSelectedContacts.get(0).isWasabeeUser) {
                            if (WasabeeQueries.isBlockedMsisdn(getActivity(), mSelectedContacts.get(0).msisdn)) {
                                blockContact.setVisible(false);
                                unblockContact.setVisible(true);
                            } else {
                                blockContact.setVisible(true);
                                unblockContact.setVisible(false);
                            }
                        }
                    }
                } else {
                    blockContact.setVisible(false);
                    unblockContact.setVisible(false);
                }
                // Normal transcript mode stops the list from jumping to the bottom on data changes
                // while rows are being selected; onDestroyActionMode restores ALWAYS_SCROLL.
                getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean ret;
                // The tag was stored as the int position in onItemCheckedStateChanged, so it is
                // read back through its string form.
                int itemPosition = Integer.parseInt(mode.getTag().toString());

                View view = getViewByPosition(itemPosition, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                // Block and unblock act on the one contact still selected, whichever row was toggled last
                mSelectedContact = mSelectedContacts.size() == 1 ? mSelectedContacts.get(0) : contact;
                switch (item.getItemId()) {

                    case R.id.action_delete_contact:
                        // Deletion uses the database ids the adapter tracks as selected, not
                        // mSelectedContacts; finishing the mode then clears all selection state.
                        Set<String> idSet = mAdapter.getSelectedItemsDBIds();
                        String[] messageIds = idSet.toArray(new String[idSet.size()]);

                        // perform selected action
                        WasabeeDatabaseOperations.deleteConversationsByConversationId(getActivity(), messageIds);
                        mode.finish();
                        ret = true;
                        break;

                    case R.id.action_block_contact:
                        // Block and unblock only open a dialog here; the database change happens
                        // in onDialogPositiveButtonPressed.
                        showDialog("BlockContactConfirmationDialog");
                        ret = true;
                        break;

                    case R.id.action_unblock_contact:
                        showDialog("UnblockContactConfirmationDialog");
                        ret = true;
                        break;

                    default:
                        ret = false;
                }

                return ret;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resets every piece of selection state so the next action mode starts empty, and
                // puts the list back into ALWAYS_SCROLL transcript mode.
                mActionMode = null;
                mAdapter.removeSelection();
                mSelectedContacts.clear();
                mSelectedContact = null;
                getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        };
    }

    /**
     * Show confirmation dialog depending on tag name, unless one with that tag already exists
     *
     * @param tag
     */
    private void showDialog(String tag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment dialogFragment = null;

            switch (tag) {
                case "BlockContactConfirmationDialog":
                    dialogFragment = new BlockContactConfirmationDialog();
                    Bundle d = new Bundle();
                    // Both dialogs get the selected contact's name under "user" and "type" set to
                    // "fragment", and this fragment as target so the answer comes back to the
                    // callbacks below.
                    d.putString("user", mSelectedContact.name);
                    d.putString("type", "fragment");
                    dialogFragment.setArguments(d);
                    dialogFragment.setTargetFragment(ExistingChatsListFragment.this, DIALOG_FRAGMENT);
                    break;

                case "UnblockContactConfirmationDialog":
                    dialogFragment = new UnblockContactConfirmationDialog();
                    Bundle e = new Bundle();
                    e.putString("user", mSelectedContact.name);
                    e.putString("type", "fragment");
                    dialogFragment.setArguments(e);
                    dialogFragment.setTargetFragment(ExistingChatsListFragment.this, DIALOG_FRAGMENT);
                    break;
            }
            if (dialogFragment != null) {
                // Showing through the transaction registers the dialog under its tag, which is
                // what findFragmentByTag looks for next time.
                dialogFragment.show(ft, tag);
            }
        }
    }

    /**
     * For a visible row it returns the live child at pos minus the first visible position, and for
     * any other row the adapter builds a fresh, detached view. With rows 10 to 14 on screen (first
     * visible 10, 5 children), pos 12 gives child 2 and pos 20 gives getView(20, null, listView).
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

    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Callback to listen to the state of the scroller.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
        // Only the start of a touch scroll counts; flings and idle states are ignored. Each start
        // toggles the button, sliding it down by 350 pixels or back to 0, and cancels any
        // animation still running.
        if( mStartConversationFloatingButton != null && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if( mFloatingButtonVisible ) {
                mStartConversationFloatingButton.animate().cancel();
                mStartConversationFloatingButton.animate().translationY(350);//hide
                mFloatingButtonVisible = false;
            } else {
                mStartConversationFloatingButton.animate().cancel();
                mStartConversationFloatingButton.animate().translationY(0);//show
                mFloatingButtonVisible = true;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        // The dialog's class tells block from unblock. Either way the action mode is then
        // finished, which clears the selection through onDestroyActionMode.
        if (c.equals(BlockContactConfirmationDialog.class)) {
            WasabeeDatabaseOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);
        } else if (c.equals(UnblockContactConfirmationDialog.class)) {
            // The delete call takes an array of msisdns, so the single number is wrapped in one.
            String[] msisdn = { mSelectedContact.msisdn };
            WasabeeDatabaseOperations.deleteBlockUserFromDB(getActivity(), msisdn);
        }
        mActionMode.finish();

    }

    @Override
    public void onDialogNegativeButtonPressed(Class c) {
        // A negative answer is passed on to the activity as a back press.
        getActivity().onBackPressed();
    }


    /**
     * Builds a new listener on each call; both the floating button and the empty image use one to
     * open StartChatActivity.
     */
    private View.OnClickListener setupStartConversationOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startChatIntent = new Intent (getActivity(), StartChatActivity.class);
                startActivity(startChatIntent);
            }
        };
    }
}
