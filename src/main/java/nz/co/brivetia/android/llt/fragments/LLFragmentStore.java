/*
 * Shows the store as a paged two-column grid of products, with a spinner of filters loaded from
 * local settings. Picking a different filter stores its index and starts a fresh request;
 * createApiRequest turns that filter's name/value pairs into request parameters for
 * LLApiProductListRequest, whose onProductsList callback passes the products to onDataAvailable.
 * populateView fills each cell using view ids that init looks up once, and createDataAdapter keys
 * the image click listener by mViewIdImage, which init sets. Tapping a product image opens the
 * product detail screen.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.api.LLApiProductListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataProduct;
import nz.co.brivetia.android.llt.data.LLDataSettings;
import nz.co.brivetia.android.llt.data.LLMulticolumnDataAdapter;

import org.apache.http.NameValuePair;

public class LLFragmentStore extends LLPagedListFragment<LLDataProduct>
	implements LLDataAdapter.PopulateInterface<LLDataProduct>,
		LLApiProductListRequest.LLApiProductListRequestCallback {
	
	private static final String TAG = LLFragmentStore.class.getSimpleName();
	
	/**
	 * Built in the same order as the spinner labels, so a spinner position is also an index into
	 * this array.
	 */
	LLDataSettings.LLParams[] mSearchFilters;
	/**
	 * Index of the chosen filter in mSearchFilters; 0 selects the first one.
	 */
	int mSelectedParameters = 0; // the default
	Spinner mSpinner;
	
    private int mViewIdImage;
    private int mViewIdTitle;
    private int mViewIdPrice;
    private int mViewIdOldPrice;
    private int mViewIdProgressBar;
    private int mViewIdGradient;
	
    @Override protected void init(View view) {
    	mActivity.enableMenu();
    	mActivity.setTitle("Shop");
		
       	int iconCart = getDrawableId("icon_cart");
    	mActivity.setToolbarButton(null, iconCart);
		
		mViewIdImage = getViewId("item_image");
		mViewIdProgressBar = getViewId("item_progress");
		mViewIdGradient = getViewId("item_gradient");
		mViewIdTitle = getViewId("item_title");
		mViewIdPrice = getViewId("item_price");
		mViewIdOldPrice = getViewId("item_old_price");
		
		// load supported filters
		mSearchFilters = LLLocalSettingsManager.sharedManager().getStoreFilters();
		
		// populate menu...
		mSpinner = (Spinner)view.findViewById(getViewId("spinner1"));
		// Labels are added in array order, so position 2 in the spinner is mSearchFilters[2].
		List<String> list = new ArrayList<String>();
		for (LLDataSettings.LLParams p : mSearchFilters) {
			list.add(p.label);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				mActivity, getLayoutId("spinner_picker"), list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(dataAdapter);
		
		// The listener compares each selection with mSelectedParameters, so a selection of the
		// current position, such as the initial position 0, starts no request.
		mSpinner.setOnItemSelectedListener(mOnMenuItemSelected);
    	
    }
    
    @Override protected String getLayoutName() { return "fragment_store"; }

    // two-column data adapter; tapping a product image opens its details
    @SuppressLint("UseSparseArrays")
	@Override
    protected LLDataAdapter<LLDataProduct> createDataAdapter() {
    	
    	HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataProduct>> clickAdapters =
    			new HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataProduct>>();
    	clickAdapters.put(mViewIdImage, mOnItemClick);
    	// Two columns per row, with clicks on the image view routed to mOnItemClick.
    	return new LLMulticolumnDataAdapter<LLDataProduct>(2, mActivity,
    			getLayoutId("item_store"), this, clickAdapters);
    }
    
    @Override protected void resetToDefaultSettings() {
    	super.resetToDefaultSettings();
    	// The index is reset before setSelection so that the listener, seeing position 0 equal to
    	// the current value, does not start a second request.
    	mSelectedParameters = 0;
    	mSpinner.setSelection(0, true);
    }

	// nb: passes off the callback immediately to our API function
	@Override
	public void onProductsList(LLDataProduct[] products) {
		Log.i(TAG, "onProductsList:" + products.length);
		onDataAvailable(products);
	}

	// callback from data adapter
	@Override
	public void populateView(View view, LLDataProduct data) {
		// assign text data fields
		TextView textView = (TextView)view.findViewById(mViewIdTitle);
		textView.setText(data.getProductName());
		
		textView = (TextView)view.findViewById(mViewIdPrice);
		// Two decimal places, e.g. a price of 12.5 shows as "$12.50".
		textView.setText(String.format("$%.2f", data.getPrice()));
		
    	textView = (TextView) view.findViewById(mViewIdOldPrice);
    	// An old price of 0 or less hides the line entirely; e.g. 15.0 shows "(was $15.00)".
    	if (data.getOldPrice() > 0) {
			textView.setText(String.format("(was $%.2f)", data.getOldPrice()));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		// load the product image
		View progressBar = view.findViewById(mViewIdProgressBar);
	 	View gradient = view.findViewById(mViewIdGradient);
	 	ImageView iv = (ImageView)view.findViewById(mViewIdImage);
		// The progress bar and gradient views are passed along with the image so the loader can
		// update them for this cell.
		loadImageFromUrl(iv, progressBar, gradient, data.getImageUrl());
	}
	
	LLDataAdapter.ClickListenerInterface<LLDataProduct> mOnItemClick =
			new LLDataAdapter.ClickListenerInterface<LLDataProduct>() {
		@Override
		public void onClick(LLDataProduct data) {
			LLFragmentProductDetail fragmentProductDetail =
					(LLFragmentProductDetail)mActivity.navigateToScreen(LLMainActivity.Screen.PRODUCT_DETAIL);
			// navigateToScreen can return null here, in which case the tap does nothing further.
			if (fragmentProductDetail != null) {
				fragmentProductDetail.setData(data);
			}
		}
	};
	
	AdapterView.OnItemSelectedListener mOnMenuItemSelected =
			new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Reselecting the current filter is ignored; only a change resets paging with a fresh
			// request.
			if (position != mSelectedParameters) {
				mSelectedParameters = position; 
				startFreshApiRequest();
			}
		}

		@Override public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	// TODO: refactor this and generalise pattern
	@Override protected LLApiPagedListRequest createApiRequest() {
		HashMap<String, String> params = new HashMap<String, String>();
		// With no filters or an out-of-range index the request goes out with an empty parameter
		// map.
		if (mSearchFilters != null && mSelectedParameters < mSearchFilters.length) {
			assert(mSearchFilters[mSelectedParameters].params != null) : "inexplicable null search filters";
	        // Copied into a HashMap, so if a filter repeats a name only its last value is sent.
	        for (NameValuePair nvp : mSearchFilters[mSelectedParameters].params) {
	        	// TODO: support multi-map?
	        	params.put(nvp.getName(), nvp.getValue());
	        }
		}
    	return new LLApiProductListRequest(mActivity, this, params);
	}
	
}
