/*
 * Displays either a remote page or an inline HTML string in a WebView, with an optional back
 * button and the given title in the action bar. newInstance stores its arguments in plain fields.
 * onCreateView reads url, isUrl and showBack when the view is built, so showBack must be set
 * before then.
 */
package es.rentador.interihotelmallorca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows a web page: a menu option that carries a URL, the home page or a conference's
 * questionnaire.
 */
public class VotacionFragment extends Fragment {
    private String url;
    /** False when url holds the page's HTML itself rather than its address. */
    private boolean isUrl;
    private String title;
    /** Whether the page shows a button that goes back to the previous screen. */
    public boolean showBack = true;

    /** The third argument is not used: every caller passes "". */
    public static VotacionFragment newInstance(String url, boolean isUrl, String unused, String title) {
        VotacionFragment fragment = new VotacionFragment();
        fragment.url = url;
        fragment.isUrl = isUrl;
        fragment.title = title;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_votacion, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webVotacion);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        if (isUrl) {
            webView.loadUrl(url);
        } else {
            // With no base URL, the string is rendered as UTF-8 text/html and relative links in it
            // have no site to resolve against.
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
        Button backButton = (Button) view.findViewById(R.id.btnVotacionVolver);
        // GONE rather than INVISIBLE, so a hidden button takes no space.
        backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts exactly as the system back key would.
                getActivity().onBackPressed();
            }
        });
        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this page shows no actions, only its title.
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }
}
