/*
 * Runs one HTTP request described by a Bundle and writes the outcome back into that same Bundle.
 * executeAPI reads the method code, URL, "Name: value" header strings and body under the KEY_
 * constants, builds the matching Apache request and executes it on the caller's HttpClient. It
 * then stores the response body, the response headers re-encoded as "Name: value", and a RESULT
 * string. Each failure kind maps to one RESULT constant, and ResponseMethods later reads
 * RESPONSE_HEADERS and returns this class's SUCCESS, FAIL, EXPIRED or ALREADY_EXISTS values. The
 * call blocks until the response is read or fails.
 */
package com.gartevex.connect.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class RestExecutor {

    /**
     * Separator used both to split request header strings in addHeaders and to join response
     * headers in getHeaders, so ResponseMethods can split them back the same way.
     */
    public static final String COLON = ": ";

    /**
     * Codes the caller stores under KEY_METHOD; any other value makes executeAPI return the bundle
     * without a RESULT.
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_PUT = 3;
    public static final int METHOD_DELETE = 4;
    public static final String GET_METHOD_TYPE = "GET";
    public static final String POST_METHOD_TYPE = "POST";

    /**
     * Request keys in the bundle; the INPUT_ keys are not read in this class, but ResponseMethods
     * reads INPUT_2 from the same bundle.
     */
    public static final String KEY_METHOD = "method";
    public static final String KEY_URL = "url";
    public static final String KEY_HEADERS = "headers";
    public static final String KEY_BODY = "body";
    public static final String INPUT_1 = "input_1";
    public static final String INPUT_2 = "input_2";
    public static final String INPUT_3 = "input_3";
    public static final String INPUT_4 = "input_4";
    public static final String INPUT_5 = "input_5";
    public static final String INPUT_6 = "input_6";
    public static final String NAME = "name";
    /**
     * Keys and values that executeAPI writes back; RESULT holds one of the status strings that
     * follow.
     */
    public static final String RESPONSE_BODY = "response_body";
    public static final String RESPONSE_HEADERS = "response_headers";
    public static final String RESULT = "result";
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    public static final String SSL_ERROR = "ssl error";
    public static final String TIMEOUT_EXCEPTION = "Timeout Exception";
    public static final String SOCKET_EXCEPTION = "Socket Exception";
    public static final String STATUS = "status";
    public static final String TOKEN = "token";
    public static final String RESULT_ARRAY = "result_array";
    public static final String ALREADY_EXISTS = "already exists";
    public static final String TIMEOUT = "timeout";
    public static final String EXPIRED = "expire";
    public static final String TRANSACTION_CODE = "transaction_code";

    private static final String TAG = RestExecutor.class.getSimpleName();

    /**
     * Compared exactly with SocketException messages; a match is reported as TIMEOUT_EXCEPTION
     * rather than SOCKET_EXCEPTION.
     */
    private static final String CONNECTION_RESET_MSG = "Connection reset by peer";
    private static final String NO_ROUTE_MSG = "No route to host";

    /**
     * Changes and returns the same bundle. It returns early with no RESULT when the method code is
     * unknown, the body cannot be encoded or the URL is empty, so a missing RESULT means the
     * request was never sent.
     */
    public static final Bundle executeAPI(Bundle transactionBundle, HttpClient httpClient) {


        int method = transactionBundle.getInt(KEY_METHOD);
        String targetURL = transactionBundle.getString(KEY_URL);
        String[] headers = transactionBundle.getStringArray(KEY_HEADERS);
        String body = transactionBundle.getString(KEY_BODY);

        HttpRequestBase httpTransaction = null;


        switch (method) {

            case METHOD_GET:
                httpTransaction = new HttpGet();
                break;

            // POST and PUT share a case so that one try block covers building the UTF-8 body for
            // either.
            case METHOD_POST:
            case METHOD_PUT:

                try {
                    if (method == METHOD_POST) {
                        httpTransaction = new HttpPost();
                        ((HttpPost) httpTransaction).setEntity(new StringEntity(body, HTTP.UTF_8));

                    } else {
                        httpTransaction = new HttpPut();
                        ((HttpPut) httpTransaction).setEntity(new StringEntity(body, HTTP.UTF_8));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Unsupported Encoding Exception in compressing request body");
                    return transactionBundle;
                } catch (IOException e) {
                    Log.e(TAG, "IO Exception in compressing request body");
                    return transactionBundle;
                }
                break;

            case METHOD_DELETE:
                httpTransaction = new HttpDelete();
                break;

            default:
                return transactionBundle;
        }

        // A null or empty URL skips sending entirely, leaving RESULT unset.
        if (!TextUtils.isEmpty(targetURL)) {

            try {

                // A header string without ": " throws ArrayIndexOutOfBoundsException inside
                // addHeaders, which the first catch below reports as FAIL.
                if (headers != null && headers.length > 0){
                    addHeaders(httpTransaction, headers);
                }

                // URI.create throws IllegalArgumentException on a malformed URL, which lands in
                // the generic catch as FAIL.
                httpTransaction.setURI(URI.create(targetURL));

                Log.d(TAG, "REST call thread initialized");
                Log.d(TAG, "REST method: " + method);
                Log.d(TAG, "REST request target URL: " + targetURL);

                HttpResponse httpResponse = httpClient.execute(httpTransaction);
                Log.d(TAG, "httpResponse status: " + String.valueOf(httpResponse.getStatusLine()));
                HttpEntity httpEntity = httpResponse.getEntity();

                // The body is read before consumeContent is called, because consuming the entity
                // would release its stream.
                String responseString = getResponseString(httpResponse);
                String[] responseHeaders = getHeaders(httpResponse);

                transactionBundle.putStringArray(RESPONSE_HEADERS, responseHeaders);
                transactionBundle.putString(RESPONSE_BODY, responseString);
                // SUCCESS here means only that a response arrived; the HTTP status is logged but
                // not examined, so a 500 reply still reports SUCCESS.
                transactionBundle.putString(RESULT, SUCCESS);

                if (httpEntity != null) {
                    httpEntity.consumeContent();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                transactionBundle.putString(RESULT, FAIL);
                Log.e(TAG, "ArrayIndexOutOfBounds error");
            } catch (SSLHandshakeException e) {
                transactionBundle.putString(RESULT, SSL_ERROR);
                Log.e(TAG, "SSLHandshakeException error");
            } catch (SSLException e) {
                String msg = e.getMessage();
                Log.e(TAG, "SSLException error message is " + e.getMessage());
                // Only SSL failures whose message mentions "current time" are reported as
                // SSL_ERROR; other SSL errors become FAIL.
                if (msg != null && msg.contains("current time")) {
                    transactionBundle.putString(RESULT, SSL_ERROR);
                } else {
                    transactionBundle.putString(RESULT, FAIL);
                }
            } catch (SocketTimeoutException e) {
                transactionBundle.putString(RESULT, TIMEOUT_EXCEPTION);
                Log.e(TAG, "SocketTimeoutException error");

            } catch (ConnectTimeoutException e) {
                transactionBundle.putString(RESULT, TIMEOUT_EXCEPTION);
                Log.e(TAG, "ConnectTimeoutException error");

            } catch (SocketException e) {

                String exceptionMsg = e.getMessage();

                Log.d(TAG, "The message is: " + exceptionMsg);
                if(exceptionMsg != null && (NO_ROUTE_MSG.equals(exceptionMsg) ||
                        CONNECTION_RESET_MSG.equals(exceptionMsg))){
                    transactionBundle.putString(RESULT, TIMEOUT_EXCEPTION);
                } else {
                    transactionBundle.putString(RESULT, SOCKET_EXCEPTION);

                }

            } catch (ClientProtocolException e) {
                transactionBundle.putString(RESULT, FAIL);
                Log.e(TAG, "ClientProtocolException error");
            } catch (IOException e) {
                transactionBundle.putString(RESULT, SOCKET_EXCEPTION);
                Log.e(TAG, "IOException error");
            } catch (Exception e) {
                transactionBundle.putString(RESULT, FAIL);
                Log.e(TAG, "Generic Exception error");
            } finally {
                // Runs on every path, success included, and aborts the request to release its
                // connection; httpTransaction is set here because every switch branch that reaches
                // this point assigns it.
                Log.d(TAG, "Aborting, request for cleanup.");
                httpTransaction.abort();
            }
        }
        return transactionBundle;
    }


    /**
     * Each entry needs text on both sides of ": "; anything after a second ": " is dropped.
     * Example: "Accept: text/plain" adds Accept with value text/plain, while "a: b: c" adds a with
     * value b.
     */
    private static final void addHeaders(HttpRequest httpRequest, String[] headers)
            throws ArrayIndexOutOfBoundsException {

        for(String header: headers){
            String[] _header = header.split(COLON);
            Log.d(TAG, "Header |"+_header[0]);
            httpRequest.addHeader(_header[0], _header[1]);
        }
    }



    /**
     * Returns "" when there is no entity or reading fails, so callers never receive null.
     */
    public static final String getResponseString(HttpResponse httpResponse){


        HttpEntity resEntity = httpResponse.getEntity();
        if (resEntity != null) {
            try {

                InputStream instream = resEntity.getContent();
                String s = convertStreamToString(instream);
                if(null != s){
                    return s
                            ;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Keeps every header, duplicates included, in response order; for example, name Set-Cookie
     * with value sid=1 becomes "Set-Cookie: sid=1".
     */
    public static final String[] getHeaders(HttpResponse response){
        String[] headerArray = null;
        int index = 0;
        Header[] headers = response.getAllHeaders();
        headerArray = new String[headers.length];

        for(Header header: headers){
            headerArray[index] = header.getName()+COLON+header.getValue();
            index++;
        }
        return headerArray;
    }


    /**
     * Reads with the platform default charset and appends "\n" after every line, the last one
     * included, so "{}" comes back as "{}\n". The stream is closed in every case, and a read error
     * returns whatever was read so far.
     */
    public static final String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "IO exception error");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "IO exception error");
            }
        }
        return sb.toString();
    }
}
