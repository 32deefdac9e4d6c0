/*
 * Posts a caller-supplied JSON string to the current user's googleReceipt endpoint, using the
 * request headers stored in preferences. The user id is read from preferences when the constructor
 * builds the URL, so a user must already be stored before this request is created. A 200 response
 * whose body is the text "null" reaches the listener as the string "success". Any other response
 * goes through the normal StringRequest parsing.
 */
package com.alrezo.requests.billing;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

public class VerifyPurchaseRequest extends StringRequest {

    /**
     * Filled from preferences at construction; when it is null, getHeaders falls back to Volley's
     * default headers.
     */
    private Map<String, String> headers;
    private String body;

    public VerifyPurchaseRequest(Context context, Response.Listener<String> responseListener, Response.ErrorListener errorListener, String body){
        super(Method.POST, getCustomUrl(context), responseListener, errorListener);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.body = body;
    }
    @Override
    protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response)
    {
        // Logs the status and raw body on every parse, decoding the bytes with the platform
        // default charset.
        Log.d("VerifyPurchaseRequest", "Response: "+response.statusCode+" : "+new String(response.data));
        if(response.statusCode == 200){
            String jsonString = new String(response.data);
            if(jsonString == null || jsonString.equals("null")){
                // Replaces a literal "null" body with "success", so the listener gets a non-null
                // marker instead of the text "null".
                return com.android.volley.Response.success("success", HttpHeaderParser.parseCacheHeaders(response));
            }
            else{
                return super.parseNetworkResponse(response);
            }
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() {
        // Sent exactly as given, encoded with the platform default charset.
        return body.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    private static String getCustomUrl(Context context){
        String[] sessionTokenAndUserId = ClockitPreferences.getSessionTokenAndUserId(context);
        // Index 1 of the stored pair is taken as the user id; for example, user "42" gives
        // HOST_ADDRESS + "/users/42/googleReceipt".
        String userId = sessionTokenAndUserId[1];
        String url = Constants.HOST_ADDRESS + "/users/" + userId + "/googleReceipt";
        return url;
    }

}
