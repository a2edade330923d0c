/*
 * Extends ArrayAdapter so a list shows one layout per item, filled in by a PopulateInterface.
 * Clicks on chosen child views are routed to per-id ClickListenerInterface handlers together with
 * the clicked row's item. When added data leaves the adapter empty, it instead reports a single
 * row showing a no-results view. Each row gets a fixed id and its position as tag, which the
 * shared click listener uses to find the item.
 */
package nz.co.brivetia.android.llt.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;

import nz.co.brivetia.android.llt.LLMainActivity;

public class LLDataAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Rows are tagged with this id. The click handler accepts any ancestor whose id lies from this
	 * value up to BASE_ITEM_ID + BASE_ITEM_COUNT inclusive as the row.
	 */
	protected static int BASE_ITEM_ID = 86353;
	protected static int BASE_ITEM_COUNT = 16;
	
	protected LayoutInflater mLayoutInflater;
	protected int mItemLayoutId;
	protected PopulateInterface<T> mPopulateInterface;
	protected Map<Integer, ClickListenerInterface<T>> mClickListeners;
	protected View mViewNoResults;
	
	/**
	 * True only after addData leaves the adapter with no items; clear resets it.
	 */
	protected boolean mHaveZeroResults = false;
	
	public LLDataAdapter(LLMainActivity activity, int itemLayoutId, PopulateInterface<T> populateInterface,
			Map<Integer, ClickListenerInterface<T>> clickListeners) {
		super(activity, itemLayoutId);
		
		mPopulateInterface = populateInterface;
		mClickListeners = clickListeners;
		mLayoutInflater = activity.getLayoutInflater();
		mItemLayoutId = itemLayoutId;
		mViewNoResults = mLayoutInflater.inflate(activity.getResourceId("layout/view_no_results"), null);
	}
	
	public void setNoResultsView(View view) {
		mViewNoResults = view;
	}
	
	/**
	 * Called when a click event occurs on a view of an item.
	 * 
	 * @param <T>
	 *            Contains the class used in the adapter.
	 */
	public interface ClickListenerInterface<T> {
		public void onClick(T object);
	}
	
	/**
	 * Called when you want to fill the view for a given item.
	 * 
	 * @param <T>
	 *            Contains the class used in the adapter.
	 */
	public interface PopulateInterface<T> {
		public void populateView(View v, T item);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addData(ArrayList<T> data) {
		if (data != null) {
			// Uses super.getCount() because the overridden getCount reports 1 while the no-results
			// row is shown. For example, an empty adapter given an empty list sets the flag, while
			// one holding 5 items given an empty list clears it.
			mHaveZeroResults = (super.getCount() + data.size() == 0);
			
			// addAll exists only from API 11, hence the per-item add fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.addAll(data);
			} else {
				for (T t : data) {
					add(t);
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addData(T[] data) {
		if (data != null) {
			mHaveZeroResults = (super.getCount() + data.length == 0);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.addAll(data);
			} else {
				for (T t : data) {
					add(t);
				}
			}
		}
	}
	
	@Override
	public void clear() {
		// Reset before super.clear so that anything reading getCount during the clear sees the
		// real count.
		mHaveZeroResults = false;
		super.clear();
	}
	
	@Override
	public int getCount() {
		return mHaveZeroResults ? 1 : super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		
		if (mHaveZeroResults) {
			rowView = mViewNoResults;
		} else {
			rowView = null;
			
			// hack to make sure the no result view is not recycled when we have results
			if (convertView != mViewNoResults) {
				rowView = convertView;
			}
			
			if (rowView == null) {
				rowView = mLayoutInflater.inflate(mItemLayoutId, null);
				// Set once at inflation. Recycled rows keep this id and their click listeners, so
				// setClickListeners runs only for newly inflated rows.
				rowView.setId(BASE_ITEM_ID);
				
				setClickListeners(rowView);
			}
			
			mPopulateInterface.populateView(rowView, getItem(position));
			// mOnClickListener reads this position tag back to find the row's item.
			rowView.setTag(position);
		}
		
		return rowView;
	}
	
	//======================================================
	// Internal methods
	//======================================================
	
	protected void setClickListeners(View itemView) {
		if (mClickListeners != null) {
			for (int id : mClickListeners.keySet()) {
				View v = itemView.findViewById(id);
				if (v != null) {
					v.setOnClickListener(mOnClickListener);
				}
			}
		}
	}
	
	// Walks up to the row view to find the clicked item's position
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The handler is chosen by the clicked child's own id before the walk upward starts. A
			// clicked child whose id falls in the row range would be taken as the row itself.
			ClickListenerInterface<T> clickListener = mClickListeners.get(v.getId());
			
			while (true) {
				int id = v.getId();
				if (id >= BASE_ITEM_ID && id <= BASE_ITEM_ID + BASE_ITEM_COUNT) {
					int pos = (Integer) v.getTag();
					clickListener.onClick(getItem(pos));
					return;
				}
				v = (View) v.getParent();
			}
		}
	};
}
