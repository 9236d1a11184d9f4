/*
 * Reports whether a class, given by its fully qualified name such as ARENA_WIDGET, can be loaded
 * in the running app.
 */
package com.melmevel.utils;

public class WidgetUtils {
	public static final String ARENA_WIDGET = "com.melmevel.arena.widget.MainFeedWidget";
	
	public static boolean checkWidgetExist(String widgetClass) {
        boolean isExist = false;
    	try {
    		// Class.forName also initializes the class; ClassNotFoundException means it is absent
    		// and leaves the result false.
    		Class.forName(widgetClass);
    		isExist = true;
        } catch(ClassNotFoundException e) {
        }
        
        return isExist;
	}
}
