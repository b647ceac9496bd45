package se.zalrodex.helper.crypt;

import java.util.Base64;

public class Base64Coder {

    /**
     * Decodes base64 text (standard alphabet, with padding).
     *
     * @throws IllegalArgumentException when the text is not valid base64
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
