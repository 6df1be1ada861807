/*
 * Runs without UI: registers a local contacts account, turns on automatic and periodic contacts
 * sync for it, returns the account details to the account manager and finishes.
 */
package mobile.app.wasabee.UI.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Dummy account activity. It registers Wasabee as a new contacts account
 * and enables periodic contacts sync for it.
 */

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    /**
     * The product is 43200, in the seconds unit that addPeriodicSync expects.
     */
    private static final long SYNC_FREQUENCY = 12*60 * 60;  	// sync interval of 12 hours (in seconds)
    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Wasabee");
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "mobile.app.wasabee.contacts");
        res.putExtra(AccountManager.KEY_AUTHTOKEN, "12345");

        Account account = new Account("Wasabee", "mobile.app.wasabee.contacts");
        mAccountManager = AccountManager.get(this);
        // Created with no password or user data; if the account already exists the call returns
        // false, and the sync settings below are still applied.
        mAccountManager.addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), SYNC_FREQUENCY);
        // Hands the same extras to the authenticator response before finishing, so the caller that
        // started the add-account flow receives them.
        this.setAccountAuthenticatorResult(res.getExtras());

        this.setResult(RESULT_OK, res);
        this.finish();
    }
}
