/*
 * Shows one news item as styled HTML in a WebView. Cached page bytes are read from the database by
 * item id. When none are cached, the fragment asks the bound service to download them and re-reads
 * the database each time the service reports a download. After repeated misses it shows a fallback
 * page that links to the original story. A WebChromeClient swaps the WebView for a fullscreen
 * container when embedded media goes fullscreen and swaps back when it exits.
 */
package com.melmevel.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.resource.web.HtmlParser;

import java.util.ArrayList;

/** 
 * The Fragment that displays the article text in a WebView
 */
public class ArticleFragment extends Fragment implements ServiceManager.MessageReceiver {

    private View loadingPanel;
    private WebView webView;
    /**
     * Counts download requests sent to the service.
     */
    private int loadRetries = 0;
    private DatabaseHandler database;
	private ServiceManager service;
	private NewsItem item;
	/**
	 * Set in onCreate, so getInstance returns the most recently created fragment, or null if none
	 * has been created.
	 */
	private static ArticleFragment instance;
	public final static String ITEM_ID = "ITEM_ID";
	private LinearLayout contentBtn;
	/**
	 * Becomes true once the full article has been rendered, after which showArticle and
	 * loadArticle do nothing.
	 */
	private boolean articleShown = false;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;

    public static ArticleFragment getInstance() {
    	return instance;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments carrying "ARGS_FEED_ITEM" are required; without any arguments this line
		// throws.
		this.item = (NewsItem)getArguments().getSerializable("ARGS_FEED_ITEM");
		this.database = new DatabaseHandler(getActivity());
		this.service  = new ServiceManager(getActivity(), this);
		this.service.doBindService();
		instance = this;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.article, container, false);
		this.loadingPanel = view.findViewById(R.id.loadingPanel);
		this.webView = (WebView)view.findViewById(R.id.articleWebView);
		this.contentBtn = (LinearLayout)view.findViewById(R.id.content_button);
		 TextView contentBtnText = (TextView)contentBtn.findViewById(R.id.btn_text);
		 contentBtnText.setText(getResources().getString(R.string.view_source_article));
		 
