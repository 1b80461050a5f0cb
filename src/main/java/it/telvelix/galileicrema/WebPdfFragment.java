/*
 * Shows a remote PDF inside a WebView through an online document viewer, building the viewer
 * address from the year and file name passed as fragment arguments. onCreateView only inflates the
 * layout and keeps the WebView and ProgressBar. onResume then configures the WebView, ties the
 * progress bar to page loading and starts the load, so the views must exist before onResume runs.
 */
package it.telvelix.galileicrema;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class WebPdfFragment extends Fragment {
    public static final String YEAR_KEY="yearkey";
    public static final String FILENAME_KEY="filenamekey";
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_webpdf, container, false);

        webView=(WebView) view.findViewById(R.id.webpdf_webview);
        progressBar=(ProgressBar) view.findViewById(R.id.webpdf_progress);

        return view;
    }

    @Override
    public void onResume() {

        // Both YEAR_KEY and FILENAME_KEY are expected here; getArguments returns null when no
        // Bundle was set, and the getString calls below would then throw.
        Bundle args = getArguments();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Loading progress from 0 to 100 drives the bar; at 100 the bar is hidden, and nothing
        // here makes it visible again.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Runs on every resume, so returning to the fragment reloads the document. Each argument
        // becomes one path segment of the document address, which the viewer receives as its url
        // parameter.
        webView.loadUrl("https://docs.google.com/gview?url=https://www.galileicrema.gov.it/documenti/comunicazioni/"+args.getString(YEAR_KEY)+"/"+args.getString(FILENAME_KEY)+"&embedded=true");

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
