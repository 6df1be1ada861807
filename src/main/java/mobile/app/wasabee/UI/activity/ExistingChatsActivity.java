/*
 * Runs the app's main screen: a navigation drawer beside one container that holds either the
 * conversations list or the phone-calls list, plus links to the top-up, credit, rewards and
 * settings screens. onCreate starts crash reporting and the ad SDKs. It may send the user to the
 * dialer, splash or registration screen, and it starts requests for call rates, the user profile
 * and push registration. A drawer click only records which list was chosen; the fragment swap
 * happens when the drawer finishes closing. The Volley listeners built here write results to
 * PreferencesManager and the content provider and refresh the drawer's credit text.
 * handleAppVersionActions must set appStart before checkGcmRegisteredAndRegisterIfNeeded reads it.
 */
package mobile.app.wasabee.UI.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.applovin.sdk.AppLovinSdk;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jirbo.adcolony.AdColony;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.MessageHistoryBaseActivity;
import mobile.app.wasabee.UI.dialog.GrantUsageAccessDialog;
import mobile.app.wasabee.UI.dialog.InviteContactDialogFragment;
import mobile.app.wasabee.UI.fragment.ExistingChatsListFragment;
import mobile.app.wasabee.UI.fragment.PhoneCallsFragment;
import mobile.app.wasabee.adapter.CustomDrawerAdapter;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.listener.OnContactsInteractionListener;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.listener.OnGcmRegisteredListener;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.AvatarIconUtils;
import mobile.app.wasabee.util.ImageLoader;
import mobile.app.wasabee.util.ImageLoaderUtils;
import mobile.app.wasabee.util.OfferWallRegistrar;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;
import mobile.app.wasabee.util.WasabeeUtils.AppStart;
import mobile.app.wasabee.view.AvatarImageView;
import mobile.app.wasabee.view.CustomListItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives callbacks from the contact lists (a chat or call selected), from confirmation
 * dialogs (positive button) and from the push registrar (registration id obtained).
 */
public class ExistingChatsActivity extends MessageHistoryBaseActivity implements OnContactsInteractionListener, OnDialogDismissListener, OnGcmRegisteredListener {

    /**
     * Fragment-manager tags: a fragment found under the conversations tag decides whether the
     * toolbar shows the chats title or the calls title, and replaceFragment looks up a tag to
     * avoid adding the same list twice.
     */
    private static final String CONVERSATIONS_FRAGMENT_TAG = "mobile.app.wasabee.activity.CONVERSATIONS_FRAGMENT";
    private static final String PHONE_CALLS_FRAGMENT_TAG = "mobile.app.wasabee.activity.PHONE_CALLS_FRAGMENT";

    private Toolbar mToolbar;
    /**
     * Result of WasabeeUtils.checkAppStart, set in handleAppVersionActions; it stays null until
     * that method has run at least once.
     */
    private AppStart appStart;

    /**
     * Loaded lazily from preferences by checkUseMsisdnAndInitIfNeeded; when it is null or empty,
     * onResume skips the last-seen request.
     */
    private String mUserMsisdn;

    private DrawerLayout mDrawerLayout;

    private CustomDrawerAdapter mCustomDrawerAdapter;
    private ListView mDrawerListView;
    private ArrayList<CustomListItem> mCustomListItems;
    private TextView mDrawerDisclaimerTextView;
    private TextView mDrawerUserCreditsTextView;
    private FrameLayout mHeaderLayout;
    private String[] mDrawerItemTexts;
    private TypedArray mDrawerItemImages;

    private ImageLoader mImageLoader;

    private PreferencesManager mPreferencesManager;

    /**
     * Cached list fragments; onDrawerClosed creates each one on first use and then reuses the same
     * instance on later switches.
     */
    private ExistingChatsListFragment mExistingChatsContactsListFragment;
    private PhoneCallsFragment mPhoneCallsFragment;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Selection recorded by a drawer click and acted on in onDrawerClosed: true means show
     * conversations, false means show calls.
     */
    private boolean mConversationsFragmentVisible;
    /**
     * Set when the Conversations or Calls item is clicked, so closing the drawer triggers a
     * fragment swap.
     */
    private boolean mShouldReplaceFragment;
    private boolean mFirstTime;

    /**
     * Shared ad singleton; initVungle configures it, and it receives onPause and onResume from
     * this activity's lifecycle.
     */
    final VunglePub vunglePub = VunglePub.getInstance();

