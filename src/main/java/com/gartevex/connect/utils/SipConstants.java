/*
 * Names SIP response status codes as integer constants, so callers can compare a call failure's
 * status against them.
 */
package com.gartevex.connect.utils;

public class SipConstants {

    public final static int SIP_ERROR_CODE_PAYMENT_REQUIRED = 402;
    public final static int SIP_ERROR_CODE_IP_BLOCKED = 403;
    public final static int SIP_ERROR_CODE_NOT_FOUND = 404;
    public final static int SIP_ERROR_CODE_TEMPORARILY_UNAVAILABLE = 480;
    public final static int SIP_ERROR_CODE_SERVER_TIME_OUT = 504;
    public final static int SIP_ERROR_CODE_SERVICE_UNAVAILABLE = 503;
}
