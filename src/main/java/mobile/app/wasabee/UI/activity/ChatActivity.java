package mobile.app.wasabee.UI.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.UUID;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.UI.dialog.BlockContactConfirmationDialog;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.UI.dialog.ClearChatDialog;
import mobile.app.wasabee.UI.dialog.MessageTypeSelectDialogFragment;
import mobile.app.wasabee.UI.dialog.NotEnoughCallCreditsDialogFragment;
import mobile.app.wasabee.UI.dialog.NotEnoughSMSCreditsDialogFragment;
import mobile.app.wasabee.UI.dialog.UnblockContactConfirmationDialog;
import mobile.app.wasabee.adapter.ChatAdapterNew;
import mobile.app.wasabee.adapter.SpinnerAdapter;
import mobile.app.wasabee.data.CallRateInfo;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.listener.OnLoadMoreListener;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeTextUtils;

/**
 * The chat with one contact: the conversation's messages, the input row with the message type
 * (chat, SMS, anonymous SMS), and the contact's last seen or typing in the toolbar.
 */
public class ChatActivity extends WasabeeBaseActivity implements OnLoadMoreListener, OnDialogDismissListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final int MESSAGES_LOADER_ID = 5;
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_LOCATION = 2;
    /** Messages shown at first, and added by each "load more". */
    private static final int PAGE_SIZE = 20;
    /** The message types of the spinner, in the order of R.array.message_type_texts. */
    private static final Message.Type[] MESSAGE_TYPES = {Message.Type.CHAT, Message.Type.SMS, Message.Type.SMS_ANONYMOUS};

    private Contact mContact;
    private Conversation mConversation;
    private ChatAdapterNew mChatAdapter;
    private EditText mMessageEditText;
    private Spinner mMessageTypeSpinner;
    private ProgressDialog mProgressDialog;
    private PreferencesManager mPreferences;
    private int mShownMessages = PAGE_SIZE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mPreferences = PreferencesManager.getInstance(this);
        mContact = getIntent().getParcelableExtra("contactMsisdn");
        mConversation = getIntent().getParcelableExtra("conversationId");
        if (mConversation == null) {
            mConversation = WasabeeQueries.queryConversationByMsisdn(this, mContact.msisdn);
        }
        setUpActionBar();
        getSupportActionBar().setTitle(mContact.name);

        mMessageEditText = (EditText) findViewById(R.id.chat_message_edittext);
        mMessageEditText.addTextChangedListener(mTypingWatcher);
        mMessageTypeSpinner = (Spinner) findViewById(R.id.chat_message_type_spinner);
        mMessageTypeSpinner.setAdapter(new SpinnerAdapter(this, getResources().obtainTypedArray(R.array.message_type_icons),
                getResources().getStringArray(R.array.message_type_texts)));
        if (!mContact.isWasabeeUser) {
            mMessageTypeSpinner.setSelection(1);
        }
        findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTypedMessage();
            }
        });
        mChatAdapter = new ChatAdapterNew(this);
        ((ListView) findViewById(R.id.chat_listview)).setAdapter(mChatAdapter);
        if (mConversation != null) {
            getSupportLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
        }
        mJsonRequestManager.createSmsCostRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mContact.smsCost = response.optInt("cost");
                Bundle values = new Bundle();
                values.putInt("smsCost", mContact.smsCost);
                WasabeeDatabaseOperations.updateWasabeeContact(ChatActivity.this, values, mContact.msisdn);
            }
        }, logErrors(), mContact.msisdn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mPreferences.setActiveChatUser(mContact.msisdn);
        registerReceiver(mTypingReceiver, new IntentFilter("typingStatusNotification"));
        mJsonRequestManager.createGetContactLastSeenRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String lastSeen = response.optString("lastseen", null);
                if (lastSeen != null && !lastSeen.equals("null")) {
                    WasabeeDatabaseOperations.updateWasabeeContactLastSeen(ChatActivity.this, mContact.msisdn, lastSeen);
                    mContact.lastUpdate = lastSeen;
                    showContactStatus();
                }
            }
        }, logErrors(), mContact.msisdn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreferences.setActiveChatUser("");
        unregisterReceiver(mTypingReceiver);
    }

    /** Shown while the image viewer opens; gone when the chat is back. */
    public void startProgressDialog() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.chat_progress_message), true);
    }

    private static Response.ErrorListener logErrors() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.w("ChatActivity", "Request failed: " + error);
            }
        };
    }

    /** The toolbar's subtitle: typing while the contact types, else when it was last seen. */
    private void showContactStatus() {
        if (mContact.isTyping) {
            getSupportActionBar().setSubtitle(WasabeeTextUtils.getTypingSpannableString(getString(R.string.contact_status_typing)));
        } else if (mContact.lastUpdate != null && !mContact.lastUpdate.isEmpty()) {
            getSupportActionBar().setSubtitle(WasabeeTextUtils.getLastSeenSpannableString(
                    getString(R.string.chat_last_seen), mContact.lastUpdate));
        }
    }

    private final BroadcastReceiver mTypingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Contact stored = WasabeeQueries.queryContact(ChatActivity.this, mContact.msisdn);
            if (stored != null) {
                mContact.isTyping = stored.isTyping;
                showContactStatus();
            }
        }
    };

    /** Tells the contact when the user starts typing and when the input is empty again. */
    private final TextWatcher mTypingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            boolean typing = text.length() > 0;
            if (typing != mWasTyping && mContact.isWasabeeUser) {
                mJsonRequestManager.createTypingStatusRequest(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, logErrors(), typing ? "typing" : "stopped", mContact.msisdn);
            }
            mWasTyping = typing;
        }
    };
    private boolean mWasTyping;

    private void sendTypedMessage() {
        String text = mMessageEditText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        boolean invitation = mPreferences.isContactInvitationPending() && !mContact.isWasabeeUser;
        Message.Type type = invitation ? Message.Type.INVITATION : MESSAGE_TYPES[mMessageTypeSpinner.getSelectedItemPosition()];
        if (type == Message.Type.CHAT && !mContact.isWasabeeUser) {
            showDialog(new MessageTypeSelectDialogFragment(), MessageTypeSelectDialogFragment.DIALOG_TAG, null);
            return;
        }
        if ((type == Message.Type.SMS || type == Message.Type.SMS_ANONYMOUS) && mPreferences.getUserCredits() < mContact.smsCost) {
            Bundle args = new Bundle();
            args.putInt(NotEnoughSMSCreditsDialogFragment.USER_CREDITS, mPreferences.getUserCredits());
            showDialog(new NotEnoughSMSCreditsDialogFragment(), NotEnoughSMSCreditsDialogFragment.DIALOG_TAG, args);
            return;
        }
        sendNewMessage(type, text, "");
        if (invitation) {
            mPreferences.setContactInvitationPending(false);
        }
        mMessageEditText.setText("");
    }

    /** The conversation with the contact, made when the first message is sent. */
    private Conversation conversation() {
        if (mConversation == null) {
            mConversation = Conversation.createConversation(mContact.msisdn, mContact.name);
            WasabeeDatabaseOperations.insertConversationToDB(this, mConversation.id,
                    mConversation.conversationMembers.toString(), mContact.name);
            getSupportLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
        }
        return mConversation;
    }

    /** Stores the new message and hands it to the service: a media message with its image, to be uploaded first. */
    private void sendNewMessage(Message.Type type, String text, String localPathUri) {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.text = text;
        message.type = type.name();
        message.conversationId = conversation().id;
        message.senderMsisdn = mPreferences.getUserMsisdn();
        message.recipientMsisdn = mContact.msisdn;
        message.timestamp = DateTimeUtils.getJavaScriptFriendlyDateString();
        message.messageStatus = Message.MessageState.PENDING.name();
        message.localPathUri = localPathUri;
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(this, message, mConversation.id);
        sendBroadcast(new Intent(type == Message.Type.MEDIA ? WasabeeService.SEND_MEDIA : WasabeeService.SEND_MESSAGE)
                .putExtra(WasabeeService.OUTGOING_MESSAGE, message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_IMAGE) {
            sendNewMessage(Message.Type.MEDIA, "", data.getStringExtra("uriExtra"));
        } else if (requestCode == REQUEST_LOCATION && data.hasExtra("positionExtra")) {
            LatLng position = data.getBundleExtra("positionExtra").getParcelable("userPosition");
            sendNewMessage(Message.Type.LOCATION, position.latitude + "," + position.longitude, "");
        }
    }

    private void showDialog(DialogFragment dialog, String tag, Bundle args) {
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat_menu, menu);
        boolean blocked = WasabeeQueries.isBlockedMsisdn(this, mContact.msisdn);
        menu.findItem(R.id.action_block_contact).setVisible(!blocked);
        menu.findItem(R.id.action_unblock_contact).setVisible(blocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_call:
                CallRateInfo rate = WasabeeQueries.getCallRateInfo(this, mContact.msisdn);
                if (rate.canCall) {
                    args.putParcelable(CallContactDialogFragment.CALLRATIOINFO, rate);
                    showDialog(new CallContactDialogFragment(), CallContactDialogFragment.DIALOG_TAG, args);
                } else {
                    args.putParcelable(NotEnoughCallCreditsDialogFragment.CALL_RATE_INFO, rate);
                    args.putInt(NotEnoughCallCreditsDialogFragment.USER_CREDITS, mPreferences.getUserCredits());
                    showDialog(new NotEnoughCallCreditsDialogFragment(), NotEnoughCallCreditsDialogFragment.DIALOG_TAG, args);
                }
                return true;
            case R.id.action_attach_picture:
                Intent picture = new Intent(this, PreviewImageActivity.class)
                        .putExtra(PreviewImageActivity.MEDIA_TYPE, PreviewImageActivity.PICK_IMAGE_GALLERY)
                        .putExtra(PreviewImageActivity.CONTACT_EXTRA, mContact)
                        .putExtra(PreviewImageActivity.CONVERSATION_EXTRA, conversation());
                startActivityForResult(picture, REQUEST_IMAGE);
                return true;
            case R.id.action_share_location:
                startActivityForResult(new Intent(this, ShareUserLocationActivity.class), REQUEST_LOCATION);
                return true;
            case R.id.action_clear_chat:
                if (mConversation != null) {
                    args.putString(ClearChatDialog.CONVERSATION_ID_EXTRA, mConversation.id);
                    showDialog(new ClearChatDialog(), ClearChatDialog.DIALOG_TAG, args);
                }
                return true;
            case R.id.action_block_contact:
            case R.id.action_unblock_contact:
                args.putString(BlockContactConfirmationDialog.USERNAME_EXTRA, mContact.name);
                args.putString(BlockContactConfirmationDialog.ATTACHED_TYPE, "activity");
                if (item.getItemId() == R.id.action_block_contact) {
                    showDialog(new BlockContactConfirmationDialog(), BlockContactConfirmationDialog.DIALOG_TAG, args);
                } else {
                    showDialog(new UnblockContactConfirmationDialog(), "UnblockContactConfirmationDialog", args);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Cursor all = getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                new String[]{"messageId"}, "conversationId=?", new String[]{mConversation.id}, null);
        int total = all == null ? 0 : all.getCount();
        if (all != null) {
            all.close();
        }
        int hidden = Math.max(0, total - mShownMessages);
        mChatAdapter.setLoadMoreEnabled(hidden > 0);
        return new CursorLoader(this, WasabeeContentProvider.CONTENT_URI_MESSAGES,
                WasabeeContentProvider.MESSAGES_PROJECTION, "conversationId=?",
                new String[]{mConversation.id}, "timestamp LIMIT -1 OFFSET " + hidden);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mChatAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mChatAdapter.swapCursor(null);
    }

    @Override
    public void onLoadMoreButtonPressed() {
        mShownMessages += PAGE_SIZE;
        getSupportLoaderManager().restartLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass == CallContactDialogFragment.class) {
            startCall(mContact);
        } else if (dialogClass == BlockContactConfirmationDialog.class) {
            WasabeeDatabaseOperations.insertBlockedUserToDB(this, mContact);
            invalidateOptionsMenu();
        } else if (dialogClass == UnblockContactConfirmationDialog.class) {
            WasabeeDatabaseOperations.deleteBlockUserFromDB(this, new String[]{mContact.msisdn});
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
    }
}
