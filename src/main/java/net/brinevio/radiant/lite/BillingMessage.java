package net.brinevio.radiant.lite;

import mojo.Platform;
import mojo.Task;

public final class BillingMessage extends Task {
    /**
     * Marks a transaction as a failed purchase.
     */
    public static final int FAILURE = 1;

    /**
     * Marks a transaction as a successful store purchase.
     */
    public static final int SUCCESS = 0;

    /** Result code. */
    private int code;

    /** Product id. */
    private String sku;

    /**
     * Transaction code.
     * @param c The transaction code, <tt>SUCCESS</tt> or <tt>FAILURE</tt>.
     */
    public final void setCode(int c) {
        code = c;
    }

    /**
     * Short hand for code == SUCCESS.
     */
    public final boolean isSuccess() {
        return code == SUCCESS;
    }

    /**
     * Product id.
     * @param id The product id.
     */
    public final void setSku(final String id) {
        sku = id;
    }

    /**
     * Returns the first message whose sku equals either the item's billing code or the given sku.
     * Returns null when StoreItem.isBackupFile finds no item, or when the array is empty or has no
     * match.
     */
    public static BillingMessage findMessage(final BillingMessage[] msg, final String sku) {
        int n = msg.length;

        StoreItem item = StoreItem.isBackupFile(sku);
        if (item != null) {
            String actual = item.code;
            for (int j = 0; j < n; j++) {
                BillingMessage cur = msg[j];
                // Both names are tested on each message before moving on, so array order decides
                // between two candidates.
                if (Platform.equalsNullSafe(actual, cur.sku)) return cur;
                if (Platform.equalsNullSafe(sku, cur.sku)) return cur;
            }
            return null;
        }
        return null;
    }

}