    /**
     * Filled by the latest-version response: the version code is rounded from the server's string,
     * and the two URLs are kept as received.
     */
    private int lastVersionCode = 0;
    private String lastVersionUrl = "";
    private String marketPlaceUrl = "";

    /**
     * Startup order matters here. The ad SDKs read the device id from preferences, so
     * mPreferencesManager is assigned first. handleAppVersionActions sets appStart before the push
     * check reads it. mImageLoader is built before initDrawer, which uses it to load the user's
     * photo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        mPreferencesManager = PreferencesManager.getInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        initVungle();
        initAdColony();
        initAppLovin();

        // finish() only schedules the close, so the rest of onCreate still runs after the dialer
        // activity has been started.
        if (mPreferencesManager.isSinchCallInProgress()) {
            Intent dialerIntent = new Intent(this, DialerActivityLollipop.class);
            startActivity(dialerIntent);
            finish();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // A NoClassDefFoundError from setSupportActionBar is logged, and startup continues without
        // a support action bar.
        try {
            setSupportActionBar(mToolbar);
        } catch (NoClassDefFoundError ncde) {
            Crashlytics.log(Log.ERROR, "Wasabee", ncde.getMessage());
            ncde.printStackTrace();
        }

        // At this point the conversations fragment may not be registered yet, so the calls title
        // is chosen. onResume applies the same check again and sets the final title.
        try {
            if (getSupportFragmentManager().findFragmentByTag(CONVERSATIONS_FRAGMENT_TAG) == null) {
                getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_phone_calls));
            } else {
                getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_existing_chats));
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        // This may start the splash or registration screen and finish this activity, but the calls
        // below still run during this onCreate.
        handleAppVersionActions();

        // The profile name and photo are read from contacts only while no user name is stored yet,
        // so this runs until a name is found.
        if (mPreferencesManager.getUserName().isEmpty()) {
            getUserAccountInfo();
        }

        checkCallRatesAndUpdateIfNecessary();
        checkUseMsisdnAndInitIfNeeded();
        checkGcmRegisteredAndRegisterIfNeeded();

        // A fragment already in the container means the activity is being recreated; the restored
        // fragment is kept instead of adding the chats list again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            initExistingChatsFragment();
        }

        // Contact thumbnails are decoded at the list's preferred item height, and each bitmap is
        // shown as a round drawable instead of a square image.
        mImageLoader = new ImageLoader(this, ImageLoaderUtils.getListPreferredItemHeight(this)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return ImageLoaderUtils.loadContactPhotoThumbnail((String) data, getImageSize(), null, ExistingChatsActivity.this);
            }

            @Override
            public void setImageBitmap(ImageView imageView, Bitmap bitmap) {
                imageView.setImageDrawable(WasabeeUtils.getRoundDrawable(ExistingChatsActivity.this, bitmap));
            }
        };

        initDrawer();

        // Only from Lollipop on, the layout is drawn under a translucent status bar and the
        // toolbar is padded to compensate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawStatusBarSemiTransparent();
    }

    /**
     * Called after state restoration, so syncState makes the toolbar's drawer icon match whether
     * the drawer was left open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }


    /**
     * Unregisters the typing receiver that onResume registered, so the two calls stay paired. The
     * ad SDKs are paused together with the activity.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mTypingStatusBroadCastReceiver);
        if (mImageLoader != null)
            mImageLoader.setPauseWork(false);
        vunglePub.onPause();
        AdColony.pause();
        super.onPause();
    }

    /**
     * Each time the screen is shown: the first contact sync is started if it has not finished and
     * is not running, the title is corrected, all of the app's notifications are cleared, and the
     * last-seen time and credit balance are requested. The credit reply updates the drawer text
     * through createVolleySuccessListener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        vunglePub.onResume();
        AdColony.resume(this);

        if ((!mPreferencesManager.isFirstContactsSyncCompleted()) && !mPreferencesManager.isSyncContactsRunning()) {
            syncContacts();
        }

        if (getSupportFragmentManager().findFragmentByTag(CONVERSATIONS_FRAGMENT_TAG) == null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_phone_calls));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_existing_chats));
        }
        // make sure no leftover active chat user is present
        mPreferencesManager.setActiveChatUser("");

        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        // The last-seen update is sent only when a user number is stored; the credit balance
        // request is sent every time.
        if (mUserMsisdn != null && !mUserMsisdn.isEmpty())
            JsonRequestManager.getInstance(this).createSetUserLastSeenRequest(
                    createVolleySuccessListener(),
                    createVolleyErrorListener());
        JsonRequestManager.getInstance(this).

                createCreditBalanceRequest(
                        createVolleySuccessListener(),
                        createVolleyErrorListener());

        // Only broadcasts with the "typingStatusNotification" action reach the receiver, and only
        // between onResume and onPause.
        IntentFilter intentFilter = new IntentFilter("typingStatusNotification");
        registerReceiver(mTypingStatusBroadCastReceiver, intentFilter);

    }

    /**
     * The drawer toggle consumes the toolbar's home button and opens or closes the drawer; other
     * items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns on global auto-sync, and contacts auto-sync for the first account of the app's type if
     * one exists. It then copies the profile name, photo URI and profile id from WasabeeQueries
     * into preferences. Empty values are not stored, and a profile id of -1 leaves the stored id
     * unchanged. PROFILE_ID must hold a numeric string for parseInt to succeed.
     */
    @SuppressWarnings("deprecation")
    private void getUserAccountInfo() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("mobile.app.wasabee.contacts");

