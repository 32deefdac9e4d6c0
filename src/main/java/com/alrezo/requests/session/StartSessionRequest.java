/*
 * Starts a session by POSTing an ActiveSession as JSON to a horse's activeSessions collection for
 * the stored user. The parsed JSON reply goes to the listener. Updates then go to
 * /activeSessions/{id} through SendActiveSessionUpdatesRequest, and the session ends with a DELETE
 * on that same path. Both of those classes take the session id as a parameter. The body is
 * serialized in getBody when Volley sends the request.
 */
package com.alrezo.requests.session;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.ActiveSession;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSessionRequest extends JsonObjectRequest {

    private Map<String, String> headers;
    /**
     * Read only in getBody at send time, so it must be non-null when the request is queued.
     */
    private ActiveSession activeSession;

    public StartSessionRequest(Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener onError, ActiveSession activeSession, String horseId){
        super(Method.POST, getCustomUrl(context, horseId), null, responseListener, onError);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.activeSession = activeSession;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }


    @Override
    public byte[] getBody() {
        // Starts from an empty object, so a JSONException during serialization still sends "{}"
        // with the error logged.
        JSONObject obj = new JSONObject();
        try {
            obj = this.activeSession.toJSONObject();
        } catch (JSONException e) {
            Log.e("StartSessionRequest", e.getMessage());
        }
        return obj.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    private static String getCustomUrl(Context context, String horseId){

        String[] sessionTokenAndUserId = ClockitPreferences.getSessionTokenAndUserId(context);
        String userId = sessionTokenAndUserId[1];
        // For example, user "7" and horse "h1" give HOST_ADDRESS +
        // "/users/7/horses/h1/activeSessions".
        String url = Constants.HOST_ADDRESS + "/users/" + userId + "/horses/" + horseId + "/activeSessions";
        return url;

    }

}
