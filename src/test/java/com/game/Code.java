package com.game;

import java.io.ByteArrayOutputStream;

/**
 * Writes script bytecode as ScriptInterpreter reads it: entries (2-byte little-endian offsets,
 * each counted from the end of its own word), then the code; bytes, little-endian ints, and
 * strings as a big-endian byte length and UTF-8.
 */
final class Code {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final java.util.Vector starts = new java.util.Vector();

    /** Starts the next entry here. */
    Code entry() {
        starts.addElement(new Integer(out.size()));
        return this;
    }

    Code b(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    Code i(int... values) {
        for (int v : values) {
            b(v, v >> 8, v >> 16, v >> 24);
        }
        return this;
    }

    Code s(String text) {
        try {
            byte[] utf = text.getBytes("UTF-8");
            b(utf.length >> 8, utf.length);
            out.write(utf, 0, utf.length);
            return this;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    byte[] bytes() {
        int n = starts.size();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int k = 0; k < n; k++) {
            int offset = 2 * n + ((Integer) starts.elementAt(k)).intValue() - (2 * k + 2);
            all.write(offset);
            all.write(offset >> 8);
        }
        byte[] code = out.toByteArray();
        all.write(code, 0, code.length);
        return all.toByteArray();
    }
}
