package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The value text inside an activity bubble. Its text size starts at the maximum set with
 * {@link #setMaxTextSize(int)} and shrinks until the text fits the view's width on one line. Every
 * size change is reported, so the unit label below can follow it.
 */
public class BubbleText extends TextView {

    /**
     * Called after the text size changed, with both sizes in pixels.
     */
    public interface OnTextSizeChangeListener {
        void onTextSizeChanged(float oldSize, float newSize);
    }

    /**
     * The text never shrinks below this size, in scaled pixels.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private final Paint mTestPaint = new Paint();

    private OnTextSizeChangeListener mOnTextSizeChangeListener;

    private float mMaxTextSize;

    private float mMinTextSize;

    public BubbleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        setSingleLine(true);
    }

    public void setOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
        mOnTextSizeChangeListener = listener;
    }

    /**
     * Sets the largest text size in pixels and fits the current text again.
     */
    public void setMaxTextSize(int maxTextSize) {
        mMaxTextSize = maxTextSize;
        refitText(getText().toString(), getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }

    /**
     * Picks the largest size up to the maximum at which the text fits the given width. Before the
     * first layout (width 0) the maximum is used.
     */
    private void refitText(String text, int viewWidth) {
        if (mTestPaint == null || mMaxTextSize <= 0) {
            return;
        }
        final int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        float size = mMaxTextSize;

        if (availableWidth > 0 && text.length() > 0) {
            mTestPaint.set(getPaint());
            mTestPaint.setTextSize(size);
            while (size > mMinTextSize && mTestPaint.measureText(text) > availableWidth) {
                size = Math.max(mMinTextSize, size - 1f);
                mTestPaint.setTextSize(size);
            }
        }

        final float oldSize = getTextSize();
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (mOnTextSizeChangeListener != null) {
                mOnTextSizeChangeListener.onTextSizeChanged(oldSize, size);
            }
        }
    }
}
