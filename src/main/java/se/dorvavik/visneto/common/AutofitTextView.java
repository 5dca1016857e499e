/*
 * Picks the largest font size at which the whole text, measured as one line, fits the view's inner
 * width and height. Every change to text, size, line settings or minimum size calls
 * adjustTextSize. It binary-searches integer pixel sizes from the minimum up to just below the
 * maximum using mSizeTester and applies the result. Results can be cached by text length, and the
 * cache is cleared when the maximum size or the view size changes.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that auto adjusts text size to fit within the view.
 * The text is measured as a single line.
 * 
 * When centering text, use android:layout_gravity="FILL_HORIZONTAL" because
 * some problem with padding/alignment otherwise. (todo: check again)
 */
public class AutofitTextView extends AppCompatTextView {

	// Minimum text size for this text view
	private float mMinTextSize = 20;

    /**
     * Scratch rectangle reused by mSizeTester for the measured text bounds.
     */
    private RectF mTextRect = new RectF();
    
    private RectF mAvailableSpaceRect;

    /**
     * Maps text length to the chosen size; a stored 0 is indistinguishable from no entry.
     */
    private SparseIntArray mTextCachedSizes;

    private TextPaint mPaint;

    /**
     * Upper bound of the search in pixels, taken from the initial text size and replaced by
     * setTextSize.
     */
    private float mMaxTextSize;

    private float mSpacingMult = 1.2f;

    private float mSpacingAdd = 0;

    private int mWidthLimit;

    private static final int NO_LINE_LIMIT = -1;

    /**
     * Reported by getMaxLines; the size search itself measures a single line and does not read it.
     */
    private int mMaxLines;

    private boolean mEnableSizeCache = true;

    /**
     * adjustTextSize returns early until this is set, because the superclass constructor can call
     * setText before mPaint and the cache exist.
     */
    private boolean mInitialized;

    private interface SizeTester {
        public int onTestSize(int suggestedSize, RectF availableSpace);
    }

    /**
     * Returns -1 when text at this size fits and 1 when it does not, which binarySearch reads as
     * too small and too large. Height is one line's font spacing times mSpacingMult plus
     * mSpacingAdd, and width is the unwrapped text width.
     */
    private final SizeTester mSizeTester = new SizeTester() {
        @Override
        public int onTestSize(int suggestedSize, RectF availableSpace) {
            mPaint.setTextSize(suggestedSize);
            String text = getText().toString();
            mTextRect.bottom = mPaint.getFontSpacing() * mSpacingMult + mSpacingAdd;
            mTextRect.right = mPaint.measureText(text);

            mTextRect.offsetTo(0, 0);
            if (availableSpace.contains(mTextRect))
                return -1;
            return 1;
        }
    };

    public AutofitTextView(Context context) {
        super(context);
        initialize();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mPaint = new TextPaint(getPaint());
        mMaxTextSize = getTextSize();
        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new SparseIntArray();
        // Fields without initializers keep what the superclass constructor set, so a line count
        // applied from XML survives here and 0 means none was set.
        if (mMaxLines == 0) {
            // Default to unlimited number of lines
            mMaxLines = NO_LINE_LIMIT;
        }
        mInitialized = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        adjustTextSize(text.toString());
    }

    @Override
    public void setTextSize(float size) {
        // A plain size is read as sp, like TextView's own setTextSize(float), and becomes the new
        // upper bound instead of being applied directly.
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
        reAdjust();
    }

    @Override
    public int getMaxLines() {
        return mMaxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;
        reAdjust();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            mMaxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        mMaxLines = lines;
        reAdjust();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context context = getContext();
        Resources r = Resources.getSystem();
        if (context != null) {
            r = context.getResources();
        }
        mMaxTextSize = TypedValue.applyDimension(unit, size,
                r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Set the lower text size limit and invalidate the view
     * 
     * @param minTextSize
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        reAdjust();
    }
    
    private void reAdjust() {
        adjustTextSize(getText().toString());
    }

    private void adjustTextSize(String text) {
        if (!mInitialized) {
            return;
        }
        int startSize = (int)mMinTextSize;
        // Before the first measure these limits are zero or negative, so no size fits and the
        // search returns the minimum.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // Calls the superclass directly because the overrides would replace mMaxTextSize and call
        // adjustTextSize again.
        super.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(startSize, (int) mMaxTextSize,
                        mSizeTester, mAvailableSpaceRect));
    }

    /**
     * Enables or disables size caching, enabling it will improve performance
     * where you are animating a value inside TextView. This stores the font
     * size against getText().length() Be careful though while enabling it as 0
     * takes more space than 1 on some fonts and so on.
     * 
     * @param enable
     *            enable font size caching
     */
    public void enableSizeCache(boolean enable) {
        mEnableSizeCache = enable;
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    private int efficientTextSizeSearch(int start, int end,
            SizeTester sizeTester, RectF availableSpace) {
        if (!mEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        String text = getText().toString();
        // Keyed only by length, so two different strings of equal length share one cached size.
        int key = text == null ? 0 : text.length();
        int size = mTextCachedSizes.get(key);
        if (size != 0) {
            return size;
        }
        size = binarySearch(start, end, sizeTester, availableSpace);
        mTextCachedSizes.put(key, size);
        return size;
    }

    private static int binarySearch(int start, int end, SizeTester sizeTester,
            RectF availableSpace) {
        // Example with start 20, end 40 and sizes up to 30 fitting: mid 29 fits, lo 30; mid 34
        // fails, hi 33; mid 31 fails, hi 30, lastBest 30; mid 30 fits, lo 31; loop ends and
        // returns 30. When end is not above start the loop never runs and start is returned.
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // Unsigned shift halves the sum without it turning negative on overflow.
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = Math.max(hi, start);
            } else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reAdjust();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes depend on the available space, so any size callback invalidates them.
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }
}
