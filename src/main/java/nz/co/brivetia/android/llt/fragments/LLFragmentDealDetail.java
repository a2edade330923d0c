/*
 * Shows one deal on its own screen: the listing name as title, the HTML description, the listing
 * and deal names, and the deal image. setData must be called before the view is created, because
 * onCreateView reads mData directly.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class LLFragmentDealDetail extends LLBaseFragment {
    /**
     * Set by setData; LLFragmentDeals does so on the fragment returned by navigateToScreen.
     */
    LLFragmentDeals.DealEntry mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity.setTitle(mData.mListingName);
        mActivity.setToolbarButton(null, 0);

        View view = inflater.inflate(getLayoutId("fragment_deal_detail"), container, false);

        TextView textView = (TextView) view.findViewById(getViewId("deal_text"));
        // The description is HTML, so it is parsed into styled text rather than shown raw.
        textView.setText(Html.fromHtml(mData.mDescriptionHtml));

        TextView listingNameView = (TextView) view.findViewById(getViewId("listing_name"));
        listingNameView.setText(mData.mListingName);

        TextView dealNameView = (TextView) view.findViewById(getViewId("deal_name"));
        dealNameView.setText(mData.mName);

        ImageView imgView = (ImageView) view.findViewById(getViewId("item_image"));
        View imgProgress = view.findViewById(getViewId("progress_bar"));
        // Uses the plain loader with no overlay view, unlike the list rows.
        loadImageFromUrl(imgView, imgProgress, mData.mImageUrl);
        return view;
    }

    public void setData(LLFragmentDeals.DealEntry data) {
        mData = data;
    }
}
