package com.melmevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Plays a non-YouTube video from its "embed_url" in a WebView, with fullscreen custom views like
 * ArticleFragment's. It extends YoutubeVideoFragment only because ContentViewActivity casts every
 * video page to it; with no player child, the inherited player calls do nothing.
 */
public class WebVideoFragment extends YoutubeVideoFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FrameLayout layout = new FrameLayout(getActivity());
		final WebView webView = new WebView(getActivity());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			private View customView;
			private CustomViewCallback customViewCallback;

			// The fullscreen view is stacked in the same FrameLayout and the page is hidden. The
			// callback is kept so the WebView can be told when that view is gone.
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				customView = view;
				customViewCallback = callback;
				layout.addView(view);
				webView.setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				// Undoes onShowCustomView and then reports the custom view hidden.
				layout.removeView(customView);
				webView.setVisibility(View.VISIBLE);
				customView = null;
				customViewCallback.onCustomViewHidden();
			}
		});
		webView.loadUrl(getArguments().getString("embed_url"));
		layout.addView(webView);
		return layout;
	}
}
