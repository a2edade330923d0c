/*
 * Shows one listing as a header (love and follower counts, about us, products, opening hours,
 * image) above a paged list of its loves, built on LLPagedListFragment. setData must be called
 * before init runs, because init reads mListing straight away. The loves the listing already holds
 * fill the adapter first. Further pages come from LLApiListingLoveListRequest, whose onLoveList
 * callback drops loves already present, appends the rest to the listing and passes them to
 * onDataAvailable. Paging state is kept on the listing object itself in mCurrentLovePage and
 * mCanLoadMore.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiListingLoveListRequest;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataLove;

public class LLFragmentListingDetail extends LLPagedListFragment<LLDataLove>
        implements LLDataAdapter.PopulateInterface<LLDataLove>, LLApiListingLoveListRequest.LLApiListingLoveListRequestCallback {

    private static final String TAG = null;

    LLDataListing mListing;

    public void setData(LLDataListing listing) {
        mListing = listing;
    }

    /**
     * Fills one love row and makes the whole row open the author's profile. No progress view is
     * passed to the avatar image load.
     */
    private void formatLoveView(View view, final LLDataLove love) {

        TextView tv = (TextView) view.findViewById(getViewId("item_love_who"));
        tv.setText(love.authorName);

        tv = (TextView) view.findViewById(getViewId("item_love_when"));
        tv.setText(love.formattedDate);

        tv = (TextView) view.findViewById(getViewId("item_love_title"));
        tv.setText(love.title);

        tv = (TextView) view.findViewById(getViewId("item_love_text"));
        tv.setText(love.description);

        // Set the image
        ImageView imgView = (ImageView) view.findViewById(getViewId("item_profile_image"));
        loadImageFromUrl(imgView, null, love.authorAvatarUrl);

        // Set the go to profile action
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LLFragmentUserProfile f = (LLFragmentUserProfile) mActivity.navigateToScreen(LLMainActivity.Screen.USER_PROFILE);
                f.setUserId(love.authorUserId);
            }
        });
    }

    @Override
    protected String getLayoutName() {
        return "fragment_listing_detail_container";
    }

    /**
     * Wires the toolbar Love button and the actions tab, then builds the list header and turns off
     * pull-down at the top of the list.
     */
    @Override
    protected void init(View viewContainer) {

        mActivity.setTitle(mListing.getListingName());
        mActivity.enableMenu();
        mActivity.setToolbarButton("Love", getDrawableId("icon_love"));
        mActivity.setToolbarButtonAction(new Runnable() {

            @Override
            public void run() {
                LLFragmentLove f = (LLFragmentLove) mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_STEP2);
                f.setData(mListing);
            }
        });

        viewContainer.findViewById(getViewId("tab_actions")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LLFragmentListingActions f = (LLFragmentListingActions) mActivity.navigateToScreen(LLMainActivity.Screen.LISTING_ACTIONS);
                f.setListing(mListing);
            }
        });

        // Add the header
        View view = mActivity.getLayoutInflater().inflate(getLayoutId("fragment_listing_detail"), null);
        // The header is inflated without a parent, so its layout params are set by hand to fill
        // the width and wrap the height before it is added to the list.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        mListView.getRefreshableView().addHeaderView(view);
        mListView.getRefreshableView().setHeaderDividersEnabled(true);

        // Disable pull down at the top
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Show the love and followers count
        TextView tv = (TextView) view.findViewById(getViewId("love_count"));
        tv.setText(String.valueOf(mListing.getLoveCount()));

        tv = (TextView) view.findViewById(getViewId("followers_count"));
        tv.setText(String.valueOf(mListing.getFollowersCount()));

        // Show the data

        // - Show the about us section
        final String val = mListing.getBusinessDescription();

        tv = (TextView) view.findViewById(getViewId("about_us"));
        // A null description hides the whole section, but an empty string still shows it.
        if (val == null) {
            view.findViewById(getViewId("container_about_us")).setVisibility(View.GONE);
        } else {
            tv.setText(val);
        }

        // - Show the products section
        final String val2 = mListing.getProductDescription();

        tv = (TextView) view.findViewById(getViewId("products"));
        if (val2 == null) {
            view.findViewById(getViewId("container_products")).setVisibility(View.GONE);
        } else {
            tv.setText(val2);
        }

        // - Show the opening times
        final LLDataListing.OpeningTimes[] openingTimes = mListing.getOpeningTimes();

        // Null or empty hours hide the section. Otherwise, one inflated row per entry is appended
        // to the table in array order.
        if (openingTimes == null || openingTimes.length == 0) {

            View optionalContainer = view.findViewById(getViewId("container_hours"));
            optionalContainer.setVisibility(View.GONE);

        } else {

            final TableLayout tableView = (TableLayout) view.findViewById(getViewId("table_hours"));

            for (final LLDataListing.OpeningTimes t : openingTimes) {

                final View row = mActivity.getLayoutInflater().inflate(getLayoutId("item_opening_hour"), null);

                tv = (TextView) row.findViewById(getViewId("day"));
                tv.setText(t.day);

                tv = (TextView) row.findViewById(getViewId("hour"));
                tv.setText(t.hours);

                tableView.addView(row);
            }
        }

        // Get the image
        final ImageView imgView = (ImageView) view.findViewById(getViewId("item_image"));
        final View imgProgress = view.findViewById(getViewId("progress_bar"));

        loadImageFromUrl(imgView, imgProgress, mListing.getListingImageUrl());

        // Paging resumes from the listing's stored page, with the fragment's counter set one
        // lower; for example, an mCurrentLovePage of 3 sets mCurrentPage to 2.
        mCurrentPage = mListing.mCurrentLovePage - 1;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected LLDataAdapter<LLDataLove> createDataAdapter() {

        // Inflated once and set as the adapter's no-results view. Its button_love view opens the
        // love screen for this listing.
        final View loveButtonView = mActivity.getLayoutInflater().inflate(getLayoutId("button_love"), null);
        loveButtonView.findViewById(getViewId("button_love")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LLFragmentLove f = (LLFragmentLove) mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_STEP2);
                f.setData(mListing);
            }
        });

        // Seeded with the loves the listing already holds, so those show before any request runs.
        // This fragment fills each row through populateView.
        LLDataAdapter<LLDataLove> adapter = new LLDataAdapter<LLDataLove>(mActivity, getLayoutId("item_love"), this, null);

        adapter.addData(mListing.getLoves());
        adapter.setNoResultsView(loveButtonView);
        return adapter;
    }

    @Override
    protected LLApiPagedListRequest createApiRequest() {
        // Requests the loves for this listing's id, with this fragment as the callback that
        // receives onLoveList.
        return new LLApiListingLoveListRequest(mActivity, this, mListing.getListingId());
    }

    @Override
    public void populateView(View itemView, LLDataLove data) {
        formatLoveView(itemView, data);
    }

    @Override
    public void onLoveList(LLDataLove[] loves) {

        // Skip loves that are already loaded

        final ArrayList<LLDataLove> filteredLoves = new ArrayList<LLDataLove>();

        // Each incoming love is matched by id against every love the listing holds, so a page that
        // overlaps earlier ones adds only new entries. For example, incoming ids 5, 6, 7 with 5
        // already held keep 6 and 7.
        for (final LLDataLove l : loves) {

            boolean isAlreadyExisting = false;

            for (final LLDataLove existingLove : mListing.getLoves()) {
                if (l.id == existingLove.id) {
                    isAlreadyExisting = true;
                    break;
                }
            }

            if (!isAlreadyExisting) {
                filteredLoves.add(l);
            }
        }

        // A page with nothing new, including an empty page, sets mCanLoadMore to false, and
        // canLoadMore reports false from then on.
        if (filteredLoves.size() == 0) {
            // We finished loading the whole list of loves
            mListing.mCanLoadMore = false;
        } else {
            mListing.addLoves(filteredLoves);
        }

        // Only the new loves go to onDataAvailable, and it is called even when that array is
        // empty.
        final LLDataLove[] arrayFilteredLoves = filteredLoves.toArray(new LLDataLove[filteredLoves.size()]);

        // Populate this partial data
        onDataAvailable(arrayFilteredLoves);
    }

    @Override
    protected boolean canLoadMore() {
        return mListing.mCanLoadMore;
    }

}
