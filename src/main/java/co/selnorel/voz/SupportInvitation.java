/*
 * Builds the shareable text a user sends to invite someone as a support person.
 */
package co.selnorel.voz;

final class SupportInvitation {
    static final String URL = "https://invitaciones.example/apoyo/";

    static String message(String rawName) {
        // Inner whitespace collapses to single spaces; a null or blank name throws
        // IllegalArgumentException instead of producing a message with no sender.
        String name = rawName == null ? "" : rawName.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) throw new IllegalArgumentException("Falta el nombre");
        return name + " quiere invitarte como persona de apoyo en SELNOREL. Consulta la invitación en "
                + URL + "\n"
                + "La comunicación entre aplicaciones y la vinculación de apoyos están en desarrollo. "
                + "Instalar no concede permisos ni permite recibir alertas de auxilio todavía. "
                + "Ambos deberán aceptar la vinculación cuando esté disponible.";
    }
}
