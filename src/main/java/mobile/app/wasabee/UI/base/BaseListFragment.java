/*
 * Base list fragment that fills a subclass-supplied adapter from a cursor loader, filters it with
 * a search view, and hosts a draggable floating button. The call order matters: onAttach stores
 * the host activity and its listener, onCreateView inflates the layout and fetches preferences,
 * onActivityCreated installs the adapter from initAdapter, and onResume starts the loader, reads
 * the screen size and places the button. Typing in the search view stores mSearchTerm, passes it
 * to the adapter and restarts the loader, whose results onLoadFinished swaps into the adapter. The
 * button's position is kept in preferences, restored on each resume and saved after every touch
 * release. A tap opens the offer wall.
 */
package mobile.app.wasabee.UI.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.OfferwallActivity;
import mobile.app.wasabee.adapter.WasabeeBaseAdapter;
import mobile.app.wasabee.listener.OnContactsInteractionListener;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.Utils;

public class BaseListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnTouchListener {

    /**
     * Keys of the stored floating button margins.
     */
    public static final String FLOATING_LEFT_MARGIN = "floatingWidth";
    /**
     * The values stored under these keys are the button's left and top margins in pixels.
     */
    public static final String FLOATING_TOP_MARGIN = "floatingHeight";
    /**
     * Bundle key for the checked list position; it is written only when a search term is also
     * saved.
     */
    private static final String STATE_PREVIOUSLY_SELECTED_KEY =
            "mobile.app.wasabee.SELECTED_ITEM";
    protected String mSearchTerm;
    /**
     * Restored from saved state; any value other than 0 makes onResume skip starting the loader.
     */
    protected int mPreviouslySelectedSearchItem = 0;
    protected ImageView mEmptyViewImageView;
    protected WasabeeBaseAdapter mAdapter;
    protected TextView mEmptyViewTitleTextView;
    protected TextView mEmptyViewMessageTextView;
    protected RelativeLayout mEmptyViewLayout;
    protected PreferencesManager mPreferences;
    protected OnContactsInteractionListener mOnContactSelectedListener;
    protected AppCompatActivity mActivity;
    private ViewGroup linearLayout;
    /**
     * Set by setSearchQuery; when true, onCreateOptionsMenu sets the start-chat icon.
     */
    private boolean mIsSearchResultView = false;
    /**
     * Offset between the finger's raw screen coordinates and the button's margins, captured on
     * ACTION_DOWN so that dragging moves the button without a jump.
     */
    private int xDelta, yDelta = 0;
    /**
     * Screen size in pixels from getDisplayMetrics; it sets the default button position and the
     * drag bounds.
     */
    private int containerWidth = 0, containerHeight = 0;
    /**
     * Button position when the current touch began, used on release to tell a tap from a drag.
     */
    private int previousXPos = 0, previousYPos = 0;
    /**
     * Last clamped position from a move; it is saved to preferences on ACTION_UP.
     */
    private int currentXPos = 0, currentYPos = 0;
    int maxAllowedLeftMargin = 0, maxAllowedTopMargin = 0;
    private Button movingButton = null;

