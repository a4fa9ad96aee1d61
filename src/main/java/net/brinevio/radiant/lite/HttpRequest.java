/*
 * Describes an outgoing HTTP request, built only through the static factories since the
 * constructor is private. Parameters arrive as a flat array of name/value pairs. For GET they are
 * appended to the URL as a query string, and otherwise they become a UTF-8 form-encoded body. A
 * transfer reads the fields back through the getters.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.StrBuilder;
import mojo.Task;

public final class HttpRequest
extends Task {

    public static final int GET = 0;
    public static final int POST = 2;
    public static final int PUT = 1;
    private static final byte[] EMPTY_BODY = new byte[0];

    private String url;
    private int method;
    private String userAgent;
    private String contentType;
    private byte[] body;

    private HttpRequest() {
    }

    public final String getUrl() {
        return url;
    }

    public final int getMethod() {
        return method;
    }

    /**
     * Maps the numeric constants (GET 0, PUT 1, POST 2) to their names, and any other value falls
     * back to "GET".
     */
    public final String getMethodName() {
        switch (method) {
            case GET: return "GET";
            case POST: return "POST";
            case PUT: return "PUT";
        }
        return "GET";
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final String getContentType() {
        return contentType;
    }

    public final byte[] getBody() {
        return body;
    }

    /**
     * params holds count pairs, with the name at 2*i and the value at 2*i+1, so it needs at least
     * 2*count entries. Names are appended as they are and only values are URL-encoded, while a
     * null value writes the name alone. For example, {"a","1","b",null} with count 2 gives the
     * body text a=1&b.
     */
    public static HttpRequest createRequest(int method, String url, String[] params, int count) {
        HttpRequest request = null;
        if (method == GET) {
            request = HttpRequest.createGetRequest(url, params, count);
        } else {
            request = new HttpRequest();
            byte[] body = EMPTY_BODY;
            if (count != 0 && params != null && params.length != 0) {
                StrBuilder paramBody = new StrBuilder();
                for (int i = 0; i < count; i++) {
                    String name = params[(i * 2) + 0];
                    String value = params[(i * 2) + 1];

                    paramBody.appendObject(name);
                    if (value != null) {
                        paramBody.append('=');
                        CacheUtils.appendUrlEncoded(paramBody, value);
                    }
                    paramBody.append('&');
                }
                // Drops the trailing '&' left by the last pair.
                paramBody.setLength(paramBody.length() - 1);
                body = paramBody.toUtf8();
            }

            request.url = url;
            request.method = POST;
            request.contentType = "application/x-www-form-urlencoded";
            request.body = body;
        }
        return request;
    }

    public static HttpRequest createGetRequest(String url, String[] params, int count) {
        HttpRequest request = new HttpRequest();
        request.method = GET;

        if (count != 0 && params != null && params.length != 0) {
            StrBuilder withParams = new StrBuilder(url);
            withParams.append('?');
            for (int i = 0; i < count; i++) {
                String name = params[(i * 2) + 0];
                String value = params[(i * 2) + 1];

                withParams.appendObject(name);
                if (value != null) {
                    withParams.append('=');
                    CacheUtils.appendUrlEncoded(withParams, value);
                }
                withParams.append('&');
            }
            withParams.setLength(withParams.length() - 1);
            url = withParams.toString();
        }
        request.url = url;
        return request;
    }
}
