/*
 * Stand-in for the WebView renderer under Robolectric, named in robolectric.properties. Loads
 * finish (the client gets onPageFinished), every script that the app runs in a page is kept in
 * order in scripts, and createPrintDocumentAdapter gives an adapter that writes the loaded HTML
 * as its document. No script runs.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    /** Every script run in any page, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Fires the successful-load callbacks as soon as a client is set, even with nothing
        // loaded, while a real WebView calls them only as a page loads.
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        // Takes only the HTML from the last loadDataWithBaseURL, or nothing, where a real WebView
        // renders the shown page to PDF.
        byte[] doc = (page == null ? "" : page.data).getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                // Layout ignores the attributes and the cancel signal and always reports an HTML
                // document.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".html").build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancel, WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(doc);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) { callback.onWriteFailed(e.getMessage()); }
            }
        };
    }
}
