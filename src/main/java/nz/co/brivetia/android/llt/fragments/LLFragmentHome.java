/*
 * Shows the home list of listings through the paged-list base class, and each row is filled by
 * populateView. Search settings come from a CustomSearchParameters object that is shared by
 * reference with the home picker screen. createApiRequest merges those settings with the default
 * search from local settings and always adds a proximity sort. The default and custom tabs show
 * which settings are active, and tapping the default tab or returning with changed settings starts
 * a fresh request. Tapping a row image opens the short listing screen for that listing.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.R;
import nz.co.brivetia.android.llt.api.LLApiListingListRequest;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataSettings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LLFragmentHome extends LLPagedListFragment<LLDataListing> implements
LLDataAdapter.PopulateInterface<LLDataListing>, LLApiListingListRequest.LLApiListingListRequestCallback {

    private static final String TAG = LLFragmentHome.class.getSimpleName();

    /**
     * The picker screen gets this same object, so its edits are seen here when the fragment
     * resumes; resetToDefaultSettings swaps in a new object rather than clearing this one.
     */
    private CustomSearchParameters mCustomSearchParams = new CustomSearchParameters();

    /**
     * Read in init; gives the title and the search parameter used whenever no custom search
     * parameter is set.
     */
    private LLDataSettings.LLParams mDefaultSearchParam;

    /**
     * View ids are resolved once in init and reused for every row in populateView, instead of
     * being looked up by name for each row.
     */
    private int mViewIdImage;
    private int mViewIdProgressBar;
    private int mViewIdGradient;
    private int mViewIdTitle;
    private int mViewIdAddress;
    private int mViewIdDistance;
    private int mViewIdLoveCount;
    private int mViewIdContainerLoveCount;

    /**
     * navigateToScreen may return null, so the listing is only handed over when a fragment comes
     * back.
     */
    LLDataAdapter.ClickListenerInterface<LLDataListing> mOnClick =
            new LLDataAdapter.ClickListenerInterface<LLDataListing>() {
        @Override
        public void onClick(LLDataListing listing) {

            LLFragmentListingShort f = (LLFragmentListingShort)mActivity.navigateToScreen(LLMainActivity.Screen.LISTING_SHORT);

            if (f != null) {
                f.setData(listing);
            }
        }
    };

    @Override
    protected void init(View view) {

        mDefaultSearchParam = LLLocalSettingsManager.sharedManager().getDefaultHomeSearchParam();

        if (mCustomSearchParams.mSearchParam != null) {
            mActivity.setTitle(mCustomSearchParams.mSearchParam.label);
        } else {
            mActivity.setTitle(mDefaultSearchParam.label);
        }

        mActivity.enableMenu();
        mActivity.setToolbarButton("Love", getDrawableId("icon_love"));
        mActivity.setToolbarButtonAction(new Runnable() {
            @Override
            public void run() {

                // The Love toolbar button opens the first love step of the search screen and
                // switches it into love mode.
                LLFragmentSearch f = (LLFragmentSearch)mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_STEP1);

                f.setLoveMode();
            }
        });

        // createDataAdapter keys its click map by mViewIdImage, so it relies on these ids being
        // set first.
        mViewIdImage = getViewId("item_image");
        mViewIdProgressBar = getViewId("item_progress");
        mViewIdGradient = getViewId("item_gradient");
        mViewIdTitle = getViewId("item_title");
        mViewIdAddress = getViewId("item_address");
        mViewIdDistance = getViewId("item_distance");
        mViewIdLoveCount = getViewId("item_love_count");
        mViewIdContainerLoveCount = getViewId("container_love_count");

        view.findViewById(getViewId("tab_picker")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LLFragmentHomePicker f = (LLFragmentHomePicker)mActivity.navigateToScreen(LLMainActivity.Screen.HOME_PICKER);

                // Hands over the shared object itself, so choices made in the picker change this
                // fragment's settings directly.
                f.mCustomParams = LLFragmentHome.this.mCustomSearchParams;
            }
        });

        view.findViewById(getViewId("tab_default")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This check includes mSearchParam, unlike updateTabs, but ignores mIsDirty.
                // Example: with only a search parameter chosen, a tap still resets and reloads;
                // with nothing custom set, the tap does nothing.
                boolean openDefaultTab = mCustomSearchParams.mDayParam != null ||
                        mCustomSearchParams.mTimeOfDayParam != null ||
                        mCustomSearchParams.mSearchParam != null ||
                        mCustomSearchParams.mLocationInfo.location != null;

                if (openDefaultTab) {
                    resetToDefaultSettings();
                    startFreshApiRequest();
                }
            }
        });

        updateTabs(view);
    }

    @Override
    protected String getLayoutName() {
        return "fragment_home";
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected LLDataAdapter<LLDataListing> createDataAdapter() {

        // Maps a row view id to its click handler; only the row image is clickable.
        HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataListing>> clickAdapters = new HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataListing>>();
        clickAdapters.put(mViewIdImage, mOnClick);

        return new LLDataAdapter<LLDataListing>(mActivity, getLayoutId("item_home"), this, clickAdapters);
    }

    @Override
    protected void resetToDefaultSettings() {
        super.resetToDefaultSettings();
        // The new object has mIsDirty false and an empty location info, so onResume will not
        // trigger a reload on its own.
        mCustomSearchParams = new CustomSearchParameters();
        mActivity.setTitle(mDefaultSearchParam.label);

        // getView() returns null if the view has not been created yet, and updateTabs looks views
        // up on it.
        updateTabs(getView());
    }

    @Override
    public void onListingsList(LLDataListing[] listings) {
        onDataAvailable(listings);
    }

    static class CustomSearchParameters {

        /**
         * Marks changes made elsewhere; onResume clears it before starting the new request.
         */
        public boolean mIsDirty;

        public LLDataSettings.LLParams mSearchParam;
        public LLDataSettings.LLParams mDayParam;
        public LLDataSettings.LLParams mTimeOfDayParam;

        public LLFragmentMap.LLLocationInfo mLocationInfo;

        public CustomSearchParameters() {
            mIsDirty = false;
            mLocationInfo = new LLFragmentMap.LLLocationInfo();
        }
    }

    @Override
    public void populateView(View view, LLDataListing listing) {

        TextView titleView = (TextView) view.findViewById(mViewIdTitle);
        titleView.setText(listing.getListingName());

        TextView addressView = (TextView) view.findViewById(mViewIdAddress);
        addressView.setText(listing.getFormattedAddress());

        TextView distanceView = (TextView) view.findViewById(mViewIdDistance);
        distanceView.setText(listing.getFormattedDistance());

        TextView loveCountView = (TextView)view.findViewById(mViewIdLoveCount);
        loveCountView.setText(String.valueOf(listing.getLoveCount()));

        View progressBar = view.findViewById(mViewIdProgressBar);
        View gradient = view.findViewById(mViewIdGradient);

        ImageView iv = (ImageView)view.findViewById(mViewIdImage);

        loadImageFromUrl(iv, progressBar, gradient, listing.getListingImageUrl());

        View container = view.findViewById(mViewIdContainerLoveCount);

        // INVISIBLE rather than GONE keeps the badge's space in the row. Example: a love count of
        // 0 hides the badge and a count of 3 shows it.
        container.setVisibility(listing.getLoveCount() > 0 ? View.VISIBLE:View.INVISIBLE);
    }

    @Override
    protected LatLng getLocation() {

        // A location chosen in the custom search takes precedence over the location supplied by
        // the base class.
        if (mCustomSearchParams.mLocationInfo != null && mCustomSearchParams.mLocationInfo.location != null) {
            return mCustomSearchParams.mLocationInfo.location;
        }

        return super.getLocation();
    }

    @Override
    public void onResume() {

        super.onResume();

        // if settings have been changed issue a new api call
        if (mCustomSearchParams.mIsDirty || mCustomSearchParams.mLocationInfo.location != null) {
            mCustomSearchParams.mIsDirty = false;
            startFreshApiRequest();
        }
    }



    @Override
    protected LLApiPagedListRequest createApiRequest() {

        // Only the search parameter has a fallback; a null day or time adds nothing, and the
        // proximity sort is never null, so it is always added.
        Parameters params = new Parameters()
            .append(mCustomSearchParams.mSearchParam, mDefaultSearchParam)
            .append(mCustomSearchParams.mDayParam, null)
            .append(mCustomSearchParams.mTimeOfDayParam, null)
            .append(getProximityParameter(), null);

        return new LLApiListingListRequest(mActivity, this, params.get());
    }

    /**
     * Override the default sort order to proximity based
     */
    private LLDataSettings.LLParams getProximityParameter() {

        // Built anew for each request as one pair, sort=proximity.
        LLDataSettings.LLParams sort = new LLDataSettings.LLParams("sort");
        sort.params = new NameValuePair[1];
        sort.params[0] = new BasicNameValuePair("sort", "proximity");

        return sort;
    }

    /**
     * Collects request parameters in a map; append returns this so that calls can be chained.
     */
    private static final class Parameters {

        private final Map<String, String> parameters;

        public Parameters() {
            this.parameters = new HashMap<String, String>();
        }

        /**
         * A non-null param wins over defaultParam, and when both are null nothing is added.
         */
        public Parameters append(LLDataSettings.LLParams param, LLDataSettings.LLParams defaultParam) {

            if (param != null) {
                param.appendTo(parameters);
            } else if (defaultParam != null) {
                defaultParam.appendTo(parameters);
            }

            return this;
        }

        public Map<String, String> get() {
            return parameters;
        }
    }

    private void updateTabs(View view) {

        View defaultTabMarker = view.findViewById(getViewId("picker_default_tab_marker"));
        View customTabMarker = view.findViewById(getViewId("picker_custom_tab_marker"));

        TextView customTitle = (TextView)view.findViewById(getViewId("home_custom_picker_title"));
        TextView customSubTitle = (TextView)view.findViewById(getViewId("home_custom_picker_subtitle"));

        // A search parameter alone does not select the custom tab. Example: a day is set and the
        // time is null, so the title reads "<day label>, current time"; "Today, current time"
        // appears only when a location alone is set.
        if (mCustomSearchParams.mDayParam != null ||
                mCustomSearchParams.mTimeOfDayParam != null ||
                mCustomSearchParams.mLocationInfo.location != null) {

            defaultTabMarker.setVisibility(View.INVISIBLE);
            customTabMarker.setVisibility(View.VISIBLE);

            String day = "Today";
            String time = "current time";

            if (mCustomSearchParams.mDayParam != null) {
                day = mCustomSearchParams.mDayParam.label;
            }

            if (mCustomSearchParams.mTimeOfDayParam != null) {
                time = mCustomSearchParams.mTimeOfDayParam.label;
            }

            customTitle.setText(day  + ", " + time);

            if (mCustomSearchParams.mLocationInfo.name != null) {
                customSubTitle.setText("Near " + mCustomSearchParams.mLocationInfo.name);
            } else {
                customSubTitle.setText("Near current location");
            }

        } else {

            defaultTabMarker.setVisibility(View.VISIBLE);
            customTabMarker.setVisibility(View.INVISIBLE);

            // The default branch goes back to the resource strings, except that a stored location
            // name still replaces the subtitle.
            customTitle.setText(R.string.home_custom_picker_title);

            if (mCustomSearchParams != null && mCustomSearchParams.mLocationInfo != null &&
                    mCustomSearchParams.mLocationInfo.name!= null) {
                customSubTitle.setText(mCustomSearchParams.mLocationInfo.name);
            } else {
                customSubTitle.setText(R.string.home_custom_picker_subtitle_title);
            }
        }
    }
}
