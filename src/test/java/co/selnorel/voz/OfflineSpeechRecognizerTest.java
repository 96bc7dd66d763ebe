/*
 * Runs OfflineSpeechRecognizer against a fake microphone and records each listener callback as a
 * string in arrival order. listen installs a ShadowAudioRecord source that drains a shared sample
 * queue, initialises the recognizer, and waits for the first callback (normally "ready"). It then
 * starts listening, queues the words followed by silence, and waits for a second callback. The
 * last recorded callback is returned, and the noisy test switches on noise handling through the
 * "selnorel" preferences first.
 */
package co.selnorel.voz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Dictation as the app joins it: the model folder, the microphone and the recognizer. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSpeechRecognizerTest {
    /**
     * Callbacks in arrival order, such as "ready" then "result:avisos". Partial results are
     * ignored so they cannot shift the count that awaitHeard waits for.
     */
    private final List<String> heard = new ArrayList<>();
    private final ConcurrentLinkedQueue<Short> microphone = new ConcurrentLinkedQueue<>();

    private String listen(String words, int noise) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike Phone's source, this one does not sleep, so queued samples are consumed as fast
        // as the recognizer reads. An empty queue reads as silence (0).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int index = 0; index < size; index++) {
                    Short sample = microphone.poll();
                    buffer[offset + index] = sample == null ? 0 : sample;
                }
                return size;
            }
        });
        OfflineSpeechRecognizer recognizer = new OfflineSpeechRecognizer(app, new OfflineSpeechRecognizer.Listener() {
            @Override public void onOfflineModelReady() { heard.add("ready"); }
            @Override public void onOfflinePartial(String text) { }
            @Override public void onOfflineResult(String text) { heard.add("result:" + text); }
            @Override public void onOfflineUncertain(String text) { heard.add("uncertain:" + text); }
            @Override public void onOfflineError(String message) { heard.add("error:" + message); }
        });
        recognizer.initialize();
        // Waits for the first callback. An error during initialisation also counts as that first
        // entry.
        awaitHeard(1);
        recognizer.start();
        // One sample per character with the noise level in the high byte. For example, 'a' (97)
        // with noise 90 gives 90 << 8 | 97 = 23137.
        for (char character : words.toCharArray()) microphone.add((short) (noise << 8 | character));
        // 4000 zero samples follow the word so the recognizer sees the utterance end.
        for (int index = 0; index < 4_000; index++) microphone.add((short) 0);
        awaitHeard(2);
        recognizer.close();
        // The last entry is the second callback unless more arrived. If the waits timed out it is
        // whatever came last, and the assertion reports it.
        return heard.get(heard.size() - 1);
    }

    private void awaitHeard(int count) throws InterruptedException {
        // Polls for up to 300 rounds of 10 ms, running the main looper each round so callbacks
        // posted there are delivered. It returns silently on timeout.
        for (int round = 0; round < 300 && heard.size() < count; round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void spokenPhraseReachesTheListener() throws Exception {
        assertEquals("result:avisos", listen("avisos", 0));
    }

    @Test
    public void inNoisyModeAWordHeardThroughNoiseIsUncertain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("selnorel", 0).edit()
                .putBoolean("noisy_environment", true).commit();
        assertEquals("uncertain:posponer", listen("posponer", 90));
    }
}
