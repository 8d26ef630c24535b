/*
 * Defines two parameter key names, one for an access token and one for its expiry.
 */
package com.ixtenix.video;

public class RenRenLogin {

	public final static String PARAM_NAME_RENREN_USERNAME = "renrenAccessToken";
	public final static String PARAM_NAME_RENREN_PASSWORD = "renrenExpires";

}
