/*
 * Recognizes a spoken request to hear the menu options.
 */
package co.selnorel.voz;

final class MainMenuCommands {
    static boolean requestsOptions(String transcript) {
        if (transcript == null) return false;
        String speech = transcript.trim();
        // Only exact phrases after trimming count. Capital letters, accents such as "cuáles", or
        // extra words make it return false.
        return speech.equals("opciones")
                || speech.equals("las opciones")
                || speech.equals("ver opciones")
                || speech.equals("mostrar opciones")
                || speech.equals("dime las opciones")
                || speech.equals("cuales son las opciones")
                || speech.equals("que opciones tengo");
    }

    private MainMenuCommands() {
    }
}
