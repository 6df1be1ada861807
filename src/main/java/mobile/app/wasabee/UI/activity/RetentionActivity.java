/*
 * Shows the user's retention reward offers from the server in a vertical list, limited to apps
 * installed on the device. onCreate sets up the views, queues the GET request and then builds the
 * adapter. The success listener parses the JSON into Retention objects and hands them to
 * buildAdapter, which fills the adapter or falls back to the empty view. Tapping an item reports
 * its click id to the server, launches that app and closes this screen.
 */
package mobile.app.wasabee.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import mobile.app.wasabee.R;
import mobile.app.wasabee.adapter.RetentionAdapter;
import mobile.app.wasabee.data.Retention;
import mobile.app.wasabee.data.RetentionDay;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.WasabeeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RetentionAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ImageView mEmptyImage;
    private RelativeLayout mEmptyRelative;
    private RelativeLayout mRetentionRelative;

    private ArrayList<Retention> mRetentions = new ArrayList<>();
    /**
     * Offers whose package is not installed. It is rebuilt on each buildAdapter call, and its size
     * drives both item positions and the empty-view check.
     */
    private ArrayList<Retention> mUninstalledRetentions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention_rewards);

        customizeStatusBar();

        // init view
        mRetentionRelative = (RelativeLayout) findViewById(R.id.retentino_main_relative);
        mEmptyImage = (ImageView) findViewById(R.id.empty_retention_image);
        mEmptyImage.setColorFilter(getResources().getColor(R.color.wasabee_green));
        mEmptyRelative = (RelativeLayout) findViewById(R.id.empty_retention_relative);
        mProgressBar = (ProgressBar) findViewById(R.id.retention_progressbar);
        // The spinner stays visible until a response arrives; buildAdapter and the GET error
        // listener both hide it.
        mProgressBar.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // This only queues the request. Its success listener calls buildAdapter, which uses
        // mAdapter, so mAdapter must be assigned below before that response is handled.
        getRetention();

        mAdapter = new RetentionAdapter(this, mRetentions);
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Used when there is nothing to list or the request failed: clears the adapter and swaps the
     * list container for the empty image.
     */
    private void showEmptyView() {
        mAdapter.removeAll();
        mRetentionRelative.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyRelative.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mRetentionRelative.setVisibility(View.VISIBLE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyRelative.setVisibility(View.GONE);
    }

    /**
     * Shows only offers whose package is installed, with the launcher icon loaded from the device,
     * and collects the rest in mUninstalledRetentions. Items are added in input order at index i
     * minus the uninstalled count so far, which equals the number of items already added.
     */
    private void buildAdapter(ArrayList<Retention> retentionList) {

        // init
        mRetentions.clear();
        mProgressBar.setVisibility(View.GONE);
        mUninstalledRetentions.clear();
        mRetentions = retentionList;

        //clear adapter
        mAdapter.removeAll();

        //check if there is data to show
        if (mRetentions.size() > 0)
            hideEmptyView();

        Retention data;
        for (int i = 0; i < mRetentions.size(); i++) {
            data = mRetentions.get(i);
            if (WasabeeUtils.isPackageExisted(this, data.getmPkgId())) {
                data.setmLogoImage(WasabeeUtils.getPackageLauncherDrawable(this, data.getmPkgId()));
                // Example: for offers A (installed), B (not installed) and C (installed), A goes
                // to position 0-0=0, B is skipped and C goes to position 2-1=1, right after A.
                mAdapter.addItem(setPositionAdapter(i, mUninstalledRetentions.size()), data);
            }  else {
                mUninstalledRetentions.add(data);
            }
        }

        // True when no offer is installed, and also for an empty response (0 == 0), so the empty
        // view replaces the list.
        if (mRetentions.size() == mUninstalledRetentions.size()) {
            showEmptyView();
        }
    }

    /**
     * Called from the adapter on a tap. The click report is sent without waiting for its result,
     * then the app's launch intent is started and this activity finished. If an exception occurs
     * before finish, it is logged to Crashlytics and the screen stays open.
     */
    public void onClickedAdapter(Retention mRetentionItem) {

        try {
            JsonRequestManager.getInstance(this).createPostRetentionRequest(createPostRetentionAppsSuccessListener(), createPostRetentionAppsErrorListener(), mRetentionItem.mClickId);

            Intent launchApp = getPackageManager().getLaunchIntentForPackage(mRetentionItem.getmPkgId());
            startActivity(launchApp);
            finish();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Returns installedApps minus uninstalledApps, clamped at zero; for example, (3, 1) gives 2
     * and (1, 4) gives 0.
     */
    private Integer setPositionAdapter(Integer installedApps, Integer uninstalledApps) {

        Integer position = installedApps - uninstalledApps;

        if (position <= 0) {
            position = 0;
        }

        return position;
    }

    /**
     * Exceptions thrown while creating or queuing the request are logged to Crashlytics rather
     * than rethrown.
     */
    private void getRetention() {
        try {
            JsonRequestManager.getInstance(this).createGetRetentionAppsRequest(createGetRetentionRewardsSuccessListener(), createGetRetentionRewardsErrorListener());

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The status bar color call needs API 21 (Lollipop), so older devices only get the action bar
     * changes.
     */
    private void customizeStatusBar() {

        //Customize action bar
        getSupportActionBar().setTitle(R.string.activity_earn_credits_loyalty_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Customize status bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));
        }
    }



    private Response.Listener<JSONObject> createGetRetentionRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Retention       mRetentionItem;
                JSONObject      retentionJson;
                JSONArray       daysArray;
                JSONObject      retentionDayJson;
                RetentionDay    mRetentionDayItem;
                ArrayList<RetentionDay> mRetentionDays;

                ArrayList<Retention> mRetentions = new ArrayList<>();

                try {
                    // Expects a top-level "retentions" array. A missing key or wrong type throws
                    // and stops parsing, but the offers already added are kept and still passed to
                    // buildAdapter below.
                    JSONArray response = jsonObject.getJSONArray("retentions");
                    for (int i = 0; i < response.length(); i++) {

                        retentionJson = response.getJSONObject(i);
                        mRetentionDays = new ArrayList<>();
                        mRetentionItem = new Retention();

                        mRetentionItem.mPkgId = retentionJson.getString("pkg_id");
                        mRetentionItem.mClickId = retentionJson.getString("click_id");
                        mRetentionItem.mTitle = retentionJson.getString("title");
                        mRetentionItem.mWeltatroId = retentionJson.getString("weltatro_id");

                        //offers whose available_at is -1 are skipped
                        if (retentionJson.getLong("available_at") != -1) {
                            mRetentionItem.mAvailableat = retentionJson.getLong("available_at");
                            daysArray = retentionJson.getJSONArray("rewards");
                            // Each reward becomes one RetentionDay whose day number is its index
                            // j, starting at 0, with the credits stored as text.
                            for (int j = 0; j < daysArray.length(); j++) {
                                retentionDayJson = daysArray.getJSONObject(j);

                                mRetentionDayItem = new RetentionDay();
                                mRetentionDayItem.mCredits = String.valueOf(retentionDayJson.getInt("credits"));
                                mRetentionDayItem.mDay = j;
                                mRetentionDayItem.mConsumed = retentionDayJson.getBoolean("consumed");
                                mRetentionDayItem.mDate = retentionDayJson.getString("available_at");
                                mRetentionDays.add(mRetentionDayItem);
                                mRetentionItem.mRetentionDays = mRetentionDays;
                            }
                            mRetentions.add(mRetentionItem);
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                }

                buildAdapter(mRetentions);
            }
        };
    }



    private Response.ErrorListener createGetRetentionRewardsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a failed GET the spinner is hidden and the empty view shown, so the screen
                // does not stay in a loading state.
                mProgressBar.setVisibility(View.GONE);
                showEmptyView();
            }
        };
    }


    /**
     * The response to the click report is not used here.
     */
    private Response.Listener<JSONObject> createPostRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {

            }
        };
    }


    // Error Listener
    private Response.ErrorListener createPostRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
    }

}
