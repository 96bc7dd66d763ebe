/*
 * Holds the state of three short quiz games (riddles, proverb completion and a "which one is
 * missing" memory game) as a small phase machine. start() picks a game; the memory game then goes
 * through STUDY, the others go straight to QUESTION, and a correct answer or reveal() moves to
 * FEEDBACK. The screen reads title(), content(), choices() and hintText(), which all derive from
 * game, phase, round and memorySize. The action methods change those same package-visible fields.
 * choice() maps spoken or typed input to a choice index that answer(int) can take.
 */
package co.selnorel.voz;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

final class RecreationSession {
    /**
     * Only MISSING uses the STUDY phase and the LISTS table.
     */
    enum Game { RIDDLES, PROVERBS, MISSING }
    enum Phase { MENU, STUDY, QUESTION, FEEDBACK }

    Game game = Game.RIDDLES;
    Phase phase = Phase.MENU;
    /**
     * Ranges over 0 to 4, one value for each row of the five-row tables. next() wraps it back to 0
     * after 4.
     */
    int round;
    /**
     * Only 3 or 4; setMemorySize maps any other value to 3. It is the number of list items shown
     * to study.
     */
    int memorySize = 3;
    boolean hintVisible;
    String feedback = "";

    /**
     * Each row holds the question, the hint, three options and the index of the correct option as
     * a string, which is parsed by correctIndex().
     */
    private static final String[][] RIDDLES = {
        {"Tengo agujas, pero no sé coser. Marco las horas. ¿Qué soy?", "Me consultas para saber qué hora es.", "Reloj", "Brújula", "Tijeras", "0"},
        {"Tengo dientes, pero no como. Ayudo a ordenar el cabello. ¿Qué soy?", "Puedes usarme después de bañarte.", "Llave", "Peine", "Tenedor", "1"},
        {"Tengo hojas, pero no soy un árbol. Puedes leerme. ¿Qué soy?", "En mis páginas hay palabras.", "Ventana", "Cojín", "Libro", "2"},
        {"Me abres cuando llueve para no mojarte. ¿Qué soy?", "Me sostienes sobre tu cabeza.", "Paraguas", "Zapato", "Vaso", "0"},
        {"Doy luz y calor durante el día. ¿Qué soy?", "Me encuentras en el cielo.", "Luna", "Sol", "Linterna", "1"}
    };

    private static final String[][] PROVERBS = {
        {"Completa: Más vale tarde…", "Habla de hacer algo aunque tome más tiempo.", "que temprano", "que nunca", "que mañana", "1"},
        {"Completa: A mal tiempo…", "Invita a mantener el ánimo ante las dificultades.", "buena cara", "mucho sueño", "poca agua", "0"},
        {"Completa: Poco a poco…", "Recuerda que los pequeños avances ayudan.", "se llega lejos", "se pierde todo", "se acaba el día", "0"},
        {"Completa: No hay mal…", "Expresa esperanza cuando algo sale mal.", "que dure un día", "sin una nube", "que por bien no venga", "2"},
        {"Completa: En casa de herrero…", "El refrán menciona una herramienta hecha de otro material.", "mesa de piedra", "cuchillo de palo", "zapato de oro", "1"}
    };

    /**
     * The first memorySize items of a row are studied. Items 4 and 5 are never studied and fill
     * the wrong answers in choices().
     */
    private static final String[][] LISTS = {
        {"Manzana", "Pan", "Leche", "Arroz", "Queso", "Pera"},
        {"Llave", "Libro", "Vaso", "Silla", "Sombrero", "Reloj"},
        {"Rojo", "Azul", "Verde", "Amarillo", "Morado", "Blanco"},
        {"Tren", "Avión", "Barco", "Bicicleta", "Moto", "Bus"},
        {"Camisa", "Zapato", "Bufanda", "Pantalón", "Guante", "Corbata"}
    };

    void menu() {
        phase = Phase.MENU;
        hintVisible = false;
        feedback = "";
    }

    void start(Game selected) {
        game = selected;
        round = 0;
        resetRound();
    }

    void next() {
        round = (round + 1) % 5;
        resetRound();
    }

    private void resetRound() {
        phase = game == Game.MISSING ? Phase.STUDY : Phase.QUESTION;
        hintVisible = false;
        feedback = "";
    }

    void setMemorySize(int size) {
        // Changing the size while the memory game is active restarts the round at STUDY, because
        // the shown list and the missing item both depend on it.
        memorySize = size == 4 ? 4 : 3;
        if (game == Game.MISSING) resetRound();
    }

    void ready() {
        // Does nothing outside STUDY, so repeated taps cannot skip a question.
        if (phase == Phase.STUDY) {
            phase = Phase.QUESTION;
            feedback = "";
            hintVisible = false;
        }
    }

    void lookAgain() {
        if (game == Game.MISSING) {
            phase = Phase.STUDY;
            hintVisible = false;
            feedback = "";
        }
    }

    void hint() {
        if (phase == Phase.QUESTION) hintVisible = true;
    }

