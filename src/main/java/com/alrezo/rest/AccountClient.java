package com.alrezo.rest;

import com.google.gson.JsonObject;

import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Declares the REST calls that AccountClient_ implements. AccountClient_ takes its root from
 * Constants.HOST_ADDRESS, not from the rootUrl here.
 */
@Rest(rootUrl = "https://app.stablesync.example/api/v1",
        converters={FormHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface AccountClient {

    @Post("/ApiSessions")
    JsonObject signIn(LinkedMultiValueMap<String, String> nameValuePairs);

    // GET with no request body.
    @Get("/events")
    JsonObject register();

}