    public void setSearchQuery(String query) {
        // An empty query only clears the flag and leaves any earlier mSearchTerm in place.
        if (TextUtils.isEmpty(query)) {
            mIsSearchResultView = false;
        } else {
            mSearchTerm = query;
            mIsSearchResultView = true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu, where the search view is wired.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            //extract the query
            mSearchTerm = savedInstanceState.getString(SearchManager.QUERY);
            //extract position of selected item
            mPreviouslySelectedSearchItem = savedInstanceState.getInt(
                    STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        mEmptyViewLayout = (RelativeLayout) view.findViewById(android.R.id.empty);

        mEmptyViewTitleTextView = (TextView) mEmptyViewLayout.findViewById(R.id
                .main_activity_empty_view_title);

        mEmptyViewMessageTextView = (TextView) mEmptyViewLayout.findViewById(R.id
                .main_activity_empty_view_message);

        mEmptyViewImageView = (ImageView) mEmptyViewLayout.findViewById(R.id
                .activity_existing_chats_start_chat_image);

        // initFloatingBtn reads the stored margins and badge setting from this in onResume, so it
        // must be set before then.
        mPreferences = PreferencesManager.getInstance(getActivity());

        // The inflated root is kept as the container that initFloatingBtn adds the floating button
        // to.
        linearLayout = (ViewGroup) view;
        return view;
    }

    /**
     * Called when Activity's onCreate() method has
     * completed.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {

            mActivity = (AppCompatActivity) getActivity();

            //get instance of adapter
            mAdapter = initAdapter();
            // The adapter set here is the one onLoadFinished later fills with cursors and the
            // search listeners pass the term to.
            setListAdapter(mAdapter);

            getListView().setOnItemClickListener(this);
        }
    }

    /**
     * First method is called when a Fragment is
     * associated with an Activity. This is a good place
     * to check if the Activity implements the interfaces
     * that this Fragment requires.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
        try {
            mOnContactSelectedListener = (OnContactsInteractionListener) activity;

        } catch (final ClassCastException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            // Logs the failure and rethrows it with a clearer message, so attaching to an activity
            // without the listener always fails.
            throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
        }
    }

    /**
     * Starts or restarts the list loader unless a previously selected search
     * item was restored, then places the floating button.
     */
    @Override
    public void onResume() {
        super.onResume();

        //mPreviouslySelectedSearchItem is set from a saved Bundle instance
        if (mPreviouslySelectedSearchItem == 0) {
            // An existing loader is restarted so the list is queried again on every resume;
            // otherwise one is created for the first time.
            if (getLoaderManager().getLoader(getLoaderId()) != null) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);
            } else {
                getLoaderManager().initLoader(getLoaderId(), null, this);
            }
        }

        // Must run before initFloatingBtn, whose default position depends on the screen width
        // stored here.
        getDisplayMetrics();

        initFloatingBtn();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v,
                            final int position, final long id) {

    }

