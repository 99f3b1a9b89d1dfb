// Stand-in for com.android.support:appcompat-v7's Toolbar, which cannot load here (see README):
// the framework's Toolbar, inflated from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only the layout constructor; appcompat's Toolbar also has (Context) and (Context,
     * AttributeSet, int).
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
