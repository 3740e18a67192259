/*
 * Keeps the int key buffers and turns one into the key string that callers such as
 * saveRegisterTime hand to MRGS.encode as bytes.
 */
package games.my.mrgs.internal;

/**
 * Key buffers for MRGS.encode/decode. They are blank placeholders (all zeros), like
 * RequestStorage.ENCRIPT_BUFFER, and are handed on through the same routine.
 */
public final class MRGSDefine {

    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] PASTEBOARD_ENCRYPT_USERS = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] ENCRIPT_BUFFER = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] SERVER_ENCRYPT = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private MRGSDefine() {
    }

    public static String show_encript_string(int[] protectedString) {
        // Returns whatever RequestStorage.encryptString builds from the buffer.
        return games.my.mrgs.internal.api.RequestStorage.encryptString(protectedString);
    }
}
