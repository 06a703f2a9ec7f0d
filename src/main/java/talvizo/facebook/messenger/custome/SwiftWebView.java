/*
 * A WebView that only passes through the (Context, AttributeSet) constructor that layout inflation
 * calls.
 */
package talvizo.facebook.messenger.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SwiftWebView extends WebView {

    public SwiftWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
