/*
 * Callbacks for load results: a feed page of JSON items, one item download, errors, and completion
 * of full and RSS loads.
 */
package com.melmevel;

import org.json.JSONArray;

public interface ResourceInterface {

	public void eumakhFeedLoaded(JSONArray items, String stringId, int pageNum);

    public abstract void itemDownloadComplete(boolean success, int id, int parentId, Object result) ;

    public abstract void reportError(int type, String title, String msg);
    
    public abstract void fullLoadComplete(boolean success);
	
	public abstract void rssLoadComplete(boolean successed);
	

}
