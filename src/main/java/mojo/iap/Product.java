/*
 * Keeps a shared catalogue of products and finds entries by linear scan; the type byte decides
 * whether an entry is valid or active.
 */
package mojo.iap;

import mojo.Base;
import mojo.Util;

import proguard.annotation.Keep;

@Keep
public class Product extends Base
{
    static Product[] products;

    public byte   status;
    public byte   type;
    public String productId;
    public String sku;
    public String title;
    public String description;

    public static Product findBySku(String id)
    {
        Product[] ps;

        ps = products;
        for (int i = 0; i < ps.length; i++) {
            Product p = ps[i];
            // First match wins, so later duplicates are never returned.
            if (Util.equal(id, p.productId)) {
                return p;
            }
        }
        return null;
    }

    public static Product findByProductId(String id)
    {
        Product[] ps;

        ps = products;
        for (int i = 0; i < ps.length; i++) {
            Product p = ps[i];
            // Matches on title and returns the first hit, or null.
            if (Util.equal(id, p.title)) {
                return p;
            }
        }
        return null;
    }

    public static Product[] getProducts()
    {
        return products;
    }

    public final boolean isActive()
    {
        return type == 1;
    }

    /**
     * Type 1 is valid and active, type 0 is valid only, and any other value is neither.
     */
    public final boolean isValid()
    {
        return type == 0 || type == 1;
    }
}
