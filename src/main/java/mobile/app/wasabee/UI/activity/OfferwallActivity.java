/*
 * Shows a list of app offers fetched from the server and, when one is tapped, follows that offer's
 * redirect chain in a RedirectHistoryWebView until a store link turns up. Each onResume asks
 * JsonRequestManager for offers. The success listener parses the "offers" array into AdwallOffer
 * objects, and buildAdapter sorts them by weight and fills the list. A tap loads the offer's
 * objective URL with a bearer token, records a start time and shows a progress dialog. The web
 * view reports back through the listener callbacks, and each market callback stops loading, hides
 * the dialog, posts the final URL with the web view's ClickID and requests the offers again.
 */
package mobile.app.wasabee.UI.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.dialog.OfferNotAvailableDialogFragment;
import mobile.app.wasabee.adapter.OfferwallAppAdapter;
import mobile.app.wasabee.data.AdwallOffer;
import mobile.app.wasabee.data.ClickedOfferDetails;
import mobile.app.wasabee.listener.RedirectHistoryWebViewListener;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.view.RedirectHistoryWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list's item click listener and, after init(this) in onCreate, as the listener that
 * receives the web view's redirect results.
 */
public class OfferwallActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, RedirectHistoryWebViewListener {

    private ImageView mEmptyImageView;
    private ListView mListView;
    private RedirectHistoryWebView mRedirectHistoryWebView;
    private RelativeLayout mEmptyView;
    private RelativeLayout mRetryRelative;
    private ArrayList<AdwallOffer> mOfferApps;
    private ProgressDialog mProgressDialog;
    private OfferwallAppAdapter mOfferwallAppsAdapter;
    /**
     * Built while the activity is constructed, so the delayed retry Runnable is posted to that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when an offer is tapped; EndTimeinMillis is set when a market callback ends the click.
     */
    long StartTimeinMillis = 0;
    long EndTimeinMillis = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offerwall);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_earn_credits_application_offers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // must be set for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.wasabee_status_bar_green));
        }

        mEmptyView = (RelativeLayout) findViewById(R.id.empty_offerapps_relative);
        mEmptyImageView = (ImageView) findViewById(R.id.activity_offerwall_apps_empty_image);
        mEmptyImageView.setColorFilter(getResources().getColor(R.color.wasabee_green));
        mEmptyImageView.setOnClickListener(setupRefreshOfferwallClickListener());
        mRetryRelative = (RelativeLayout) findViewById(R.id.activity_oferwall_retry_relative);
        mRetryRelative.setOnClickListener(setupRetryOnClickListener());

        mOfferwallAppsAdapter = new OfferwallAppAdapter(this, R.id.activity_offerwall_listview);

        // retrieve items, show in adapter
        mListView = (ListView) findViewById(R.id.activity_offerwall_listview);
        mListView.setAdapter(mOfferwallAppsAdapter);
        mListView.setOnItemClickListener(this);

        mRedirectHistoryWebView = (RedirectHistoryWebView) findViewById(R.id.topup_apps_redirectsHistoryWebview);
        // Registers this activity so the onMarket... and onMarkAppDetails callbacks below get
        // called.
        mRedirectHistoryWebView.init(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait..");
    }

    @Override
    public void onResume() {
        // The request is asynchronous, so the empty check below sees the adapter as it stood
        // before the response; buildAdapter updates the views again when offers arrive.
        getOfferWallApps();
        if (mOfferwallAppsAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        mOfferwallAppsAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    private void getOfferWallApps() {
        try {
            // Any exception while building or queueing the request is only logged, and the current
            // list stays as it is.
            JsonRequestManager.getInstance(this).createGetOfferwallAppsRequest(createGetOfferwallSuccessListener(), createGetOfferwallErrorListener());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        }
    }

    /**
     * mOfferApps keeps the same sorted list the adapter shows, so a list position in onItemClick
     * indexes straight into it. For that reason sorting must happen before addAll. An empty list
     * shows the empty view, and addAll then adds nothing.
     */
    private void buildAdapter(ArrayList<AdwallOffer> offerList) {
        mOfferwallAppsAdapter.clear();
        mOfferApps = offerList;
        hideEmptyView();
        if (mOfferApps.size() == 0) {
            showEmptyView();
        } else {
            sortOffers();
            hideEmptyView();
            //Download the images for all the apps shown in the listview
            for (AdwallOffer offer : mOfferApps) {
                offer.loadImage(mOfferwallAppsAdapter);
            }
        }
        mOfferwallAppsAdapter.addAll(mOfferApps);
        mOfferwallAppsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // If no response has arrived yet, mOfferApps is still null; the resulting exception is
            // caught below and only logged.
            AdwallOffer appItem = mOfferApps.get(position);
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Authorization", "Bearer " + PreferencesManager.getInstance(this).getAuthToken());
            mRedirectHistoryWebView.clearData();
            mRedirectHistoryWebView.loadUrl(appItem.getmObjectiveUrl(), extraHeaders);
            //call for click tracking
            StartClickTracking();
            // The dialog stays up until one of the three market callbacks hides it.
            mProgressDialog.show();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        }
    }

    private void StartClickTracking() {
        StartTimeinMillis = System.currentTimeMillis();
    }

    /**
     * Records the end time and posts the final URL together with the web view's ClickID; both
     * listeners passed here ignore the response. It then reloads the offers so the list reflects
     * the server's current data.
     */
    private void StopClickTracking(String final_url) {
        try {
            EndTimeinMillis = System.currentTimeMillis();
            JsonRequestManager.getInstance(this).createPostFinalUrlOnAdClickRequest(createPostFinalUrlRequestSuccessListener(), createPostFinalUrlRequestErrorListener(), final_url, mRedirectHistoryWebView.ClickID);
            getOfferWallApps();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onMarketUrlLoaded(String marketUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException exception) {
            Crashlytics.log(Log.ERROR, "Wasabee", exception.getMessage());
            // No store app: the web store's page of the same link
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUrl.replace("market://", "https://play.google.com/store/apps/"))));
        }
        // The store is launched first, then loading stops, the dialog hides and the URL is
        // reported, so the report also runs when the fallback launch succeeded.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        StopClickTracking(marketUrl);
    }

    @Override
    public void onMarketUrlWithoutReferrer(String marketUrl) {
        // The store is not opened on this path; the user sees the not-available dialog, but the
        // final URL is still reported.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();

        showOfferNotAvailableDialog();
        StopClickTracking(marketUrl);
    }

    @Override
    public void onMarketUrlError(String marketUrl) {
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();

        showOfferNotAvailableDialog();
        StopClickTracking(marketUrl);
    }

    @Override
    public void onMarkAppDetails(String packageName, String referrer, String clickId) {
        // Stores one row per click with the package, referrer, click id, device id and a
        // timestamp, using the batch insert with a one-element list.
        ClickedOfferDetails entry = new ClickedOfferDetails();
        entry.setmAppid(packageName);
        entry.setmClickid(clickId);
        entry.setmReferrer(referrer);
        entry.setmDeviceid(PreferencesManager.getInstance(this).getUserDeviceId());
        entry.setmClickdate(DateTimeUtils.getJavaScriptFriendlyDateString());
        ArrayList<ClickedOfferDetails> clickedOfferDetailsEntries = new ArrayList<>();
        clickedOfferDetailsEntries.add(entry);
        WasabeeDatabaseOperations.batchInsertClickedOffers(this, clickedOfferDetailsEntries);
    }

    private void showOfferNotAvailableDialog() {
        try {
            DialogFragment newFragment = new OfferNotAvailableDialogFragment();
            newFragment.show(getSupportFragmentManager(), "OfferNotAvailableDialog");
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        }
    }

    private void sortOffers() {

        // Sorts ascending by mWeight, so weights 5, 1, 3 become 1, 3, 5. The comparison avoids the
        // overflow a subtraction could cause, and because Collections.sort is stable, offers with
        // equal weight keep the server's order.
        Collections.sort(mOfferApps, new Comparator<AdwallOffer>() {
            @Override
            public int compare(AdwallOffer lhs, AdwallOffer rhs) {
                return lhs.mWeight < rhs.mWeight ? -1 : (lhs.mWeight == rhs.mWeight ? 0 : 1);
            }
        });
    }

    //the OnClickListener for the empty view image; does nothing
    private View.OnClickListener setupRefreshOfferwallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        };
    }

    private View.OnClickListener setupRetryOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled at once so repeated taps don't queue several requests; only the error
                // listener enables it again, and a successful load leaves it disabled.
                mRetryRelative.setEnabled(false);
                // The request goes out 1000 ms after the tap.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getOfferWallApps();
                    }
                }, 1000);
            }
        };
    }

    private Response.Listener<JSONObject> createGetOfferwallSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                ArrayList<AdwallOffer> mOffers = new ArrayList<>();
                try {
                    // getJSONArray, getString and getInt throw JSONException on a missing key or
                    // wrong type. One bad offer therefore aborts the whole parse, and buildAdapter
                    // is not called, so the list keeps its previous contents.
                    JSONArray jsonArray = jsonObject.getJSONArray("offers");
                    for (int i = 0; i < (jsonArray.length()); i++) {
                        JSONObject offerJson = jsonArray.getJSONObject(i);
                        AdwallOffer appOffer = new AdwallOffer();
                        appOffer.mTitle = offerJson.getString("title");
                        appOffer.mAppRemains = offerJson.getString("left");
                        appOffer.mDescription = offerJson.getString("description");
                        appOffer.mLogoUrl = offerJson.getString("logo");
                        appOffer.mAppId = offerJson.getString("pkg_id");
                        appOffer.mCredits = offerJson.getString("credits");
                        appOffer.mAdId = offerJson.getString("ad_id");
                        appOffer.mWeight = offerJson.getInt("weight");
                        // The URL is the host call's result plus the ad_id path, then the current
                        // time in milliseconds as the ad_id parameter and the stored RSASSID. For
                        // ad_id "42" at time t this gives
                        // .../campaigns/app/offers/42/?ad_id=t&rsassid=..., so each build of the
                        // list yields a different query string.
                        appOffer.mObjectiveUrl = JsonRequestManager.host("https://ads.offers-service.example") + "/campaigns/app/offers/" + offerJson.getString("ad_id") + "/?ad_id=" + System.currentTimeMillis() + "&rsassid=" + PreferencesManager.getInstance(getApplicationContext()).getRSASSID();
                        mOffers.add(appOffer);
                    }
                    Log.i("jsonnn", " " + jsonArray);
                    buildAdapter(mOffers);
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                    hideEmptyView();
                }
            }
        };
    }

    private Response.ErrorListener createGetOfferwallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // A failed load only makes the retry area tappable again; the list and the empty
                // view are left unchanged.
                mRetryRelative.setEnabled(true);
            }
        };
    }

    private Response.Listener<JSONObject> createPostFinalUrlRequestSuccessListener() {
        // The response to the final-URL post is not used.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
            }
        };
    }

    private Response.ErrorListener createPostFinalUrlRequestErrorListener() {
        // Errors from the final-URL post are ignored, so a failed report doesn't affect the
        // screen.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
            }
        };
    }
}