        boolean masterIsSynced = ContentResolver.getMasterSyncAutomatically();
        if (!masterIsSynced)
            ContentResolver.setMasterSyncAutomatically(true);

        if (accounts.length != 0) {
            boolean syncEnabled = ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY);
            if (!syncEnabled) {
                ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, true);
            }
        }

        HashMap<String, String> values = WasabeeQueries.queryUserNameAndPhotoUri(this);

        String userName = values.get("NAME");
        String photoUri = values.get("PHOTO_URI");
        int profileId = Integer.parseInt(values.get("PROFILE_ID"));

        if (userName != null && !userName.isEmpty())
            PreferencesManager.getInstance(this).setUserName(userName);

        if (photoUri != null && !photoUri.isEmpty())
            PreferencesManager.getInstance(this).setUserPhotoUri(photoUri);

        if (profileId != -1)
            PreferencesManager.getInstance(this).setUserProfileId(profileId);

    }

    /**
     * With no account of the app's type, the user is sent to AuthenticatorActivity to create one;
     * otherwise WasabeeUtils.triggeredRefresh is asked for a refresh.
     */
    private void syncContacts() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("mobile.app.wasabee.contacts");
        if (accounts.length == 0) {
            Intent intent = new Intent(this, AuthenticatorActivity.class);
            startActivity(intent);
        } else {
            WasabeeUtils.triggeredRefresh();
        }

    }

    /**
     * Builds the drawer header from stored profile data, sets up the toggle whose close callback
     * swaps the list fragments, and fills the item list from resource arrays.
     */
    @SuppressLint("NewApi")
    private void initDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_menu_white, Gravity.START);
        mHeaderLayout = (FrameLayout) findViewById(R.id.drawer_list_header);

        String userName = mPreferencesManager.getUserName();
        String userPhotoUri = mPreferencesManager.getUserPhotoUri();
        int userProfileId = mPreferencesManager.getUserProfileId();
        checkUseMsisdnAndInitIfNeeded();

        AvatarImageView avatarImageView = (AvatarImageView) mDrawerLayout.findViewById(R.id.contactAvatarImageView);
        TextView avatarTextView = (TextView) mDrawerLayout.findViewById(R.id.contactAvatarTextView);
        AvatarImageView avatarImageViewNoName = (AvatarImageView) mDrawerLayout.findViewById(R.id.contactAvatarNoNameBackground);
        TextView userNameTextView = (TextView) mDrawerLayout.findViewById(R.id.userNameTextView);
        TextView userMsisdnTextView = (TextView) mDrawerLayout.findViewById(R.id.userMsisdnTextView);
        mDrawerUserCreditsTextView = (TextView) mDrawerLayout.findViewById(R.id.userCreditsTextView);

        userNameTextView.setText(userName);
        userMsisdnTextView.setText(WasabeeUtils.getInternationalFormattedNumber(mUserMsisdn));

        // With a stored photo URI, the loaded photo is shown. Without one, a circle tinted by the
        // profile id is shown, holding the user's initials, or the default contact picture when
        // the name gives no initials. For example, an empty name gives empty initials and the
        // default picture.
        if (!userPhotoUri.isEmpty()) {
            avatarImageView.setVisibility(View.VISIBLE);
            mImageLoader.loadImage(userPhotoUri, avatarImageView);
        } else {
            String avatarText = "";
            if (userName != null && !userName.isEmpty())
                avatarText = AvatarIconUtils.getContactInitials(userName);
            if (!avatarText.isEmpty()) {
                avatarTextView.setText(avatarText);
                avatarImageViewNoName.setVisibility(View.INVISIBLE);
            } else {
                avatarTextView.setText("");
                Bitmap defaultAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture_holo_light);
                avatarImageViewNoName.setImageBitmap(defaultAvatarBitmap);
                avatarImageViewNoName.setVisibility(View.VISIBLE);
            }

            Drawable avatarBackground = getResources().getDrawable(R.drawable.circle_avatar_default);
            // MULTIPLY tints the default circle with a color picked from the profile id, so the
            // same profile id always gets the same color.
            avatarBackground.setColorFilter(AvatarIconUtils.getColorForId(userProfileId), PorterDuff.Mode.MULTIPLY);

            avatarTextView.setBackground(avatarBackground);

            avatarTextView.setVisibility(View.VISIBLE);
            avatarImageView.setVisibility(View.INVISIBLE);
        }

        // The two zero arguments are the accessibility string ids for the open and close actions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();

                // The swap waits for the drawer to close so that it runs after the close
                // animation. mShouldReplaceFragment stays true afterwards, but replaceFragment
                // does nothing when the requested tag is already present, so later closes
                // re-attach nothing.
                if (mShouldReplaceFragment) {
                    if (mConversationsFragmentVisible) {
                        if (null == mExistingChatsContactsListFragment)
                            mExistingChatsContactsListFragment = new ExistingChatsListFragment();
                        replaceFragment(mExistingChatsContactsListFragment, CONVERSATIONS_FRAGMENT_TAG);
                        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_existing_chats));
                    } else {
                        if (null == mPhoneCallsFragment)
                            mPhoneCallsFragment = new PhoneCallsFragment();
                        replaceFragment(mPhoneCallsFragment, PHONE_CALLS_FRAGMENT_TAG);
                        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_phone_calls));
                    }

                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // make sure this is updated when user opens drawer for correct
                // credits amount
                JsonRequestManager.getInstance(ExistingChatsActivity.this).createCreditBalanceRequest(
                        createVolleySuccessListener(),
                        createVolleyErrorListener());

                invalidateOptionsMenu();
            }

            // Passing 0 instead of the real offset keeps the toggle icon in its closed state while
            // the drawer slides.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }
        };

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerListView = (ListView) findViewById(R.id.left_drawer_listView);

        mDrawerListView.setDivider(null);

        mDrawerDisclaimerTextView = (TextView) mDrawerLayout.findViewById(R.id.footer_disclaimer_textView);
        mDrawerDisclaimerTextView.setText(formatFooterString());
        mDrawerDisclaimerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExistingChatsActivity.this, DisclaimerActivity.class);
                startActivity(intent);
            }
        });

        initResourceArrays();

        setupDrawerItems();

        mCustomDrawerAdapter = new CustomDrawerAdapter(this, R.layout.drawer_list_item, mCustomListItems);

        mDrawerListView.setAdapter(mCustomDrawerAdapter);

        mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());

    }

    /**
     * Underlines the text from the word "Privacy" to the end, so only the policy link part of the
     * footer appears underlined.
     */
    private SpannableString formatFooterString() {

        String mystring = "Sample Apps Inc. - Privacy Policy";
        SpannableString content = new SpannableString(mystring);
        content.setSpan(new UnderlineSpan(), mystring.indexOf("Privacy"), mystring.length(), 0);

        return content;
    }

    private void initResourceArrays() {
        mDrawerItemImages = getResources().obtainTypedArray(R.array.drawer_item_icons);
        mDrawerItemTexts = getResources().getStringArray(R.array.drawer_item_texts);
    }

    /**
     * Each list position maps to the DrawerItems constant with the same index, both here and in
     * the click listener. The texts and icons arrays must therefore list items in enum order and
     * have at most nine entries. An extra text entry throws ArrayIndexOutOfBoundsException.
     */
    protected void setupDrawerItems() {
        mCustomListItems = new ArrayList<CustomListItem>();

        for (int i = 0; i < mDrawerItemTexts.length; i++) {
            mCustomListItems.add(new CustomListItem(mDrawerItemTexts[i], DrawerItems.values()[i].name(), mDrawerItemImages.getDrawable(i)));
        }
    }

    /**
     * With the layout set to fullscreen under a translucent status bar, content starts at the top
     * of the screen. The toolbar's top padding equals the status-bar height, so its title sits
     * below the bar. For example, a 72 px bar gives 72 px of padding.
     */
    @SuppressLint("NewApi")
    private void drawStatusBarSemiTransparent() {
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mHeaderLayout.setBackgroundResource(R.drawable.img_drawer_bg_lollipop);
        int statusBarHeight = WasabeeUtils.getStatusBarHeight(this);
        Log.i("statusBarHeight", "" + statusBarHeight);
        mToolbar.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Order must match the drawer resource arrays, because a click position is turned into a
     * constant with values()[position].
     */
    private enum DrawerItems {
        CONVERSATIONS, CALLS, CREDITS_TRANSACTION_HISTORY, TOP_UP, REMITTANCE, INVITE_AND_EARN_CREDITS, EARN_CREDITS, REWARDS, SETTINGS
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // Conversations and Calls only mark the list highlight and record the choice before
            // closing the drawer. Paid or reward items open the registration screen instead when
            // the user is not registered.
            switch (DrawerItems.values()[position]) {

                case CONVERSATIONS:
                    mCustomDrawerAdapter.toggleSelectedView(position);
                    mShouldReplaceFragment = true;
                    mConversationsFragmentVisible = true;
                    mPreferencesManager.setCallsDrawerItemPressed(false);
                    mDrawerLayout.closeDrawers();
                    break;

                case CALLS:
                    mCustomDrawerAdapter.toggleSelectedView(position);
                    mShouldReplaceFragment = true;
                    mConversationsFragmentVisible = false;
                    mPreferencesManager.setCallsDrawerItemPressed(true);
                    mDrawerLayout.closeDrawers();
                    break;

                case TOP_UP:
                    if (!mPreferencesManager.isUserRegistered()) {
                        Intent registrationIntent = new Intent(ExistingChatsActivity.this, RegistrationActivityNew.class);
                        startActivity(registrationIntent);
                        break;
                    }
                    Intent topUpIntent = new Intent(ExistingChatsActivity.this, TopupActivity.class);
                    topUpIntent.putExtra("type", "topup");
                    startActivity(topUpIntent);
                    break;

                case REMITTANCE:
                    if (!mPreferencesManager.isUserRegistered()) {
                        Intent registrationIntent = new Intent(ExistingChatsActivity.this, RegistrationActivityNew.class);
                        startActivity(registrationIntent);
                        break;
                    }
                    Intent remittanceIntent = new Intent(ExistingChatsActivity.this, TopupActivity.class);
                    remittanceIntent.putExtra("type", "remittance");
                    startActivity(remittanceIntent);
                    mCustomDrawerAdapter.toggleSelectedView(position);
                    break;

                case INVITE_AND_EARN_CREDITS:
                    mCustomDrawerAdapter.toggleSelectedView(position);
                    showDialog("InviteContactDialogFragment");
                    break;

                case EARN_CREDITS:
                    mCustomDrawerAdapter.toggleSelectedView(position);
                    // Only a missing Play Services install blocks the offer wall here; other
                    // availability results continue to the registration and usage-access checks.
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ExistingChatsActivity.this) == ConnectionResult.SERVICE_MISSING) {
                        Toast.makeText(ExistingChatsActivity.this, R.string.google_services_missing_message, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (!mPreferencesManager.isUserRegistered()) {
                        Intent registrationIntent = new Intent(ExistingChatsActivity.this, RegistrationActivityNew.class);
                        startActivity(registrationIntent);
                        break;
                    }
                    // On Lollipop and later, usage access is requested first through a dialog.
                    // Once opening the usage-access settings has failed (see
                    // onDialogPositiveButtonPressed), the dialog is skipped and the offer wall
                    // opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !WasabeeUtils.checkIfAppHasAccessPermission(ExistingChatsActivity.this) && !mPreferencesManager.didAppUsageEnablingFail()) {
                        showDialog("UsageStatisticsConfirmDialog");
                        break;
                    }
                    Intent getWeltatroCreditsIntent = new Intent(ExistingChatsActivity.this, OfferwallActivity.class);
                    startActivity(getWeltatroCreditsIntent);
                    break;
                case REWARDS:
                    if (!mPreferencesManager.isUserRegistered()) {
                        Intent registrationIntent = new Intent(ExistingChatsActivity.this, RegistrationActivityNew.class);
                        startActivity(registrationIntent);
                        break;
                    }
                    Intent earnCreditsIntent = new Intent(ExistingChatsActivity.this, EarnCreditsActivity.class);
                    startActivity(earnCreditsIntent);
                    break;
                case CREDITS_TRANSACTION_HISTORY:
                    Intent creditsTransactionsIntent = new Intent(ExistingChatsActivity.this, CreditsTransactionActivity.class);
                    startActivity(creditsTransactionsIntent);
                    break;

                case SETTINGS:
                    Intent settingsIntent = new Intent(ExistingChatsActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Reads the number from preferences only while the field is still null, so later calls keep
     * the first loaded value.
     */
    private void checkUseMsisdnAndInitIfNeeded() {
        if (mUserMsisdn == null)
            mUserMsisdn = mPreferencesManager.getUserMsisdn();
    }

    /**
     * With no stored registration id, or right after an app update, a new id is requested in the
     * background, and OnGcmRegistered receives it. Otherwise the existing id is sent to the server
     * only when an earlier send is still marked pending. In this branch appStart is never
     * NEW_VERSION, so the pending flag alone decides. appStart is read only when the id is not
     * null.
     */
    private void checkGcmRegisteredAndRegisterIfNeeded() {

        OfferWallRegistrar registrar = new OfferWallRegistrar(this);
        registrar.setOnRegisteredListener(this);

        if (!(registrar.getRegistrationId() == null || appStart.equals(AppStart.NEW_VERSION))) {
            if ((registrar.getRegistrationId() != null && mPreferencesManager.isGcmRegistrationPending())
                    || (registrar.getRegistrationId() != null && appStart.equals(AppStart.NEW_VERSION)))
                JsonRequestManager.getInstance(this).createGcmRegistrationRequest(createGcmRegistrationRequestSuccessListener(),
                        createGcmRegistrationRequestErrorListener(),
                        registrar.getRegistrationId());
        } else {

            registrar.registerInBackground("YOUR_GCM_SENDER_ID");

        }
    }

    /**
     * The pending flag is set before the request and cleared only by the success listener. If the
     * request fails, the flag stays set and the next startup resends the stored id.
     */
    @Override
    public void OnGcmRegistered(String registrationId) {
        mPreferencesManager.setGcmRegistrationPending(true);
        JsonRequestManager.getInstance(this).createGcmRegistrationRequest(createGcmRegistrationRequestSuccessListener(),
                createGcmRegistrationRequestErrorListener(),
                registrationId);
        Log.d("GCM", registrationId);
    }

    @Override
    public void OnGcmRegistrationError(Exception e) {
    }

    /**
     * The whole Contact and Conversation objects are passed as extras under these key names, so
     * ChatActivity has to read the same keys.
     */
    @Override
    public void onContactSelectedToStartOrViewConversation(Contact contact, Conversation conversation) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("contactMsisdn", contact);
        intent.putExtra("conversationId", conversation);
        startActivity(intent);

    }

    @Override
    public void onContactSelectedToStartOrViewPhoneCall(Contact contact, PhoneCallAggregation phoneCallAggregation) {
        Intent callDetails = new Intent(this, PhoneCallDetailsActivity.class);
        callDetails.putExtra("phoneCallAggregationExtra", phoneCallAggregation);
        startActivity(callDetails);
    }

    @Override
    public void onSelectionCleared() {

    }

    /**
     * After recreation, a fragment found under the conversations tag is reused and put back into
     * the container. Only when none exists is a new list added and the calls selection flag reset
     * to false.
     */
    private void initExistingChatsFragment() {
        if (getSupportFragmentManager().findFragmentByTag(CONVERSATIONS_FRAGMENT_TAG) != null)
            mExistingChatsContactsListFragment = (ExistingChatsListFragment) getSupportFragmentManager().findFragmentByTag(CONVERSATIONS_FRAGMENT_TAG);

        if (mExistingChatsContactsListFragment == null) {
            mPreferencesManager.setCallsDrawerItemPressed(false);
            mExistingChatsContactsListFragment = new ExistingChatsListFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragmentContainer, mExistingChatsContactsListFragment, CONVERSATIONS_FRAGMENT_TAG);
            ft.commit();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentContainer, mExistingChatsContactsListFragment, CONVERSATIONS_FRAGMENT_TAG);
            ft.commit();
        }
    }

    /**
     * Only the two known tags create a dialog, and an unknown tag shows nothing. show(ft, tag)
     * commits the transaction and registers the dialog under the same tag, so the existing-dialog
     * check finds it on the next call.
     */
    private void showDialog(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment dialogFragment = null;

            switch (tag) {
                case "InviteContactDialogFragment":
                    dialogFragment = new InviteContactDialogFragment();
                    break;

                case "UsageStatisticsConfirmDialog":
                    dialogFragment = new GrantUsageAccessDialog();
                    break;

            }
            if (dialogFragment != null)
                dialogFragment.show(ft, tag);
        }
    }

    /**
     * Rewarded ads are tagged with the stored device id as the incentivized user id, with sound on
     * and orientation following the video.
     */
    private void initVungle() {
        vunglePub.init(this, getString(R.string.vungle_app_id));
        AdConfig globalAdConfig = vunglePub.getGlobalAdConfig();
        globalAdConfig.setSoundEnabled(true);
        globalAdConfig.setOrientation(Orientation.matchVideo);
        globalAdConfig.setIncentivized(true);
        globalAdConfig.setIncentivizedUserId(mPreferencesManager.getUserDeviceId());
    }

    /**
     * The options string becomes, for example, "version:2.3,store:google". If the package lookup
     * fails, only "version:" is passed. The same device id as in initVungle is set as the custom
     * id.
     */
    private void initAdColony() {
        String client_options = "version:";
        try {
            PackageInfo pInfo;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            client_options += pInfo.versionName;
            client_options += ",store:google";
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        AdColony.configure(this, client_options, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
        AdColony.setCustomID(mPreferencesManager.getUserDeviceId());
    }

    private void initAppLovin() {
        AppLovinSdk.initializeSdk(getApplicationContext());
    }

    /**
     * The invite dialog leads unregistered users to registration, and registered users to contact
     * selection with an invitation marked pending. The usage dialog opens the system usage-access
     * settings. If no activity handles that action, the failure is stored so the EARN_CREDITS item
     * stops offering the dialog.
     */
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass.equals(InviteContactDialogFragment.class)) {

            if (!mPreferencesManager.isUserRegistered()) {
                Intent registrationIntent = new Intent(this, RegistrationActivityNew.class);
                startActivity(registrationIntent);
            } else {
                mPreferencesManager.setContactInvitationPending(true);
                mPreferencesManager.setCallsDrawerItemPressed(false);
                Intent inviteContactIntent = new Intent(this, StartChatActivity.class);
                startActivity(inviteContactIntent);
            }

        } else if (dialogClass.equals(GrantUsageAccessDialog.class)) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                mPreferencesManager.setAppUsageEnablingFailed(true);
            }
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {

    }

    /**
     * Call rates are downloaded only while none are stored; the success listener writes them to
     * the content provider.
     */
    private void checkCallRatesAndUpdateIfNecessary() {
        if (!WasabeeQueries.areCallRatesFetched(this))
            JsonRequestManager.getInstance(this).createGetCallRatesRequest(
                    getCallRatesRequestSuccessListener(),
                    getCallRatesRequestErrorListener()
            );
    }

    /**
     * Checked in order, and the first match wins. A first start or an unfinished splash goes to
     * the splash screen, and a forced registration goes to registration; both finish this
     * activity. Otherwise a registered user whose calling client is not running gets a broadcast
     * asking to start it. Runs from onCreate and again after a latest-version response.
     */
    private void handleAppVersionActions() {
        appStart = WasabeeUtils.checkAppStart(this, mPreferencesManager.getAppVersion());
        if (appStart == AppStart.FIRST_TIME) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        } else if (!mPreferencesManager.isSplashScreenPassed()) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        } else if (mPreferencesManager.shouldForceRegistration()) {
            Intent intent = new Intent(this, RegistrationActivityNew.class);
            startActivity(intent);
            finish();
        } else if (!mPreferencesManager.isSinchRunning() && mPreferencesManager.isUserRegistered()) {
            Intent intent = new Intent("mobile.app.wasabee.service.initSinchClient");
            sendBroadcast(intent);
        }
    }

    /**
     * Does nothing while a fragment with this tag is attached, so picking the list already shown
     * keeps it. Replace removes the other list from the container without a back-stack entry, so
     * the removed list's tag is free again for the next switch.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fr = manager.findFragmentByTag(tag);
        if (fr == null) {
            if (mFirstTime) {
                mFirstTime = false;
                manager.beginTransaction().replace(R.id.fragmentContainer, fragment, tag).commit();
            } else {
                manager.beginTransaction().replace(R.id.fragmentContainer, fragment, tag).commit();
            }
        }
    }

    /**
     * Each entry of "rates" is an array of country code, integer rate and type, for example ["44",
     * 3, "mobile"]. An existing row with the same country code and type is updated, and any other
     * entry is inserted. All operations run in one batch after the loop, so a parse error at any
     * entry means nothing is written.
     */
    private Listener<JSONObject> getCallRatesRequestSuccessListener() {
        return new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                String countryCode;
                int rate;
                String type;
                try {
                    JSONArray rates = jsonObject.getJSONArray("rates");

                    for (int i = 0; i < rates.length(); i++) {
                        JSONArray rateArray = rates.getJSONArray(i);
                        countryCode = rateArray.getString(0);
                        rate = rateArray.getInt(1);
                        type = rateArray.getString(2);

                        ContentValues values = new ContentValues();

                        values.put("countryCode", countryCode);
                        values.put("rate", rate);
                        values.put("type", type);

                        if (WasabeeQueries.callRateRecordExists(ExistingChatsActivity.this, countryCode, type)) {

                            String selection = "countryCode =? AND type=?";

                            String[] selectionArgs = new String[] { countryCode, type };

                            operations.add(ContentProviderOperation
                                    .newUpdate(WasabeeContentProvider.CONTENT_URI_CALL_RATES)
                                    .withSelection(selection, selectionArgs)
                                    .withValues(values)
                                    .build());
                        } else {
                            operations.add(ContentProviderOperation
                                    .newInsert(WasabeeContentProvider.CONTENT_URI_CALL_RATES)
                                    .withValues(values)
                                    .build());
                        }

                    }

                    getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                } catch (RemoteException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    private ErrorListener getCallRatesRequestErrorListener() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
    }

    /**
     * Shared by the last-seen and credit-balance requests; only replies containing "credits"
     * change anything. For example, "120" stores 120 in preferences and fills the credits_left
     * text with "120". A non-integer value throws, is caught and logged, and leaves the stored
     * credits as they were. The drawer text is updated only after initDrawer has created it.
     */
    private Listener<JSONObject> createVolleySuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("Volley Success", jsonObject.toString());
                try {
                    if (jsonObject.has("credits")) {
                        String creditsString = jsonObject.getString("credits");
                        int credits = Integer.valueOf(creditsString);
                        mPreferencesManager.setUserCredits(credits);

                        if (mDrawerUserCreditsTextView != null) {
                            mDrawerUserCreditsTextView.setText(String.format(getResources().getString(R.string.credits_left), creditsString));
                            invalidateOptionsMenu();
                        }

                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    private ErrorListener createVolleyErrorListener() {
        return new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                Log.d("Volley ERROR", error.toString());
            }
        };

    }

    /**
     * Clearing the pending flag on success stops the startup check from sending the same
     * registration id again.
     */
    private Listener<JSONObject> createGcmRegistrationRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mPreferencesManager.setGcmRegistrationPending(false);
            }
        };
    }

    private ErrorListener createGcmRegistrationRequestErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    /**
     * The version string is parsed as a float and rounded, so "12.6" gives 13 and "12.4" gives 12.
     * That value is stored as the app version. handleAppVersionActions then runs again to refresh
     * appStart before the push check reads it. A missing key throws a JSONException, which is
     * caught and logged.
     */
    private Listener<JSONObject> createLastVersionAppRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    lastVersionUrl = jsonObject.getString("apk");
                    marketPlaceUrl = jsonObject.getString("googleplay");
                    lastVersionCode = Math.round(Float.parseFloat(jsonObject.getString("version")));
                    mPreferencesManager.setAppVersion(lastVersionCode);
                    handleAppVersionActions();
                    checkGcmRegisteredAndRegisterIfNeeded();

                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    private ErrorListener createLastVersionAppRequestErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    /**
     * Refreshes the conversations list when a typing-status broadcast arrives, but only while that
     * fragment is attached to this activity.
     */
    private BroadcastReceiver mTypingStatusBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mExistingChatsContactsListFragment != null && mExistingChatsContactsListFragment.isAdded()) {
                mExistingChatsContactsListFragment.notifyDataChanged();
            }

        }
    };

}
