/*
 * Loads sprites by key into one shared map and notifies its own listeners with the key as data: 2
 * once the sprite is cached and 1 when a load fails. Keys without ':' load at once from local
 * resources. Other keys start an HTTP GET whose callbacks come back through the dispatch inherited
 * from HttpListener, and the start of a transfer also notifies 1.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;
import mojo.QuadSprite;

public final class ImageCache
extends HttpListener {

    private static ImageCache instance;
    private ObjectKeyHashMap cache = new ObjectKeyHashMap();

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public final QuadSprite get(String key) {
        return (QuadSprite) cache.get(key);
    }

    // Keys without ':' are local resources; others are fetched over HTTP
    public final void load(String key) {
        Object cached = cache.get(key);
        if (cached != null) {
            notifyListeners(2, key);
        } else if (key.indexOf(":") == -1) {
            QuadSprite image = Platform.loadSprite(key);
            if (image != null) {
                cache.put(key, image);
                notifyListeners(2, key);
            } else {
                notifyListeners(1, key);
            }
        } else {
            // With no params the request URL equals the key, which is how onTransferComplete finds
            // the cache key again.
            HttpRequest request = HttpRequest.createGetRequest(key, null, 0);
            HttpTransfer transfer = Platform.createTransfer(request, new HttpResponse());
            transfer.addListener(this);
            transfer.start();
        }
    }

    @Override
    public void onTransferStart(HttpTransfer transfer) {
        notifyListeners(1, transfer.getRequest().getUrl());
    }

    @Override
    public void onTransferComplete(HttpTransfer transfer) {
        String key = transfer.getRequest().getUrl();
        // Stays 1 when the body is missing or cannot be decoded.
        int code = 1;
        byte[] bytes = transfer.getResponse().getBody();
        if (bytes != null) {
            QuadSprite image = Platform.decodeSprite(bytes, 0, bytes.length);
            if (image != null) {
                cache.put(key, image);
                code = 2;
            }
        }
        notifyListeners(code, key);
    }

}
