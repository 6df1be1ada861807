/*
 * Shows every transaction row from the content provider, newest first, with an empty-state panel
 * when the query returns nothing. The adapter is built and attached in onActivityCreated, which
 * runs before onResume starts the loader, so the adapter exists by the time onLoadFinished swaps a
 * cursor into it. Each resume re-queries, and the empty panel stays visible until a load returns
 * at least one row.
 */
package mobile.app.wasabee.UI.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.R;
import mobile.app.wasabee.adapter.OfferHistoryAdapter;

public class CreditsTransactionsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "CreditsTransactionsFragment";
    private static final int LOADER_ID = 1;
    protected FragmentActivity mActivity;
    private RelativeLayout mEmptyView;
    private ImageView mEmptyImageView;
    private OfferHistoryAdapter mOfferHistoryAdapter;

    /**
     * Builds the fragment with its TAG stored under the "TAG" key in its arguments.
     */
    public static CreditsTransactionsFragment newInstance() {
        CreditsTransactionsFragment fragment = new CreditsTransactionsFragment();
        Bundle b = new Bundle();
        b.putString("TAG", TAG);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_topup_activity, container, false);
        mEmptyView = (RelativeLayout) v
                .findViewById(R.id.empty_offeractivity_relative);
        mEmptyImageView = (ImageView) v
                .findViewById(R.id.empty_view_image);
        mEmptyImageView.setColorFilter(getResources().getColor(R.color.wasabee_green));
        // The empty panel starts visible, so a blank list shows the empty state until the first
        // load reports rows.
        mEmptyView.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume() {
        // The first resume creates the loader and later resumes restart it, so the list re-queries
        // whenever the fragment comes back to the foreground.
        if (getLoaderManager().getLoader(LOADER_ID) != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {

            mActivity = getActivity();
            mActivity = getActivity();
            mOfferHistoryAdapter = initAdapter();
            setListAdapter(mOfferHistoryAdapter);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Protected, so a subclass can override it to supply a different adapter to onActivityCreated.
     */
    protected OfferHistoryAdapter initAdapter() {
        return new OfferHistoryAdapter(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = WasabeeContentProvider.CONTENT_URI_TRANSACTIONS;
        String[] selectionArgs = {"success"};
        // No selection is applied, so every transaction row is loaded, sorted on the timestamp
        // column in descending order.
        return new CursorLoader(getActivity(), uri,
                WasabeeContentProvider.TRANSACTIONS_PROJECTION, null, null,
                "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i("onLoadFinishedData:", data.getCount() + "");
        // An empty cursor is not handed to the adapter; the adapter gets null and the empty panel
        // is shown instead.
        if (data.getCount() == 0) {
            mOfferHistoryAdapter.swapCursor(null);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mOfferHistoryAdapter.swapCursor(data);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from a cursor the loader is releasing.
        mOfferHistoryAdapter.swapCursor(null);

    }


}