    /**
     * Inform the parent Activity that this list of selected items need to be
     * cleared, if previously there was at least one selected item.
     */
    private void onSelectionCleared() {
        //inform the onContactSelected listener that you need to clear the selected items
        mOnContactSelectedListener.onSelectionCleared();

        //clear all visibly selected ListItems
        getListView().clearChoices();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final MenuItem startChatItem = menu.findItem(R.id.action_start_chat);

        // With no host activity the menu is inflated but search is left unwired.
        if (mActivity == null) return;

        if (mIsSearchResultView) {
            startChatItem.setIcon(getResources().getDrawable(R.drawable.ic_newchat));
        }

        if ((Utils.hasHoneycomb())) {
            final SearchManager searchManager = (SearchManager) mActivity
                    .getSystemService(Context.SEARCH_SERVICE);

            // Retrieves the SearchView from the search MenuItem
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundResource(R.drawable.selector_search_view);

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(mActivity.getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    // Filtering is done as the text changes
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text becomes null so that a cleared box and "no filter" compare equal
                    // in the checks below.
                    final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter is empty
                    if (mSearchTerm == null && newFilter == null) {
                        return true;
                    }
                    // Or if the filter didn't change
                    if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                        return true;
                    }

                    // Updates current filter to new filter
                    mSearchTerm = newFilter;
                    mAdapter.setSearchTerm(mSearchTerm);

                    //Restart the loader to get views with the new filter
                    try {
                        // Restarting is skipped while the fragment is not added, and any exception
                        // from it is logged rather than thrown, so typing never crashes the
                        // screen.
                        if (isAdded()) {
                            getLoaderManager().restartLoader(
                                    getLoaderId(), null,
                                    BaseListFragment.this);
                        }

                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            if (Utils.hasICS()) {
                MenuItemCompat.setOnActionExpandListener(searchItem,
                        new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                                // Nothing to do when the action item is expanded
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                                // Empty the search filter when the action view is collapsed
                                if (!TextUtils.isEmpty(mSearchTerm)) {
                                    // The selection is cleared only when a term was active,
                                    // telling the listener and unchecking list items through
                                    // onSelectionCleared.
                                    onSelectionCleared();
                                }
                                if (startChatItem != null) {
                                    startChatItem.setIcon(getResources()
                                            .getDrawable(R.drawable.ic_newchat));
                                }

                                mSearchTerm = null;

                                mAdapter.setSearchTerm(null);
                                Loader<Cursor> result = getLoaderManager()
                                        .getLoader(getLoaderId());

                                // Only an existing loader is restarted; if none exists yet,
                                // onResume will create it.
                                if (result != null) {
                                    getLoaderManager().restartLoader(getLoaderId(),
                                            null,
                                            BaseListFragment.this);
                                }
                                return true;
                            }
                        });
            }
            if (mSearchTerm != null) {
                final String savedSearchTerm = mSearchTerm;
                if (Utils.hasICS()) {
                    // Restores a saved term by expanding the search item and filling the field
                    // without submitting; if setQuery reports a text change, onQueryTextChange
                    // sees the unchanged term and returns without restarting the loader.
                    searchItem.expandActionView();
                }
                searchView.setQuery(savedSearchTerm, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current search string
        if (!TextUtils.isEmpty(mSearchTerm)) {
            outState.putString(SearchManager.QUERY, mSearchTerm);
            // Saves the currently selected contact
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView()
                    .getCheckedItemPosition());
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_search:
                // Pre-Honeycomb releases use the activity's search dialog
                if (!Utils.hasHoneycomb()) {
                    mActivity.onSearchRequested();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns no loader; subclasses provide their own.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Subclasses that load data override this together with getLoaderId.
        return null;
    }

    public int getLoaderId() {
        // The same id is used for init, restart and the id checks in the loader callbacks.
        return 1;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The id check lets only this fragment's loader feed the adapter.
        if (loader.getId() == getLoaderId()) {
            //swap loaded data in and out
            mAdapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null drops the adapter's reference to the cursor the loader is about to
        // release.
        if (loader.getId() == getLoaderId()) {
            //swap old cursor out
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Creates the adapter of this list; subclasses return their own instance.
     *
     * @return WasabeeBaseAdapter the fresh instance of adapter
     */
    protected WasabeeBaseAdapter initAdapter() {
        // onActivityCreated installs whatever is returned here as the list adapter.
        return null;
    }

    /**
     * This method initialises a floating button to be displayed on the UI.
     * It also initialises the previously used coordinates, if stored in the
     * shared preferences.
     */
    @SuppressWarnings("deprecation")
    private void initFloatingBtn() {

        HashMap<String, Integer> margins = mPreferences.getFloatingMargins();

        // The button is created only once and reused on every later resume.
        if (movingButton == null) {
            movingButton = new Button(getActivity());
        }

        RelativeLayout.LayoutParams initParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        movingButton.setBackgroundResource(R.drawable.btn_free_credits);
        movingButton.setOnTouchListener(this);

        int xposition = margins.get(FLOATING_LEFT_MARGIN);

        // A stored left margin of 0 counts as "no saved position" and places the button 280 px
        // left of the screen's right edge, so on a 1080 px wide screen it starts at margin 800;
        // the top margin always comes from preferences.
        if (xposition == 0) {
            initParams.setMargins(containerWidth - 280,
                    margins.get(FLOATING_TOP_MARGIN), 0, 0);
        } else {
            initParams.setMargins(margins.get(FLOATING_LEFT_MARGIN),
                    margins.get(FLOATING_TOP_MARGIN), 0, 0);
        }

        movingButton.setLayoutParams(initParams);

        // Because the same button is re-added on every resume, it may already have a parent, and
        // adding a view that has one throws IllegalStateException, so it is detached first.
        if (movingButton.getParent() != null) {
            ((ViewGroup) movingButton.getParent()).removeView(movingButton);
        }

        linearLayout.addView(movingButton);

        // The button is always added to the layout but is shown only while the free-credits badge
        // preference is on.
        if (mPreferences.isFreeCreditsBadgeEnabled()) {
            movingButton.setVisibility(View.VISIBLE);
        } else {
            movingButton.setVisibility(View.GONE);
        }
    }

    /**
     * This method is called when the floating button is touched.
     * It handles the movement of the floating button and save it's coordinates,
     * so that it can be positioned at the same location when visible next time.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();

        // ACTION_MASK strips the pointer-index bits so that multi-touch variants match the plain
        // action codes.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams paramsDown = (RelativeLayout.LayoutParams)
                        movingButton.getLayoutParams();
                xDelta = X - paramsDown.leftMargin;
                yDelta = Y - paramsDown.topMargin;
                // Remembers where the button was when the finger went down, for the tap check on
                // release.
                currentXPos = paramsDown.leftMargin;
                currentYPos = paramsDown.topMargin;
                previousXPos = currentXPos;
                previousYPos = currentYPos;
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams paramsMove = (RelativeLayout.LayoutParams)
                        movingButton.getLayoutParams();

                // The left bound keeps the whole button on screen, and the top bound also keeps it
                // 170 px clear of the bottom; on a 1080 px screen with a 200 px button the bound
                // is 880, so a finger at X 1000 with xDelta 50 gives 950, which is clamped to 880.
                maxAllowedLeftMargin = containerWidth - movingButton.getMeasuredWidth();
                maxAllowedTopMargin = containerHeight - movingButton.getMeasuredHeight() - 170;

                currentXPos = X - xDelta;
                currentYPos = Y - yDelta;

                if ((currentXPos) > maxAllowedLeftMargin) {
                    paramsMove.leftMargin = maxAllowedLeftMargin;
                    currentXPos = maxAllowedLeftMargin;

                } else if ((currentXPos) < 0) {
                    paramsMove.leftMargin = 0;
                    currentXPos = 0;

                } else {
                    // Inside the bounds this equals currentXPos, so the margin follows the finger
                    // exactly.
                    paramsMove.leftMargin = X - xDelta;
                }

                if ((currentYPos) > maxAllowedTopMargin) {
                    paramsMove.topMargin = maxAllowedTopMargin;
                    currentYPos = maxAllowedTopMargin;

                } else if ((currentYPos) < 0) {
                    paramsMove.topMargin = 0;
                    currentYPos = 0;
                } else {
                    paramsMove.topMargin = Y - yDelta;
                }

                movingButton.setLayoutParams(paramsMove);
                break;
            case MotionEvent.ACTION_UP:
                // currentXPos and currentYPos are the button's margins, changed only by moves, so a
                // touch with no ACTION_MOVE leaves them at the start position and counts as a tap.
                if (isMovementNegligible(currentXPos, currentYPos)) {
                    startOfferwallActivity();
                }
                // The position is saved after every release, whether it was a tap or a drag.
                HashMap<String, Integer> marginAfterMove = new HashMap<>();
                marginAfterMove.put(FLOATING_LEFT_MARGIN, currentXPos);
                marginAfterMove.put(FLOATING_TOP_MARGIN, currentYPos);
                mPreferences.setFloatingMargins(marginAfterMove);
                break;
        }
        linearLayout.invalidate();
        // Returning true consumes every event, so taps are detected only here and never reach a
        // click handler.
        return true;
    }

    /**
     * Fires intent to start the offer-wall activity
     */
    private void startOfferwallActivity() {
        Intent offerwallIntent = new Intent(getActivity(), OfferwallActivity.class);
        startActivity(offerwallIntent);
    }

    /**
     * This method creates a DisplayMetrics object to get the
     * screen resolution
     */
    private void getDisplayMetrics() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        containerWidth = displaymetrics.widthPixels;
        containerHeight = displaymetrics.heightPixels;
    }

    /**
     * This method checks how far the floating button moved since the finger
     * went down, so that we can filter between the Tap and Move motion
     *
     * @param xPos X-coordinate of the final position where the user lifted the finger.
     * @param yPos Y-coordinate of the final position where the user lifted the finger.
     * @return true if movement is negligible
     */
    private boolean isMovementNegligible(int xPos, int yPos) {
        // The bounds are strict, so up to 9 px of drift on each axis still counts as a tap: with a
        // start of 300, ending at 309 is a tap and ending at 310 is a drag.
        return (previousXPos - 10 < xPos) && (xPos < previousXPos + 10) &&
                (previousYPos - 10 < yPos) && (yPos < previousYPos + 10);
    }
}
