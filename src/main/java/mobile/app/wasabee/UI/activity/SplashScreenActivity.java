/*
 * Shows the first-run screen and, on Continue, authenticates the device with the server to decide
 * the next screen. On creation it records whether network info is available as the SIM flag,
 * storing the country code when it is. A response carrying a token saves it and opens the chat
 * list. A 401 forces registration and opens the registration screen. Other errors and responses
 * without a token leave the user on this screen.
 */
package mobile.app.wasabee.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.net.HttpURLConnection;
import java.util.Map;

import mobile.app.wasabee.R;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    /**
     * Request code matched in onActivityResult to retry authentication after registration returns
     * a result.
     */
    private static final int REGISTER_REQUEST = 100;
    private PreferencesManager mPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        mPreferencesManager = PreferencesManager.getInstance(this);

        initUserCountryCodeAndCheckSim();
        Button continueButton = (Button) findViewById(R.id.splashscreen_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The splash-passed flag is set before the connectivity check, so it is recorded
                // even when no request is sent.
                mPreferencesManager.setSplashScreenPassed(true);
                if (!WasabeeUtils.hasInternetConnection(SplashScreenActivity.this)){
                    Toast.makeText(SplashScreenActivity.this, SplashScreenActivity.this.
                                    getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
                } else {
                    JsonRequestManager.getInstance(SplashScreenActivity.this).
                            createAuthenticationRequest(createAuthenticationRequestSuccessListener(),
                                    createAuthenticationRequestErrorListener());
                }
            }
        });
    }

    private Response.Listener<JSONObject> createAuthenticationRequestSuccessListener(){
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // A response without a "token" field is ignored and the screen stays open.
                if (jsonObject.has("token")) {
                    try {
                        saveAuthToken(jsonObject.getString("token"));
                        finishAndLaunchSyncActivity();
                    } catch (JSONException e) {
                        Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    private Response.ErrorListener createAuthenticationRequestErrorListener(){
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors without a network response, such as timeouts, and status codes other than
                // 401 fall through the switch with no action.
                if (volleyError.networkResponse != null){
                    int statusCode = volleyError.networkResponse.statusCode;
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            PreferencesManager.getInstance(SplashScreenActivity.this).setForceUserRegistration(true);
                            Intent validateIntent = new Intent(SplashScreenActivity.this, RegistrationActivityNew.class);
                            startActivity(validateIntent);
                            finish();
                            break;
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires RESULT_OK, the matching request code and a non-null data URI before retrying
        // authentication with the same listeners.
        if (resultCode == RESULT_OK && requestCode == REGISTER_REQUEST && data != null && data.getData() != null){
            JsonRequestManager.getInstance(this).
                    createAuthenticationRequest(createAuthenticationRequestSuccessListener(),
                            createAuthenticationRequestErrorListener());
        }
    }

    private void initUserCountryCodeAndCheckSim() {
        // A null map is taken to mean no SIM or network info, which disables SIM-dependent
        // behaviour through the preference flag.
        Map<String, String> userNetworkInfo = WasabeeUtils.getUserNetworkInfo(this);
        if (userNetworkInfo == null) {
            mPreferencesManager.setSimCardEnabled(false);
        } else {
            mPreferencesManager.setSimCardEnabled(true);
            mPreferencesManager.setUserCountryCode(
                    userNetworkInfo.get("countryCode"));
        }
    }

    private void saveAuthToken(String token){
        PreferencesManager.getInstance(this).setAuthToken(token);
    }


    /**
     * Finishing removes the splash screen from the back stack, so Back from the chat list does not
     * return here.
     */
    private void finishAndLaunchSyncActivity() {
        Intent intent = new Intent(this, ExistingChatsActivity.class);
        this.startActivity(intent);
        this.finish();
    }
}
