// Stand-in for the GalleryPick library, which is not served: the picker's thumbnail view, a plain
// ImageView.
package com.yancy.gallerypick.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {
    public GalleryImageView(Context context) { super(context); }

    public GalleryImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
