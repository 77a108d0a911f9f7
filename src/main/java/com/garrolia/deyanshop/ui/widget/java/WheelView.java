package com.garrolia.deyanshop.ui.widget.java;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of strings: offset rows show above and below the chosen row, a released
 * scroll snaps to the nearest row, and that row is the selection. Call setOffset before setItems.
 */
public class WheelView extends ScrollView {

    private static final int SELECTED_COLOR = Color.parseColor("#333333");
    private static final int OTHER_COLOR = Color.parseColor("#bbbbbb");

    private final LinearLayout views;
    private List<String> realItems = new ArrayList<>();
    /** The items, padded with offset blank rows at each end. */
    private final List<String> items = new ArrayList<>();
    private int offset = 1;
    /** Index into the padded items; the first real item until the user scrolls. */
    private int selectedIndex = 1;
    private int itemHeight = 0;
    private int initialY;

    /** Snaps once the scroll has stopped moving for 50 ms. */
    private final Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            if (initialY != getScrollY()) {
                initialY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            if (itemHeight == 0) return;
            int remainder = initialY % itemHeight;
            int divided = initialY / itemHeight;
            if (remainder > itemHeight / 2) {
                smoothScrollTo(0, initialY - remainder + itemHeight);
                selectedIndex = divided + offset + 1;
            } else {
                smoothScrollTo(0, initialY - remainder);
                selectedIndex = divided + offset;
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    /**
     * Number of rows shown above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * The real items, without the blank padding rows.
     */
    public List<String> getItems() {
        return realItems;
    }

    public void setItems(List<String> list) {
        realItems = list;
        items.clear();
        for (int i = 0; i < offset; i++) items.add("");
        items.addAll(list);
        for (int i = 0; i < offset; i++) items.add("");
        views.removeAllViews();
        for (String item : items) {
            TextView tv = new TextView(getContext());
            tv.setText(item);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tv.setPadding(padding, padding, padding, padding);
            views.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (itemHeight == 0) {
                tv.measure(0, 0);
                itemHeight = tv.getMeasuredHeight();
            }
        }
        selectedIndex = offset;
        scrollTo(0, 0);
        refreshItemView(0);
        requestLayout();
    }

    /**
     * The chosen item; "" when there are no items.
     */
    public String getSeletedItem() {
        return selectedIndex < items.size() ? items.get(selectedIndex) : "";
    }

    /**
     * Shows offset * 2 + 1 rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshItemView(t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            initialY = getScrollY();
            postDelayed(scrollerTask, 50);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Darkens the row nearest the middle for scroll position y.
     */
    private void refreshItemView(int y) {
        if (itemHeight == 0) return;
        int position = y / itemHeight + offset;
        if (y % itemHeight > itemHeight / 2) position++;
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : OTHER_COLOR);
        }
    }
}
