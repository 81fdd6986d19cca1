/*
 * Reads a raw resource through the application instance into one string, one line at a time.
 */
package com.garralix.android.util;

import androidx.annotation.RawRes;

import com.garralix.android.CraftApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    public static String readRawResource(@RawRes int res) {

        InputStream inputStream = CraftApplication.requireInstance().getResources().openRawResource(res);
        // No charset is given, so the platform default charset decodes the bytes.
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                // Every line, the last one included, ends with '\n'. As a result, CRLF endings
                // become LF and the returned text ends in a newline.
                text.append('\n');
            }
        } catch (IOException e) {
            // A read error gives null. The finally block still closes the reader, which closes the
            // stream underneath it.
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString();
    }
}
