package com.garralix.android.common;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Streaming JSON reader over a response body. Wraps android.util.JsonReader and adds
 * nextNumber(), which reads a number as the same type org.json would give it.
 */
public class JsonStreamReader implements Closeable {

    private final JsonReader reader;

    public JsonStreamReader(Reader in) {
        reader = new JsonReader(in);
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public JsonToken peek() throws IOException {
        return reader.peek();
    }

    public void beginObject() throws IOException {
        reader.beginObject();
    }

    public void endObject() throws IOException {
        reader.endObject();
    }

    public void beginArray() throws IOException {
        reader.beginArray();
    }

    public void endArray() throws IOException {
        reader.endArray();
    }

    public String nextName() throws IOException {
        return reader.nextName();
    }

    public String nextString() throws IOException {
        return reader.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return reader.nextBoolean();
    }

    /**
     * An integer literal gives an Integer, or a Long when it does not fit; anything else (a
     * fraction or an exponent) gives a Double.
     */
    public Number nextNumber() throws IOException {
        String literal = reader.nextString();
        if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
            try {
                long value = Long.parseLong(literal);
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return (int) value;
                }
                return value;
            } catch (NumberFormatException ignored) {
                // too long for a long: read as a double below
            }
        }
        return Double.parseDouble(literal);
    }

    public void nextNull() throws IOException {
        reader.nextNull();
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
