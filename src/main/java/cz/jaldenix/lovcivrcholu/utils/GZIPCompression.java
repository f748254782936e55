/*
 * Converts strings to and from gzip bytes using UTF-8. Decompress also accepts plain UTF-8 bytes,
 * because it checks for the gzip header first.
 */
package cz.jaldenix.lovcivrcholu.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPCompression {

    public static byte[] compress(String compression) throws IOException {
        // Null or empty input yields null rather than an empty gzip stream.
        if (compression == null || compression.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(compression.getBytes("UTF-8"));
        gzip.flush();
        // Closing writes the gzip trailer, so the bytes are taken from out only after close.
        gzip.close();
        return out.toByteArray();
    }

    public static String decompress(byte[] compressed) throws IOException {
        final StringBuilder outStr = new StringBuilder();
        // Null or empty input gives an empty string, not null.
        if ((compressed == null) || (compressed.length == 0)) {
            return "";
        }
        if(isCompressed(compressed)){
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

            int c;
            // The reader decodes UTF-8, and characters are appended one at a time until end of
            // stream.
            while ((c = bufferedReader.read()) != -1) {
                outStr.append((char) c);
            }
        } else {
            outStr.append(new String(compressed, "UTF-8"));
        }
        return outStr.toString();
    }

    public static boolean isCompressed(final byte[] compressed) {
        // GZIP_MAGIC is 0x8b1f, and a gzip stream starts with its low byte 0x1f followed by its
        // high byte 0x8b, so both bytes are compared in that order.
        return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }
}
