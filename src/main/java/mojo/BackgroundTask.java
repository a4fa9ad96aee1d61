/*
 * Runnable that prunes old backups through CacheUtils with the stored context, swallowing any
 * exception it throws.
 */
package mojo;

import android.content.Context;

final class BackgroundTask implements Runnable {
    private Context context;

    BackgroundTask(Context ctx) {
        context = ctx;
    }

    @Override
    public final void run() {
        try {
            CacheUtils.pruneOldBackups(context);
        } catch (Exception ignored) {
        }
    }
}
