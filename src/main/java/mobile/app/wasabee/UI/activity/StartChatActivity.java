/*
 * Hosts the contact list for starting a chat or a call, titling the toolbar from preference flags
 * set by the screen that opened it. The list fragment is added once under a tag and looked up
 * again after recreation, and search intents delivered to the running activity are forwarded to
 * it. Picking a contact for a chat opens the conversation and closes this screen. Picking one for
 * a call shows a call dialog built from the contact's stored rate info and remembers the contact,
 * so the dialog's positive button can start the call, even after a configuration change. The
 * invitation and calls flags are reset when leaving through Back, and Up also resets the
 * invitation flag.
 */
package mobile.app.wasabee.UI.activity;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.UI.dialog.DeleteContactConfirmatioDialog;
import mobile.app.wasabee.UI.fragment.StartChatListFragment;
import mobile.app.wasabee.data.CallRateInfo;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.listener.OnContactsInteractionListener;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

public class StartChatActivity extends WasabeeBaseActivity implements OnContactsInteractionListener,
OnDialogDismissListener {
	
	private static final String TAG = "StartChatActivity";
	private PreferencesManager mPreferencesManager;
	private Toolbar mToolbar;
	private StartChatListFragment mStartChatContactsListFragment;
	private Contact mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_chat);
		mPreferencesManager = PreferencesManager.getInstance(this);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The status-bar styling relies on APIs from Lollipop on, so older devices keep the
		// default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			drawStatusBarSemiTransparent();
		}
		// No drawer layout is passed; the toggle is only used to swap the drawer icon for the
		// theme's up arrow.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, null, mToolbar, 
				0, 0){
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

		};
		setSupportActionBar(mToolbar);
		// A pending invitation takes precedence over the calls flag and hides the up button
		// entirely.
		if (mPreferencesManager.isContactInvitationPending()){
			getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_invite_contact));
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			if (mPreferencesManager.isCallsDrawerItemPressed()){
				getSupportActionBar().setTitle(getResources().getString(R.string.menu_item_start_new_call));
			} else{
				getSupportActionBar().setTitle(getResources().getString(R.string.menu_item_start_chat));
			}
			
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.setHomeAsUpIndicator(getDrawerToggleDelegate().getThemeUpIndicator());			
		}
		// Looking the fragment up by tag avoids adding a second list on recreation, when the
		// fragment manager has already restored the first.
		if (getSupportFragmentManager().findFragmentByTag("StartChatActivity") == null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			mStartChatContactsListFragment = new StartChatListFragment();
			ft.add(R.id.fragmentContainer, mStartChatContactsListFragment, "StartChatActivity");
			ft.commit();
		} else {
			mStartChatContactsListFragment = (StartChatListFragment) getSupportFragmentManager().findFragmentByTag("StartChatActivity");
		}
		// Restores the contact of a call dialog that the fragment manager will re-show, so its
		// positive button still has a target.
		if (savedInstanceState != null) {
			mContact = savedInstanceState.getParcelable("contact");
		}
	}





	@Override
	public void onBackPressed() {
		// Back clears both mode flags so the next opening of this screen starts in plain chat
		// mode.
		if (PreferencesManager.getInstance(this).isContactInvitationPending()){
			PreferencesManager.getInstance(this).setContactInvitationPending(false);
		}
		mPreferencesManager.setCallsDrawerItemPressed(false);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The contact of an open call dialog
		outState.putParcelable("contact", mContact);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()){
		case android.R.id.home:
			// Up clears the invitation flag but, unlike Back, leaves the calls flag set.
			if (PreferencesManager.getInstance(this).isContactInvitationPending()){
				PreferencesManager.getInstance(this).setContactInvitationPending(false);
			}
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * Only search actions are handled; other intents are ignored, and the first launch intent is
	 * not passed through here.
	 */
	private void handleIntent(Intent intent){
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mStartChatContactsListFragment.setSearchQuery(query);
		}
	}
	

	@Override
	public void onContactSelectedToStartOrViewConversation(Contact contact, Conversation conversation) {
		startConversation(contact, conversation);
		// Finishing after the inherited startConversation keeps this picker out of the back stack.
		finish();
	}

	@Override
	public void onContactSelectedToStartOrViewPhoneCall(Contact contact,
			PhoneCallAggregation phoneCallAggregation) {
		mContact = contact;
		// Rate info is looked up by the contact's msisdn and handed to the dialog under
		// "callratioinfo".
		CallRateInfo clr = WasabeeQueries.getCallRateInfo(this, contact.msisdn);
		Bundle args = new Bundle();
		args.putParcelable("callratioinfo", clr);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		CallContactDialogFragment callDialogFragment = new CallContactDialogFragment();
		callDialogFragment.setArguments(args);
		callDialogFragment.show(ft, "CallContactDialogFragment");		
	}
	
	@Override
	public void onSelectionCleared() {

	}

	/**
	 * Both checks can run for one press: the call check depends only on whether the call dialog is
	 * still attached, not on dialogClass.
	 */
	@Override
	public void onDialogPositiveButtonPressed(Class dialogClass){
		if (dialogClass == DeleteContactConfirmatioDialog.class && mStartChatContactsListFragment != null
				&& mStartChatContactsListFragment.isAdded()){
			mStartChatContactsListFragment.deleteSelectedContacts();
		}
		if (getSupportFragmentManager().findFragmentByTag("CallContactDialogFragment") != null){
			startCall(mContact);
		}
	}

	@Override
	public void onDialogNegativeButtonPressed(Class dialogClass) {

	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void drawStatusBarSemiTransparent(){
		Window window = getWindow();
		// Layout flags let content draw under the status bar; clearing the translucent flag and
		// padding the toolbar by the status bar height keeps its contents below the bar.
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

		int statusBarHeight = WasabeeUtils.getStatusBarHeight(this);
		Log.i("statusBarHeight", "" + statusBarHeight);
		mToolbar.setPadding(0, statusBarHeight, 0, 0);
	}
}
