/*
 * Holds the result of an HTTP transfer: status code, content type, encoding and raw body, all
 * filled in through the setters. getText decodes the whole body as UTF-8 and returns an empty
 * string when no body has been set.
 */
package net.brinevio.radiant.lite;

import mojo.Task;

public final class HttpResponse
extends Task {

    private int statusCode;
    private String contentType;
    private String encoding;
    private byte[] body;

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getEncoding() {
        return encoding;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final byte[] getBody() {
        return body;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final String getText() {
        if (body == null) {
            return "";
        } else {
            return TextUtil.decodeUtf8(body, 0, body.length);
        }
    }

}
