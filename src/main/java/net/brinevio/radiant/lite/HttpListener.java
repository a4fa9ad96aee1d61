/*
 * Adapts notifier callbacks to two transfer hooks that subclasses override. Types 1 and 2 both
 * reach onTransferStart, type 3 reaches onTransferComplete, and any other type is ignored. The
 * sender is cast to HttpTransfer.
 */
package net.brinevio.radiant.lite;

import mojo.Notifier;

public class HttpListener
extends Notifier {

    public void onTransferStart(HttpTransfer transfer) {
    }

    public void onTransferComplete(HttpTransfer transfer) {
    }

    @Override
    public final void onCallback(int type, Object sender, Object data) {
        switch (type) {
            case 1: {
                onTransferStart((HttpTransfer) sender);
                break;
            }
            case 2: {
                onTransferStart((HttpTransfer) sender);
                break;
            }
            case 3: {
                onTransferComplete((HttpTransfer) sender);
                break;
            }
        }
    }

}
