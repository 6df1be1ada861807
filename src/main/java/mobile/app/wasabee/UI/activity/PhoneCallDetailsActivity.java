/*
 * Shows the individual calls grouped under one PhoneCallAggregation passed in the intent, with the
 * contact's name, number and avatar in a custom action bar view. The intent extra is required, and
 * without it the activity finishes at once. The contact is looked up by its msisdn, or a Contact
 * is built from the number when no contact row exists. A CursorLoader queries the phone calls
 * filtered by the aggregation id, newest first, and feeds PhoneCallDetailsAdapter. The menu opens
 * a chat or asks for confirmation before calling, and a multi-choice action mode deletes selected
 * calls, also removing the aggregation once the contact has no calls left.
 */
package mobile.app.wasabee.UI.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Set;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.adapter.PhoneCallDetailsAdapter;
import mobile.app.wasabee.data.CallRateInfo;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.listener.OnContactsInteractionListener;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.AvatarIconUtils;
import mobile.app.wasabee.util.WasabeeUtils;
import mobile.app.wasabee.view.AvatarImageView;

/**
 * Receives cursor loads for the call list and the button callbacks from the confirmation dialog
 * shown before a call.
 */
public class PhoneCallDetailsActivity extends WasabeeBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogDismissListener {

    /**
     * Callers must put a Parcelable PhoneCallAggregation under this key.
     */
    public static final String PHONE_CALL_AGGREGATION_EXTRA = "phoneCallAggregationExtra";
    /**
     * Identifies this activity's single loader within its LoaderManager.
     */
    private static final int LOADER_ID = 5;
    private PhoneCallAggregation mPhoneCallAggregation;
    private PhoneCallDetailsAdapter mPhoneCallDetailsAdapter;
    private OnContactsInteractionListener mCallContactListener;
    protected DisplayImageOptions options;
    private AvatarImageView mAvatarImageView;
    private Contact mContact;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);

        if (getIntent().hasExtra(PHONE_CALL_AGGREGATION_EXTRA)) {
            mPhoneCallAggregation = getIntent().getParcelableExtra(PHONE_CALL_AGGREGATION_EXTRA);
        } else {
            // Returning right after finish() keeps the code below from running with a null
            // aggregation.
            finish();
            return;
        }

        mContact = WasabeeQueries.queryContact(this, mPhoneCallAggregation.contactMsisdn);
        // Without a stored contact, the name is set to the number and the photo URI is empty, so
        // the action bar takes the initials path. An all-digit number such as "49123" is then
        // treated as having no name.
        if (mContact == null) {
            mContact = new Contact();
            mContact.msisdn = mPhoneCallAggregation.contactMsisdn;
            mContact.name = mPhoneCallAggregation.contactMsisdn;
            mContact.photoUri = "";
        }
        // Shows the placeholder picture while a photo loads and keeps loaded photos in memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_contact_picture_holo_light)
                .cacheInMemory(true)
                .build();

        mListView = (ListView) findViewById(R.id.activity_call_details_listView);
        setUpActionBar();
        setupAvatarInActionBar();
        mPhoneCallDetailsAdapter = new PhoneCallDetailsAdapter(this);
        mListView.setDivider(null);
        mListView.setAdapter(mPhoneCallDetailsAdapter);
        // Modal multiple choice means a long press starts the action mode handled by the listener
        // below.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(setupMultiChoiceModeListener());

        // An existing loader with this id is restarted so it queries again with the current
        // aggregation id; initLoader would hand back the loader's existing data.
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    private void setupAvatarInActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        final View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_custom_view, null);
        final AvatarImageView avatarImageViewNoName = (AvatarImageView) mCustomView.findViewById(R.id.contactAvatarNoNameBackground);
        final TextView avatarTextView = (TextView) mCustomView.findViewById(R.id.contactAvatarTextView);
        final TextView titleTextView = (TextView) mCustomView.findViewById(R.id.title);
        final TextView subTitleTextView = (TextView) mCustomView.findViewById(R.id.subtitle);
        mAvatarImageView = (AvatarImageView) mCustomView.findViewById(R.id.contactAvatarImageView);
        titleTextView.setText(mPhoneCallAggregation.contactName);
        // A name made only of digits counts as no name. "Anna" keeps the aggregation name as title
        // with the formatted number below it, while "49123" puts the formatted number in the title
        // and a fixed subtitle string below.
        if (mContact != null && !mContact.name.matches("[0-9]+")) {
            subTitleTextView.setText(WasabeeUtils.getInternationalFormattedNumber(mContact.msisdn));
        } else {
            titleTextView.setText(WasabeeUtils.getInternationalFormattedNumber(mPhoneCallAggregation.contactName));
            subTitleTextView.setText(getResources().getString(R.string.subtitle_call_history));
        }

        if (mContact.photoUri != null && !mContact.photoUri.isEmpty()) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            String pictureUri = mContact.photoUri.substring(0, mContact.photoUri.lastIndexOf("/photo"));
            ImageLoader.getInstance().displayImage(pictureUri, mAvatarImageView, options, new SimpleImageLoadingListener()
            );
        } else {

            String avatarText = "";
            if (mContact.name != null && !mContact.name.isEmpty()) {
                avatarText = AvatarIconUtils.getContactInitials(mContact.name);
            }

            // When initials exist they are drawn on the tinted circle; otherwise the placeholder
            // picture view is shown instead.
            if (!avatarText.isEmpty()) {
                avatarTextView.setText(avatarText);
                avatarImageViewNoName.setVisibility(View.INVISIBLE);
            } else {
                avatarTextView.setText("");
                Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_holo_light);
                avatarImageViewNoName.setImageBitmap(bitmap); //Set the avatar holder placeholder
                avatarImageViewNoName.setVisibility(View.VISIBLE);
            }
            Drawable avatarBackground = getResources().getDrawable(R.drawable.circle_avatar_default_action_bar);
            // MULTIPLY tints the circle background with the colour AvatarIconUtils gives for the
            // contact id.
            avatarBackground.setColorFilter(AvatarIconUtils.getColorForId(mContact.id), PorterDuff.Mode.MULTIPLY);
            avatarTextView.setBackground(avatarBackground);
            avatarTextView.setVisibility(View.VISIBLE);
            // In this branch only the initials or placeholder avatar should show, so the photo
            // view is hidden.
            mAvatarImageView.setVisibility(View.INVISIBLE);
        }

        //Add custom view
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_call_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_start_chat:
                // The conversation found for this number, if any, is passed with the contact to
                // startConversation.
                Conversation conversation = WasabeeQueries.queryConversationByMsisdn(this, mContact.msisdn);
                startConversation(mContact, conversation);
                break;
            case R.id.action_call:
                showDialogBeforeCall(mContact);
                break;
        }
        // Returns the super result even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The "?" in the selection is bound to the aggregation id, and "orderTimestamp DESC" puts the
     * newest call first.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "phoneCallAggregationId=?";
        String[] projection = WasabeeContentProvider.PHONE_CALLS_PROJECTION;

        String[] selectionArgs = new String[1];
        selectionArgs[0] = mPhoneCallAggregation.id;

        return new CursorLoader(this,
                WasabeeContentProvider.CONTENT_URI_PHONE_CALLS,
                projection,
                selection,
                selectionArgs,
                "orderTimestamp DESC");
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the adapter keeps showing its previous cursor.
        if (data != null) {
            mPhoneCallDetailsAdapter.swapCursor(data);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader is reset.
        mPhoneCallDetailsAdapter.swapCursor(null);
    }

    private void showDialogBeforeCall(Contact contact) {
        final Contact toContact = contact;
        // Kept in mContact because the positive dialog callback later calls startCall(mContact).
        mContact = toContact;
        CallRateInfo clr = WasabeeQueries.getCallRateInfo(this, contact.msisdn);
        android.os.Bundle b = new android.os.Bundle();
        // The dialog receives the rate info for this number under the "callratioinfo" argument
        // key.
        b.putParcelable("callratioinfo", clr);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CallContactDialogFragment callDialogFragment = new CallContactDialogFragment();
        callDialogFragment.setArguments(b);
        callDialogFragment.show(ft, "CallContactDialogFragment");
    }

    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        FragmentManager fm = getSupportFragmentManager();
        // The call starts only if a fragment with the tag used in showDialogBeforeCall is still
        // registered; the two tags must match.
        Fragment callContactDialogFragment = fm.findFragmentByTag("CallContactDialogFragment");
        if (callContactDialogFragment != null) {
            startCall(mContact);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class c) {
    }

    private AbsListView.MultiChoiceModeListener setupMultiChoiceModeListener() {
        return new AbsListView.MultiChoiceModeListener() {

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                final int checkedCount = mListView.getCheckedItemCount();
                // The action mode title shows how many rows are checked, for example "3".
                mode.setTitle(String.valueOf(checkedCount));
                // The row's tag is what toggleSelection records; for a row outside the visible
                // range, getViewByPosition builds a fresh view to read the tag from.
                View view = getViewByPosition(position, mListView);
                mPhoneCallDetailsAdapter.toggleSelection(position, view.getTag());
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.activity_call_details_menu, menu);
                // While selecting, normal transcript mode keeps the list from jumping to the
                // bottom; onDestroyActionMode restores ALWAYS_SCROLL.
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the action mode menu did not change.
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                final Set<String> idSet = mPhoneCallDetailsAdapter.getSelectedItemPhoneCallIds();
                // The selected ids are copied into an array because the delete call takes a
                // String[].
                final String[] messageIds = idSet.toArray(new String[idSet.size()]);
                switch (item.getItemId()) {
                    case R.id.action_delete_contact:
                        WasabeeDatabaseOperations.deletePhoneCallValuesFromDB(PhoneCallDetailsActivity.this, messageIds);
                        // If no call history is left for this number after the delete, the
                        // aggregation row is removed too and the activity closes; mode.finish()
                        // still runs in both cases.
                        if (WasabeeQueries.queryPhoneCallHistory(PhoneCallDetailsActivity.this, mContact.msisdn).size() == 0) {
                            WasabeeDatabaseOperations.deletePhoneCallAggregationById(PhoneCallDetailsActivity.this, new String[]{mPhoneCallAggregation.id});
                            finish();
                        }
                        mode.finish();
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }

            public void onDestroyActionMode(ActionMode actionMode) {
                // Clearing the selection here keeps checks from carrying over into the next action
                // mode.
                mPhoneCallDetailsAdapter.removeSelection();
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                // Rebuilds the regular options menu after the action mode menu goes away.
                PhoneCallDetailsActivity.this.invalidateOptionsMenu();
            }
        };
    }

    /**
     * Visible positions run from the first visible position to that plus childCount minus 1. With
     * first 10 and 5 children the range is 10 to 14: position 12 returns child 2, while position
     * 20 gets a new view from the adapter with no convertView.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        final View childAt;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            childAt = listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            childAt = listView.getChildAt(childIndex);
        }
        return childAt;
    }
}
