/*
 * Passes a WebView's window insets into the loaded page as CSS. When insets change,
 * onApplyWindowInsets stores the top and bottom values and calls apply. apply reads the current
 * URL, picks a style sheet by host, and runs a script that sets the --rm-inset-top and
 * --rm-inset-bottom variables on the document root and fills a single reused style element. apply
 * can also be called directly, and then it rereads the insets from the root window first.
 */
package pl.dalvorix.reactmap.webkit;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import pl.dalvorix.reactmap.App;

public final class ReactMapInsetCssInjector implements OnApplyWindowInsetsListener {
    /**
     * The last bottom inset seen, in physical pixels. It is kept across calls when fresh insets
     * are unavailable.
     */
    public int bottomInset;
    public final View web;
    public int topInset;

    /**
     * Only this constructor registers the injector as the view's insets listener.
     */
    public ReactMapInsetCssInjector(WebView webView) {
        this.web = webView;
        ViewCompat.setOnApplyWindowInsetsListener(webView, this);
    }

    /**
     * This constructor does not register a listener, and apply casts web to WebView, so the view
     * passed here must be a WebView before apply runs.
     */
    public ReactMapInsetCssInjector(View web) {
        this.web = web;
    }

    public final void apply() {
        WebView webView = (WebView) this.web;
        String url = webView.getUrl();
        // With no loaded URL, or a URL without a host, nothing is injected.
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return;
            }
            String host = uri.getHost();
            if (host == null) {
                return;
            }
            WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(webView);
            // Null root insets, for example before the view is attached, leave the stored values
            // in place.
            if (rootWindowInsets != null) {
                Insets insets = rootWindowInsets.getInsets(655);
                this.topInset = insets.top;
                this.bottomInset = insets.bottom;
            }
            // With the fullscreen preference off (default on), css is an empty string, so the
            // script still runs and clears the style text. An unrecognised host gives null and
            // nothing runs. Hosts are compared ignoring case.
            String css = !App.app.getPref().getBoolean("fullscreen", true) ? "" : host.equalsIgnoreCase("main.host.example") ? ".MuiDialog-root,\n.leaflet-control-container,\n.MuiDrawer-paperAnchorLeft > :first-child {\n    margin-top: var(--rm-inset-top);\n}\n.MuiDialog-root,\n.MuiDrawer-paper > :last-child {\n    margin-bottom: var(--rm-inset-bottom);\n}\n.leaflet-control-attribution {\n    min-height: calc(var(--rm-inset-bottom) - 10px);\n}" : host.equalsIgnoreCase("preview.host.example") ? ":root {\n    --spacing-safe-inset-top: calc(0.5rem + var(--rm-inset-top));\n    --spacing-safe-inset-bottom: calc(0.5rem + var(--rm-inset-bottom));\n}\nbody .drawer-popup {\n    padding-bottom: var(--rm-inset-bottom);\n}\nbody .drawer-full {\n    padding-top: calc(0.5rem + var(--rm-inset-top)) !important;\n}\n[role=\"dialog\"][data-state=\"open\"] {\n    max-height: calc(100vh - var(--rm-inset-top) - var(--rm-inset-bottom));\n}\n.fixed.top-0 {\n    margin-top: var(--rm-inset-top);\n}" : null;
            if (css != null) {
                // Publish the insets as CSS variables and install the site-specific style rules.
                StringBuilder sb = new StringBuilder();
                // The style element is stored on the document object, so repeated calls reuse one
                // element instead of adding more.
                sb.append("\n            (function() {\n                var doc = document;\n                var style = doc._reactmapInsetStyle;\n                if (!style) {\n                    style = doc._reactmapInsetStyle = doc.createElement('style');\n                    doc.head.appendChild(style);\n                }\n                var dpr = window.devicePixelRatio || 1;\n                var root = doc.documentElement.style;\n                root.setProperty('--rm-inset-top', (");
                // The page divides the pixel inset by devicePixelRatio; for example, 96 pixels at
                // ratio 3 becomes 32px.
                sb.append(this.topInset);
                sb.append(" / dpr) + 'px');\n                root.setProperty('--rm-inset-bottom', (");
                sb.append(this.bottomInset);
                sb.append(" / dpr) + 'px');\n                style.textContent = ");
                // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal.
                sb.append(JSONObject.quote(css));
                sb.append(";\n            })();\n        ");
                // trimIndent removes the shared leading indentation from the script. The result
                // callback is null because the return value is not needed.
                webView.evaluateJavascript(StringsKt.trimIndent(sb.toString()), null);
            }
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(655);
        this.topInset = insets.top;
        this.bottomInset = insets.bottom;
        apply();
        // The insets are returned unchanged rather than consumed, so the view's normal inset
        // handling still receives them.
        return windowInsetsCompat;
    }
}
