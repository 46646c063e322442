/*
 * Checks that UrlBuilder joins a base URL and path pieces with single slashes, appends query
 * parameters in the order they were added, and builds a URL that parses back.
 */
package com.altarel.IMP.transfermanager.transfer;

import static org.junit.Assert.assertEquals;

import com.altarel.util.URL;

import org.junit.Test;

public class UrlBuilderTest {

    @Test
    public void pathsThenParametersBuildOneUrl() {
        UrlBuilder builder = new UrlBuilder("http://127.0.0.1:8080/api/");
        // The base's trailing slash and the leading slash of "/users" collapse into one, and "me"
        // gets a slash put in front of it.
        builder.appendPath("/users").appendPath("me");
        builder.addParameter("fields", "name").addLongParam("since", 12L).addBooleanParam("full", true);

        URL url = builder.build();

        assertEquals("http://127.0.0.1:8080/api/users/me?fields=name&since=12&full=true", url.toString());
        assertEquals("/api/users/me", url.getPath());
        assertEquals("12", url.getQueryParameter("since"));
    }
}
