/*
 * Shows the user's three-level referral network: people per level, credits per level and totals,
 * with one person icon in a grid for each counted person. onCreate fills every view from values
 * kept in PreferencesManager. Each onResume asks the server for fresh per-level counts; the
 * success listener writes them back to preferences and redraws through initLevelsFromPreferences
 * and getMultilevelData. The invite button fetches a referrer code, builds a share link from it
 * and opens a share chooser that leaves out packages listed in the packages array resource. A
 * progress bar replaces the invite icon while that request is pending.
 */
package mobile.app.wasabee.UI.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.app.wasabee.R;
import mobile.app.wasabee.data.MultilevelData;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultilevelActivity extends AppCompatActivity {

    private static final String TAG = "MultilevelActivity";

    /**
     * Shared store for per-level people and credits; it is read on create and written by the
     * multilevel success listener.
     */
    private PreferencesManager mPreferences;

    private ProgressBar mProgressBar;
    private RelativeLayout mInvitationRelativeButton;

    // Multilevel Views
    private TextView multilevelDescription;
    private TextView peopleOnNetwork;
    private TextView creditsFromNetwork;

    private TextView peopleInvited;
    private TextView personsAcreditsA;
    private TextView personsBcreditsB;
    private TextView personsCcreditsC;

    private GridView gridViewLevel1;
    private GridView gridViewLevel2;
    private GridView gridViewLevel3;

    // Empty Level Images
    private ImageView emptyImageLevel1;
    private ImageView emptyImageLevel2;
    private ImageView emptyImageLevel3;

    private ImageView inviteImage;

    // Percentages
    private String mPercentageLevel1 = "10%";
    /**
     * These three values fill the three placeholders of the description string in onCreate, in
     * level order.
     */
    private String mPercentageLevel2 = "10%";
    private String mPercentageLevel3 = "10%";

    // Credits per person per level
    private int creditsA = 0;
    private int creditsB = 0;
    private int creditsC = 0;

    // Total people in network
    private int totalPeople = 0;
    /**
     * Both totals are recomputed only in initLevelsFromPreferences.
     */
    private int totalCredits = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multilevel);

        mPreferences = PreferencesManager.getInstance(this);

        customizeStatusBar();

        multilevelDescription = findViewById(R.id.multilevel_large_description);
        // The format string must hold three string placeholders, one for each level percentage.
        multilevelDescription.setText(String.format(getResources().getString(
                R.string.activity_multilevel_large_description),
                mPercentageLevel1, mPercentageLevel2, mPercentageLevel3));

        mInvitationRelativeButton = findViewById(R.id.topup_proceeded_relative);
        mInvitationRelativeButton.setOnClickListener(setupInvitationOnClickListener());

        peopleOnNetwork = findViewById(R.id.multilevel_network_people_counter);
        creditsFromNetwork = findViewById(R.id.multilevel_total_credits);
        mProgressBar = findViewById(R.id.multilevel_progressbar);
        inviteImage = findViewById(R.id.multilevel_invite_icon);
        inviteImage.setColorFilter(getResources().getColor(R.color.wasabee_green));

        personsAcreditsA = findViewById(R.id.multilevel_level_1_person_credits);
        personsBcreditsB = findViewById(R.id.multilevel_level_2_person_credits);
        personsCcreditsC = findViewById(R.id.multilevel_level_3_person_credits);

        // Image levels
        emptyImageLevel1 = findViewById(R.id.multilevel_no_persons_level1);
        emptyImageLevel2 = findViewById(R.id.multilevel_no_persons_level2);
        emptyImageLevel3 = findViewById(R.id.multilevel_no_persons_level3);

        // Empty grid views
        gridViewLevel1 = findViewById(R.id.multilevel_level1_gridview);
        gridViewLevel2 = findViewById(R.id.multilevel_level2_gridview);
        gridViewLevel3 = findViewById(R.id.multilevel_level3_gridview);

        // Credits per people per level + Empty levels
        creditsA = mPreferences.getMultilevelLevel1Credits();
        // The credit fields must be loaded before initLevelsFromPreferences below, which sums them
        // into totalCredits; they are read only here, so later calls reuse these values.
        creditsB = mPreferences.getMultilevelLevel2Credits();
        creditsC = mPreferences.getMultilevelLevel3Credits();

        // Setup views from preferences
        initLevelsFromPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start Multilevel get-request
        try {
            // Runs on every resume, so the counts refresh each time the screen comes back.
            // Exceptions thrown while building the request are only logged, and the views keep the
            // stored values.
            JsonRequestManager.getInstance(this).createMultilevelGetDataRequest(
                    createMultilevelGetSuccessListener(), createMultilevelGetErrorListener());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Setup people per level based on given arraylist
     */
    private void getMultilevelData(ArrayList<MultilevelData> dataList) {

        // An empty server answer leaves the views exactly as initLevelsFromPreferences drew them.
        if (dataList.size() == 0) {
            return;
        }

        // Render view according to users in network
        // Example [13, 10, 3]
        for (int i = 0; i < dataList.size(); i++) {
            // List index i becomes level i + 1; for example, [13, 10, 3] gives level 1 13 people,
            // level 2 10 and level 3 3.
            MultilevelData data = dataList.get(i);
            renderLevels(i + 1, data.getPersons());
        }
    }

    /**
     * Setup the multilevel views with calculated values
     */
    private void renderLevels(int level, int persons) {

        String people = String.valueOf(persons);
        // Any level above 3 matches no case and is ignored.
        switch (level) {

            // Level 1: [Persons - Credits]
            case 1:
                // Credits come straight from preferences here, not from the creditsA field; the
                // format takes the people count as a string and the credits as a number.
                personsAcreditsA.setText(String.format(getResources().getString(
                        R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel1Credits()));
                updateGridViews(gridViewLevel1, persons);
                break;

            // Level 2: [Persons - Credits]
            case 2:
                personsBcreditsB.setText(String.format(getResources().getString(
                        R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel2Credits()));
                updateGridViews(gridViewLevel2, persons);
                break;

            // Level 3: [Persons - Credits]
            case 3:
                personsCcreditsC.setText(String.format(getResources().getString(
                        R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel3Credits()));
                updateGridViews(gridViewLevel3, persons);
                break;
        }
    }

    /**
     * Add multilevel people to grid view
     */
    private void updateGridViews(GridView view, int persons) {
        // The cast relies on initLevelsFromPreferences having already set an ImageAdapter on this
        // grid; the success listener calls it just before this path.
        ImageAdapter imgAdapter = (ImageAdapter) view.getAdapter();
        imgAdapter.updateResults(persons);
    }

    /**
     * Setup the views from recovered preference values
     */
    private void initLevelsFromPreferences() {
        // Get number of invited people per level
        int people1 = mPreferences.getMultilevelLevel1People();
        int people2 = mPreferences.getMultilevelLevel2People();
        int people3 = mPreferences.getMultilevelLevel3People();

        // Add grid-view adapters + Recalculate total people
        gridViewLevel1.setAdapter(new ImageAdapter(this, people1));
        // Each call replaces the adapters, so the grids are rebuilt from the stored counts.
        gridViewLevel2.setAdapter(new ImageAdapter(this, people2));
        gridViewLevel3.setAdapter(new ImageAdapter(this, people3));

        // For stored counts 13, 10 and 3, the network counter shows 26.
        totalPeople = people1 + people2 + people3;
        totalCredits = creditsA + creditsB + creditsC;

        creditsFromNetwork.setText(String.valueOf(totalCredits));
        peopleOnNetwork.setText(String.valueOf(totalPeople));

        // A placeholder image is only hidden when its level has people; this method never makes a
        // hidden one visible again.
        if (people1 > 0) {
            emptyImageLevel1.setVisibility(View.INVISIBLE);
        }
        if (people2 > 0) {
            emptyImageLevel2.setVisibility(View.INVISIBLE);
        }
        if (people3 > 0) {
            emptyImageLevel3.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Initialize the listener button responsible to launch invitation to social media
     */
    private View.OnClickListener setupInvitationOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show progress bar
                showProgressBar();
                getInvitationReferrer();
            }
        };
    }

    /**
     * Start API call to get request - Use it for the invitation referrer
     */
    private void getInvitationReferrer() {
        try {
            // The result reaches createFacebookInvitationSuccessListener or
            // createFacebookInvitationErrorListener, and both hide the progress bar.
            JsonRequestManager.getInstance(this).createGetReferrerInvitation(
                    createFacebookInvitationSuccessListener(), createFacebookInvitationErrorListener());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        inviteImage.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
        inviteImage.setVisibility(View.VISIBLE);
    }

    private void shareAppInviteOnFb(String referrer) {
        // Setup referral and show action bar
        String largeBody = "https://backend.referral-service.example/referral/invite_" + referrer;
        // The link is a fixed prefix followed by the referrer code from the server.
        showActionBar(largeBody);
    }

    /**
     * Show a share chooser with the referral link, leaving out excluded packages
     */
    private void showActionBar(String body) {

        // Kill ProgressBar
        hideProgressBar();

        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // This lists every activity that accepts plain-text ACTION_SEND; each one gets its own
        // explicit intent below.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            System.out.println("Have package");
            for (ResolveInfo resInfo : resInfos) {

                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);

                // Packages excluded from sharing
                String[] list = getResources().getStringArray(R.array.packages);
                // The excluded-package array is reloaded on every pass of the loop; a match skips
                // that app entirely.
                if (Arrays.asList(list).contains(packageName)) {
                    continue;
                }

                Intent intent = new Intent();
                // The intent targets exactly this component, so each entry in the chooser opens
                // that one activity.
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.setPackage(packageName);

                targetedShareIntents.add(intent);
            }
            if (!targetedShareIntents.isEmpty()) {
                System.out.println("Have Intent");

                // The first targeted intent becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS, so each app is listed once. If every app was excluded,
                // nothing is launched.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                        getResources().getString(R.string.main_activity_action_bar_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                System.out.println("Do not Have Intent");
            }
        }
    }

    private void customizeStatusBar() {
        // Set actionbar title
        getSupportActionBar().setTitle(R.string.activity_earn_credits_multilevel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show status bar in green color for android L or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));
        }
    }

    // Image Adapter class to show images in the grid-views
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Number of person icons; getCount returns it, so it sets how many cells the grid shows.
         */
        private int totalPersons;
        private int mPersonImage = R.drawable.img_people_unit;

        /**
         * With this constructor the count stays 0 until updateResults is called.
         */
        public ImageAdapter(Context c) {
            mContext = c;
        }

        public ImageAdapter(Context c, int persons) {
            mContext = c;
            totalPersons = persons;
        }

        @Override
        public int getCount() {
            return totalPersons;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data and all share id 0; every cell draws the same icon.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled view already has its layout and scale type, so only the image is set
            // again.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mPersonImage);
            return imageView;
        }

        // Update results from fetched information
        public void updateResults(int persons) {
            // notifyDataSetChanged makes the grid call getCount again and redraw with the new
            // number of icons.
            totalPersons = persons;
            notifyDataSetChanged();
        }
    }

    // Callback response listener: Multilevel get-data success
    private Response.Listener<JSONObject> createMultilevelGetSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<MultilevelData> multilevelData = new ArrayList<>();
                try {
                    // Expects "participants" to be an array of integers, one per level in order.
                    JSONArray array = response.getJSONArray("participants");
                    for (int i = 0; i < array.length(); i++) {
                        array.getInt(i);
                        MultilevelData levelData = new MultilevelData();
                        levelData.id = i + 1;
                        levelData.persons = array.getInt(i);
                        // Only the first three counts are stored in preferences; later entries are
                        // still added to the list but renderLevels ignores them.
                        switch (i) {
                            case 0:
                                mPreferences.setMultilevelLevel1People(array.getInt(i));
                                break;
                            case 1:
                                mPreferences.setMultilevelLevel2People(array.getInt(i));
                                break;
                            case 2:
                                mPreferences.setMultilevelLevel3People(array.getInt(i));
                                break;
                        }
                        multilevelData.add(levelData);
                    }

                } catch (JSONException e) {
                    // If parsing fails partway, the counts read before the failure remain stored
                    // and in the list, and are still drawn below.
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }

                // Update count, total and empty levels
                initLevelsFromPreferences();
                // Order matters: initLevelsFromPreferences first creates fresh adapters from the
                // counts just stored, then getMultilevelData updates those adapters and the
                // per-level texts.
                getMultilevelData(multilevelData);
            }
        };
    }

    // MultilevelActivity: Error listener for multilevel get-request
    private Response.ErrorListener createMultilevelGetErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; the screen keeps showing the values from preferences.
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_FAILED");
            }
        };
    }

    private Response.Listener<JSONObject> createFacebookInvitationSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without "referrer" throws JSONException, which hides the progress
                    // bar so the invite icon comes back.
                    shareAppInviteOnFb(response.getString("referrer"));
                } catch (JSONException e) {
                    hideProgressBar();
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createFacebookInvitationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response arrived (e.g. timeout, no connection)
                Log.i("facebook_fb_invite_req", " "
                        + (error.networkResponse != null ? error.networkResponse.statusCode : -1));
                // Restores the invite icon so the user can try again.
                hideProgressBar();
            }
        };
    }
}
