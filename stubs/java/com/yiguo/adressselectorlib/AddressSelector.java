// Stand-in for the adressselectorlib library, which is not served: a vertical LinearLayout with a
// row of tabs, one per level (setTabAmount), over a list of the current level's items
// (setCities). Clicking an item writes its name on the current tab, moves to the next tab (later
// tabs are cleared), then calls OnItemClickListener.itemClick(selector, item, clicked tab's index)
// so the app can load the next level. Clicking a tab already reached selects it and calls
// OnTabSelectedListener.onTabSelected, or onTabReselected when it was the current tab.
package com.yiguo.adressselectorlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddressSelector extends LinearLayout {
    public interface OnItemClickListener {
        void itemClick(AddressSelector selector, CityInterface item, int tabPosition);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(AddressSelector selector, Tab tab);
        void onTabReselected(AddressSelector selector, Tab tab);
    }

    public static class Tab extends TextView {
        private final int index;

        Tab(Context context, int index) {
            super(context);
            this.index = index;
        }

        public int getIndex() { return index; }
    }

    private static final String HINT = "请选择";
    private final LinearLayout tabRow;
    private final ListView listView;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<CityInterface> cities = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private int current, reached;
    private OnItemClickListener itemListener;
    private OnTabSelectedListener tabListener;

    public AddressSelector(Context context) { this(context, null); }

    public AddressSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        setTabAmount(1);
    }

    public void setTabAmount(int amount) {
        tabRow.removeAllViews();
        tabs.clear();
        for (int i = 0; i < Math.max(1, amount); i++) {
            Tab tab = new Tab(getContext(), i);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = dp(12);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> onTabClick(tab));
            tabs.add(tab);
            tabRow.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        current = 0;
        reached = 0;
        refreshTabs();
    }

    public void setCities(List<? extends CityInterface> list) {
        cities.clear();
        adapter.clear();
        if (list != null) {
            for (CityInterface c : list) {
                cities.add(c);
                adapter.add(c == null ? "" : String.valueOf(c.getCityName()));
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) { itemListener = listener; }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) { tabListener = listener; }

    private void onItemClick(int position) {
        if (position < 0 || position >= cities.size()) return;
        CityInterface item = cities.get(position);
        int tabIndex = current;
        Tab tab = tabs.get(tabIndex);
        tab.setText(item.getCityName());
        tab.setTag(Boolean.TRUE);
        for (int i = tabIndex + 1; i < tabs.size(); i++) tabs.get(i).setTag(null);
        if (tabIndex + 1 < tabs.size()) {
            current = tabIndex + 1;
            reached = current;
        } else {
            reached = tabIndex;
        }
        refreshTabs();
        if (itemListener != null) itemListener.itemClick(this, item, tabIndex);
    }

    private void onTabClick(Tab tab) {
        if (tab.getIndex() > reached) return;
        if (tab.getIndex() == current) {
            if (tabListener != null) tabListener.onTabReselected(this, tab);
            return;
        }
        current = tab.getIndex();
        refreshTabs();
        if (tabListener != null) tabListener.onTabSelected(this, tab);
    }

    private void refreshTabs() {
        for (Tab t : tabs) {
            boolean chosen = t.getTag() != null;
            if (!chosen) t.setText(t.getIndex() <= reached ? HINT : "");
            t.setVisibility(t.getIndex() <= reached ? VISIBLE : GONE);
            t.setTextColor(t.getIndex() == current ? 0xFFE53935 : Color.DKGRAY);
        }
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
