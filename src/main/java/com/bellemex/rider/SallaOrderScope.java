/*
 * Holds pure gates for delivery records from one external marketplace. A generation counter tags
 * the currently selected order and session, so async callbacks can check they still belong to the
 * current selection. Static predicates decide read-only status, whether an order is active, cancel
 * permission, coordinate validity and phone dial strings.
 */
package com.bellemex.rider;

/**
 * Pure scope/state gates for external Salla delivery records.
 */
final class SallaOrderScope {
    private long generation = 0;
    private String orderId = "";
    private String session = "";

    /**
     * Every select, including clear, increments generation, so any generation captured earlier
     * stops matching. Null arguments are stored as empty strings.
     */
    long select(String orderId, String session) {
        this.generation++;
        this.orderId = orderId == null ? "" : orderId;
        this.session = session == null ? "" : session;
        return generation;
    }

    void clear() { select("", ""); }

    /** @param actionGeneration generation captured before a background/UI callback started. */
    boolean matches(long actionGeneration, String orderId, String session) {
        // Empty stored IDs never match, so after clear() no callback passes even when it passes
        // empty strings.
        return actionGeneration == generation && !this.orderId.isEmpty() && !this.session.isEmpty() &&
                this.orderId.equals(orderId) && this.session.equals(session);
    }

    static boolean readOnly(String source, String marketplace, boolean externalCancelled) {
        // && binds tighter than ||: the record is read-only when it was cancelled externally, when
        // source names the marketplace, or when source is missing and the marketplace field names
        // it.
        return externalCancelled || "SALLA".equalsIgnoreCase(source) ||
                (source == null || source.isEmpty()) && "Salla".equalsIgnoreCase(marketplace);
    }

    static boolean active(String status) {
        return "NEW".equals(status) || "ACCEPTED".equals(status) || "PICKED_UP".equals(status);
    }

    static boolean canCancel(boolean sallaReadOnly, String status) {
        // NEW and ACCEPTED can always be cancelled; PICKED_UP can be cancelled only when the
        // record is not read-only.
        return "NEW".equals(status) || "ACCEPTED".equals(status) ||
                !sallaReadOnly && "PICKED_UP".equals(status);
    }

    static boolean validCoordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) &&
                Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /** Returns only an E.164-like dial number; empty means don't open a dialer. */
    static String dialNumber(String phone) {
        // Spaces, parentheses and hyphens are stripped before validation. For example, "+12 (345)
        // 678-90" becomes "+1234567890": an optional plus and 10 digits, within the accepted 7–20,
        // so it is returned.
        String normalized = phone == null ? "" : phone.replaceAll("[\\s()\\-]", "");
        return normalized.matches("\\+?[0-9]{7,20}") ? normalized : "";
    }
}
