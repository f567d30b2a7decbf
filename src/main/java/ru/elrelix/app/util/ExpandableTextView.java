/*
 * Switches a text view between the line limit set in its layout and no limit. It animates the
 * view's height from the old size to the newly measured one, then hands the height back to
 * wrap_content.
 */
package ru.elrelix.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

// A text collapsed to the android:maxLines of its layout; toggle() expands it to the full text and back, animating the height
public class ExpandableTextView extends TextView {

    private final int collapsedLines;
    private TimeInterpolator interpolator;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured before any toggle, because toggle overwrites the max lines and would otherwise
        // lose the collapsed count.
        collapsedLines = getMaxLines();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void toggle() {
        // The view must already be laid out, since this height and the width used for the target
        // measure both come from the current layout.
        int from = getHeight();
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);
        // Measures at the current width with no height limit to get the target height. For
        // example, 120 px collapsed can grow to 300 px for the full text, which the animator then
        // runs through.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ValueAnimator animator = ValueAnimator.ofInt(from, getMeasuredHeight());
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getLayoutParams().height = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With the height back at wrap_content, the view resizes by itself if its text or
                // width changes later.
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                requestLayout();
            }
        });
        animator.start();
    }
}
