/*
 * Shows a paged, searchable list of listings near a chosen or current location, in one of two
 * modes. In browsing mode a tap opens the listing's detail screen; in love mode a tap passes the
 * listing to the love screen and results are sorted by proximity. Each request is built by
 * createApiRequest and reports back through onListingsList, and rows are filled by populateView
 * using view ids cached in init. mLocationInfo is shared by reference with the map screen, and
 * getLocation prefers its location over the base class's. setLoveMode must be called before init
 * for the title to match the mode.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiListingListRequest;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataListing;

public class LLFragmentSearch extends LLPagedListFragment<LLDataListing>
        implements LLDataAdapter.PopulateInterface<LLDataListing>, LLApiListingListRequest.LLApiListingListRequestCallback {

    // View handles
    private TextView mHeaderText;
    private View mViewHeader;
    private EditText mEditSearch;

    private int mViewIdTitle;
    private int mViewIdAddress;
    private int mViewIdDistance;
    private int mViewIdLoveCount;

    /**
     * Kept across view recreation so init can restore the header's hidden state from the last
     * result; it starts false, so the header stays hidden until a non-empty result arrives.
     */
    private boolean mViewHeaderVisible = false;

    /**
     * Holds the selected place; a null location means getLocation falls back to the base class.
     * The same object is handed to the map screen, so whatever is set on it there is visible here.
     */
    private LLFragmentMap.LLLocationInfo mLocationInfo;

    /**
     * Set only by setLoveMode and never cleared here; it chooses the title, the screen a tap opens
     * and the proximity sort.
     */
    private boolean mLoveMode;
    
    public void onResume() {
        super.onResume();
        
        // Reruns the search only when a place has been picked, for example after returning from
        // the map screen; with no chosen location nothing is started here.
        if (mLocationInfo != null && mLocationInfo.location != null) {
            startFreshApiRequest();
        }
    }
    
    @Override
    protected void init(View view) {
        mActivity.enableMenu();

        if (mLoveMode) {
            mActivity.setTitle("What do you love?");
        }
        else {
            mActivity.setTitle("Local Businesses");
        }
        mActivity.setToolbarButton(null, 0);

        // Row view ids are looked up once here, and populateView relies on them, so rows must not
        // be populated before init has run.
        mViewIdTitle = getViewId("item_title");
        mViewIdAddress = getViewId("item_address");
        mViewIdDistance = getViewId("item_distance");
        mViewIdLoveCount = getViewId("item_love_count");

        mEditSearch = (EditText)view.findViewById(getViewId("search_term"));
        mEditSearch.setOnEditorActionListener(mQuerySubmitActionListener);

        mHeaderText = (TextView)view.findViewById(getViewId("header_search_title"));
        mViewHeader = view.findViewById(getViewId("header_select_location"));
        mViewHeader.setOnClickListener(mOnSelectLocationClick);
        // Restores the hidden state recorded by onListingsList when the view is rebuilt.
        if (!mViewHeaderVisible) {
            mViewHeader.setVisibility(View.GONE);
        }

        // Created lazily so the map screen always receives a non-null object; an existing one
        // keeps its chosen name, which is shown as "Near: <name>".
        if (mLocationInfo == null) {
            mLocationInfo = new LLFragmentMap.LLLocationInfo();
        }
        else if (mLocationInfo.name != null) {
            mHeaderText.setText("Near: " + mLocationInfo.name);
        }
    }

    @Override
    protected String getLayoutName() {
        return "fragment_search";
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected LLDataAdapter<LLDataListing> createDataAdapter() {
        HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataListing>> clickAdapters =
                new HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataListing>>();
        // Only the whole row container is clickable, and taps on it are routed to mOnClick with
        // that row's listing.
        clickAdapters.put(getViewId("item_search_container"), mOnClick);
        return new LLDataAdapter<LLDataListing>(mActivity, getLayoutId("item_search"), this, clickAdapters);
    }

    LLDataAdapter.ClickListenerInterface<LLDataListing> mOnClick = new LLDataAdapter.ClickListenerInterface<LLDataListing>() {
        @Override
        public void onClick(LLDataListing data) {
            // The screen returned by navigateToScreen is cast to the expected fragment type, and
            // setData is then called on that newly shown screen.
            if (mLoveMode) {
                LLFragmentLove loveFragment = (LLFragmentLove)mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_STEP2);
                loveFragment.setData(data);
            }
            else {
                LLFragmentListingDetail detailFragment = (LLFragmentListingDetail)mActivity.navigateToScreen(LLMainActivity.Screen.LISTING_DETAIL);
                detailFragment.setData(data);
            }
        }
    };

    // LLApiListingListRequestCallback
    @Override
    public void onListingsList(LLDataListing[] listings) {
        // An empty result hides the location header and a non-empty one shows it, and the flag
        // records the state so init can restore it.
        if (listings.length == 0) {
            mViewHeader.setVisibility(View.GONE);
            mViewHeaderVisible = false;
        }
        else {
            mViewHeader.setVisibility(View.VISIBLE);
            mViewHeaderVisible = true;
        }

        onDataAvailable(listings);
    }

    // PopulateInterface
    @Override
    public void populateView(View view, LLDataListing listing) {
        final TextView textTitle = (TextView)view.findViewById(mViewIdTitle);
        textTitle.setText(listing.getListingName());

        final TextView textAddress = (TextView)view.findViewById(mViewIdAddress);
        textAddress.setText(listing.getFormattedAddress());

        final TextView textDistance = (TextView)view.findViewById(mViewIdDistance);
        textDistance.setText(listing.getFormattedDistance());

        final TextView textLoveCount = (TextView)view.findViewById(mViewIdLoveCount);
        // Converted to a String because TextView.setText(int) would treat the count as a resource
        // id.
        textLoveCount.setText(String.valueOf(listing.getLoveCount()));
    }

    @Override
    protected LLApiPagedListRequest createApiRequest() {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        // The text is trimmed, so blank input sends no query: "  cafe " becomes q=cafe, while "
        // " adds no q parameter at all.
        String query = mEditSearch.getText().toString().trim();
        if (query.length() > 0) {
            parameters.put("q", query);
        }

        if (mLoveMode) {
            parameters.put("sort", "proximity");
        }

        return new LLApiListingListRequest(mActivity, this, parameters);
    }

    protected void resetToDefaultSettings() {
        super.resetToDefaultSettings();

        // Clear all search settings
        mEditSearch.setText("");
        
        mHeaderText.setText("Near: Current Location");
        // The location object is cleared in place rather than replaced, so the reference shared
        // with the map screen stays the same; getLocation then falls back to the base class.
        mLocationInfo.location = null;
        mLocationInfo.name = null;

        // Hide keyboard
        mActivity.hideKeyboard();
    }

    private TextView.OnEditorActionListener mQuerySubmitActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textEditor, int actionId, KeyEvent event) {
            // Fires for any editor action id and returns true, consuming the action after starting
            // a fresh search.
            startFreshApiRequest();
            mActivity.hideKeyboard();
            return true;
        }
    };

    /*
     * Clicked on the location header
     */
    private View.OnClickListener mOnSelectLocationClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LLFragmentMap mapFragment = (LLFragmentMap)mActivity.navigateToScreen(LLMainActivity.Screen.MAP);

            // Passes the same object, not a copy, so whatever the map screen sets on it is what
            // onResume and getLocation read here.
            mapFragment.mLocationInfo = mLocationInfo;
        }
    };

    @Override
    protected LatLng getLocation() {
        if (mLocationInfo != null && mLocationInfo.location != null) {
            return mLocationInfo.location;
        }
        return super.getLocation();
    }

    /**
     * Returns this so the call can be chained after creation; it affects the title only if called
     * before init.
     */
    public LLFragmentSearch setLoveMode() {
        mLoveMode = true;
        return this;
    }
}
