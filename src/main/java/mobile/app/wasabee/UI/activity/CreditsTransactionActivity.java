package mobile.app.wasabee.UI.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.fragment.CreditsTransactionsFragment;
import mobile.app.wasabee.data.Transaction;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.server.RequestConstants;

/**
 * The credit history: fetches the user's credit events from the backend, stores them, and lists
 * them through CreditsTransactionsFragment.
 */
public class CreditsTransactionActivity extends AppCompatActivity {

    private static final String TAG = "CreditsTransaction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_transaction);
        getSupportActionBar().setTitle(R.string.activity_credits_transaction_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, CreditsTransactionsFragment.newInstance(), CreditsTransactionsFragment.TAG)
                    .commit();
        }
        JsonRequestManager.getInstance(this).createGetTransactionHistoryRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    WasabeeDatabaseOperations.batchInsertTransactions(CreditsTransactionActivity.this, parseTransactions(response));
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable history", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "History request failed", error);
            }
        }, "");
    }

    /** The history's "events", each with its id, type, status, date and credits, and a top-up's details. */
    static ArrayList<Transaction> parseTransactions(JSONObject response) throws JSONException {
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();
        JSONArray events = response.getJSONArray(RequestConstants.TRANSACTION_EVENTS);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            transactions.add(new Transaction(event.getString(RequestConstants.TRANSACTION_TYPE),
                    event.getString(RequestConstants.TRANSACTION_STATUS),
                    event.getString(RequestConstants.TRANSACTION_DATE),
                    event.getString(RequestConstants.TRANSACTION_ID),
                    event.optString(RequestConstants.TOPUP_VALUE, null),
                    event.optString(RequestConstants.MSISDN, null),
                    event.optString(RequestConstants.TOPUP_CURRENCY, null),
                    event.optString(RequestConstants.TOPUP_CARRIER, null),
                    event.optString(RequestConstants.TOPUP_COUNTRY_CODE, null),
                    event.getInt(RequestConstants.CREDITS)));
        }
        return transactions;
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
