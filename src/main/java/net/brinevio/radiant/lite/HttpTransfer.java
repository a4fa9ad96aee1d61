package net.brinevio.radiant.lite;

import mojo.Notifier;

/**
 * A single HTTP request/response pair plus a request id; subclasses perform the transfer in
 * start.
 */
public abstract class HttpTransfer
extends Notifier {

    protected HttpRequest request;
    protected HttpResponse response;
    private int requestId;

    public HttpTransfer(HttpRequest request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public final int getRequestId() {
        return requestId;
    }

    public final void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public final HttpRequest getRequest() {
        return request;
    }

    public final HttpResponse getResponse() {
        return response;
    }

    public abstract void start();

}
