/*
 * Holds an immutable, validated record chosen for deletion and the warning spoken before it is
 * confirmed.
 */
package co.selnorel.voz;

final class DeletionTarget {
    final String kind;
    final long id;
    final long reminderId;
    final String title;

    /**
     * The id must be positive, reminderId non-negative, and kind one of the four names. A reminder
     * must point to itself (reminderId == id). The title is not checked and may be null.
     */
    DeletionTarget(String kind, long id, long reminderId, String title) {
        if (id <= 0 || reminderId < 0 || kind == null
                || !kind.matches("reminder|health|loan|date")
                || (kind.equals("reminder") && reminderId != id)) {
            throw new IllegalArgumentException("Invalid deletion target");
        }
        this.kind = kind;
        this.id = id;
        this.reminderId = reminderId;
        this.title = title;
    }

    String warning() {
        String warning = "Se eliminará este registro y se cancelarán sus alertas y repeticiones. "
                + "No se puede deshacer.";
        if (kind.equals("health")) {
            warning += " Eliminar un recordatorio de Salud no significa suspender tu tratamiento.";
        }
        // Non-reminder records with a positive reminderId get an extra sentence, because their
        // linked reminder is removed too.
        if (reminderId > 0 && !kind.equals("reminder")) warning += " También desaparecerá de Hoy.";
        return warning;
    }
}
