// Stand-in for the obfuscated HTTP request class the app calls as com.github.a.a.a: each call is
// handed on to com.github.kevinsawicki.http.HttpRequest.
package com.github.a.a;

import com.github.kevinsawicki.http.HttpRequest;

public class a {
    private final HttpRequest request;

    private a(HttpRequest request) {
        this.request = request;
    }

    /** POST to url with the name/value pairs of params in the query, URL-encoded when encode. */
    public static a a(CharSequence url, boolean encode, Object... params) {
        return new a(HttpRequest.post(url, encode, params));
    }

    /** POST to url. */
    public static a c(CharSequence url) {
        return new a(HttpRequest.post(url));
    }

    /** Sets a request header. */
    public a a(String name, String value) {
        request.header(name, value);
        return this;
    }

    /** Writes body as the request content. */
    public a d(String body) {
        request.send(body);
        return this;
    }

    /** The response body as text. */
    public String d() {
        return request.body();
    }

    /** The response status code. */
    public int b() {
        return request.code();
    }
}
