/*
 * Sends a DELETE for one active session of one horse that belongs to the stored user. It carries
 * the stored headers and no body, and JsonObjectRequest parses the reply. The URL is fixed at
 * construction from preferences and the two ids.
 */
package com.alrezo.requests.session;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class EndActiveSessionRequest extends JsonObjectRequest {

    /**
     * Read once in the constructor; while it is null, Volley's default headers are sent.
     */
    private Map<String, String> headers;

    public EndActiveSessionRequest(Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener onError,
                                   String horseId, String activeSessionId){
        super(Method.DELETE, getCustomUrl(context, horseId, activeSessionId), null, responseListener, onError);
        this.headers = ClockitPreferences.getRequestHeaders(context);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private static String getCustomUrl(Context context, String horseId, String activeSessionId){

        String[] sessionTokenAndUserId = ClockitPreferences.getSessionTokenAndUserId(context);
        String userId = sessionTokenAndUserId[1];
        // For example, user "7", horse "h1" and session "s9" give HOST_ADDRESS +
        // "/users/7/horses/h1/sessions" style path "/users/7/horses/h1/activeSessions/s9".
        String url = Constants.HOST_ADDRESS + "/users/" + userId + "/horses/" + horseId + "/activeSessions/" + activeSessionId;
        return url;

    }
}
