package mobile.app.wasabee.UI.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.adapter.ChatAdapterNew;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.listener.OnLoadMoreListener;

/**
 * The chat with one contact: the conversation's messages and the input row.
 */
public class ChatActivity extends WasabeeBaseActivity implements OnLoadMoreListener, OnDialogDismissListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final int MESSAGES_LOADER_ID = 5;

    private Contact mContact;
    private Conversation mConversation;
    private ChatAdapterNew mChatAdapter;
    private EditText mMessageEditText;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mContact = getIntent().getParcelableExtra("contactMsisdn");
        mConversation = getIntent().getParcelableExtra("conversationId");
        setUpActionBar();
        getSupportActionBar().setTitle(mContact.name);

        mMessageEditText = (EditText) findViewById(R.id.chat_message_edittext);
        mChatAdapter = new ChatAdapterNew(this);
        ((ListView) findViewById(R.id.chat_listview)).setAdapter(mChatAdapter);
        if (mConversation != null) {
            getSupportLoaderManager().initLoader(MESSAGES_LOADER_ID, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /** Shown while the image viewer opens; gone when the chat is back. */
    public void startProgressDialog() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.chat_progress_message), true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, WasabeeContentProvider.CONTENT_URI_MESSAGES,
                WasabeeContentProvider.MESSAGES_PROJECTION, "conversationId=?",
                new String[]{mConversation.id}, "timestamp");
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
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
