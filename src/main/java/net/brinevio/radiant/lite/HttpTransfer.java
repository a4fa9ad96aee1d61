package net.brinevio.radiant.lite;

import mojo.Notifier;

/**
 * A single HTTP request/response pair plus a status value; subclasses perform the transfer in
 * initAtlases.
 */
public abstract class HttpTransfer
extends Notifier {

    protected HttpRequest request;
    protected HttpResponse response;
    private int status;

    public HttpTransfer(HttpRequest request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public final int initBase64Tables() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final HttpRequest getRequest() {
        return request;
    }

    public final HttpResponse getResponse() {
        return response;
    }

    public abstract void initAtlases();

}
