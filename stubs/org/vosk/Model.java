/*
 * Stand-in for the Vosk model (org.vosk.Model). The real class loads a speech model through a native
 * library that is not served for every machine here; this one only checks that the model folder exists.
 * The "model" it stands for is the encoding that Recognizer reads.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    final String path;

    public Model(String path) throws IOException {
        if (path == null || !new File(path).isDirectory()) {
            throw new IOException("Failed to create a model from " + path);
        }
        this.path = path;
    }

    @Override
    public void close() {
    }
}
