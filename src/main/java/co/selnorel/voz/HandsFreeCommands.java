/*
 * Decides whether transcribed speech is a command the hands-free path accepts. It strips one
 * leading or trailing "por favor", keeps that as command, then strips one navigation verb and one
 * article to get target. Navigation and creation names are matched against target, while fixed
 * questions, games, service requests and free-text creation phrases are matched against command.
 * Matching is literal and whole-string, so only lower-case, unaccented text can match.
 */
package co.selnorel.voz;

final class HandsFreeCommands {
    static boolean supported(String text) {
        if (text == null) return false;
        String command = text.trim()
                .replaceFirst("^por favor ", "")
                .replaceFirst(" por favor$", "");
        // For example, "por favor abre los avisos" becomes command "abre los avisos" and target
        // "avisos", which matches.
        String target = command.replaceFirst(
                "^(?:abre|abrir|ver|mostrar|muestra|ir a|quiero ver|quiero abrir|llevame a) ", "")
                .replaceFirst("^(?:el|la|los|las) ", "");
        if (target.matches("hoy|resumen|resumen de hoy|actividades|actividades de hoy"
                + "|salud|medicamentos?|medicinas?|citas medicas?"
                + "|avisos?|mis avisos|recordatorios?|recorderis"
                + "|prestamos?|mis prestamos|fechas especiales|cumpleanos|aniversarios?"
                + "|mensajes?|mis mensajes|contactos?|mis contactos|apoyos?|mis apoyos"
                + "|comunicar|servicios?|servicios de confianza|plomeria|electricidad"
                + "|electricista|plomero|mecanico|albanil|aseo|mensajeria|recreacion"
                + "|compania|modo manos libres|lista|diligencias?")) return true;
        if (command.matches("(?:que tengo|que hay|que debo hacer|mis actividades para) hoy")) {
            return true;
        }
        if (command.matches("juegos|adivinanzas|refranes|cual falta")) return true;
        // For example, "necesito un plomero" or "llamar a electricista" match, while "necesito
        // plomero urgente" does not.
        if (command.matches("(?:necesito|busca(?:r)?|quiero|encuentra|llamar a) "
                + "(?:un |una )?(?:plomer[oa]|electricista|mecanico|albanil|mensajero|servicio de aseo|tecnico de celulares?)")) return true;
        // These are bare creation requests with no details, for example "nuevo aviso" or "abre
        // agregar contacto".
        if (target.matches("actividad|fecha especial|nuevo aviso|crear aviso|nuevo recordatorio"
                + "|crear recordatorio|nuevo recorderis|crear recorderis|nuevo medicamento"
                + "|agregar medicamento|nueva cita|nueva cita medica|agregar cita|nuevo prestamo"
                + "|registrar prestamo|enviar mensaje|mandar mensaje|agregar contacto")) {
            return true;
        }
        // Requires at least one character after the prefix and its space, so "recuerdame tomar
        // agua" matches but "recuerdame" alone does not.
        return command.matches("(?:recuerdame|acuerdame|avisame|recordar|nuevo aviso|crear aviso"
                + "|nuevo recordatorio|crear recordatorio|nuevo recorderis|crear recorderis"
                + "|nuevo medicamento|agregar medicamento|nueva cita|agregar cita|cita medica"
                + "|cita con|nuevo prestamo|registrar prestamo|yo preste|le preste|me prestaron"
                + "|me presto|enviar mensaje|mandar mensaje|agregar contacto|estoy en"
                + "|llegue al|llegue a la|lista de|diligencia de) .+");
    }
}
