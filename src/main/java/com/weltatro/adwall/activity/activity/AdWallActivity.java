package com.weltatro.adwall.activity.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.weltatro.adwall.R;
import com.weltatro.adwall.activity.utils.NetworkInfo;
import com.weltatro.adwall.activity.utils.RedirectHistoryWebViewListener;
import com.weltatro.adwall.activity.utils.WebViewListener;
import com.weltatro.adwall.activity.webview.AdWallWebView;
import com.weltatro.adwall.activity.webview.RedirectHistoryWebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.app.wasabee.server.JsonRequestManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Main activity where my offerwall and dialogs are displayed.
 * 
 * 
 */
public class AdWallActivity extends ActionBarActivity implements WebViewListener, RedirectHistoryWebViewListener {
	/**
	 * Full url endpoint of the adwall.
	 */
	private static String ENDPOINT = JsonRequestManager.host("https://adwall.example") + "/files/index.html?";

	/**
	 * Campaign parameter.
	 */
	private static String CAMPAIGN_ID = "campaign=";

	/**
	 * Ratio parameter.
	 */
	private static String RATIO = "&ratio=";

	/**
	 * Countrycode parameter.
	 */
	private static String URL_COUNTRY_CODE_PARAM = "&country=";

	/**
	 * Userid parameter.
	 */
	private static String USER_ID = "&gaId=";

	/**
	 * Label parameter.
	 */
	private static String LABEL = "&label=";

	/**
	 * Fixed value parameter.
	 */
	private static String FIXEDVALUE = "&fixed=";

	/**
	 * Registration id parameter.
	 */
	private static String REGISTRATION_ID = "&registrationId=";

	/**
	 * GUID parameter.
	 */
	private static String UID = "&uid=";

	/**
	 * RSASSID parameter.
	 */
	private static String RSASSID = "&rsassid=";

	/**
	 * Field to store the fully formed url.
	 */
	private static String webViewUrl = "";

	/**
	 * Constant for resolve API end point.
	 */
	private static final String WELTATRO_ADWALL_RESOLVE_ENDPOINT = JsonRequestManager.host("https://adwall.example") + "/api/getoffer/resolve";

	/**
	 * Constant for reject API end point.
	 */
	private static final String WELTATRO_ADWALL_REJECT_ENDPOINT = JsonRequestManager.host("https://adwall.example") + "/api/getoffer/reject";

	/**
	 * AdWall campaign.
	 */
	private String mCampaign;

	/**
	 * User country code.
	 */
	private String mUserSimCountryCode;

	/**
	 * User id.
	 */
	private String mUserId;

	/**
	 * AdWall label.
	 */
	private String mUnitType;

	/**
	 * RegistrationId.
	 */
	private String mRegistrationID;

	/**
	 * User id.
	 */
	private String mGAID;

	/**
	 * User id.
	 */
	private String mRSASSID;

	/**
	 * Fixed value for reward.
	 */
	private int mIsRatioMultiplier;

	/**
	 * Progress dialog displayed while loading the offers.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * User network info.
	 */
	private Map<String, String> mUserNetworkInfo;

	/**
	 * Offer not available dialog.
	 */
	private AlertDialog.Builder mAlertDialog;

	/**
	 * Place holder fragment to attach to the current view.
	 */
	private PlaceholderFragment mPlaceholderFragment;

	/**
	 * This holds the markets URL being profiled.
	 */
	private String OfferURLClicked;

