/*
 * Static helpers used across the SDK. Encoding wraps AES-GCM with a random IV in front of the
 * output. MD5 helpers produce lowercase hex. Typed values go to a SharedPreferences file named
 * MRGSUserDefaults. Nested maps and lists are flattened to sorted, URL-encoded query strings, and
 * query and fragment parameters are parsed back into a map. Failures are logged and returned as
 * null, or as the raw input for URL coding, rather than thrown.
 */
package games.my.mrgs;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * Static helpers: encoding with a key, hashes, time, ids, user defaults and HTTP query strings.
 */
public final class MRGS {

    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final int IV_SIZE = 12;
    /**
     * One SecureRandom is shared for IVs and random numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private MRGS() {
    }

    /**
     * Encrypts data with a key derived from the given key bytes; the random IV leads the result.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            // A fresh IV per call means the same data and key give different output each time.
            byte[] iv = new byte[IV_SIZE];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag means doFinal appends 16 bytes. Five bytes of data therefore become 12
            // + 5 + 16 = 33 bytes in the result.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
            return result;
        } catch (Exception e) {
            MRGSLog.error("MRGS encode failed", e);
            return null;
        }
    }

    /**
     * Returns null when the data was not encoded with this key or is damaged.
     */
    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, false);
    }

    /**
     * With base64 set, data is the Base64 text of the encoded bytes.
     */
    public static byte[] decode(byte[] data, byte[] key, boolean base64) {
        if (data == null || key == null) {
            return null;
        }
        try {
            if (base64) {
                data = Base64.decode(data, Base64.NO_WRAP);
            }
            // With no bytes after the IV there is nothing to decrypt. A body shorter than the
            // 16-byte tag makes doFinal throw, which also ends as null.
            if (data.length <= IV_SIZE) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes of the input, as encode placed it.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, IV_SIZE));
            // doFinal checks the tag and throws on a wrong key or altered bytes. The catch turns
            // that into null.
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (Exception e) {
            MRGSLog.error("MRGS decode failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(byte[] key) throws Exception {
        // MD5 turns a key of any length into 16 bytes, so the cipher always runs as AES-128.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES");
    }

    /**
     * The value is turned into UTF-8 bytes, then encoded, then sent as Base64 without line breaks.
     * decryptFromMRGS reverses each step.
     */
    public static String encryptForMRGS(String value) {
        byte[] encoded = encode(value.getBytes(Charset.forName("utf-8")), serverKey());
        return encoded == null ? null : Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    public static String decryptFromMRGS(String value) {
        if (value == null) {
            return null;
        }
        byte[] decoded = decode(value.getBytes(Charset.forName("utf-8")), serverKey(), true);
        return decoded == null ? null : new String(decoded, Charset.forName("utf-8"));
    }

    private static byte[] serverKey() {
        return MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes();
    }

    public static String md5(String value) {
        if (value == null) {
            return null;
        }
        try {
            // 16 digest bytes become 32 lowercase hex characters.
            return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("utf-8"))));
        } catch (Exception e) {
            MRGSLog.error(e);
            return null;
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String md5File(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so large files are never held in memory at once.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            MRGSLog.error("MRGS md5File failed for " + path, e);
            return null;
        }
    }

    public static boolean isMd5Hash(String value) {
        // Accepts either letter case, so upper-case digests from elsewhere also pass.
        return value != null && value.matches("[a-fA-F0-9]{32}");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives 0–255, so a byte of -1 prints as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static int timeUnix() {
        // Whole seconds since the epoch. The milliseconds are dropped, not rounded.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random number from {@code from} (inclusive) to {@code to} (exclusive).
     */
    public static int random(int from, int to) {
        // An empty or reversed range gives from, for example random(5, 5) = 5. random(0, 3)
        // returns 0, 1 or 2.
        if (to <= from) {
            return from;
        }
        return from + RANDOM.nextInt(to - from);
    }

    /**
     * Returns def when the key is absent; stored numbers are converted to the default's type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getUserDefaults(String key, T def) {
        Object value = userDefaults().getAll().get(key);
        if (value == null) {
            return def;
        }
        // Numbers are converted only when the default is a number too. For example, 0.1 saved as a
        // double is stored as a float and read back with a Double default as 0.10000000149011612.
        // Other values come back as stored, so the caller's type must match.
        if (value instanceof Number && def instanceof Number) {
            Number n = (Number) value;
            if (def instanceof Integer) return (T) Integer.valueOf(n.intValue());
            if (def instanceof Long) return (T) Long.valueOf(n.longValue());
            if (def instanceof Float) return (T) Float.valueOf(n.floatValue());
            if (def instanceof Double) return (T) Double.valueOf(n.doubleValue());
        }
        return (T) value;
    }

    public static void setUserDefaults(String key, Object value) {
        SharedPreferences.Editor editor = userDefaults().edit();
        // Passing null deletes the key, so a later read returns the default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            // Doubles are narrowed to float, because SharedPreferences has no double type.
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            // Any other type is stored as its toString text and read back as a String.
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS);
    }

    /**
     * Builds a URL-encoded query from the map, keys sorted. Nested maps and lists become
     * {@code prefix[key]=value}; prefix is null at the top level.
     */
    public static String formatForHTTP(MRGSMap params, String prefix) {
        if (params == null) {
            return "";
        }
        List<String> keys = new ArrayList<>();
        for (Object key : params.keySet()) {
            keys.add(String.valueOf(key));
        }
        // Keys are sorted as strings, so the output does not depend on map order. "10" sorts
        // before "2".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            String name = prefix == null ? key : prefix + "[" + key + "]";
            String part;
            if (value instanceof MRGSMap) {
                part = formatForHTTP((MRGSMap) value, name);
            } else if (value instanceof List) {
                // A list becomes a map keyed by index. {items: [a, b]} gives
                // items%5B0%5D=a&items%5B1%5D=b. From 11 items on, the indices sort as 0, 1, 10,
                // 2…
                MRGSMap indexed = new MRGSMap();
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    indexed.put(String.valueOf(i), list.get(i));
                }
                part = formatForHTTP(indexed, name);
            } else {
                // A null value is still sent, as name=.
                part = urlEncode(name) + "=" + urlEncode(value == null ? "" : value.toString());
            }
            // An empty nested map or list yields nothing and is skipped, so no stray & appears.
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Reads the query and fragment parameters of a URL (or a bare query) into a map.
     */
    public static MRGSMap fromHTTP(String url) {
        MRGSMap result = new MRGSMap();
        if (url == null) {
            return result;
        }
        String query = url;
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0 || h >= 0) {
            query = url.substring(q >= 0 ? q + 1 : h + 1).replace('#', '&');
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = urlDecode(eq >= 0 ? part.substring(0, eq) : part);
            // A part without '=' is kept with an empty value, so "a=1&b" gives {a: "1", b: ""}.
            String value = eq >= 0 ? urlDecode(part.substring(eq + 1)) : "";
            result.put(key, value);
        }
        return result;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
