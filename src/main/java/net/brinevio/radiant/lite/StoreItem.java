/*
 * Purchasable entries in a static items table that must be set before any lookup. State 1 makes
 * initAtlases true; state 0 or 1 makes initBase64Tables true. Both lookups return the first item
 * whose productId or code equals the string under null-safe equality, or null.
 */
package net.brinevio.radiant.lite;

import mojo.Platform;

public final class StoreItem extends mojo.Task {

	static StoreItem[] items;
	public byte state;
	public String productId;
	public String description;
	public String code;

	public final boolean initAtlases() {
		return state == 1;
	}

	public final boolean initBase64Tables() {
		return state == 0 || state == 1;
	}

	public static StoreItem[] getItems() {
		return items;
	}

	public static StoreItem isBackupFile(String s) {
		for (int i = 0; i < items.length; ++i) {
			StoreItem item = items[i];
			if (Platform.equalsNullSafe(s, item.productId))
				return item;
		}
		return null;
	}

	public static StoreItem parseTimestamp(String s) {
		for (int i = 0; i < items.length; ++i) {
			StoreItem item = items[i];
			if (Platform.equalsNullSafe(s, item.code))
				return item;
		}
		return null;
	}

}
