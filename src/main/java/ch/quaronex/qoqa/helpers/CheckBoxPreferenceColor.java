/*
 * A CheckBoxPreference whose title text is turned white each time its row view is bound. The four
 * constructors only forward to the matching superclass constructors.
 */
package ch.quaronex.qoqa.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Utility to show preference title colored.
 */
public class CheckBoxPreferenceColor extends CheckBoxPreference {
    /**
     * The four-argument superclass constructor exists only from API 21, so this constructor is
     * marked for Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckBoxPreferenceColor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreferenceColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreferenceColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceColor(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onBindView(View view) {
        // The base binding runs first so the title view is filled in before its color is changed.
        super.onBindView(view);

        TextView t = (TextView)view.findViewById(android.R.id.title);
        t.setTextColor(Color.WHITE);
    }
}
