/*
 * Shows the paged list of deals. The paged list base drives loading: createApiRequest supplies the
 * deal list request, whose onDealsList reply is copied into DealEntry rows and passed to
 * onDataAvailable, and createDataAdapter builds the adapter that calls populateView for each row.
 * init resolves the row view ids that populateView and the click map in createDataAdapter use, so
 * it has to run first. Tapping a row image opens the detail screen with that entry.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiDealListRequest;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataDeal;

public class LLFragmentDeals extends LLPagedListFragment<LLFragmentDeals.DealEntry> implements LLDataAdapter.PopulateInterface<LLFragmentDeals.DealEntry>, LLApiDealListRequest.LLApiDealListRequestCallback {

    private static final String TAG = LLFragmentDeals.class.getSimpleName();

    /**
     * Resolved by name once in init and reused for every row, so populateView does no name
     * lookups.
     */
    private int mViewIdImage;
    private int mViewIdTitle;
    private int mViewIdDescription;
    private int mViewIdLoveCount;
    private int mViewIdProgressBar;
    private int mViewIdGradient;

    /**
     * Registered for each row's image view; the handler opens the deal's detail screen.
     */
    LLDataAdapter.ClickListenerInterface<DealEntry> mOnItemClick = new LLDataAdapter.ClickListenerInterface<DealEntry>() {
        // The cast relies on navigateToScreen returning the new LLFragmentDealDetail for
        // DEAL_DETAIL.
        public void onClick(DealEntry data) {
            ((LLFragmentDealDetail) mActivity.navigateToScreen(LLMainActivity.Screen.DEAL_DETAIL)).setData(data);
        }
    };

    protected void init(View view) {
        mActivity.setTitle("Deals");
        mActivity.setToolbarButton(null, 0);

        mViewIdImage = getViewId("item_image");
        mViewIdProgressBar = getViewId("item_progress");
        mViewIdGradient = getViewId("item_gradient");

        mViewIdTitle = getViewId("item_title");
        mViewIdDescription = getViewId("item_deal_description");
        mViewIdLoveCount = getViewId("item_love_count");

        // The spinner is filled with three fixed sort labels shown with the spinner_picker layout.
        Spinner spinner = (Spinner) view.findViewById(getViewId("spinner1"));
        List<String> list = new ArrayList<String>();

        list.add("Latest");
        list.add("Most popular");
        list.add("Most loved");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, getLayoutId("spinner_picker"), list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    protected String getLayoutName() {
        return "fragment_deals";
    }

    /**
     * Keys are view ids inside a row, here only the image view, each mapped to its click listener;
     * the lint hint about SparseArray for Integer keys is suppressed because the adapter takes a
     * HashMap.
     */
    @SuppressLint("UseSparseArrays")
    protected LLDataAdapter<DealEntry> createDataAdapter() {
        HashMap<Integer, LLDataAdapter.ClickListenerInterface<DealEntry>> clickAdapters = new HashMap<Integer, LLDataAdapter.ClickListenerInterface<DealEntry>>();
        clickAdapters.put(mViewIdImage, mOnItemClick);
        return new LLDataAdapter<DealEntry>(mActivity, this.getLayoutId("item_deals"), this, clickAdapters);
    }

    /**
     * LLApiDealListRequestCallback
     */
    public void onDealsList(LLDataDeal[] deals) {
        // Each deal is copied field by field into a DealEntry at the same index; an empty array
        // gives an empty items array for onDataAvailable.
        Log.i(TAG, "onDealsList:" + deals.length);
        DealEntry[] items = new DealEntry[deals.length];
        for (int i = 0; i < deals.length; i++) {
            LLDataDeal deal = deals[i];
            items[i] = new DealEntry(deal.id, deal.imageUrl, deal.name, deal.listingName, deal.descriptionHtml, deal.loveCount);
        }
        onDataAvailable(items);
    }

    /**
     * LLDataAdapter.PopulateInterface
     */
    public void populateView(View view, DealEntry de) {
        // The title shows the listing name and the description shows the deal name.
        TextView titleView = (TextView) view.findViewById(mViewIdTitle);
        titleView.setText(de.mListingName);
        TextView descriptionView = (TextView) view.findViewById(mViewIdDescription);
        descriptionView.setText(de.mName);
        TextView loveCountView = (TextView) view.findViewById(mViewIdLoveCount);
        // The count is turned into text because setText with an int would be read as a resource
        // id.
        loveCountView.setText(String.valueOf(de.mLoveCount));
        View progressBar = view.findViewById(mViewIdProgressBar);
        View gradient = view.findViewById(mViewIdGradient);
        ImageView imageView = (ImageView) view.findViewById(mViewIdImage);
        // The four-argument loader hides the gradient until the image is ready.
        loadImageFromUrl(imageView, progressBar, gradient, de.mImageUrl);
    }

    /**
     * Others
     */
    class DealEntry {
        /**
         * Holder for one row, built in onDealsList and handed as is to the detail screen; as a
         * non-static inner class each entry keeps a reference to this fragment.
         */
        long mId;
        String mImageUrl;
        String mName;
        String mListingName;
        String mDescriptionHtml;
        int mLoveCount;

        public DealEntry(long id, String imageUrl, String name, String listingName, String descriptionHtml, int loveCount) {
            mId = id;
            mImageUrl = imageUrl;
            mName = name;
            mListingName = listingName;
            mDescriptionHtml = descriptionHtml;
            mLoveCount = loveCount;
        }
    }

    /**
     * The paged list base uses this request to fetch deals, with this fragment receiving
     * onDealsList.
     */
    @Override
    protected LLApiPagedListRequest createApiRequest() {
        return new LLApiDealListRequest(mActivity, this);
    }
}
