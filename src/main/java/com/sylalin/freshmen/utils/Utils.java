/*
 * Holds helpers. convertStreamToString copies a stream into memory 4 KB at a time and decodes the
 * whole byte array once at the end with the given charset.
 */
package com.sylalin.freshmen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils
{
    /**
     * Reads the stream to its end and closes it. A null stream, as a failed request leaves,
     * gives null.
     */
    public static String convertStreamToString(InputStream is, String charsetName) throws IOException
    {
        if (is == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Decoding only at the end keeps a multibyte character intact when two reads split it.
            // An unknown charsetName throws UnsupportedEncodingException here, and the finally
            // still closes the stream.
            return out.toString(charsetName);
        }
        finally
        {
            is.close();
        }
    }
}
