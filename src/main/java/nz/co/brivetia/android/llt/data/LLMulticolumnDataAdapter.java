package nz.co.brivetia.android.llt.data;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;

import nz.co.brivetia.android.llt.LLMainActivity;

/*
 * Reuses LLDataAdapter to implements a multi-column data adapter by creating
 * a container for several elements for each row. So if there are 4 columns
 * a view with 4 item views is created for each row. This is simpler than
 * having multiple view types which ultimately defeats the recycling that
 * any data adapter relies on to get its efficiency.
 */
@SuppressLint("ViewConstructor") // we only ever use this constructor which makes set up simpler
public class LLMulticolumnDataAdapter<T> extends LLDataAdapter<T> {

    /**
     * Must be at least 1; 0 makes getCount divide by zero.
     */
    int mCols = 1;

    public LLMulticolumnDataAdapter(int cols, LLMainActivity activity,     int itemLayoutId, PopulateInterface<T> populateInterface, Map<Integer, ClickListenerInterface<T>> clickListeners) {
        super(activity, itemLayoutId, populateInterface, clickListeners);
        mCols = cols;
    }

    @Override
    public int getCount() {
        // as many each row as we can fill up to cols
        final int nResults = super.getCount();
        // Rounds up, so 10 results in 4 columns give 2 full rows plus 1 partial row, 3 in all.
        int nRows = nResults / mCols;
        if (nRows * mCols < nResults)
            ++nRows;
        return nRows;
    }

    private void populateRow(int position, View v) {
        // populate each column view
        final int nResults = super.getCount();

        // With 4 columns and 10 results, row 2 starts at item 8. limitedCols = min(4, 10 - 8) = 2,
        // so columns 2 and 3 are hidden.
        final int baseIndex = position * mCols;
        assert baseIndex < nResults;
        // the number to actually populate at the end
        final int limitedCols = Math.min(mCols, nResults - baseIndex);

        for (int colIndex = 0; colIndex < mCols; ++colIndex) {
            View itemV = v.findViewById(BASE_ITEM_ID + colIndex);
            assert itemV != null;

            // Spare cells are made INVISIBLE rather than GONE, so they keep their weight. The last
            // row's cells then line up with the full rows.
            if (colIndex < limitedCols) {
                T item = getItem(baseIndex + colIndex);
                itemV.setVisibility(View.VISIBLE);

                // The tag holds the item's index in the data, not the row position.
                itemV.setTag(baseIndex + colIndex);
                mPopulateInterface.populateView(itemV, item);
            } else {
                // hide anything left over if we've over flowed the adapter's data
                itemV.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // With zero results the no-results view is returned whatever view was passed in.
        if (mHaveZeroResults)
            v = mViewNoResults;
        else {
            // never use the no results view for populating, the adapter has it's own for that (amongst other cases)
            if (v == mViewNoResults)
                v = null;

            // either the one passed in (most likely from the recycler, if there is one available)
            if (v == null) {
                LinearLayout rowV = new LinearLayout(getContext());
                rowV.setOrientation(LinearLayout.HORIZONTAL);

                // Each cell gets an equal share of the row. For example, 4 columns give each a
                // weight of 0.25.
                final float cellWeight = 1.0f / (float)mCols;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, cellWeight);
                for (int i = 0; i < mCols; ++i) {
                    // Inflated without a parent, so any layout params in the item XML are dropped
                    // and the shared params above apply.
                    View itemV = mLayoutInflater.inflate(mItemLayoutId, null);
                    // to get the foreground color visually separating the cols, use 1 pixel of padding
                    itemV.setPadding(i == 0 ? 2 : 1, 0, i == mCols - 1 ? 2 : 1, 0);
                    // used to bind to the views later...
                    itemV.setId(BASE_ITEM_ID + i);
                    setClickListeners(itemV);
                    rowV.addView(itemV, params);
                }
                v = rowV;
                v.setId(mItemLayoutId); // used for recycling
            }

            populateRow(position, v);
        }

        return v;
    }
}
