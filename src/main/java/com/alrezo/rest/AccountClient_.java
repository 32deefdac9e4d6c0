/*
 * Implements AccountClient with a Spring RestTemplate. Each URL is built by appending the call's
 * path to Constants.HOST_ADDRESS. Both calls block until the exchange finishes and return the
 * reply body parsed as a Gson JsonObject. They share one error path: a RestClientException is
 * passed to restErrorHandler and the call returns null when a handler is set, and otherwise the
 * exception is rethrown to the caller.
 */
package com.alrezo.rest;

import com.google.gson.JsonObject;
import com.alrezo.utility.Constants;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class AccountClient_
    implements AccountClient
{

    /**
     * Copied from Constants.HOST_ADDRESS in the constructor; for example, "/events" is appended to
     * give HOST_ADDRESS + "/events".
     */
    private String rootUrl;
    private RestTemplate restTemplate;
    /**
     * While null, every RestClientException propagates to the caller instead of becoming a null
     * result.
     */
    private RestErrorHandler restErrorHandler;

    public AccountClient_() {
        rootUrl = Constants.HOST_ADDRESS;
        restTemplate = new RestTemplate();
        // Appends form and Gson converters to the template's default list, so a map body can be
        // written as a form and replies can be read into JsonObject.
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public JsonObject register() {
        JsonObject _result;
        
            try {
                // A null entity sends the GET with no body and no extra headers.
                HttpEntity<?> _httpEntity = null;
                // The result is the converted reply body, which can be null when the server
                // returns no content.
                _result = restTemplate.exchange(rootUrl.concat("/events"), HttpMethod.GET, _httpEntity, JsonObject.class).getBody();
            } catch (final RestClientException e) {
                if (restErrorHandler!= null) {
                    restErrorHandler.onRestClientExceptionThrown(e);
                    // Returns null once the handler has run, so callers must treat null as
                    // failure.
                    return null;
                } else {
                    throw e;
                }
            }
            return _result;
    }

    public JsonObject signIn(LinkedMultiValueMap<String, String> nameValuePairs) {
        JsonObject _result;
        // The map is wrapped as the body (alone, a map would be taken as headers) without explicit
        // headers, so the chosen converter decides the content type.
        HttpEntity<?> _httpEntity = new HttpEntity<Object>(nameValuePairs, null);
        try {
            // POSTs the name/value pairs to /ApiSessions and returns the reply body as a
            // JsonObject.
            _result = restTemplate.exchange(rootUrl.concat("/ApiSessions"), HttpMethod.POST, _httpEntity, JsonObject.class).getBody();
        } catch (final RestClientException e) {
            if (restErrorHandler!= null) {
                restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            } else {
                throw e;
            }
        }
        return _result;
    }

}
