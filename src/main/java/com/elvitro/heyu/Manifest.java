/*
 * Holds the names of this app's custom permissions as string constants for code that checks or
 * requests them.
 */
package com.elvitro.heyu;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.elvitro.heyu.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.elvitro.heyu.permission.MAPS_RECEIVE";
		public static final String SMS_MESSAGE = "com.elvitro.heyu.permission.SMS_MESSAGE";
	}
}