		 customViewContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);
		
		// This placeholder stays visible when the item is null or its id is -1, because
		// displayArticle then does nothing.
		webView.loadDataWithBaseURL(null, "Please select an article.", "text/html", "utf-8", null);
		displayArticle();
		return view;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		this.service.doUnbindService();
		
		// If media is still fullscreen, the callback is notified so the WebView can leave
		// fullscreen.
		if (customView != null) {
            if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            customView = null;
        }
	}
    
    public void displayArticle() {
    	if (item != null && item.getId() != -1) {
	    	// A null result means nothing is cached yet, which triggers a download request.
	    	byte[] html = database.getHtml(item.getId());
			if (html != null) {
				showArticle(item.getTitle(), html);
	        }
		    else {
		    	loadArticle();
		    }
    	}
    }
    
    class SourceUrlClickListener implements View.OnClickListener {

    	String sourceUrlString = "";
        public SourceUrlClickListener(String sourceUrlString)
        {
            this.sourceUrlString = sourceUrlString;
        }
        public void onClick(View v) {
                // Opens the item's URL in whichever app handles ACTION_VIEW, usually a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrlString));
                ArticleFragment.this.startActivity(intent);
        }
    } 
    
    private void showArticle(String title, byte[] html) {
    	if (!articleShown) {
    		String parsedHtml = HtmlParser.parsePage(html);
    		
    		// Only the title is HTML-escaped; the parsed page body is inserted as returned by
    		// HtmlParser.
    		parsedHtml = "<head><link href='http://fonts.googleapis.com/css?family=Montserrat' rel='stylesheet' type='text/css'>" +
    				"<style>" +
    				"html, body { color: #333333; margin: 0; padding: 13px; line-height: 1.3em; font-size: 0.9em; font-family: 'Montserrat', sans-serif;}" + 
    						"img {max-width:100%; height: auto}" + 
    						"a {color: #2E8FAB; text-decoration: none}" +
    						"h2 {color: #000; line-height: 1.3em; font-weight: normal; font-family: 'Montserrat', sans-serif;}" +
    						"h3 {color: #999; line-height: 1.3em; font-weight: 400; font-family: 'Montserrat', sans-serif;}" +
    				"</style></head>" + 
    				"<body>" +
    				"<h2>" + htmlText(title) + "</h2>" +
        			parsedHtml + 
        			"</body>";
    		
    		customViewContainer.setVisibility(View.GONE);
    		
    		// Installs the client that handles fullscreen media, so embedded video can take over
    		// the screen.
    		webView.setWebChromeClient(new ArticleWebChromeClient());
    		
    		webView.loadDataWithBaseURL(null, parsedHtml, "text/html", "utf-8", null);
    		loadingPanel.setVisibility(View.GONE);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webView.setVisibility(View.VISIBLE);	
			contentBtn.setVisibility(View.VISIBLE);
			//extract url and assign as onclicklistener
			
			contentBtn.setOnClickListener(new SourceUrlClickListener(item.getUrl()));
			webView.scrollTo(0, 0);	
	    	// Later download notifications still call displayArticle, but this flag stops them
	    	// from reloading the page and resetting the scroll position.
	    	articleShown = true;
    	}
    }
    
    private void showViewInBrowserMessage() {
    	String title = item.getTitle();
    	String image = item.getThumbnailUrl();
    	String url = item.getUrl();
    	String parsedHtml = "<head><link href='http://fonts.googleapis.com/css?family=Montserrat' rel='stylesheet' type='text/css'>" +
				"<style>" +
				"html, body { color: #333333; margin: 0; padding: 13px; line-height: 1.3em; font-size: 0.9em; font-family: 'Montserrat', sans-serif;}" + 
						"img {max-width:100%; height: auto}" + 
						"a {background: #2E8FAB; color: #fff; text-decoration: none; font-size: 1.2em; margin: 1em; display: block; text-align: center;" +
						"padding: 0.8em 0.8em;border-radius: 0.3em;}" +
						"h2 {color: #000; line-height: 1.3em; font-weight: normal; font-family: 'Montserrat', sans-serif;}" +
				"</style></head>" + 
				"<body>" +
				"<h2>" + htmlText(title) + "</h2>" +
				"<img src='"+htmlText(image)+"'/>" +
    			"<a href='"+htmlText(url)+"'>View the news here &raquo;</a>" + 
    			"</body>";
    	
		webView.loadDataWithBaseURL(null, parsedHtml, "text/html", "utf-8", null);
		loadingPanel.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);	
		// The button is hidden because the fallback page already contains its own link to the
		// story.
		contentBtn.setVisibility(View.GONE);
		webView.scrollTo(0, 0);	
    }

    private static String htmlText(String text) {
    	// Null becomes an empty string; otherwise markup characters are escaped, for example "A &
    	// B" becomes "A &amp; B".
    	return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public void loadArticle() {
    	// Each request increments loadRetries, so requests go out at counts 0 through 5, and the
    	// seventh call, at count 6, shows the fallback page instead.
    	if (loadRetries > 5) {
    		showViewInBrowserMessage();
    	}
    	else if (!articleShown) {
	    	Log.d("ArticleFragment", "Loading article, articleShown=" + articleShown + " loadRetries=" + loadRetries);
	    	loadingPanel.setVisibility(View.VISIBLE);
	    	webView.setVisibility(View.GONE);
	    	Bundle data = new Bundle();
	    	data.putInt("itemId", this.item.getId());
	    	// request the article html from the service
	    	this.service.sendMessageToService(11, data);
	        loadRetries++;
    	}
    }
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
        case 15: // article html downloaded
	    	// Re-reads the database; if the HTML is still missing, this leads back into
	    	// loadArticle and another attempt.
	    	this.displayArticle();
	        break;
		}
	}
	private ArrayList<String> breakHtmlIntoPages(String html) {
		ArrayList<String> ret = new ArrayList<String>();
		
		
		
		
		return ret;
	}
	@SuppressLint("NewApi")
	class ArticleWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view,CustomViewCallback callback) {
                // Hides the activity's own action bar, stores the fullscreen view and callback for
                // onHideCustomView and onDestroy, then shows the container in place of the
                // WebView.
                getActivity().getActionBar().hide();
                customViewCallback = callback;
                customView = view;
                
                customViewContainer.addView(customView);
                customViewContainer.setVisibility(View.VISIBLE);
                
                webView.setVisibility(View.GONE);
        }
        
        @Override
        public void onHideCustomView() {
                // Reverses onShowCustomView: restores the action bar and WebView, then hides the
                // container.
                getActivity().getActionBar().show();
                
                customViewContainer.setVisibility(View.GONE);
                
                webView.setVisibility(View.VISIBLE);   
                
                // Removed so the next fullscreen view is the only one in the container, and cleared
                // before the callback so onDestroy does not notify the WebView a second time.
                customViewContainer.removeView(customView);
                customView = null;
                
                if(customViewCallback != null) customViewCallback.onCustomViewHidden();
        }
	}
};
