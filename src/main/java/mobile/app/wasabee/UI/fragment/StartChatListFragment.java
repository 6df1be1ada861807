/*
 * Shows a searchable list of non-deleted contacts, sorted by display name without regard to case,
 * from the content provider. The list is used to start or view a conversation, or, when the calls
 * drawer preference is set, to start a phone call. onCreateLoader builds the query from the filter
 * flag, the pending-invitation preference and the search term. onLoadFinished then chooses between
 * the loading layout, the empty-state layout and the list. Long-press multi-choice mode records
 * the selected contacts, which decide the contextual menu and feed the block, unblock and delete
 * confirmation dialogs. The block and unblock results come back through OnDialogDismissListener
 * and act on mSelectedContact.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.DialPadActivity;
import mobile.app.wasabee.UI.activity.RegistrationActivityNew;
import mobile.app.wasabee.UI.base.BaseContactsFragment;
import mobile.app.wasabee.UI.dialog.BlockContactConfirmationDialog;
import mobile.app.wasabee.UI.dialog.DeleteContactConfirmatioDialog;
import mobile.app.wasabee.UI.dialog.UnblockContactConfirmationDialog;
import mobile.app.wasabee.UI.dialog.VerificationDialogFragment;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.PreferencesManager;

/**
 * Adds chat and call contact picking, multi-selection actions and dialog result handling on top of
 * BaseContactsFragment.
 */
