/*
 * Turns on contact syncing for the app's account, copies the device owner's name, photo and
 * profile id into preferences, and then waits for a sync-finished broadcast before opening the
 * chat list. With no account of the app's type it launches the authenticator screen instead of
 * refreshing. The broadcast is only listened for between onResume and onPause.
 */
package mobile.app.wasabee.UI.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.HashMap;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

public class SyncContactsActivity extends WasabeeBaseActivity {

	private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_contacts);
		setUpProgressDialog();

		// Only the first account of this type is configured; additional accounts are left as they
		// are.
		Account[] accounts = AccountManager.get(this).getAccountsByType("mobile.app.wasabee.contacts");
 		boolean masterIsSynced = ContentResolver.getMasterSyncAutomatically();
		if (!masterIsSynced){
			// Global auto-sync is switched on because per-account sync settings have no effect
			// while it is off.
			ContentResolver.setMasterSyncAutomatically(true);
		}
 		if (accounts.length != 0){
 		    boolean syncEnabled = ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.
                    AUTHORITY);
            if (!syncEnabled){
                ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.
                        AUTHORITY, true);
            }
 		}

		HashMap<String, String> values = WasabeeQueries.queryUserNameAndPhotoUri(this);
		String userName = values.get("NAME");
		String photoUri = values.get("PHOTO_URI");
		// Parsing expects the query to return a numeric "PROFILE_ID"; -1 means no profile and is
		// not stored.
		int profileId = Integer.parseInt(values.get("PROFILE_ID"));
		if (userName != null && !userName.isEmpty()){
			PreferencesManager.getInstance(this).setUserName(userName);
		}
		if (photoUri != null && !photoUri.isEmpty()){
			PreferencesManager.getInstance(this).setUserPhotoUri(photoUri);
		}
		if (profileId != -1){
			PreferencesManager.getInstance(this).setUserProfileId(profileId);
		}
 		// Without an account the authenticator screen is started and this activity stays open
 		// underneath to receive the finish broadcast.
 		if (accounts.length == 0){
			Intent intent = new Intent(this, AuthenticatorActivity.class);
			startActivity(intent);
		} else{
			WasabeeUtils.triggeredRefresh();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause pairs the calls, so a broadcast
        // sent while the screen is hidden is missed.
        registerReceiver(mSyncFinishedReceiver, new IntentFilter(SettingsActivity.SYNCED_FINISHED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mSyncFinishedReceiver);
    }

    /**
     * Any broadcast of SYNCED_FINISHED ends this screen; the intent contents are not inspected.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }

            Intent startExistingChats = new Intent(SyncContactsActivity.this, ExistingChatsActivity.class);
            startActivity(startExistingChats);
            finish();
        }
    };

    /**
     * The dialog is non-cancelable and indeterminate because sync progress is not reported, only
     * its completion.
     */
    private void setUpProgressDialog(){
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
    }
}
