/*
 * Built from a visit record ID, but it stores nothing and offers no operations.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

/**
 * The state manager of the fee step of a visit: the step keeps no data of its own, its agreements
 * are in the database.
 */
public class FeeWorkManager {
    public FeeWorkManager(String visitRecordId) {
    }
}