    String title() {
        if (phase == Phase.MENU) return "Recreación";
        return game == Game.RIDDLES ? "Adivina con pistas"
            : game == Game.PROVERBS ? "Completa el refrán" : "¿Cuál falta?";
    }

    private String[] entry() {
        // Only the riddle and proverb games reach this; the memory-game paths of every caller
        // return earlier.
        return (game == Game.RIDDLES ? RIDDLES : PROVERBS)[round];
    }

    private int missingIndex() {
        // For example, round 3 with size 3 hides item 0, and with size 4 it hides item 3.
        return round % memorySize;
    }

    String[] study() {
        return Arrays.copyOf(LISTS[round], memorySize);
    }

    /**
     * Returns the studied items without the hidden one. For example, round 1 with size 3 studies
     * Llave, Libro, Vaso, hides index 1 and returns Llave, Vaso.
     */
    String[] remaining() {
        String[] all = study();
        String[] rest = new String[memorySize - 1];
        int next = 0;
        for (int index = 0; index < all.length; index++) {
            if (index != missingIndex()) rest[next++] = all[index];
        }
        return rest;
    }

    String content() {
        if (phase == Phase.MENU) return "Elige: Adivina con pistas, Completa el refrán o ¿Cuál falta?";
        if (phase == Phase.FEEDBACK) return feedback;
        if (game != Game.MISSING) return entry()[0];
        if (phase == Phase.STUDY) {
            return "Mira o escucha estos elementos, sin prisa: " + String.join(", ", study()) + ".";
        }
        return "Ahora quedan: " + String.join(", ", remaining()) + ". ¿Cuál falta?";
    }

    int correctIndex() {
        // Where the right answer sits among the three choices, which is not its place in the
        // studied list.
        if (game == Game.MISSING) return round % 3;
        return Integer.parseInt(entry()[5]);
    }

    String answer() {
        if (game == Game.MISSING) return LISTS[round][missingIndex()];
        return entry()[2 + correctIndex()];
    }

    String[] choices() {
        if (game != Game.MISSING) {
            return new String[] {entry()[2], entry()[3], entry()[4]};
        }
        // Puts the answer at correctIndex and fills the empty slots in order with items 4 and 5.
        // For round 1 this gives Sombrero, Libro, Reloj.
        String[] result = new String[3];
        result[correctIndex()] = answer();
        for (int index = 0, extra = 4; index < 3; index++) {
            if (result[index] == null) result[index] = LISTS[round][extra++];
        }
        return result;
    }

    String hintText() {
        if (game == Game.MISSING) {
            // Shows the first letter of the missing word.
            return "La palabra empieza por " + answer().substring(0, 1)
                + ". También puedes volver a mirar la lista.";
        }
        return entry()[1];
    }

    void answer(int index) {
        // Input is ignored outside QUESTION or outside 0 to 2.
        if (phase != Phase.QUESTION || index < 0 || index > 2) return;
        if (index == correctIndex()) {
            phase = Phase.FEEDBACK;
            feedback = "¡Bien! La respuesta es: " + answer() + ".";
        } else {
            // A wrong choice keeps the phase at QUESTION so another option can be tried. The
            // message stays in feedback, which content() shows only in FEEDBACK.
            hintVisible = true;
            feedback = "Probemos con una pista. Puedes intentar otra opción o ver la respuesta.";
        }
    }

    void reveal() {
        if (phase == Phase.QUESTION) {
            phase = Phase.FEEDBACK;
            feedback = "La respuesta es: " + answer() + ".";
        }
    }

    int choice(String input) {
        // Removes a leading "la/el opcion" or "numero", then a leading article. For example, "La
        // opción dos" becomes "dos", which gives index 1.
        String text = normalize(input)
            .replaceFirst("^(?:(?:la|el) )?(?:opcion|numero) ", "")
            .replaceFirst("^(?:la|el) ", "");
        if (text.equals("una")) return 0;
        String[] ordinals = {"uno", "dos", "tres"};
        for (int index = 0; index < ordinals.length; index++) {
            if (text.equals(ordinals[index]) || text.equals(String.valueOf(index + 1))) return index;
        }
        // Filler such as "creo que es" and an article are removed before comparing with the
        // normalized choices. For example, "Creo que es el reloj" becomes "reloj" and matches
        // "Reloj". Returns -1 when nothing matches.
        text = text.replaceFirst("^(?:es|creo que es) ", "").replaceFirst("^(?:el|la|un|una) ", "");
        String[] options = choices();
        for (int index = 0; index < options.length; index++) {
            if (text.equals(normalize(options[index]))) return index;
        }
        return -1;
    }

    /**
     * Lowercases, splits accented letters with NFD and removes the marks, turns every other
     * non-alphanumeric character into a space and collapses the spaces. For example, "¿Avión?"
     * becomes "avion".
     */
    static String normalize(String input) {
        input = Normalizer.normalize(input == null ? "" : input.toLowerCase(Locale.ROOT),
            Normalizer.Form.NFD);
        return input.replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ").trim();
    }
}
