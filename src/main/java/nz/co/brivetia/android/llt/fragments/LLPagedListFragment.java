/*
 * Base for screens that show a server-side list one page at a time, with pull-to-refresh at the
 * top and a load-more footer at the bottom. Subclasses supply the layout, extra view setup, the
 * adapter and the request. This class owns the page counter and starts each request with the
 * current page and, if wanted, the location. Results passed to onDataAvailable replace the rows on
 * page 1 and are appended otherwise. The adapter is created once per fragment instance, so
 * onResume reuses its rows and only fetches again when they are empty or more than an hour old.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.location.LLLocationManager;

public abstract class LLPagedListFragment<T> extends LLBaseFragment {
    private static final String TAG = LLPagedListFragment.class.getSimpleName();

	/**
	 * Holds the time of the last request in seconds since the epoch. Starting at 0 makes the first
	 * onResume treat the data as stale.
	 */
	private long mLastRequestTimestamp = 0;

	protected PullToRefreshListView mListView;
	private ViewSwitcher mLoadingViewSwitcher;

	protected LLDataAdapter<T> mDataAdapter;

	/**
	 * Pages are numbered from 1, and page 1 means a fresh list that replaces the existing rows.
	 */
	protected int mCurrentPage = 1;

    // Subclasses of paged list should override these tasks
    protected abstract String getLayoutName();
    protected abstract void init(View rootView);
    protected abstract LLDataAdapter<T> createDataAdapter();
    protected abstract LLApiPagedListRequest createApiRequest();
    // end of subclasses

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i(TAG, "oncreate");
	    View view = inflater.inflate(getLayoutId(getLayoutName()), container, false);
	    mListView = (PullToRefreshListView) view.findViewById(getViewId("list_view"));

	    // hide the list selector
	    mListView.getRefreshableView().setSelector(android.R.color.transparent);

	    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull resets the page to 1 through resetToDefaultSettings, which subclasses may
                // override to reset more state.
                resetToDefaultSettings();
                startApiRequest();
            }
        });

	    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

	    // add footer
	    View footer = inflater.inflate(getLayoutId("footer_load_more"), container, false);
	    footer.setLayoutParams(lp);
	    mListView.getRefreshableView().addFooterView(footer);
	    mListView.getRefreshableView().setFooterDividersEnabled(false);

	    View buttonLoadMore = footer.findViewById(getViewId("button_load_more"));
	    buttonLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before the request, so the request asks for the next page
                // and onDataAvailable appends its items.
                mCurrentPage += 1;
                startApiRequest();
            }
        });

	    mLoadingViewSwitcher = (ViewSwitcher)footer.findViewById(getViewId("view_switcher"));

	    // init runs before the adapter is created. createDataAdapter is only called when no
	    // adapter exists yet, so loaded rows survive the view being rebuilt.
	    init(view);

	    if (mDataAdapter == null) mDataAdapter = createDataAdapter();

        mListView.setAdapter(mDataAdapter);

	    // only show the footer if there is something to load more of
	    if (!canLoadMore()) {
	        hideFooter();
	    }
	    else {
	        showLoadMoreFooter();
	    }

	    Log.i(TAG, "onCreate complete");
	    return view;
	} // onCreateView

	@Override
	public void onResume() {
	    super.onResume();

	    // Example: a last request at 1000 s and a resume at 4700 s give a gap of 3700, over the
	    // 3600 s limit. The page then resets and the rows are cleared, and the empty adapter
	    // triggers a new request below.
	    if (needsSettingsReset()) {
            resetToDefaultSettings();
            mDataAdapter.clear();
        }

	    if (!haveValidResults()) {
	        startApiRequest();
        }
	}

	@Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
        // Stops the pull-to-refresh spinner. showLoading does nothing here because startApiRequest
        // picks the header or footer indicator itself.
        mListView.onRefreshComplete();
    }

	protected boolean needsLocation() {
	    return true;
	}

	protected LatLng getLocation() {
	    return LLLocationManager.sharedManager().getLocation();
	}

	private void showLoadMoreFooter() {
	    View viewButtonLoadMore = mLoadingViewSwitcher.findViewById(getViewId("button_load_more"));

	    // A ViewSwitcher holds two children, so when the button is not showing, showNext brings it
	    // up. The check avoids flipping away from the button when it is already shown.
	    if (mLoadingViewSwitcher.getCurrentView() != viewButtonLoadMore) {
	        mLoadingViewSwitcher.showNext();
	    }
	    mLoadingViewSwitcher.setVisibility(View.VISIBLE);
	}

	private void showLoadingFooter() {
	    View viewButtonLoadMore = mLoadingViewSwitcher.findViewById(getViewId("button_load_more"));

	    // Mirrors showLoadMoreFooter: stepping back from the button shows the footer's loading
	    // child.
	    if (mLoadingViewSwitcher.getCurrentView() == viewButtonLoadMore) {
            mLoadingViewSwitcher.showPrevious();
        }
        mLoadingViewSwitcher.setVisibility(View.VISIBLE);
	}

	private void hideFooter() {
	    mLoadingViewSwitcher.setVisibility(View.GONE);
	}

	private boolean haveValidResults() {
	    // reuse last results if we have them
        if (mDataAdapter.isEmpty()) {
            Log.i(TAG, "haveValidResults: empty data set");
            return false;
        }
        else return true;
	}

    protected void resetToDefaultSettings() {
        mCurrentPage = 1;
    }

	private boolean needsSettingsReset() {
	    long now = System.currentTimeMillis()/1000;

	    // The gap must be strictly over 3600 seconds, so at exactly one hour the old results are
	    // kept.
	    if ((now - mLastRequestTimestamp) > (3600)) return true;

	    else return false;
	}

	private void startApiRequest() {
        Log.d(TAG, "startApiRequest");

        // The time is recorded when the request starts, not when data arrives, so the one-hour
        // limit counts from the last attempt.
        mLastRequestTimestamp = System.currentTimeMillis()/1000;

        // A new request object is built on every call, and it carries the current page.
        LLApiPagedListRequest req = createApiRequest();
        req.setPage(mCurrentPage);

        if (needsLocation()) {
            req.setLocation(getLocation());
        }

        req.startRequest();

        // disable loading next page while loading
        if (mCurrentPage <= 1 && mListView.isPullToRefreshEnabled()) {
            mListView.setRefreshing();
            hideFooter();
        }
        else {
            showLoadingFooter();
        }
	}

	/**
	 * Unlike a pull, this resets only the page counter, not any state handled by an overridden
	 * resetToDefaultSettings.
	 */
	protected void startFreshApiRequest() {
	    mCurrentPage = 1;
	    startApiRequest();
	}

	protected void onDataAvailable(T[] items) {
	    if (mCurrentPage == 1) {
            mDataAdapter.clear();
        }

	    mDataAdapter.addData(items);
        mDataAdapter.notifyDataSetChanged();

        Log.i(TAG, "data size:" + mDataAdapter.getCount());

        // An empty page is read as the end of the list. The footer disappears, so no further page
        // can be requested until a refresh.
        if (items.length > 0) showLoadMoreFooter();
        else hideFooter();
	}




	/**
	 * True whenever any row is loaded, so the footer offers another page even if the last page
	 * came back short.
	 */
	protected boolean canLoadMore() {
	    return (mDataAdapter.getCount() > 0)? true: false;
	}

}
