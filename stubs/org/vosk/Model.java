/*
 * Stand-in for the Vosk model (org.vosk.Model), because the real Vosk recognizer and its model
 * can't be had here. It loads nothing and does not read the path: org.vosk.Recognizer decodes the
 * tone encoding written by standin.SpokenPcm instead of real speech.
 */
package org.vosk;

import java.io.IOException;

public class Model implements AutoCloseable {
    /** Like Vosk's, it declares IOException; the stand-in only throws it for a null path. */
    public Model(String path) throws IOException {
        if (path == null) throw new IOException("No model path");
    }

    @Override
    public void close() {
    }
}
