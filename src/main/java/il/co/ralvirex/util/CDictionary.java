/*
 * Makes every JSON object reached through a CDictionary a CDictionary too, including objects
 * inside arrays at any depth. Both non-empty constructors call nestAsDictionaries, which rewrites
 * each value through asDictionary. The static factories build one from a URL query, an asset, or a
 * file in the files directory, and saveToFile writes the compact JSON text back there.
 */
package il.co.ralvirex.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSONObject whose nested objects, once parsed or copied, are CDictionary too. Files are kept in
 * the app's files directory.
 */
public class CDictionary extends JSONObject {

    public CDictionary() { super(); }

    public CDictionary(String json) throws JSONException {
        super(json);
        nestAsDictionaries();
    }

    public CDictionary(JSONObject src) throws JSONException {
        // Copies src's mappings under the names listed by namesOf, then converts any nested
        // objects.
        super(src, namesOf(src));
        nestAsDictionaries();
    }

    /** The query of url ("?a=1&b=x%20y") as string values; an empty dictionary when there is none. */
    public static CDictionary dictionaryWithURL(String url) {
        CDictionary d = new CDictionary();
        int q = url.indexOf('?');
        if (q < 0)
            return d;
        int end = url.indexOf('#', q);
        // Only the text between '?' and an optional '#' is split; e.g. "p?a=1&b=x%20y&c#top" gives
        // a="1", b="x y", c="". A repeated key keeps its last value because put overwrites it.
        for (String pair : url.substring(q + 1, end < 0 ? url.length() : end).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            try {
                // A pair without '=' maps its whole text, decoded, to an empty string; a pair
                // whose put fails is skipped.
                d.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            catch (JSONException ignored) {
            }
        }
        return d;
    }

    /** null when the asset is missing or not a JSON object. */
    public static CDictionary dictionaryWithAssetFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return new CDictionary(readAll(in));
        }
        catch (IOException | JSONException ex) {
            return null;
        }
    }

    /** An empty dictionary when the file is missing or not a JSON object. */
    public static CDictionary dictionaryWithContentOfFile(Context context, String fileName) {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
            // A top-level JSON array or malformed text ends in JSONException, so the caller gets
            // an empty dictionary, never null.
            return new CDictionary(readAll(in));
        }
        catch (IOException | JSONException ex) {
            return new CDictionary();
        }
    }

    public boolean saveToFile(Context context, String fileName) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            // Overwrites any earlier file of that name; the compact text can be read back by
            // dictionaryWithContentOfFile.
            out.write(toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    public String stringValue() { return toString(); }

    private void nestAsDictionaries() throws JSONException {
        // Names are snapshotted first because put runs during the walk; put only replaces values,
        // so the key set stays the same.
        for (String name : namesOf(this))
            put(name, asDictionary(opt(name)));
    }

    private static Object asDictionary(Object value) throws JSONException {
        // An existing CDictionary is already converted and is returned unchanged.
        if (value instanceof JSONObject && !(value instanceof CDictionary))
            return new CDictionary((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++)
                a.put(i, asDictionary(a.opt(i)));
        }
        return value;
    }

    private static String[] namesOf(JSONObject o) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); )
            names.add(it.next());
        return names.toArray(new String[0]);
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws, and
            // the raw text is returned.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception ex) {
            return s;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Bytes are gathered in 8192-byte chunks and decoded once at the end, so a UTF-8 character
        // split across two reads stays whole.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
