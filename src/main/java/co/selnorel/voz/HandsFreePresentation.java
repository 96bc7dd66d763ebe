/*
 * Builds the hands-free status, button and explanation texts. Solo-screen mode overrides the
 * enabled flag in the status and detail texts.
 */
package co.selnorel.voz;

final class HandsFreePresentation {
    static String state(boolean enabled, boolean soloMode) {
        if (soloMode) return "NO DISPONIBLE EN SOLO PANTALLA";
        return enabled ? "ACTIVADO" : "DESACTIVADO";
    }

    static String action(boolean enabled) {
        return enabled ? "Desactivar manos libres" : "Activar manos libres";
    }

    static String detail(boolean enabled, boolean soloMode) {
        if (soloMode) {
            return "Para usar manos libres, cambia primero el modo de uso a Voz y pantalla. "
                    + "En Solo pantalla no se activa el micrófono.";
        }
        // Both enabled and disabled detail texts end with the same sentence about microphone and
        // battery use.
        String text = enabled
                ? "Al salir de SELNOREL puedes decir Hola, SELNOREL. "
                + "Dentro de la aplicación, esta escucha queda en pausa para no competir con los formularios."
                : "No está escuchando Hola, SELNOREL en segundo plano. "
                + "Puedes seguir usando los botones y el micrófono de los formularios.";
        return text + " Al activarlo, usa el micrófono en segundo plano y puede consumir más batería.";
    }
}
