/*
 * Lays out children as wrapping rows in two passes. onMeasure and onLayout walk the visible
 * children with the same wrap test, so they agree on where rows break; onMeasure uses it to size
 * the view and onLayout hands each finished row to layoutRow to be placed. The spacing of each
 * child is read from its FlowLayout.LayoutParams, and GONE children take no space.
 */
package com.seltavia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that places its children left to right and wraps them onto a new row when the
 * next one does not fit. Each child's LayoutParams give the space after it in its row and the
 * space below its row. Rows are aligned as setHorizontalAlign says.
 */
public class FlowLayout extends ViewGroup {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 2;

	private int mHorizontalAlign = ALIGN_LEFT;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * How each row sits in the width: 0 left (the default), 1 right, 2 centred.
	 */
	public void setHorizontalAlign(int align) {
		// Any value other than ALIGN_RIGHT or ALIGN_CENTER lays rows out as left-aligned.
		mHorizontalAlign = align;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit every child fits, so all of them stay in one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int rowSpacing = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			// Wraps only when the row already holds a child, so a child wider than maxWidth still
			// gets a row of its own. Example with maxWidth 100 and children 40 wide with spacing
			// 10: x goes 0, 50, 100, and the third child wraps because 100 + 40 > 100.
			if (x > 0 && x + childWidth > maxWidth) {
				y += rowHeight + rowSpacing;
				x = 0;
				rowHeight = 0;
				rowSpacing = 0;
			}
			// Counts the child's right edge but not the spacing after it, so trailing spacing
			// never widens the view.
			widest = Math.max(widest, x + childWidth);
			x += childWidth + lp.mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			rowSpacing = Math.max(rowSpacing, lp.mVerticalSpacing);
		}

		int width = widest + getPaddingLeft() + getPaddingRight();
		// The last row's vertical spacing is left out, so no gap is added below the final row.
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Measured widths are taken from the last onMeasure, and rows are broken against the width
		// actually given.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int y = getPaddingTop();
		int rowStart = 0;
		int x = 0;
		int rowHeight = 0;
		int rowSpacing = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			if (x > 0 && x + childWidth > maxWidth) {
				layoutRow(rowStart, i, maxWidth, y);
				y += rowHeight + rowSpacing;
				// The child that did not fit starts the next row, since layoutRow's end index is
				// exclusive.
				rowStart = i;
				x = 0;
				rowHeight = 0;
				rowSpacing = 0;
			}
			x += childWidth + lp.mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			rowSpacing = Math.max(rowSpacing, lp.mVerticalSpacing);
		}
		// Places the last row, which nothing in the loop closes.
		layoutRow(rowStart, count, maxWidth, y);
	}

	/**
	 * Places the visible children from start up to end as one row whose top is at y.
	 */
	private void layoutRow(int start, int end, int maxWidth, int y) {
		int rowWidth = 0;
		int lastSpacing = 0;
		for (int i = start; i < end; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				lastSpacing = ((LayoutParams) child.getLayoutParams()).mHorizontalSpacing;
				rowWidth += child.getMeasuredWidth() + lastSpacing;
			}
		}
		// Drops the spacing after the row's last child, so it does not shift right or centre
		// alignment.
		rowWidth -= lastSpacing;

		int x = getPaddingLeft();
		if (mHorizontalAlign == ALIGN_RIGHT) {
			x += Math.max(0, maxWidth - rowWidth);
		} else if (mHorizontalAlign == ALIGN_CENTER) {
			// Example: maxWidth 100 with children 40 and 40 and spacing 10 gives rowWidth 90 and a
			// start 5 right of the padding; a row wider than maxWidth starts at the padding.
			x += Math.max(0, (maxWidth - rowWidth) / 2);
		}
		for (int i = start; i < end; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + ((LayoutParams) child.getLayoutParams()).mHorizontalSpacing;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other params types makes the casts in onMeasure, onLayout and layoutRow hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Wrap-content size plus the space after the child in its row and below its row.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		private int mHorizontalSpacing;

		private int mVerticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			mHorizontalSpacing = horizontalSpacing;
			mVerticalSpacing = verticalSpacing;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			// Sizes come from the attributes; both spacings stay 0.
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
