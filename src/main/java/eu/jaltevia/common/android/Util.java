/*
 * Maps the integer purchaseState of a purchase's JSON to an enum constant by its position.
 */
package eu.jaltevia.common.android;

public class Util {
    /** A purchase's purchaseState: 0 purchased, 1 canceled, 2 refunded. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** Returns the state for a purchaseState value, or null for an unknown one. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            // Values out of range, such as -1 or 3, give null instead of throwing.
            return index >= 0 && index < values.length ? values[index] : null;
        }
    }
}
