/*
 * Holds one loan row and maps its direction to the status words for pending and completed loans.
 * LoanDatabase repeats the pending literals in its SQL, so a rename must change both places.
 */
package co.selnorel.voz;

final class Loan {
    static final String LENT = "lent";
    static final String BORROWED = "borrowed";
    static final String RECLAIM = "RECLAMAR";
    static final String RECLAIMED = "RECLAMADO";
    static final String RETURN = "ENTREGAR";
    static final String RECOVERED = "RECUPERADO";
    static final String RETURNED = "DEVUELTO";

    long id;
    String direction;
    String description;
    String status;
    long reminderId;
    long createdAt;

    Loan(long id, String direction, String description, String status, long reminderId, long createdAt) {
        this.id = id;
        this.direction = direction;
        this.description = description;
        this.status = status;
        this.reminderId = reminderId;
        this.createdAt = createdAt;
    }

    boolean isLent() {
        return LENT.equals(direction);
    }

    /**
     * RECLAIMED also counts as pending, although pendingStatus never returns it.
     */
    boolean isPending() {
        return RECLAIM.equals(status)
                || RECLAIMED.equals(status)
                || RETURN.equals(status);
    }

    String pendingStatus() {
        return isLent() ? RECLAIM : RETURN;
    }

    String completedStatus() {
        return isLent() ? RECOVERED : RETURNED;
    }

    /**
     * Any direction other than LENT, null included, gets the borrowed label.
     */
    String groupLabel() {
        return isLent() ? "Lo que presté" : "Lo que me prestaron";
    }
}
