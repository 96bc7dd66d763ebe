/*
 * Supplies menu text: a title for each numbered panel, selection markers on options, detection of
 * active labels, and a one-line detail for each option. selection and active work as a pair: a
 * label built with selected true is reported active, and one built with false is not.
 */
package co.selnorel.voz;

import java.util.regex.Pattern;

final class MenuPresentation {
    static String title(int panel) {
        // Panels 1 to 10 have their own titles. Any other number, including 0 or a negative, gets
        // the general title.
        switch (panel) {
            case 1:
                return "Mi perfil";
            case 2:
                return "Voz y volumen";
            case 3:
                return "Manos libres";
            case 4:
                return "Ayuda para usar SELNOREL";
            case 5:
                return "Privacidad";
            case 6:
                return "Acerca de SELNOREL";
            case 7:
                return "Cómo usar SELNOREL";
            case 8:
                return "Luces y alertas";
            case 9:
                return "Ambiente ruidoso";
            case 10:
                return "Datos y respaldo";
            default:
                return "Tu SELNOREL";
        }
    }

    static String selection(String option, boolean selected) {
        // For example, selection("Voz lenta", true) gives "Voz lenta · ACTIVO". With false, the
        // result ends in "· Elegir", which active() does not match.
        return option + (selected ? " · ACTIVO" : " · Elegir");
    }

    static boolean active(String label) {
        // Word boundaries block matches inside longer words, so "INACTIVO" is not active. Matching
        // is case-sensitive, so lowercase "activo" is not active either. A null label throws.
        return Pattern.compile("\\b(ACTIVO|ACTIVADO|ACTIVADA)\\b")
                .matcher(label)
                .find();
    }

    static String detail(String option) {
        // Checks run top to bottom and return at the first hit. Prefix checks therefore also
        // accept labels with suffixes, so "Voz lenta · ACTIVO" still gets its detail. A null
        // option throws here.
        if (option.startsWith("Ambiente ruidoso")) return "Escucha al tocar Hablar y revisión del texto";
        if (option.equals("Auxilio")) return "Tu contacto y la forma de pedir ayuda";
        if (option.equals("Mi nombre")) return "Nombre o apodo y permiso para decirlo en voz alta";
        if (option.equals("Modo de uso")) return "Elige pantalla sola o voz y pantalla";
        if (option.equals("Voz y volumen")) return "Ajusta el sonido y la velocidad de lectura";
        if (option.equals("Modo manos libres")) return "Consulta si está activo y cambia su estado";
        if (option.equals("Ayuda")) return "Cómo hablar, tocar y responder los avisos";
        if (option.equals("Privacidad")) return "Decide cuándo se lee tu información de salud";
        if (option.equals("Datos y respaldo")) return "Exporta, restaura o borra tus datos locales";
        if (option.equals("Crear respaldo cifrado")) return "Guarda una copia protegida con tu contraseña";
        if (option.equals("Restaurar respaldo")) return "Reemplaza los datos actuales por una copia elegida";
        if (option.equals("Borrar todos mis datos")) return "Elimina registros, contactos y preferencias de este celular";
        if (option.equals("Acerca de SELNOREL")) return "Información de la aplicación y versión";
        if (option.equals("Luces y repeticiones de alertas")) return "Pantalla iluminada, destellos y notificaciones";
        if (option.startsWith("Solo pantalla")) return "Sin micrófono ni instrucciones habladas";
        if (option.startsWith("Voz y pantalla")) return "Habla o toca los botones; tú eliges";
        if (option.startsWith("Pantalla iluminada")) return "Encender la pantalla al recibir un aviso";
        if (option.startsWith("Voz lenta")) return "Lectura más pausada";
        if (option.startsWith("Voz normal")) return "Lectura a velocidad habitual";
        if (option.startsWith("Subir volumen")) return "Aumentar el volumen de lectura";
        if (option.startsWith("Bajar volumen")) return "Reducir el volumen de lectura";
        if (option.startsWith("Probar lectura")) return "Escuchar un ejemplo sin cambiar tus avisos";
        if (option.equals("Pedir ayuda")) return "Revisar la solicitud antes de continuar";
        if (option.equals("Elegir contacto de auxilio")) return "Seleccionar entre tus contactos de SELNOREL";
        if (option.startsWith("Usar SMS")) return "Requiere servicio de SMS; puede tener costo";
        if (option.startsWith("Preparar llamada")) return "Abre el marcador; tú confirmas la llamada";
        if (option.equals("Cambiar horario")) return "Elegir otra fecha u hora";
        if (option.equals("Posponer 10 minutos")) return "Volver a recibir este aviso dentro de diez minutos";
        // Any label that begins with "Eliminar" or "Guardar" gets these generic details, not just
        // one specific option.
        if (option.startsWith("Eliminar")) return "Se pedirá confirmación antes de eliminar";
        if (option.startsWith("Guardar")) return "Conservar los cambios del perfil";
        // An option with no entry gets an empty detail.
        return "";
    }
}
