/*
 * POSTs a batch of ActiveSessionUpdates to one active session of a horse owned by the stored user.
 * This is the same path that EndActiveSessionRequest deletes. The body is built in getBody when
 * Volley sends the request, not at construction. Headers come from preferences, and the reply is
 * parsed as a JSON object.
 */
package com.alrezo.requests.session;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.ActiveSessionUpdates;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendActiveSessionUpdatesRequest extends JsonObjectRequest {

    private Map<String, String> headers;
    /**
     * Serialized only when the request is sent, so it must stay non-null until then.
     */
    private ActiveSessionUpdates activeSessionUpdates;

    public SendActiveSessionUpdatesRequest(Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener onError, ActiveSessionUpdates activeSessionUpdates, String horseId, String activeSessionId){
        super(Method.POST, getCustomUrl(context, horseId, activeSessionId), null, responseListener, onError);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.activeSessionUpdates = activeSessionUpdates;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() {
        // Starts from an empty object, so if serialization throws JSONException the request still
        // sends "{}" instead of failing.
        JSONObject obj = new JSONObject();
        try {
            obj = this.activeSessionUpdates.toJSONObject();
        } catch (JSONException e) {
            // Logged under the tag "StartSessionRequest", so failures from this class show up next
            // to those of StartSessionRequest.
            Log.e("StartSessionRequest", e.getMessage());
        }
        return obj.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    private static String getCustomUrl(Context context, String horseId, String activeSessionId){

        String[] sessionTokenAndUserId = ClockitPreferences.getSessionTokenAndUserId(context);
        String userId = sessionTokenAndUserId[1];
        // For example, user "7", horse "h1" and session "s9" give HOST_ADDRESS +
        // "/users/7/horses/h1/activeSessions/s9".
        String url = Constants.HOST_ADDRESS + "/users/" + userId + "/horses/" + horseId + "/activeSessions/" + activeSessionId;
        return url;
    }

}
