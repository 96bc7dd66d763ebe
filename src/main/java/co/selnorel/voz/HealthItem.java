/*
 * Holds the mutable fields of one health_items row, with type compared against the two constants.
 */
package co.selnorel.voz;

final class HealthItem {
    static final String MEDICATION = "medication";
    static final String APPOINTMENT = "appointment";

    long id;
    String type;
    String description;
    String schedule;
    long reminderId;
    long createdAt;

    HealthItem(long id, String type, String description, String schedule,
               long reminderId, long createdAt) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.schedule = schedule;
        this.reminderId = reminderId;
        this.createdAt = createdAt;
    }

    boolean isMedication() {
        return MEDICATION.equals(type);
    }

    /**
     * Any type other than MEDICATION, including null, is labelled as a medical appointment.
     */
    String typeLabel() {
        return isMedication() ? "Medicamento" : "Cita médica";
    }
}
