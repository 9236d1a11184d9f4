/*
 * Three feed categories, each pairing a string key with a fixed integer value read through
 * getString and getValue.
 */
package com.melmevel.utils;

public enum NewsItemCategoryEnum {
	POPULAR("popular", 0), LATEST("latest", 1), OFFICIAL_MV("official_mv", 2);
	
	private final String type;
    private final int value;

    NewsItemCategoryEnum(String t, int v) {
    	type = t;
    	value = v;
    }
    
    public String getString(){
    	return type;
    }
    
    public int getValue(){
    	return value;
    }
	
}
