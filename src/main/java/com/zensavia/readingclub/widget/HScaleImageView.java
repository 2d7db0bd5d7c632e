/*
 * An ImageView whose height is its width times a scale factor. The factor comes from the
 * height_scale attribute, or is 1 when the view is built without attributes.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensavia.readingclub.R;

/**
 * 水平缩放比例
 */
public class HScaleImageView extends ImageView {
    private float scale;

    public HScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public HScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public HScaleImageView(Context context) {
        super(context);

        init(context, null);
    }

    /**
     * Only stores the factor, which takes effect on the next measure pass.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return this.scale;
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            this.scale = 1;
        } else {
            TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.HScaleImageView);
            // Reads height_scale; when it is absent the default of 1 gives a
            // square.
            this.scale = styled.getFloat(R.styleable.HScaleImageView_height_scale, 1);
            styled.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the width the superclass measured and derives the height from it. Width 300 with
        // scale 0.5 gives 150, and scale 1 gives a square. Any fraction is truncated.
        int nWidth = getMeasuredWidth();
        setMeasuredDimension(nWidth, (int) (nWidth * scale));
    }

}
