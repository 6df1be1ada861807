package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.WasabeeBackend;
import mobile.app.wasabee.UI.activity.CreditsTransactionActivity;
import mobile.app.wasabee.UI.activity.DailyRewardsActivity;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.MultilevelActivity;
import mobile.app.wasabee.UI.activity.TopupActivity;
import mobile.app.wasabee.data.Transaction;
import mobile.app.wasabee.util.PreferencesManager;

/** Credits: top-up, remittance, the history, daily rewards and the referral network, against the backend stand-in's ledger. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    private static final String ME = "004915123456789";

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
        TestBackend.signIn(backend, ME);
        preferences.setIsFirstTimeDrawerRemittanceItem(false);
        Robolectric.buildActivity(ExistingChatsActivity.class).setup();
        waitFor(() -> preferences.getUserCredits() == WasabeeBackend.REGISTRATION_CREDITS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(AppCompatActivity activity, String dialogTag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
    }

    /** Opens the screen, picks the country and, when it has offers, the operator and the amount. */
    private TopupActivity offersOf(String type, String country) throws Exception {
        final TopupActivity screen = Robolectric.buildActivity(TopupActivity.class,
                new Intent(app, TopupActivity.class).putExtra("type", type)).setup().get();
        AutoCompleteTextView countries = screen.findViewById(R.id.country_spinner);
        ListAdapter names = countries.getAdapter();
        for (int i = 0; i < names.getCount(); i++) {
            if (names.getItem(i).equals(country)) {
                countries.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        final Spinner operators = screen.findViewById(R.id.operator_spinner);
        waitFor(() -> operators.getAdapter() != null || shows(screen, "UnsupportedCountryDialogFragment"));
        return screen;
    }

    /** Picks the operator's amount of the given position, types the number and proceeds. */
    private static void proceed(TopupActivity screen, int amount, String number) {
        idle();
        LinearLayout amounts = screen.findViewById(R.id.amount_dynamic_linear);
        amounts.getChildAt(amount).performClick();
        ((EditText) screen.findViewById(R.id.topup_phoneNumberEditText)).setText(number);
        screen.findViewById(R.id.activity_topUp_proceed_btn).performClick();
        idle();
    }

    /** The newest event of the credit history screen, after the registration's. */
    static Transaction latestEvent() throws Exception {
        final CreditsTransactionActivity screen = Robolectric.buildActivity(CreditsTransactionActivity.class).setup().get();
        final ListView events = screen.findViewById(android.R.id.list);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 2);
        return mobile.app.wasabee.DB.database.WasabeeDatabaseOperations.parseTransaction(
                (android.database.Cursor) events.getAdapter().getItem(0));
    }

    @Test
    public void topUpDebitsTheBalanceAndShowsPendingInTheHistory() throws Exception {
        TopupActivity screen = offersOf("topup", "Germany");
        proceed(screen, 0, "151 23456789");
        waitFor(() -> shows(screen, "TopUpSubmissionDialogFragment"));
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS - 40, backend.getCredits(ME));
        Transaction topUp = latestEvent();
        assertEquals("TOP", topUp.getType());
        assertEquals("PENDING", topUp.getTransactionStatus());
    }

    @Test
    public void topUpDearerThanTheBalanceIsRefused() throws Exception {
        TopupActivity screen = offersOf("topup", "Germany");
        proceed(screen, 1, "151 23456789");
        assertTrue(shows(screen, "NotEnoughTopUpCreditsDialogFragment"));
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS, backend.getCredits(ME));
    }

    @Test
    public void countryWithoutOffersShowsItsDialog() throws Exception {
        assertTrue(shows(offersOf("topup", "France"), "UnsupportedCountryDialogFragment"));
    }

    @Test
    public void remittanceIsSentAndRecorded() throws Exception {
        TopupActivity screen = offersOf("remittance", "Philippines");
        proceed(screen, 0, "0917 123 4567");
        waitFor(() -> shows(screen, "TopUpSubmissionDialogFragment"));
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS - 45, backend.getCredits(ME));
        assertEquals("REMIT", latestEvent().getType());
    }

    @Test
    public void dailyRewardCanBeClaimedOnceADay() throws Exception {
        DailyRewardsActivity rewards = Robolectric.buildActivity(DailyRewardsActivity.class).setup().get();
        DailyRewardsActivity earlier = Robolectric.buildActivity(DailyRewardsActivity.class).setup().get();
        final String available = app.getString(R.string.activity_dailyrewards_available);
        waitFor(() -> available.equals(rewards.<TextView>findViewById(R.id.first_day_comment_text).getText().toString())
                && available.equals(earlier.<TextView>findViewById(R.id.first_day_comment_text).getText().toString()));
        rewards.findViewById(R.id.day_one_relative).performClick();
        waitFor(() -> backend.getCredits(ME) == WasabeeBackend.REGISTRATION_CREDITS + 5);
        assertTrue(shows(rewards, "DailyRewardSubmittedDialogFragment"));
        // Its OK asks, the first time, whether to turn the daily reminder on.
        android.support.v4.app.DialogFragment submitted = (android.support.v4.app.DialogFragment)
                rewards.getSupportFragmentManager().findFragmentByTag("DailyRewardSubmittedDialogFragment");
        ((android.app.AlertDialog) submitted.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows(rewards, "DailyRewardsNotificationEnableDialogFragment"));

        DailyRewardsActivity again = Robolectric.buildActivity(DailyRewardsActivity.class).setup().get();
        final TextView dayOne = again.findViewById(R.id.first_day_comment_text);
        waitFor(() -> app.getString(R.string.activity_dailyrewards_consumed).equals(dayOne.getText().toString()));
        assertFalse(again.findViewById(R.id.day_two_relative).isEnabled());

        // A screen opened before the claim claims again: the backend refuses, and the screen says so.
        earlier.findViewById(R.id.day_one_relative).performClick();
        waitFor(() -> app.getString(R.string.activity_dailyrewards_claim_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shows(earlier, "DailyRewardSubmittedDialogFragment"));
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS + 5, backend.getCredits(ME));
    }

    @Test
    public void aUserRegisteredWithTheReferrerCountsInTheFirstLevelAndPaysItsCredits() throws Exception {
        // The phone has a messaging app to share the invitation with.
        android.content.pm.ResolveInfo messaging = new android.content.pm.ResolveInfo();
        messaging.activityInfo = new android.content.pm.ActivityInfo();
        messaging.activityInfo.packageName = "org.example.messaging";
        messaging.activityInfo.name = "org.example.messaging.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messaging);
        MultilevelActivity network = Robolectric.buildActivity(MultilevelActivity.class).setup().get();
        waitFor(() -> backend.getRequestCount("/api/referrals") == 1);
        network.findViewById(R.id.topup_proceeded_relative).performClick();
        final Intent[] chooser = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(network).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                chooser[0] = started;
            }
            return chooser[0] != null;
        });
        String link = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String referrer = link.substring(link.indexOf("invite_") + "invite_".length());

        // Bea installs through the invitation and registers with the referrer.
        OtherPhone bea = new OtherPhone(backend, "00447700900456");
        bea.call("POST", "/api/referrals", new JSONObject().put("referrer", referrer).toString());
        MultilevelActivity updated = Robolectric.buildActivity(MultilevelActivity.class).setup().get();
        waitFor(() -> preferences.getMultilevelLevel1People() == 1);
        // The screen opened with no one stored: the fetched person replaces level 1's empty image and counts in the total.
        assertEquals(android.view.View.INVISIBLE, updated.findViewById(R.id.multilevel_no_persons_level1).getVisibility());
        assertEquals("1", updated.<TextView>findViewById(R.id.multilevel_network_people_counter).getText().toString());

        // The referrer earns its level-1 credits; the history says so, under the registration's credits.
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS + 10, backend.getCredits(ME));
        CreditsTransactionActivity history = Robolectric.buildActivity(CreditsTransactionActivity.class).setup().get();
        final ListView events = history.findViewById(android.R.id.list);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 2);
        assertEquals("TREE", mobile.app.wasabee.DB.database.WasabeeDatabaseOperations.parseTransaction(
                (android.database.Cursor) events.getAdapter().getItem(0)).getType());
        assertEquals("10 credits from your referral network", rowText(events, 0));
        assertEquals("50 credits for registering", rowText(events, 1));
    }

    private static String rowText(ListView events, int position) {
        return ((TextView) events.getAdapter().getView(position, null, events).findViewById(R.id.offer_earned_credits_text)).getText().toString();
    }
}
