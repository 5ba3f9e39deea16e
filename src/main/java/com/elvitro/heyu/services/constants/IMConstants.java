/*
 * Holds IM defaults: the resource and service domain, address suffixes derived from that domain,
 * and host, port and HTTP endpoints for production, development, staging and an alternate
 * development server, plus a country lookup endpoint, account-state codes and a flag. Most fields
 * are public static but not final, so they can be reassigned, yet the derived suffixes are
 * computed once at class initialisation and do not follow a later change to IM_SERVICE_NAME.
 */
package com.elvitro.heyu.services.constants;

/**
 * List of constants used in IM components, also contains API URLs (for Token API and GetCountry API)
 *
 */
public class IMConstants {
	//default IM params
	public static String IM_RESOURCE = "BA";
	public static String IM_SERVICE_NAME = "im-service.example";
	public static String IM_SUFFIX = "@" + IM_SERVICE_NAME;
	/**
	 * The qualified reference compiles even if moved above IM_SERVICE_NAME, where it would read
	 * null during initialisation, so this declaration order must be kept.
	 */
	public static String IM_GROUP_JID = "vgc." + IMConstants.IM_SERVICE_NAME;
	public static String IM_GROUP_SUFFIX = "@" + IM_GROUP_JID;

	public static String IM_CHATROOM_JID = "muc." + IMConstants.IM_SERVICE_NAME;
	public static String IM_CHATROOM_SUFFIX = "@" + IM_CHATROOM_JID;

	// Production server address
	public static String PROD_IM_HOST = "chat.im-service.example";
	/**
	 * 5222 is the standard XMPP client port; the development server below uses 5822 instead.
	 */
	public static int PROD_IM_PORT = 5222;
	public static String PROD_REG_API_HOST = "https://www.telco.example/api/v1/register";
	public static String PROD_UPLOAD_SERVER = "https://media.api.im-service.example/v1/media/upload";
	public static String PROD_TOKEN_API = "https://register.api.im-service.example/v1/user/token";
	public static String PROD_BUDDY_MATCH_API = "https://buddy.api.im-service.example/v1/buddy/match";

	// Development server for testing
	public static String DEV_IM_HOST = "dev-im.devnet.example";
	public static int DEV_IM_PORT = 5822;
	/**
	 * Unlike the token URL this ends in a slash, a base path rather than a full endpoint.
	 */
	public static String DEV_API_HOST = "http://api.dev-im.devnet.example:5224/v1/user/";
	public static String DEV_UPLOAD_SERVER = "http://api.dev-im.devnet.example:3000/v1/media/upload";
	public static String DEV_TOKEN_API = "http://api.dev-im.devnet.example:5224/v1/user/token";
	public static String DEV_BUDDY_MATCH_API = "http://api.dev-im.devnet.example:5225/v1/buddy/match";

	public static String STAGING_IM_HOST = "staging.im-service.example";
	public static int STAGING_IM_PORT = 5222;
	/**
	 * Staging registration is addressed by IP, not by the staging host name.
	 */
	public static String STAGING_REG_API_HOST = "http://203.0.113.10/v1/register";
	public static String STAGING_UPLOAD_SERVER = "http://staging.im-service.example:5224/v1/media/upload";
	public static String STAGING_TOKEN_API = "http://staging.im-service.example:5224/v1/user/token";
	public static String STAGING_BUDDY_MATCH_API = "http://staging.im-service.example:5224/v1/buddy/match";

	// Alternate development server for testing
	public static String YAP_DEV_IM_HOST = "dev-alt.testnet.example";
	public static int YAP_DEV_IM_PORT = 5222;
	public static String YAP_DEV_API_HOST = "http://api.dev-alt.testnet.example:5224/v1/user/";
	public static String YAP_DEV_UPLOAD_SERVER = "http://api.dev-alt.testnet.example:5226/v1/media/upload";
	public static String YAP_DEV_TOKEN_API = "http://api.dev-alt.testnet.example:5224/v1/user/token";
	public static String YAP_DEV_BUDDY_MATCH_API = "http://api.dev-alt.testnet.example:5225/v1/buddy/match";

	// API for Getting Country Code
	public static String GEO_API = "http://203.0.113.20/v1/country";
	public static String GEO_PH = "PH";
	
	/**
	 * These are final, so they are compile-time constants copied into callers; changing one needs
	 * its callers recompiled.
	 */
	public static final String ACCOUNT_BARRED = "account-inactive-11";
	public static final String ACCOUNT_TD = "account-inactive-12";
	public static final String ACCOUNT_PD = "account-inactive-13";
	
	/**
	 * A final false constant, so code guarded by it is dropped at compile time.
	 */
	public static final boolean HAS_JUICE= false;
}
