// Stand-in for media3-ui's DefaultTimeBar, written from this app's one caller
// (androidx.tracing.TraceApiHelper): a plain View, nothing drawn.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DefaultTimeBar extends View {

    public DefaultTimeBar(Context context) {
        super(context);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
