/*
 * Sizes its text to the largest pixel size that fits within 90 percent of the view's width, capped
 * at 90 percent of its height. It then shifts the text up with a negative top padding that grows
 * with the size. The fit is recomputed on measure, on width changes and on every text change.
 */
package com.cylevel.pollenallergyalert.ui.util;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.cylevel.pollenallergyalert.R;

public class AutoResizeTextView extends AppCompatTextView {

    private Paint paint;
    private boolean isTablet = false;

    public AutoResizeTextView(Context context) {
        super(context);
        initPaint();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        // A separate Paint copy is used for measuring, so trial sizes never change the view's own
        // paint.
        paint.set(getPaint());
        
        isTablet = getResources().getBoolean(R.bool.IS_TABLET);
    }

    private void resizeText(String text, int width, int height) {
        // Width is zero before layout, so early calls, such as text changes made before the view
        // is sized, simply return.
        if (width <= 0) return;
        int desiredWidth = Math.round(width * 0.9f);
        int desiredHeight = Math.round(height  * 0.9f);

        float minSize = 2;
        float maxSize = 300;

        paint.set(getPaint());

        // binary search for the largest text size that fits the width
        float optimalTextSize = minSize;
        // Stops once the bounds are within 1px of each other: the first try is 151, then 76.5 or
        // 225.5 depending on whether 151 was too wide.
        while (maxSize - minSize > 1) {
            float textSize = (maxSize + minSize) / 2;
            paint.setTextSize(textSize);
            if (paint.measureText(text) >= desiredWidth) {
                maxSize = textSize;
            } else {
                optimalTextSize = textSize;
                minSize = textSize;
            }
        }

        if (optimalTextSize >= desiredHeight) {
            optimalTextSize = desiredHeight;
        }

        // Example: a 40px size gives a top padding of -12px on a phone and -6px on a tablet.
        float offset = Math.round(optimalTextSize * (isTablet ? -0.15f : -0.3f));
        setPadding(0, Math.round(offset), 0, 0);

        setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        resizeText(getText().toString(), parentWidth, parentHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            resizeText(getText().toString(), w, h);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        resizeText(text.toString(), getWidth(), getHeight());
    }
}
