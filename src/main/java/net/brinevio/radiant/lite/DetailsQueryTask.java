package net.brinevio.radiant.lite;

/**
 * Runnable to query details for all the possible in-app purchases.
 */
final class DetailsQueryTask implements Runnable {
    private BillingService service;

    DetailsQueryTask(final BillingService service2) {
        service = service2;
    }

    public final void run() {
        try {
            // Errors are ignored. A failed details query does not change ready.
            service.queryDetails();
        } catch (Exception ex) {
        }
    }
}
