/*
 * Turns a Serializable into Base64 text through Java serialization, and turns such text back into
 * an object. Both directions use the NO_WRAP flag, so text written by serialize reads back in
 * deserialize.
 */
package com.valrovo.reader.gui.logic;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serializable objects in preferences as Base64 text.
 */
public final class ObjectSerializer {

    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so everything it buffered is flushed
        // into them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An empty string gives null.
     */
    public static Object deserialize(String text) throws IOException {
        // Both null and "" return null without decoding.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // A class this app does not have is reported as an IOException, so callers catch a
            // single exception type.
            throw new IOException(e);
        }
    }
}
