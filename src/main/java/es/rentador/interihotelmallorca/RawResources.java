/*
 * Reads a whole raw resource into memory in 4 KB chunks and decodes the bytes as UTF-8. An
 * IOException from opening or reading passes to the caller.
 */
package es.rentador.interihotelmallorca;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads raw resources as UTF-8 text. */
public class RawResources {

    public static String read(Context context, int id) throws IOException {
        InputStream in = context.getResources().openRawResource(id);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
