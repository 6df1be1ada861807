package mobile.app.wasabee.UI.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.dialog.DailyRewardSubmittedDialogFragment;
import mobile.app.wasabee.UI.dialog.DailyRewardsNotificationEnableDialogFragment;
import mobile.app.wasabee.data.DailyReward;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the daily rewards widget and allows the user to claim a reward.
 */

public class DailyRewardsActivity extends AppCompatActivity implements View.OnClickListener, OnDialogDismissListener {
    private ArrayList<DailyReward> mRewards;

    private PreferencesManager mPreferencesManager;
    private DailyReward reward;
    private RelativeLayout mDayOneRelative;
    private RelativeLayout mDayTwoRelative;
    private RelativeLayout mDayThreeRelative;
    private RelativeLayout mDayFourRelative;
    private RelativeLayout mDayFifthRelative;
    private TextView mFirstDayText;
    private ImageView mFirstImage;
    private TextView mSecondDayText;
    private ImageView mSecondImage;
    private TextView mThirdDayText;
    private ImageView mThirdImage;
    private TextView mFourthDayText;
    private ImageView mFourthImage;
    private TextView mFifthDayText;
    private ImageView mFifthImage;
    private TextView mFirstDayTextComment;
    private TextView mSecondDayTextComment;
    private TextView mThirdDayTextComment;
    private TextView mFourthDayTextComment;
    private TextView mFifthDayTextComment;


    public static final String ACTIVATE_REWARD = "ACTIVATE_REWARD";
    private int mClickedRewardLayoutId = -1;

