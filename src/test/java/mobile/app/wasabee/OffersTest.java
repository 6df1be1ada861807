package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.WasabeeBackend;
import com.weltatro.adwall.activity.activity.AdWallActivity;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.OfferwallActivity;
import mobile.app.wasabee.UI.activity.RetentionActivity;
import mobile.app.wasabee.util.PreferencesManager;

/** Earning from offers: the offer wall and its redirect chain, and loyalty rewards, against the ad-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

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
        preferences.setAuthToken(backend.newToken(ME));
    }

    private OfferwallActivity offerWall() throws Exception {
        OfferwallActivity offers = Robolectric.buildActivity(OfferwallActivity.class).setup().get();
        final ListView list = offers.findViewById(R.id.activity_offerwall_listview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        return offers;
    }

    /**
     * Taps the offer and plays the web engine, which doesn't navigate under Robolectric: it fetches
     * each URL of the chain from the ad service and hands the next one to the view's client, up to
     * the store URL.
     */
    private void tap(OfferwallActivity offers, int position) throws Exception {
        ListView list = offers.findViewById(R.id.activity_offerwall_listview);
        shadowOf(list).performItemClick(position);
        follow(offers.findViewById(R.id.topup_apps_redirectsHistoryWebview));
    }

    private void follow(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        while (!url.contains("play.google.com")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + preferences.getAuthToken());
            url = connection.getHeaderField("Location");
            connection.disconnect();
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersShowSortedByWeightWithTheirCredits() throws Exception {
        OfferwallActivity offers = offerWall();
        ListView list = offers.findViewById(R.id.activity_offerwall_listview);
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Run Fast", ((TextView) first.findViewById(R.id.offer_app_name)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.offer_app_credits_txt)).getText().toString().contains("50"));
    }

    @Test
    public void offerWithAReferrerIsStoredAndOpensTheStore() throws Exception {
        OfferwallActivity offers = offerWall();
        tap(offers, 0);
        Intent store = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=org.example.runner&referrer=wasabee_click_"));
        assertNotNull(WasabeeQueries.getOffer(app, "org.example.runner"));
        waitFor(() -> !backend.getReports().isEmpty() && backend.getReports().get(0).startsWith("click "));
    }

    @Test
    public void withoutAStoreAppTheOfferOpensTheWebStore() throws Exception {
        // The phone opens web pages but has no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        OfferwallActivity offers = offerWall();
        tap(offers, 0);
        Intent store = shadowOf(offers).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/details?id=org.example.runner&referrer=wasabee_click_"));
    }

    @Test
    public void offerWithoutAReferrerIsNotAvailable() throws Exception {
        OfferwallActivity offers = offerWall();
        tap(offers, 2);
        assertNotNull(offers.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));
        assertNull(WasabeeQueries.getOffer(app, "org.example.old"));
    }

    /** A caller's ad wall, with its settings, as the README shows. */
    public static class CreditsAdWall extends AdWallActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setmCampaign("spring");
            setmUserId(ME);
            setmUnitType("credits");
            setIsRatioMultiplier(false);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void adWallPageListsTheOffersAndATappedOneIsResolvedOrRejected() throws Exception {
        AdWallActivity wall = Robolectric.buildActivity(CreditsAdWall.class).setup().get();
        WebView page = wall.findViewById(R.id.webview);
        // The web engine's part: the page, and a tap on its links.
        java.util.Scanner in = new java.util.Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8");
        String html = in.useDelimiter("\\A").next();
        in.close();
        assertTrue(html, html.contains(">Run Fast (50 credits)</a>"));
        java.util.regex.Matcher links = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        java.util.List<String> urls = new java.util.ArrayList<String>();
        while (links.find()) {
            urls.add(links.group(1));
        }
        assertEquals(3, urls.size());
        WebView redirects = wall.findViewById(R.id.redirectsHistoryWebview);
        for (int offer : new int[] {0, 2}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, urls.get(offer));
            follow(redirects);
        }
        String clickId = urls.get(0).substring(urls.get(0).indexOf("clickId=") + "clickId=".length());
        waitFor(() -> backend.getReports().size() == 2);
        java.util.List<String> reports = backend.getReports();
        java.util.Collections.sort(reports);
        assertTrue(reports.get(0), reports.get(0).startsWith("reject clickID=" + urls.get(2).split("clickId=")[1]));
        assertTrue(reports.get(1), reports.get(1).startsWith("resolve clickID=" + clickId));
    }

    @Test
    public void loyaltyRewardsListInstalledAppsAndAClaimCredits() throws Exception {
        // Only the puzzle game is installed, with its launcher screen.
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "org.example.puzzle";
        puzzle.applicationInfo = new android.content.pm.ApplicationInfo();
        puzzle.applicationInfo.packageName = puzzle.packageName;
        shadowOf(app.getPackageManager()).installPackage(puzzle);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = puzzle.packageName;
        launcher.activityInfo.name = "org.example.puzzle.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(puzzle.packageName), launcher);

        RetentionActivity loyalty = Robolectric.buildActivity(RetentionActivity.class).setup().get();
        final RecyclerView apps = loyalty.findViewById(R.id.recycler_view);
        waitFor(() -> apps.getAdapter().getItemCount() == 1);
        RecyclerView.Adapter adapter = apps.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(apps, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("Puzzle Land", ((TextView) row.itemView.findViewById(R.id.retention_app_title)).getText().toString());
        // The adapter gives the row's button its position as id.
        ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(row, "mButton")).performClick();
        waitFor(() -> backend.getCredits(ME) == WasabeeBackend.REGISTRATION_CREDITS + 5);
        assertEquals("org.example.puzzle", shadowOf(loyalty).getNextStartedActivity().getComponent().getPackageName());
    }
}
