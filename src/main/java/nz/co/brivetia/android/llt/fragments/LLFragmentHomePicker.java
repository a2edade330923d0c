/*
 * Builds the search filter screen, which edits a shared LLFragmentHome.CustomSearchParameters
 * object. Two spinners choose a day and a time-of-day filter, a text field opens the map screen to
 * pick a location, and a row of tag labels picks a search category. The filter choices are loaded
 * from LLLocalSettingsManager each time onCreateView runs. Every change is written into
 * mCustomParams and sets mIsDirty. mCustomParams must be assigned before the view is created,
 * because onCreateView dereferences it at once. Picking a tag or pressing reset writes the search
 * param and navigates back, while spinner changes are simply stored in place.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.seltavia.android.ui.CustomTextView;
import com.seltavia.android.ui.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.data.LLDataSettings.LLParams;

import org.apache.http.message.BasicNameValuePair;

public class LLFragmentHomePicker extends LLBaseFragment {

    private static final String TAG = LLFragmentHomePicker.class.getSimpleName();

    private Spinner mSpinnerDay;
    private Spinner mSpinnerTimeOfDay;

    /**
     * These are the filter choices loaded from settings. Position 0 of each spinner is a fixed
     * default entry, so spinner position n maps to index n-1 of the matching array.
     */
    private LLParams[] mDayPickerParams;
    private LLParams[] mTimeOfDayPickerParams;
    private LLParams[] mSearchPickerParams;

    private EditText mEditWhere;

    /**
     * These hold the last spinner positions handled. The listeners compare against them, so a
     * callback that repeats the same position, such as the initial one at position 0, does not
     * mark the params dirty.
     */
    int mSelectedDayIndex;
    int mSelectedTimeOfDayIndex;

    public LLFragmentHome.CustomSearchParameters mCustomParams;

    /**
     * Opens the map screen and hands it the same LLLocationInfo instance whose name onResume shows
     * in the field. Any failure here is only logged.
     */
    private View.OnClickListener mOnSelectLocationClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                LLFragmentMap fm = (LLFragmentMap) mActivity.navigateToScreen(LLMainActivity.Screen.MAP);
                fm.mLocationInfo = mCustomParams.mLocationInfo;
            } catch (Throwable t) {
                Log.e(TAG, "unexpected SNAFU!", t);
            }
        }
    };

    AdapterView.OnItemSelectedListener mOnDayItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

            // Only a real change updates the params. Position 0 ("Today") clears the day filter;
            // for example, position 2 stores mDayPickerParams[1].
            if (mSelectedDayIndex != position) {
                mSelectedDayIndex = position;
                if (position == 0) {
                    mCustomParams.mDayParam = null;
                } else {
                    mCustomParams.mDayParam = mDayPickerParams[position - 1];
                }
                mCustomParams.mIsDirty = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    AdapterView.OnItemSelectedListener mOnTimeOfDayItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            // Uses the same mapping as the day listener: position 0 ("Current time") clears the
            // filter, and position n stores entry n-1.
            if (mSelectedTimeOfDayIndex != position) {
                mSelectedTimeOfDayIndex = position;
                if (position == 0) {
                    mCustomParams.mTimeOfDayParam = null;
                } else {
                    mCustomParams.mTimeOfDayParam = mTimeOfDayPickerParams[position - 1];
                }
                mCustomParams.mIsDirty = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity.setTitle("Filter Results");
        mActivity.setToolbarButton(null, 0);
        mActivity.enableMenu();

        // Guarantees a location object for the map screen and for onResume, which reads its name
        // without a null check.
        if (mCustomParams.mLocationInfo == null) {
            mCustomParams.mLocationInfo = new LLFragmentMap.LLLocationInfo();
        }

        // Load params
        LLLocalSettingsManager sharedManager = LLLocalSettingsManager.sharedManager();
        mSearchPickerParams = sharedManager.getHomeSearchFilters();
        mDayPickerParams = sharedManager.getHomeDayFilters();
        mTimeOfDayPickerParams = sharedManager.getHomeTimeOfDayFilters();

        View view = inflater.inflate(getLayoutId("fragment_home_picker"), container, false);

        mSpinnerDay = (Spinner) view.findViewById(getViewId("spinner_day"));
        mSpinnerTimeOfDay = (Spinner) view.findViewById(getViewId("spinner_time_of_day"));

        // Populate the Spinner combo boxes

        // ---- Day
        List<String> list = new ArrayList<String>();
        // This default entry at position 0 shifts every loaded filter down by one position.
        list.add("Today");
        for (LLParams p : mDayPickerParams) {
            list.add(p.label);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity,
                getLayoutId("spinner_black_picker"), list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDay.setAdapter(dataAdapter);
        mSpinnerDay.setOnItemSelectedListener(mOnDayItemSelected);

        // ---- Time Of Day
        list = new ArrayList<String>();
        list.add("Current time");
        for (LLParams p : mTimeOfDayPickerParams) {
            list.add(p.label);
        }

        dataAdapter = new ArrayAdapter<String>(mActivity,
                getLayoutId("spinner_black_picker"), list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTimeOfDay.setAdapter(dataAdapter);
        mSpinnerTimeOfDay.setOnItemSelectedListener(mOnTimeOfDayItemSelected);

        // Open the map to pick a location
        mEditWhere = (EditText) view.findViewById(getViewId("edit_where"));
        mEditWhere.setOnClickListener(mOnSelectLocationClick);

        // Set the reset filter button
        view.findViewById(getViewId("reset_search_filter")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset clears only the search category. The day, time of day and location choices
                // are kept.
                if (mCustomParams != null) {
                    mCustomParams.mIsDirty = true;
                    mCustomParams.mSearchParam = null;
                }

                mActivity.navigateBack();
            }
        });

        // Add the tag labels to the Flow Layout
        final FlowLayout flowLayout = (FlowLayout) view.findViewById(getViewId("flow_layout"));
        flowLayout.setHorizontalAlign(FlowLayout.ALIGN_CENTER);

        // One LayoutParams instance is reused for every tag view added below.
        final FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(10, 10);

        // Sorts the array from the settings manager in place by label, ignoring case, so the tags
        // appear alphabetically; for example, "bars", "Cafes", "art" become "art", "bars",
        // "Cafes".
        Arrays.sort(mSearchPickerParams, new Comparator<LLParams>() {

            @Override
            public int compare(LLParams lhs, LLParams rhs) {
                return lhs.label.compareToIgnoreCase(rhs.label);
            }
        });

        // Each tag's listener captures its own param, so a click passes exactly that filter to
        // onFilterResultClicked.
        for(final LLParams param : mSearchPickerParams ) {

            final CustomTextView tv = new CustomTextView(mActivity);

            final String boldFontName = getStringById("font_lato_bold");
            tv.setTypeFace(boldFontName);
            tv.setTextSize(14);
            tv.setTextColor(getResources().getColor(mActivity.getResourceId("color/green_item_title")));
            tv.setText(param.label);
            tv.setPadding(35, 17, 35, 17);
            tv.setBackgroundResource(getDrawableId("background_picker_option"));

            flowLayout.addView(tv, params);

            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onFilterResultClicked(param);
                }
            });
        }

        // Select the correct items in the drop downs

        if (mCustomParams.mDayParam != null) {
            // Restores the spinner to the stored filter by an equals match. mSelectedDayIndex is
            // set before setSelection, so the resulting callback sees no change and does not set
            // mIsDirty. If nothing matches, the spinner stays at position 0 and the stored param
            // is left untouched.
            for (int i = 0; i < mDayPickerParams.length; ++i) {
                if (mCustomParams.mDayParam.equals(mDayPickerParams[i])) {
                    mSelectedDayIndex = i + 1;
                    mSpinnerDay.setSelection(i + 1);
                    break;
                }
            }
        }

        // Restores the time-of-day spinner the same way as the day spinner, using the same i + 1
        // offset.
        if (mCustomParams.mTimeOfDayParam != null) {
            for (int i = 0; i < mTimeOfDayPickerParams.length; ++i) {
                if (mCustomParams.mTimeOfDayParam.equals(mTimeOfDayPickerParams[i])) {
                    mSelectedTimeOfDayIndex = i + 1;
                    mSpinnerTimeOfDay.setSelection(i + 1);
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs each time the screen comes back into view, including after the map screen, so the
        // field shows the current location name. A null name leaves the field's text unchanged.
        if (mCustomParams.mLocationInfo.name != null) {
            mEditWhere.setText(mCustomParams.mLocationInfo.name);
        }
    }

    /**
     * Replaces the search param with a reduced copy of the tapped filter, flags the change, and
     * leaves this screen.
     */
    protected void onFilterResultClicked(LLParams param) {

        mCustomParams.mSearchParam = generateSearchParameter(param);
        mCustomParams.mIsDirty = true;

        mActivity.navigateBack();
    }

    /**
     * Builds a new two-pair param with the same label. Slot 0 is always sort=proximity, and slot 1
     * is the first pair named category_id in the source. Every other pair is dropped, and if no
     * pair is named category_id, slot 1 stays null.
     */
    private LLParams generateSearchParameter(LLParams param) {
        LLParams p = new LLParams(param.label);
        p.params = new BasicNameValuePair[2];
        p.params[0] = new BasicNameValuePair("sort", "proximity");

        for (int i = 0; i < param.params.length; ++i) {
            if (param.params[i].getName().equals("category_id")) {
                p.params[1] = param.params[i];
                break;
            }
        }

        return p;
    }

}
