/*
 * A text view whose constructor sets the sans-serif-medium family in normal style, so layouts get
 * that weight without a typeface attribute.
 */
package ru.elrelix.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MediumTextView extends TextView {

    public MediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
