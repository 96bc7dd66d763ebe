/*
 * Stand-in for the Vosk recognizer (org.vosk.Recognizer). Instead of a speech model it reads the
 * stand-in microphone's encoding: the low byte of each 16-bit sample is one ISO-8859-1 character
 * (0 = no speech) and bits 8 to 14 are the noise heard with it. An utterance ends after 1,600 samples
 * (100 ms at 16 kHz) without speech. Results are JSON as Vosk gives them.
 */
package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vosk decodes audio with the loaded model; this stub never reads the Model, and each word's conf
 * is 1 minus its mean noise over 127, so noise 0 gives 1.0.
 */
public class Recognizer implements AutoCloseable {
    private static final int END_OF_UTTERANCE_SAMPLES = 1_600;

    private final StringBuilder heard = new StringBuilder();
    private final List<Integer> noise = new ArrayList<>();
    private int silentSamples;
    private boolean words;
    private String result = text("", new ArrayList<>());

    /**
     * Vosk uses sampleRate for decoding; here it is ignored.
     */
    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null) throw new IOException("No model");
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    /** Returns true when an utterance ended in this chunk; its text is then in getResult(). */
    public boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int index = 0; index < length; index++) {
            char character = (char) (data[index] & 0xFF);
            if (character != 0) {
                heard.append(character);
                noise.add((data[index] >> 8) & 0x7F);
                silentSamples = 0;
            } else if (heard.length() > 0 && ++silentSamples >= END_OF_UTTERANCE_SAMPLES) {
                result = finish();
                ended = true;
            }
        }
        return ended;
    }

    public String getResult() {
        String value = result;
        result = text("", new ArrayList<>());
        return value;
    }

    public String getPartialResult() {
        try {
            return new JSONObject().put("partial", heard.toString().trim()).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public String getFinalResult() {
        return heard.length() > 0 ? finish() : getResult();
    }

    @Override
    public void close() {
        heard.setLength(0);
        noise.clear();
    }

    private String finish() {
        List<double[]> spans = new ArrayList<>();
        int start = -1;
        for (int index = 0; index <= heard.length(); index++) {
            boolean space = index == heard.length() || Character.isWhitespace(heard.charAt(index));
            if (!space && start < 0) start = index;
            if (space && start >= 0) {
                spans.add(new double[]{start, index});
                start = -1;
            }
        }
        String value = text(heard.toString(), spans);
        heard.setLength(0);
        noise.clear();
        silentSamples = 0;
        return value;
    }

    private String text(String spoken, List<double[]> spans) {
        try {
            JSONObject json = new JSONObject();
            if (words && !spans.isEmpty()) {
                JSONArray result = new JSONArray();
                for (double[] span : spans) {
                    double sum = 0;
                    for (int index = (int) span[0]; index < span[1]; index++) sum += noise.get(index);
                    double mean = sum / (span[1] - span[0]);
                    // Vosk's word entries also carry start and end times in seconds; this stub
                    // gives only word and conf.
                    result.put(new JSONObject()
                            .put("word", spoken.substring((int) span[0], (int) span[1]))
                            .put("conf", 1.0 - mean / 127.0));
                }
                json.put("result", result);
            }
            return json.put("text", spoken.trim().replaceAll("\\s+", " ")).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