    /**
     * Initializes a daily reward from the list of rewards obtained from the server
     *
     * @param reward  DailyReward received from the server.
     * @param rewardPos Integer indicating the position in the widget of this reward.
     * @param textView TextView where the text will be displayed
     */
    private void initReward(DailyReward reward, int rewardPos, TextView textView) {

        if(reward.mConsumed){
            setRewardConsumed(rewardPos);
        } else {

            if (reward.mAvailableAt != -1) {
                long now = System.currentTimeMillis();
                if (now >= reward.mAvailableAt) {
                    setRewardAvailable(rewardPos);
                } else {
                    setRewardUnavailable(rewardPos, true, reward.mAvailableAt);
                }
            } else {
                setRewardUnavailable(rewardPos, false, -1);
            }
        }


        switch (rewardPos) {
            case 0:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_first_day),reward.mCredits));
                break;
            case 1:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_second_day),reward.mCredits));
                break;
            case 2:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_third_day),reward.mCredits));
                break;
            case 3:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fourth_day),reward.mCredits));
                break;
            case 4:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fifth_day),reward.mCredits));
                break;
        }
    }

    /**
     * Renders the given daily reward on UI to consumed state
     *
     * @param relativeLayout   RelativeLayout of the reward to render
     * @param commentText      TextView that displays the reward comment text
     * @param text             TextView that displays the daily reward text
     * @param imageView        ImageView that displays the diamond image
     */
    private void renderRewardConsumed(RelativeLayout relativeLayout, TextView commentText, TextView text, ImageView imageView){
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.setOnClickListener(null);

        commentText.setText(getResources().getString(R.string.activity_dailyrewards_consumed));
        commentText.setTextColor(getResources().getColor(R.color.wasabee_hint_text_color));
        text.setTextColor(getResources().getColor(R.color.wasabee_green));
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_claimed));
    }

    /**
     * Renders the given daily reward on UI to available state
     *
     * @param relativeLayout   RelativeLayout of the reward to render
     * @param commentText      TextView that displays the reward comment text
     * @param imageView        ImageView that displays the diamond image
     */
    private void renderRewardAvailable(RelativeLayout relativeLayout,TextView commentText, ImageView imageView){
        relativeLayout.setEnabled(true);
        commentText.setText(String.format(getResources().getString(R.string.activity_dailyrewards_available)));
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward));
    }

    /**
     * Renders the given daily reward on UI to unavailable state
     *
     * @param relativeLayout RelativeLayout of the reward to render
     * @param commentText    TextView that displays the reward comment text
     * @param imageView      ImageView that displays the diamond image
     * @param today          Boolean indicating if this reward corresponds to the current day
     * @param timeleft       String indicating the time left until next reward is available if any
     */
    private void renderRewardUnavailable(RelativeLayout relativeLayout, TextView commentText, ImageView imageView, boolean today, String timeleft){
        relativeLayout.setEnabled(false);
        if (!today) {
            commentText.setText(String.format(getResources().getString(R.string.activity_dailyrewards_unavailable)));
        } else {
            commentText.setText(String.format(getResources().getString(R.string.activity_earn_credits_daily_rewards_comment), timeleft));
        }
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_future));
    }

    /**
     * Renders the given daily reward on UI to pending state
     *
     * @param relativeLayout RelativeLayout of the reward to render
     */
    private void renderRewardPending(RelativeLayout relativeLayout) {
        relativeLayout.setOnClickListener(null);
    }


    /**
     * Renders the daily reward as CONSUMED
     *
     * @param rewardPos   Integer indicating the position in the widget of this reward.
     */
    private void setRewardConsumed(int rewardPos){
        switch (rewardPos) {
            case 0:
                renderRewardConsumed(mDayOneRelative, mFirstDayTextComment, mFirstDayText, mFirstImage);
                break;

            case 1:
                renderRewardConsumed(mDayTwoRelative, mSecondDayTextComment, mSecondDayText, mSecondImage);
                break;

            case 2:
                renderRewardConsumed(mDayThreeRelative, mThirdDayTextComment, mThirdDayText, mThirdImage);
                break;

            case 3:
                renderRewardConsumed(mDayFourRelative,mFourthDayTextComment, mFourthDayText, mFourthImage);
                break;

            case 4:
                renderRewardConsumed(mDayFifthRelative, mFifthDayTextComment, mFifthDayText, mFifthImage);
                break;
        }
    }

    /**
     * Renders the daily reward as AVAILABLE
     *
     * @param rewardPos   Integer indicating the position in the widget of this reward.
     */
    private void setRewardAvailable(int rewardPos) {
        switch (rewardPos) {
            case 0:
                renderRewardAvailable(mDayOneRelative, mFirstDayTextComment, mFirstImage);
                break;

            case 1:
                renderRewardAvailable(mDayTwoRelative, mSecondDayTextComment, mSecondImage);
                break;

            case 2:
                renderRewardAvailable(mDayThreeRelative, mThirdDayTextComment, mThirdImage);
                break;

            case 3:
                renderRewardAvailable(mDayFourRelative, mFourthDayTextComment, mFourthImage);
                break;

            case 4:
                renderRewardAvailable(mDayFifthRelative, mFifthDayTextComment, mFifthImage);
                break;
        }
    }

    /**
     * Renders the daily reward as UNAVAILABLE
     *
     * @param rewardPos   Integer indicating the position in the widget of this reward.
     * @param today       Boolean indicating if this reward corresponds to the current day
     * @param nextRewardAvailableAt Timestamp of the next available reward
     */
    private void setRewardUnavailable(int rewardPos, boolean today, long nextRewardAvailableAt) {
        String timeleft = DateTimeUtils.getRemainingTime(DailyRewardsActivity.this, nextRewardAvailableAt, false);
        switch (rewardPos) {
            case 0:
                renderRewardUnavailable(mDayOneRelative, mFirstDayTextComment, mFirstImage, today, timeleft);
                break;

            case 1:
                renderRewardUnavailable(mDayTwoRelative, mSecondDayTextComment, mSecondImage, today, timeleft);
                break;

            case 2:
                renderRewardUnavailable(mDayThreeRelative, mThirdDayTextComment, mThirdImage, today, timeleft);
                break;

            case 3:
                renderRewardUnavailable(mDayFourRelative, mFourthDayTextComment, mFourthImage, today, timeleft);
                break;

            case 4:
                renderRewardUnavailable(mDayFifthRelative, mFifthDayTextComment, mFifthImage, today, timeleft);
                break;
        }
    }

    /**
     * Renders the daily reward as PENDING
     *
     * @param rewardLayoutId Resource Id of the RelativeLayout layout element that represents the clicked reward
     */
    private void setRewardPending(int rewardLayoutId) {
        switch (rewardLayoutId) {
            case R.id.day_one_relative:
                renderRewardPending(mDayOneRelative);
                break;

            case R.id.day_two_relative:
                renderRewardPending(mDayTwoRelative);
                break;

            case R.id.day_three_relative:
                renderRewardPending(mDayThreeRelative);
                break;

            case R.id.day_four_relative:
                renderRewardPending(mDayFourRelative);
                break;

            case R.id.day_five_relative:
                renderRewardPending(mDayFifthRelative);
                break;
        }
    }


    /**
     * Toggle UI visibility with the given argument
     *
     * @param visibility The visibility to set in the UI
     */
    private void toggleUIVisibility(int visibility) {
        mDayOneRelative.setVisibility(visibility);
        mDayTwoRelative.setVisibility(visibility);
        mDayThreeRelative.setVisibility(visibility);
        mDayFourRelative.setVisibility(visibility);
        mDayFifthRelative.setVisibility(visibility);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_rewards);

        customizeStatusBar();

        mDayOneRelative = (RelativeLayout) findViewById(R.id.day_one_relative);
        mDayOneRelative.setOnClickListener(this);

        mDayTwoRelative = (RelativeLayout) findViewById(R.id.day_two_relative);
        mDayTwoRelative.setOnClickListener(this);

        mDayThreeRelative = (RelativeLayout) findViewById(R.id.day_three_relative);
        mDayThreeRelative.setOnClickListener(this);

        mDayFourRelative = (RelativeLayout) findViewById(R.id.day_four_relative);
        mDayFourRelative.setOnClickListener(this);

        mDayFifthRelative = (RelativeLayout) findViewById(R.id.day_five_relative);
        mDayFifthRelative.setOnClickListener(this);

        mFirstDayText = (TextView) findViewById(R.id.first_day_reward_text);
        mSecondDayText = (TextView) findViewById(R.id.second_day_reward_text);
        mThirdDayText = (TextView) findViewById(R.id.third_day_reward_text);
        mFourthDayText = (TextView) findViewById(R.id.fourth_day_reward_text);
        mFifthDayText = (TextView) findViewById(R.id.fifth_day_reward_text);

        mFirstDayTextComment = (TextView) findViewById(R.id.first_day_comment_text);
        mSecondDayTextComment = (TextView) findViewById(R.id.second_day_comment_text);
        mThirdDayTextComment = (TextView) findViewById(R.id.third_day_comment_text);
        mFourthDayTextComment = (TextView) findViewById(R.id.fourth_day_comment_text);
        mFifthDayTextComment = (TextView) findViewById(R.id.fifth_day_comment_text);

        mFirstImage = (ImageView) findViewById(R.id.day_one_left_img);
        mSecondImage = (ImageView) findViewById(R.id.day_two_left_img);
        mThirdImage = (ImageView) findViewById(R.id.day_three_left_img);
        mFourthImage = (ImageView) findViewById(R.id.day_four_left_img);
        mFifthImage = (ImageView) findViewById(R.id.day_five_left_img);

        mPreferencesManager = PreferencesManager.getInstance(DailyRewardsActivity.this);
        toggleUIVisibility(View.INVISIBLE);
        getDailyRewards();

    }

    @Override
    public void onClick(View v) {
        try {
            showDialog("DailyRewardSubmittedDialogFragment");
            mClickedRewardLayoutId = v.getId();

            JsonRequestManager.getInstance(this).createPostDailyRewardsRequest(createPostDailyRewardsSuccessListener(), createPostDailyRewardsErrorListener());

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requests to the server a list of the daily rewards.
     */
    private void getDailyRewards() {
        try {
            JsonRequestManager.getInstance(DailyRewardsActivity.this).createGetDailyRewardsRequest(createGetDailyRewardsSuccessListener(), createGetDailyRewardsErrorListener());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows, given the specified tag, a pop-up dialog.
     *
     * @param dialogTag The tag corresponding to the desired dialog to show.
     */
    private void showDialog(String dialogTag){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment dialogFragment = null;
            switch (dialogTag) {
                case "DailyRewardSubmittedDialogFragment":
                    dialogFragment = new DailyRewardSubmittedDialogFragment();
                    break;

                case "DailyRewardsNotificationEnableDialogFragment":
                    dialogFragment = new DailyRewardsNotificationEnableDialogFragment();
                    break;
            }
            if (dialogFragment != null) dialogFragment.show(ft, dialogTag);
        }
    }
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (mClickedRewardLayoutId != -1) {
            setRewardPending(mClickedRewardLayoutId);
            mClickedRewardLayoutId = -1;
        }

        if (dialogClass.equals(DailyRewardSubmittedDialogFragment.class)) {
            if(!mPreferencesManager.isDailyRewardsNotificationEnabled()){
                if(mPreferencesManager.getDailyRewardsNotificationTimesShown() < 5){
                    // Asked at most every two days: due once two days have passed since the last time.
                    if(System.currentTimeMillis() - mPreferencesManager.getDailyRewardsNotificationLastTimestamp() >= TimeUnit.DAYS.toMillis(2)){
                        showDialog("DailyRewardsNotificationEnableDialogFragment");
                        mPreferencesManager.setDailyRewardsNotificationLastTimestamp(System.currentTimeMillis());
                    } else finish();

                } else finish();
            } else finish();


        } else if (dialogClass.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(ACTIVATE_REWARD, true);
            startActivity(intent);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        if (dialogClass.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            int times = mPreferencesManager.getDailyRewardsNotificationTimesShown();
            times++;
            mPreferencesManager.setDailyRewardsNotificationTimesShown(times);
            mPreferencesManager.setDailyRewardsNotificationLastTimestamp(System.currentTimeMillis());
            finish();
        }
    }

    /**
     * Fills the widget with the given list of daily rewards and makes it visible.
     *
     * @param mListDailyrewards ArrayList of rewards to show in the widget.
     */
    private void buildAdapter(ArrayList<DailyReward> mListDailyrewards) {
        if (null != mListDailyrewards) {
            for (int i = 0; i < mListDailyrewards.size(); i++) {
                reward = mListDailyrewards.get(i);
                switch (i) {
                    case 0:
                        initReward(reward, i, mFirstDayText);
                        break;

                    case 1:
                        initReward(reward, i, mSecondDayText);
                        break;

                    case 2:
                        initReward(reward, i, mThirdDayText);
                        break;

                    case 3:
                        initReward(reward, i , mFourthDayText);
                        break;

                    case 4:
                        initReward(reward, i, mFifthDayText);
                        break;
                }

            }
            toggleUIVisibility(View.VISIBLE);
        }
    }

    /**
     * Setups the activity action bar and status bar
     */
    private void customizeStatusBar() {
        getSupportActionBar().setTitle(R.string.activity_earn_credits_daily_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));

        }
    }

    /**
     * Server requests
     */
    private Response.Listener<JSONObject> createGetDailyRewardsSuccessListener(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ArrayList<DailyReward> dailyRewards = new ArrayList<DailyReward>();
                try {
                    JSONArray response = jsonObject.getJSONArray("daily_rewards");
                    long nextAvailableAt = jsonObject.getLong("available_at");
                    boolean nextAvailableFound = false;

                    //Parse the JSON response
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject offerJson = response.getJSONObject(i);
                        DailyReward mDailyReward = new DailyReward();
                        mDailyReward.mCredits = offerJson.getString("credits");
                        mDailyReward.mConsumed = offerJson.getBoolean("consumed");
                        if(!nextAvailableFound && !mDailyReward.mConsumed){
                            mDailyReward.mAvailableAt = nextAvailableAt;
                            nextAvailableFound = true;
                        } else {
                            mDailyReward.mAvailableAt = -1L;
                        }
                        dailyRewards.add(mDailyReward);
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
                buildAdapter(dailyRewards);
            }
        };
    }

    private Response.ErrorListener createGetDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                toggleUIVisibility(View.VISIBLE);
            }
        };
    }

    private Response.Listener<JSONObject> createPostDailyRewardsSuccessListener () {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mPreferencesManager.setDailyReward(System.currentTimeMillis());
            }
        };
    }

    private Response.ErrorListener createPostDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The claim failed: the submitted dialog goes, the reward isn't marked pending, and the user is told
                DialogFragment submitted = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DailyRewardSubmittedDialogFragment");
                if (submitted != null) submitted.dismiss();
                mClickedRewardLayoutId = -1;
                Toast.makeText(DailyRewardsActivity.this, R.string.activity_dailyrewards_claim_failed, Toast.LENGTH_LONG).show();
            }
        };
    }
}
