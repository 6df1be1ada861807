/*
 * Runs phone-number registration as a series of fragments swapped into one container, which report
 * progress back through the RegistrationProgressListener callbacks. The first screen is the
 * flash-call entry, or the SMS screen once a flash call has failed, since that failure is
 * persisted in PreferencesManager. Entering credentials sends an authentication request. On
 * success it stores the token, marks the user registered and runs onRegistrationComplete, while a
 * 401 leads to the second flash-call screen or the SMS screen. onRegistrationComplete sends
 * referral and preference requests and shows the success screen. It then sets mGoToMain, so that
 * when the two-second countdown ends, the timer opens ExistingChatsActivity and finishes this one.
 */
package mobile.app.wasabee.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.UI.fragment.RegistrationFailedFragment;
import mobile.app.wasabee.UI.fragment.RegistrationFlashCallFragmentFirst;
import mobile.app.wasabee.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.wasabee.UI.fragment.RegistrationSMSFragment;
import mobile.app.wasabee.UI.fragment.RegistrationSuccessFragment;
import mobile.app.wasabee.listener.RegistrationProgressListener;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.JsonParser;
import mobile.app.wasabee.util.PostInstallationPixelTask;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeMixPanel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivityNew extends WasabeeBaseActivity implements RegistrationProgressListener {

	/**
	 * Countdown length in seconds; the timer below multiplies it by 1000, giving 2000 ms with one
	 * tick per 1000 ms.
	 */
	private static final int TIMEOUT_DURATION = 2;
	private boolean mTimerRunning = false;
	/**
	 * Read by the countdown's onFinish; only when true does the end of the countdown launch the
	 * main screen.
	 */
	private boolean mGoToMain = false;
	private PreferencesManager mPreferencesManager;
	TextView tvShortUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_flashcall);
		getSupportActionBar().setTitle(R.string.title_activity_registration);
		mPreferencesManager = PreferencesManager.getInstance(this);
		WasabeeMixPanel.TrackDataPoint(RegistrationActivityNew.this, WasabeeMixPanel.TrackTypes.TrackFunnel, "Enters Registration", "Enter Number");

		if (!mPreferencesManager.didRegistrationFlashcallFail()) {
			showFragment("RegistrationFlashCallFragmentFirst");
		} else {
			showFragment("RegistrationSMSFragment");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause before the countdown ends cancels it, so the automatic jump to the main screen
		// does not happen; after that, onRegistrationFinished is the remaining route there.
		if (mTimerRunning) {
			mCountDownTimer.cancel();
		}
	}

	/**
	 * Maps a known tag to a new fragment instance. An unknown tag yields null, and nothing is
	 * committed.
	 */
	private void showFragment(String fragmentTAG) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment = null;

		switch (fragmentTAG) {
			case "RegistrationFlashCallFragmentFirst":
				fragment = new RegistrationFlashCallFragmentFirst();
				break;
			case "RegistrationFlashCallFragmentSecond":
				fragment = new RegistrationFlashCallFragmentSecond();
				break;
			case "RegistrationSMSFragment":
				fragment = new RegistrationSMSFragment();
				break;
			case "RegistrationSuccessFragment":
				fragment = new RegistrationSuccessFragment();
				break;
			case "RegistrationFailedFragment":
				fragment = new RegistrationFailedFragment();
				break;
		}

		// Any fragment already registered under the same tag is removed in the same transaction
		// before the replacement is added.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTAG);
		if (prev != null) {
			ft.remove(prev);
		}

		if (fragment != null) {
			try {
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				ft.replace(R.id.fragmentContainer, fragment, fragmentTAG);
				// Committing with state loss allowed lets this run from network callbacks that may
				// arrive after the activity has saved its state.
				ft.commitAllowingStateLoss();
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			}
		}
	}

	private void finishAndLaunchMain() {
		Intent intent = new Intent(RegistrationActivityNew.this, ExistingChatsActivity.class);
		startActivity(intent);
		finish();
	}

	private void hideSoftKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	private void saveAuthToken(String token) {
		PreferencesManager.getInstance(this).setAuthToken(token);
	}

	private void getPreferencesFromServer() {
		try {
			JsonRequestManager.getInstance(this).createGetPreferencesRequest(createGetPreferencesSuccessListener(), createGetPreferencesErrorListener());
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * The callbacks below are invoked by the fragments and only switch screens, except where they
	 * also change stored state or send requests.
	 */
	@Override
	public void onRegistrationInit() {
		showFragment("RegistrationFlashCallFragmentFirst");
	}

	@Override
	public void onRegistrationCredentialsEntered() {
		mJsonRequestManager.createAuthenticationRequest(createAuthRequestSuccessListener(), createAuthRequestErrorListener());
	}

	@Override
	public void onRegistrationComplete() {
		// The timer's onFinish reads mGoToMain only when it fires, so starting it before mGoToMain
		// is set still leads to the main screen.
		mCountDownTimer.start();

		try {
			new PostInstallationPixelTask(null, null, null, mPreferencesManager.getCampaignReferrer(), "InfoExtraRegistration").execute();
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}


		// The CPA and multilevel requests are sent only when the matching stored referrer is
		// non-empty, and their listeners ignore the result except for a timeout notice.
		if (!mPreferencesManager.getCpaReferrer().isEmpty()) {
			JsonRequestManager.getInstance(this).createCpaRequest(createCpaRequestSuccessListener(), createCpaRequestErrorListener(), mPreferencesManager.getCpaReferrer());
		}

		if (!mPreferencesManager.getInstallReferrer().isEmpty()) {
			JsonRequestManager.getInstance(this).createMultilevelPostDataRequest(createMultilevelPostSuccessListener(), createMultilevelPostErrorListener(), mPreferencesManager.getInstallReferrer());
		}

		showFragment("RegistrationSuccessFragment");
		WasabeeMixPanel.TrackDataPoint(RegistrationActivityNew.this, WasabeeMixPanel.TrackTypes.TrackFunnel, "User Registered", mPreferencesManager.getUserMsisdn());
		// Asks for the Sinch client to be started only if preferences say it is not already
		// running and the user is now registered.
		if (!mPreferencesManager.isSinchRunning() && mPreferencesManager.isUserRegistered()) {
			Intent intent = new Intent("mobile.app.wasabee.service.initSinchClient");
			sendBroadcast(intent);
		}

		// Broadcasts STOP_CALL so flash-call verification stops once registration has succeeded.
		Intent stopFlashCallVerification = new Intent("mobile.app.wasabee.service.STOP_CALL");
		sendBroadcast(stopFlashCallVerification);
		mGoToMain = true;
		mCountDownTimer.start();
		hideSoftKeyboard();
		getPreferencesFromServer();
	}

	@Override
	public void onRegistrationFinished() {
		finishAndLaunchMain();
	}

	@Override
	public void onFlashCallFailed() {
		// Persisting the failure makes the next onCreate open straight on the SMS screen.
		mPreferencesManager.setRegistrationFlashcallFailed(true);
		showFragment("RegistrationSMSFragment");
	}

	@Override
	public void onPhoneNumberEdit() {
		showFragment("RegistrationFlashCallFragmentFirst");
	}

	@Override
	public void onMessageFail() {
		showFragment("RegistrationFailedFragment");
	}

	@Override
	public void onMessageRetry() {
		showFragment("RegistrationSMSFragment");
	}

	/**
	 * Registration is treated as complete even when the response has no "token" field; in that
	 * case no token is stored.
	 */
	private Response.Listener<JSONObject> createAuthRequestSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.has("token")) {
					try {
						final String authToken = response.getString("token");
						saveAuthToken(authToken);
					} catch (JSONException e) {
						Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
						e.printStackTrace();
					}
				}
				mPreferencesManager.setForceUserRegistration(false);
				mPreferencesManager.setUserRegistered(true);
				onRegistrationComplete();
			}
		};
	}

	/**
	 * Counts TIMEOUT_DURATION seconds. mTimerRunning is set on ticks and cleared at the end, which
	 * is what onPause checks before cancelling.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mTimerRunning = true;
		}

		@Override
		public void onFinish() {
			mTimerRunning = false;
			if (mGoToMain) {
				finishAndLaunchMain();
			}
		}
	};

	/**
	 * Only a 401 with a network response changes the screen. Any other status, or an error with no
	 * network response, is ignored, and the current fragment stays.
	 */
	private Response.ErrorListener createAuthRequestErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					final int errorCode = error.networkResponse.statusCode;
					switch (errorCode) {
						case 401:
							// With a SIM card enabled, the user gets the second flash-call screen;
							// without one, flash calls are skipped in favour of SMS.
							if (mPreferencesManager.isSimCardEnabled()) {
								showFragment("RegistrationFlashCallFragmentSecond");
							} else {
								showFragment("RegistrationSMSFragment");
							}
							break;
					}
				}
			}
		};
	}

	private Response.Listener<JSONObject> createMultilevelPostSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

			}
		};
	}

	private Response.ErrorListener createMultilevelPostErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					final int errorCode = error.networkResponse.statusCode;
				} else {
					// A timeout arrives with no network response, so it is told apart by the
					// error's class and reported as no internet connection.
					if (error.getClass().equals(TimeoutError.class)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
					}
				}
			}
		};
	}

	private Response.Listener<JSONObject> createGetPreferencesSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The server's preferences are parsed and applied by JsonParser; a parse
					// failure is logged and otherwise ignored.
					JsonParser.parsePreferencesFromServer(getApplicationContext(), response);
				} catch (Exception e) {
					Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener createGetPreferencesErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("GetPreferences", "failed");
			}
		};
	}

	private Response.Listener<JSONObject> createCpaRequestSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

			}
		};
	}

	private Response.ErrorListener createCpaRequestErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	}
}
