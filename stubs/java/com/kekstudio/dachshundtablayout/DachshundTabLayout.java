// Stand-in for the DachshundTabLayout library, which is not served: a plain material TabLayout
// (no animated indicator of its own).
package com.kekstudio.dachshundtablayout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class DachshundTabLayout extends TabLayout {
    public DachshundTabLayout(Context context) { super(context); }

    public DachshundTabLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public DachshundTabLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
