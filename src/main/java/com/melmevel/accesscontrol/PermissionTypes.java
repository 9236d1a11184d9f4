/*
 * Declares the permission name strings that UserAccessControl checks, grants, revokes and caches
 * for an account.
 */
package com.melmevel.accesscontrol;

public class PermissionTypes {

	public static final String	PUSH_NOTIFICATIONS	= "PUSH_NOTIFICATIONS";
	public static final String	DOWNLOAD_IMAGES		= "DOWNLOAD_IMAGES";
	public static final String	REMOVE_ADS			= "REMOVE_ADS";
	public static final String EXTRA_CONTENT_SOURCE = "EXTRA_CONTENT_SOURCE";
	
}