	/**
	 * This holds all the ratio ranges.
	 */
	private ArrayList<RatioRange> ratioRange = new ArrayList<RatioRange>();

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adwallactivity);
		initAdwall();
	}

	/**
	 * Request AdWall in order to load the offers.
	 */
	public void initAdwall() {
		initUserInfo();
		webViewUrl = formatUrl();
		gotoAddWall();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Please wait..");
		mAlertDialog = new AlertDialog.Builder(this);
		mAlertDialog.setMessage(R.string.offer_unavailable);
	}

	/**
	 * Formed the ratio based upon the range This function creates json object
	 * for range and send to form url.
	 */
	public String getRatio() {
		String json = new Gson().toJson(ratioRange);
		return json;
	}

	/**
	 * On getting the on WebViewLoaded callback, it will start the countdown of
	 * 200 millis to show the web view.
	 * 
	 */
	@Override
	public void onWebViewStarted() {
		new CountDownTimer(200L, 100L) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				mPlaceholderFragment.webView.setVisibility(View.VISIBLE);
			}
		}.start();
	}

	/**
	 * This observer call back passes a working offer url to load it correctly.
	 * 
	 * The method passed URL will be used for click tracking.
	 */
	@Override
	public void onOfferClicked(String webViewUrl) {
		mPlaceholderFragment.redirectHistoryWebView.loadUrl(webViewUrl);
		mProgressDialog.show();
		StartClickTracking(webViewUrl);
	}

	/**
	 * This observer call back opens the final url in an external activity,
	 * stops the redirect web view and reports the click as valid.
	 */
	@Override
	public void onMarketUrlLoaded(String marketUrl) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(marketUrl)));
		} catch (ActivityNotFoundException e) {
			// No store app: the web store's page of the same link
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(marketUrl.replace("market://", "https://play.google.com/store/apps/"))));
		}
		mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
		mProgressDialog.hide();
		StopClickTracking(marketUrl, true);
	}

	/**
	 * This observer call back will trigger the invalid url dialog callback.
	 */
	@Override
	public void onMarketUrlWithoutReferrer(String marketUrl) {
		mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
		mProgressDialog.hide();
		showOfferNotAvailableDialog();
		StopClickTracking(marketUrl, false);
	}

	/**
	 * This observer call back will trigger the invalid url dialog callback.
	 */
	@Override
	public void onMarketUrlError(String marketUrl) {
		mPlaceholderFragment.redirectHistoryWebView.StopWebViewLoading();
		mProgressDialog.hide();
		showOfferNotAvailableDialog();
		StopClickTracking(marketUrl, false);
	}

	/**
	 * Prints the details of the resolved app.
	 */
	@Override
	public void onMarkAppDetails(String packageName, String referrer, String clickId) {
		System.out.println("AppDetails - Package Name:" + packageName
				+ ", Referrer " + referrer + ", Clickid:" + clickId);
	}

	// ----------------------------------------
	// PRIVATE METHODS
	// ----------------------------------------

	/**
	 * Displays dialog in the activity.
	 */
	private void showOfferNotAvailableDialog() {
		try {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					OfferNotAvailableDialogFragment.DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment dialog = new OfferNotAvailableDialogFragment();
			dialog.show(ft, OfferNotAvailableDialogFragment.DIALOG_TAG);
		} catch (Exception ex) {
		}
	}

	/**
	 * Gets user country code from the network info, falling back to the
	 * locale country.
	 */
	private void initUserInfo() {
		try {
			mUserNetworkInfo = NetworkInfo.getUserNetworkInfo(this);
			mUserSimCountryCode = mUserNetworkInfo
					.get("countryCode");
		} catch (Exception e) {
			mUserSimCountryCode = getApplicationContext().getResources()
					.getConfiguration().locale.getCountry();
		}
	}

	/**
	 * Set the campaign.
	 * 
	 * @param pCampaign
	 */
	public void setmCampaign(String pCampaign) {
		this.mCampaign = pCampaign;
	}

	/**
	 * This sets the registration id.
	 */
	public void setmRegistrationID(String regID) {
		mRegistrationID = regID;
	}

	/**
	 * Set the user id.
	 * 
	 * @param userId
	 */
	public void setmUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * Set the unit type.
	 * 
	 * @param unitType
	 */
	public void setmUnitType(String unitType) {
		mUnitType = unitType;
	}

	/**
	 * Set the user id.
	 * 
	 * @param gaid
	 */
	public void setmGAID(String gaid) {
		mGAID = gaid;
	}

	/**
	 * Set the user id.
	 * 
	 * @param pRSASSID
	 */
	public void setRSASSID(String pRSASSID) {
		mRSASSID = pRSASSID;
	}

	/**
	 * Sets wheter the ratio will be set as a fixed amount (RatioMultiplier =
	 * false) or dependant on the payout (RatioMutiplier = true)
	 * 
	 * @param mIsRatioMultiplier
	 */
	public void setIsRatioMultiplier(Boolean mIsRatioMultiplier) {
		if (mIsRatioMultiplier) {
			this.mIsRatioMultiplier = 0;
		} else {
			this.mIsRatioMultiplier = 1;
		}
	}

	/**
	 * Formatting the url using stringBuilder. Convert ratio range into base64
	 * encoder.
	 * */
	protected String formatUrl() {
		StringBuilder sb = new StringBuilder(ENDPOINT);

		sb.append(CAMPAIGN_ID).append(mCampaign).append(RATIO)
				.append(Base64.encodeToString(getRatio().getBytes(), Base64.NO_WRAP))
				.append(URL_COUNTRY_CODE_PARAM).append(mUserSimCountryCode)
				.append(USER_ID).append(mUserId).append(FIXEDVALUE)
				.append(mIsRatioMultiplier).append(UID).append(mGAID)
				.append(RSASSID).append(mRSASSID).append(LABEL)
				.append(URLEncoder.encode(mUnitType));

		if (mRegistrationID != null) {
			sb.append(REGISTRATION_ID).append(mRegistrationID);
		}

		return sb.toString();
	}

	/**
	 * Adds the place holder fragment.
	 */
	protected void gotoAddWall() {
		mPlaceholderFragment = new PlaceholderFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, mPlaceholderFragment).commit();
	}

	/**
	 * Reload the entire adwall.
	 */
	public void ReloadOfferWall() {
		try {
			mPlaceholderFragment.webView.loadUrl(webViewUrl);
		} catch (Exception e) {
		}
	}

	/**
	 * This function gets the first url of the market and inserts click tracking
	 * data into memory.
	 * 
	 */
	private void StartClickTracking(String ClickURL) {
		OfferURLClicked = ClickURL;
		StartTimeinMillis = System.currentTimeMillis();
	}

	/**
	 * This function gets the market url and generates the report for the server
	 * to reject/resolve the click.
	 * 
	 */
	private void StopClickTracking(String MarketURL, boolean wasValid) {
		EndTimeinMillis = System.currentTimeMillis();
		try {
			String[] urlParts = OfferURLClicked.split("clickId=")[1]
					.split("&");
			String click_id = urlParts[0];
			Log.i("Click id of first url", " " + click_id);
			Log.i("Market url", " " + MarketURL);
			MarketReport mReport = new MarketReport();
			mReport.ClickID = urlParts[0];
			mReport.MarketURL = MarketURL;
			mReport.ValidURL = wasValid;
			mReport.totaltime = EndTimeinMillis - StartTimeinMillis;

			String server = null;

			if (mReport.ValidURL) {
				server = WELTATRO_ADWALL_RESOLVE_ENDPOINT;
			} else {
				server = WELTATRO_ADWALL_REJECT_ENDPOINT;
			}

			PostData postData = new PostData(server, mReport);
			postData.execute();
		} catch (Exception err) {

		}

	}

	// ----------------------------------------
	// #HTTP FUNCTIONS
	// ----------------------------------------

	public class PostData extends AsyncTask<String, Void, String> {

		MarketReport mReport;
		String server;

		public PostData(String ServerURL, MarketReport report) {
			server = ServerURL;
			mReport = report;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpClient;

			try {

				httpClient = new DefaultHttpClient();

				HttpPost post = new HttpPost(server);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("clickID",
						mReport.ClickID));
				nameValuePairs.add(new BasicNameValuePair("marketURL",
						mReport.MarketURL));
				nameValuePairs.add(new BasicNameValuePair("loadtime",
						String.valueOf(mReport.totaltime)));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				try {
					httpClient.execute(post);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Log.i("HTTP Failed", e.toString());
			}

			return null;
		}

	}

	/**
	 * Click report sent to the server.
	 */
	private class MarketReport {
		long totaltime;
		String ClickID;
		String MarketURL;
		boolean ValidURL = false;
	}

	/**
	 * Fragment holding the web views.
	 */
	public static class PlaceholderFragment extends Fragment {
		public AdWallWebView webView;
		public RedirectHistoryWebView redirectHistoryWebView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_add_wall,
					container, false);

			// Initialize web views
			webView = (AdWallWebView) rootView.findViewById(R.id.webview);
			redirectHistoryWebView = (RedirectHistoryWebView) rootView
					.findViewById(R.id.redirectsHistoryWebview);

			loadWebView();
			return rootView;
		}

		/**
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		/**
		 * Load the offer wall web view.
		 */
		public void loadWebView() {
			// Init the offer wall browser.
			webView.init(getActivity());

			webView.loadUrl(webViewUrl);
		}

		/**
		 * @see android.support.v4.app.Fragment#onResume()
		 */
		@Override
		public void onResume() {
			super.onResume();
			if (AdWallWebView.reloadOnResume) {
				webView.loadUrl(webViewUrl);
				AdWallWebView.reloadOnResume = false;
			}
		}
	}

	/**
	 * Supported ranges at the time and reward ratio.
	 */
	private class RatioRange {
		public Number s;
		public Number e;
		public Number v;

		public RatioRange(Number st, Number ed, Number vl) {
			s = st;
			e = ed;
			v = vl;
		}
	}

	/**
	 * Start time of offer click
	 */
	long StartTimeinMillis = 0;

	/**
	 * End time of offer click
	 */
	long EndTimeinMillis = 0;

	/**
	 * This function exposes a easy interface to add ratio ranges.
	 * Start(s) : ranges start
	 * 
	 * End(e) : Range end
	 * 
	 * Value(v) : The ratio value of the range
	 * 
	 * for example:
	 * 
	 * AddRatioRange(0,100,20);
	 * 
	 * The ranges are sent in the url as base64 encoded json.
	 */
	public void AddRatioRange(Number inS, Number inE, Number inV) {
		RatioRange rg = new RatioRange(inS, inE, inV);
		ratioRange.add(rg);
	}
}
