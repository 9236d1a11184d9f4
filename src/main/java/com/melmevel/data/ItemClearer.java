/*
 * Prunes one category's stored items on a background thread: clearItems starts run(), which
 * fetches item ids newest first and deletes each through its own id-appended URI. The isClearing
 * flag links the two, with run clearing it when done.
 */
package com.melmevel.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class ItemClearer implements Runnable {
	
	volatile boolean isClearing = false;
	Thread thread = null;
	ContentResolver contentResolver = null;
	String category;
	
	public void clearItems(ContentResolver cr, String cat)
	{
		// A call made while a pass is running is ignored rather than queued, so its category is
		// not pruned.
		if(!isClearing)
		{
			isClearing = true;
			this.contentResolver = cr;			
			category = cat;
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void run() 
	{	
		// Deletes up to 100 items of the category, keeping the 40 newest
		Cursor cursor = contentResolver.query(DatabaseProvider.CONTENT_URI_ITEMS,
				new String[] {"item_Id"},//projection
				"category=?",       //selection
				new String[]                  				 //selectionArgs
				{
					category
				},//selectionArgs
				"pubdate DESC LIMIT 100 OFFSET 40");			
		
		int idIndex = cursor.getColumnIndex("item_Id");
		while (cursor.moveToNext())
		{				
			// For example, an item_Id of 7 gives the items URI with "/7" appended.
			Uri itemUri = Uri.withAppendedPath(	DatabaseProvider.CONTENT_URI_ITEMS, 
											Integer.toString(cursor.getInt(idIndex))				
											);
			contentResolver.delete(itemUri, null, null); 
		}
		cursor.close();
		// Reset only after the cursor is closed, so a new pass can start.
		isClearing = false;
	}

}
