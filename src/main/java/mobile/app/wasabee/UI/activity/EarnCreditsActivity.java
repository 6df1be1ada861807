package mobile.app.wasabee.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import mobile.app.wasabee.R;

/**
 * The hub of the ways to earn credits: offers, daily rewards, loyalty rewards and referrals.
 */
public class EarnCreditsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_credits);
        getSupportActionBar().setTitle(R.string.activity_earn_credits_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.earn_credits_offers_btn).setOnClickListener(this);
        findViewById(R.id.earn_credits_daily_rewards_btn).setOnClickListener(this);
        findViewById(R.id.earn_credits_loyalty_rewards_btn).setOnClickListener(this);
        findViewById(R.id.earn_credits_multilevel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.earn_credits_offers_btn:
                startActivity(new Intent(this, OfferwallActivity.class));
                break;
            case R.id.earn_credits_daily_rewards_btn:
                startActivity(new Intent(this, DailyRewardsActivity.class));
                break;
            case R.id.earn_credits_loyalty_rewards_btn:
                startActivity(new Intent(this, RetentionActivity.class));
                break;
            case R.id.earn_credits_multilevel_btn:
                startActivity(new Intent(this, MultilevelActivity.class));
                break;
        }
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