public class StartChatListFragment extends BaseContactsFragment
        implements OnDialogDismissListener {

    /**
     * Returned by getLoaderId and used for every initLoader and restartLoader call, so
     * onCreateLoader answers only this id.
     */
    private static final int LOADER_ID = 3;
    /**
     * Request code passed with setTargetFragment to the block and unblock dialogs.
     */
    private static final int DIALOG_FRAGMENT = 3;
    /**
     * Filled by the delete action from the adapter's selected msisdns, then consumed and reset to
     * null by deleteSelectedContacts.
     */
    private String[] mContactsSelectedForDeletionMsisdns;
    /**
     * Flipped only by handleFilterMenuItemClick; when true the query adds isWasabeeUser=1 and the
     * empty state can offer the invite button.
     */
    private boolean mFilterWasabeeContacts = false;
    private MenuItem mFilterMenuItem;
    private RelativeLayout mHeaderLayout;
    /**
     * Set true when an unfiltered load returns no rows and false on any non-empty load; while
     * true, the filtered empty state hides the invite button.
     */
    private boolean isEmptyContactBook = false;
    /**
     * Mirrors the rows checked in multi-choice mode; its size decides which block and unblock
     * items show. Cleared in onDestroyActionMode.
     */
    private ArrayList<Contact> mSelectedContacts = new ArrayList<>();
    /**
     * The contact toggled last, or the only selected one at action time; showDialog and
     * onDialogPositiveButtonPressed read its name and msisdn, so it must be non-null there.
     */
    private Contact mSelectedContact;
    private RelativeLayout mLoadingLayout;

    @Override
    protected boolean shouldShowPhoneNumberField() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The header opens registration or the dial pad, and only shows in calls mode after the
        // first sync. Otherwise mHeaderLayout stays null, and onLoadFinished checks for that.
        if (mPreferences.isCallsDrawerItemPressed() && mPreferences.isFirstContactsSyncCompleted()) {
            mHeaderLayout = (RelativeLayout) view.findViewById(R.id.contact_list_header_layout);
            mHeaderLayout.setVisibility(View.VISIBLE);
            mHeaderLayout.setOnClickListener(headerViewListener());
        }

        // The floating button is always hidden in this list.
        View floatingBtn = view.findViewById(R.id.floating_button);
        floatingBtn.setVisibility(View.GONE);
        mLoadingLayout = (RelativeLayout) view.findViewById(R.id.contacts_loading_layout);

        // action menu
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView imageView = (ImageView) mEmptyViewLayout
                .findViewById(R.id.activity_existing_chats_start_chat_image);

        // The loading layout shows until the first contacts sync completes; onLoadFinished checks
        // this again on each load.
        if (!PreferencesManager.getInstance(getActivity()).isFirstContactsSyncCompleted()) {
            mLoadingLayout.setVisibility(View.VISIBLE);

        } else {
            mLoadingLayout.setVisibility(View.GONE);
        }

        // The empty view starts hidden; onLoadFinished decides whether to show it once the row
        // count is known.
        mEmptyViewLayout.setVisibility(View.GONE);

        // While an invitation is pending, the query lists only non-users, so the empty state uses
        // invite artwork and text.
        if (PreferencesManager.getInstance(getActivity()).isContactInvitationPending()) {
            imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.img_emptystate_invite));
            mEmptyViewTitleTextView.setText(R.string.invite_contact_empty_view_title);
            mEmptyViewMessageTextView.setText(R.string.invite_contacts_empty_view_message);

        } else {
            imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.img_emptystate_nowasabeecontacts));
            mEmptyViewTitleTextView.setText(R.string.main_activity_empty_view_title);
            mEmptyViewMessageTextView.setText(R.string.empty_screen_filter_on_invite_message);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In modal mode a long-press starts an action mode, and each check change goes to the
        // listener built below.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        getListView().setMultiChoiceModeListener(setupMultiChoiceModeListener());

    }

    @Override
    public void onResume() {

        // Loading is started here only when mPreviouslySelectedSearchItem is 0. An existing loader
        // is restarted so the query picks up the current filter and search term, and the first
        // visit uses initLoader.
        if (mPreviouslySelectedSearchItem == 0) {
            Loader<Cursor> loader = getLoaderManager().getLoader(getLoaderId());

            if (loader != null) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);

            } else {
                getLoaderManager().initLoader(getLoaderId(), null, this);
            }
        }

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The filter item only exists in chat mode; in calls mode mFilterMenuItem stays null,
        // which the invite button click checks before toggling.
        if (!mPreferences.isCallsDrawerItemPressed()) {
            inflater.inflate(R.menu.fragment_start_chat_menu, menu);

            mFilterMenuItem = menu.findItem(R.id.action_filter_wasabee_contacts);

            // While an invitation is pending the filter is hidden, because the query already lists
            // only non-users.
            if (PreferencesManager.getInstance(getActivity()).isContactInvitationPending() &&
                    mFilterMenuItem != null) {
                mFilterMenuItem.setVisible(false);
            }
        }

    }

    /**
     * The icon is chosen from the state before the flip. For example, with the flag false the "on"
     * icon is set, the flag becomes true and the restarted query adds isWasabeeUser=1.
     */
    private void handleFilterMenuItemClick() {
        if (mFilterWasabeeContacts) {
            mFilterMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_wasabee_off));

        } else {
            mFilterMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_wasabee_on));
        }
        mFilterWasabeeContacts = !mFilterWasabeeContacts;

        getLoaderManager().restartLoader(getLoaderId(), null, StartChatListFragment.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent call's result is discarded, and the default branch calls the parent a second
        // time to get its return value.
        super.onOptionsItemSelected(item);
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_filter_wasabee_contacts:
                // An unregistered user gets the verification dialog instead, and the filter stays
                // as it was.
                if(!mPreferences.isUserRegistered()){
                    // open verification process
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                    VerificationDialogFragment verificationDialog = new VerificationDialogFragment();
                    verificationDialog.show(ft, "VerificationDialogFragment");
                }else {
                    handleFilterMenuItemClick();
                }
                // The filter item counts as handled in both branches.
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * If a fragment with this tag already exists, it is removed, the removal goes on the back
     * stack and no new dialog shows. Otherwise a dialog is built from the tag, and an unknown tag
     * shows nothing.
     */
    private void showDialog(String tag){
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);

        } else {
            DialogFragment dialogFragment = null;
            switch (tag) {
                case "DeleteContactConfirmationDialog":
                    // The delete dialog gets no arguments or target fragment; the msisdns it acts
                    // on are kept in this fragment.
                    dialogFragment = new DeleteContactConfirmatioDialog();

                    break;
                case "BlockContactConfirmationDialog":
                    dialogFragment = new BlockContactConfirmationDialog();
                    Bundle args = new Bundle();
                    // mSelectedContact must be set here. The dialog receives the contact's name
                    // under "user" and "fragment" under "type".
                    args.putString("user", mSelectedContact.name);
                    args.putString("type", "fragment");
                    dialogFragment.setArguments(args);
                    // Setting the target lets the dialog reach this fragment through
                    // getTargetFragment with request code DIALOG_FRAGMENT.
                    dialogFragment.setTargetFragment(StartChatListFragment.this, DIALOG_FRAGMENT);
                    break;
                case "UnblockContactConfirmationDialog":
                    dialogFragment = new UnblockContactConfirmationDialog();
                    Bundle args1 = new Bundle();
                    args1.putString("user", mSelectedContact.name);
                    args1.putString("type", "fragment");
                    dialogFragment.setArguments(args1);
                    dialogFragment.setTargetFragment(StartChatListFragment.this, DIALOG_FRAGMENT);
                    break;
                default:
                    break;
            }
            if (dialogFragment != null) {
                dialogFragment.show(ft, tag);
            }
        }
    }

    private AbsListView.MultiChoiceModeListener setupMultiChoiceModeListener() {
        return new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                final int checkedCount = getListView().getCheckedItemCount();

                mode.setTitle(String.valueOf(checkedCount));
                // The position goes in the mode's tag, which onActionItemClicked parses back, so
                // the tag always holds the row toggled last.
                mode.setTag(position);
                // Off-screen rows get a freshly built view from getViewByPosition; only its tag is
                // used to find the contact.
                View view = getViewByPosition(position, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                mSelectedContact = contact;
                // Checking appends the contact. Unchecking removes it with remove(Object), which
                // matches through Contact.equals.
                if (checked) {
                    mSelectedContacts.add(contact);
                }else {
                    if (mSelectedContacts.contains(contact)){
                        mSelectedContacts.remove(contact);
                    }
                }
                // The adapter keeps its own selection, which the delete action reads as msisdns.
                mAdapter.toggleSelection(position, view.getTag());
                // invalidate runs onPrepareActionMode again, so block and unblock visibility
                // follows every check change.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.activity_start_chat_context_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem btnBlock = menu.findItem(R.id.action_block_contact);
                MenuItem btnUnBlock = menu.findItem(R.id.action_unblock_contact);
                // With exactly one selected user, block or unblock shows depending on the
                // blocked-msisdn query. With none or several, both are hidden. A single non-user
                // leaves their visibility as it was.
                if (mSelectedContacts.size() > 0){
                    if (mSelectedContacts.size() > 1) {
                        btnBlock.setVisible(false);
                        btnUnBlock.setVisible(false);

                    }else {
                        if (mSelectedContacts.get(0).isWasabeeUser){
                            if (WasabeeQueries.isBlockedMsisdn(getActivity(), mSelectedContacts.get(0).msisdn)){
                                btnBlock.setVisible(false);
                                btnUnBlock.setVisible(true);

                            }else {
                                btnBlock.setVisible(true);
                                btnUnBlock.setVisible(false);
                            }
                        }
                    }

                }else {
                    btnBlock.setVisible(false);
                    btnUnBlock.setVisible(false);
                }
                // Auto-scroll is switched off while selecting; onDestroyActionMode sets
                // TRANSCRIPT_MODE_ALWAYS_SCROLL again.
                getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // The tag was set as a boxed position, so toString and parseInt turn it back into
                // the row index.
                int itemPosition = Integer.parseInt(mode.getTag().toString());
                View view = getViewByPosition(itemPosition, getListView());
                Contact contact = mAdapter.getContactByViewHolderTag(view.getTag());
                // Block and unblock act on the one contact still selected, whichever row was toggled last
                mSelectedContact = mSelectedContacts.size() == 1 ? mSelectedContacts.get(0) : contact;
                boolean handled;
                switch (item.getItemId()) {
                    case R.id.action_delete_contact:
                        // Delete takes every adapter-selected msisdn, not just mSelectedContact.
                        // The array is copied before mode.finish, whose onDestroyActionMode clears
                        // the selections.
                        Set<String> idSet = mAdapter.getSelectedItemsContactMsisdns();
                        mContactsSelectedForDeletionMsisdns = idSet.toArray(new String[idSet.size()]);
                        showDialog("DeleteContactConfirmationDialog");
                        mode.finish();
                        handled = true;
                        break;

                    case R.id.action_block_contact:
                        // Block and unblock leave the action mode open, so mSelectedContact is
                        // still set when the dialog reports back.
                        showDialog("BlockContactConfirmationDialog");
                        handled = true;
                        break;

                    case R.id.action_unblock_contact:
                        showDialog("UnblockContactConfirmationDialog");

                        handled = true;
                        break;

                    default:
                        handled = false;
                        break;
                }

                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter selection, the selected-contact list and the single contact
                // together, so the next action mode starts empty.
                mAdapter.removeSelection();
                mSelectedContacts.clear();
                mSelectedContact = null;
                getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        };
    }

    /**
     * A header click opens registration for unregistered users and the dial pad for everyone else.
     */
    private View.OnClickListener headerViewListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PreferencesManager.getInstance(getActivity()).isUserRegistered()) {
                    Intent registrationIntent = new Intent(getActivity(), RegistrationActivityNew.class);
                    startActivity(registrationIntent);

                } else {
                    Intent dialPadIntent = new Intent(getActivity(), DialPadActivity.class);
                    startActivity(dialPadIntent);
                }
            }
        };
    }

    /**
     * Deletes the conversations for the stored msisdns, then marks those contacts deleted, which
     * the isDeleted=0 selection leaves out on the next load. Nothing happens when no delete action
     * stored msisdns, and the reset makes a repeat call do nothing.
     */
    public void deleteSelectedContacts() {
        if (mContactsSelectedForDeletionMsisdns != null) {
            WasabeeDatabaseOperations.deleteConversationsBySenderMsisdn(getActivity(),
                    mContactsSelectedForDeletionMsisdns);
            WasabeeDatabaseOperations.setWasabeeContactsDeleted(getActivity(),
                    mContactsSelectedForDeletionMsisdns);
        }
        mContactsSelectedForDeletionMsisdns = null;
    }

    /**
     * Visible rows are reused, and other rows are built by the adapter without a convertView. For
     * example, with first visible 10 and 5 children the range is 10 to 14: position 12 returns
     * child 2, and position 20 gets a new view.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // In calls mode, an unregistered user goes to registration, and a registered user gets the
        // contact's call aggregation passed to the listener. In chat mode, the adapter's
        // conversation is used, and a query by msisdn fills in when the adapter has none.
        Contact contact = mAdapter.getContactByViewHolderTag(v.getTag());
        if (PreferencesManager.getInstance(mActivity).isCallsDrawerItemPressed()) {

            if (!PreferencesManager.getInstance(mActivity).isUserRegistered()) {
                Intent registrationIntent = new Intent(mActivity, RegistrationActivityNew.class);
                startActivity(registrationIntent);

            } else {
                PhoneCallAggregation phoneCallAggregation = WasabeeQueries
                        .queryPhoneCallAggregationByMsisdn(mActivity, contact.msisdn);
                mOnContactSelectedListener
                        .onContactSelectedToStartOrViewPhoneCall(contact, phoneCallAggregation);
            }

        } else {
            Conversation conversation = mAdapter.getConversationByViewHolderTag(v.getTag());
            if (conversation == null) {
                conversation = WasabeeQueries.queryConversationByMsisdn(mActivity, contact.msisdn);
            }
            mOnContactSelectedListener.onContactSelectedToStartOrViewConversation(contact, conversation);
        }
    }

    /**
     * Only the top and bottom margins of the empty layout change; left and right are forced to 0.
     */
    private void setEmptyLayoutSearchViewMargins(int marginTop, int marginBottom) {
        RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams)
                mEmptyViewLayout.getLayoutParams();
        headParams.setMargins(0, marginTop, 0, marginBottom);
        mEmptyViewLayout.setLayoutParams(headParams);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        if (id == getLoaderId()) {
            Uri baseUri = WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS;
            // The filter flag wins over a pending invitation. For example, with the filter off, an
            // invitation pending and search "an", the selection is "isDeleted=0 AND
            // isWasabeeUser=0 AND displayName LIKE ? COLLATE NOCASE" with argument "%an%".
            String selection = "isDeleted=0";
            String[] selectionArgs = null;

            if (mFilterWasabeeContacts) {
                selection += " AND isWasabeeUser=1";
            } else if (PreferencesManager.getInstance(getActivity()).isContactInvitationPending()) {
                selection += " AND isWasabeeUser=0";
            }

            if (mSearchTerm != null) {
                String searchSelection = "displayName LIKE ? COLLATE NOCASE";
                // The term is bound as an argument wrapped in % on both sides, so it matches
                // anywhere in the name; % or _ typed by the user still act as wildcards.
                selectionArgs = new String[]{"%" + mSearchTerm + "%"};
                if (selection == null) {
                    selection = searchSelection;

                } else {
                    selection += " AND " + searchSelection;
                }
            }

            // Sorting by lower(displayName) keeps names in alphabetical order regardless of case.
            final String sortOrder = "lower(displayName)";
            cursorLoader = new CursorLoader(getActivity(), baseUri,
                    WasabeeContentProvider.WASABEE_CONTACTS_NEW_PROJECTION, selection,
                    selectionArgs, sortOrder);
        }

        // Any id other than LOADER_ID gets null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        ImageView imageView = (ImageView) mEmptyViewLayout
                .findViewById(R.id.activity_existing_chats_start_chat_image);

        TextView txtTitle = (TextView) mEmptyViewLayout
                .findViewById(R.id.main_activity_empty_view_title);

        TextView txtMessage = (TextView) mEmptyViewLayout
                .findViewById(R.id.main_activity_empty_view_message);

        Button inviteEmptyButton = (Button) mEmptyViewLayout
                .findViewById(R.id.main_activity_empty_view_invite_button);

        // With rows present, the empty-state widgets are hidden along with the loading and empty
        // layouts, and the contact book is marked non-empty.
        if (data.getCount() != 0) {

            inviteEmptyButton.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            txtTitle.setVisibility(View.INVISIBLE);
            txtMessage.setVisibility(View.INVISIBLE);


            if (data.getCount() > 0) {
                mLoadingLayout.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.GONE);
                isEmptyContactBook = false;
            } else {
                if (PreferencesManager.getInstance(getActivity()).isFirstContactsSyncCompleted()) {
                    mLoadingLayout.setVisibility(View.GONE);
                    mEmptyViewLayout.setVisibility(View.VISIBLE);

                } else {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mEmptyViewLayout.setVisibility(View.GONE);
                }
            }

        } else {
            // With no rows and no completed first sync, the list is still loading, so only the
            // loading layout shows.
            if (!mPreferences.isFirstContactsSyncCompleted()) {
                mLoadingLayout.setVisibility(View.VISIBLE);
                mEmptyViewLayout.setVisibility(View.INVISIBLE);

            } else {
                mLoadingLayout.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);

                // A filtered empty result offers the invite button only with no search active and
                // a non-empty unfiltered list. The click marks an invitation pending and flips the
                // filter off, so the restarted query lists non-users with isWasabeeUser=0.
                if (mFilterWasabeeContacts) {
                    imageView.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);

                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.img_emptystate_nowasabeecontacts));
                    txtTitle.setText(getResources().getString(R.string.no_wasabee_contacts));
                    txtMessage.setText(getResources()
                            .getString(R.string.empty_screen_filter_on_invite_message));

                    if (mSearchTerm == null && !isEmptyContactBook) {
                        inviteEmptyButton.setVisibility(View.VISIBLE);
                        inviteEmptyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPreferences.setContactInvitationPending(true);

                                if (mFilterMenuItem != null) {
                                    handleFilterMenuItemClick();
                                }
                            }
                        });

                    } else {
                        inviteEmptyButton.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // An unfiltered empty result shows the no-contacts artwork and records an
                    // empty contact book, which hides the invite button on later filtered loads.
                    inviteEmptyButton.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);

                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.img_emptystate_nocontactsfound));
                    txtTitle.setText(getResources().getString(
                            R.string.start_conversation_search_view_no_results));
                    isEmptyContactBook = true;
                }

            }
        }


        // A search hides the header and message and uses 25 and 200 margins. Without a search and
        // with a header, the header and message show again and the title becomes the main empty
        // title, replacing any title set above.
        if (mSearchTerm != null) {
            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.GONE);
            }
            txtMessage.setVisibility(View.INVISIBLE);
            setEmptyLayoutSearchViewMargins(25, 200);

        }else if (mHeaderLayout != null) {
            mHeaderLayout.setVisibility(View.VISIBLE);
            txtMessage.setVisibility(View.VISIBLE);
            setEmptyLayoutSearchViewMargins(0, 0);
            txtTitle.setText(getResources().getString(R.string.main_activity_empty_view_title));
        }
    }

    @Override
    public int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // Block stores mSelectedContact as blocked, and unblock removes its msisdn. Any other
        // dialog class, such as delete, only triggers the back press.
        if (dialogClass.equals(BlockContactConfirmationDialog.class)){
            WasabeeDatabaseOperations.insertBlockedUserToDB(getActivity(), mSelectedContact);
        }else if (dialogClass.equals(UnblockContactConfirmationDialog.class)){
            String [] msisdn = new String[]{mSelectedContact.msisdn};
            WasabeeDatabaseOperations.deleteBlockUserFromDB(getActivity(), msisdn);
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        // Cancelling any dialog only triggers the activity's back press, leaving selections and
        // stored msisdns untouched.
        getActivity().onBackPressed();
    }
}
