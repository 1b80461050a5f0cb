/*
 * Holds shared helpers: a network timeout constant and MD5 hashing of strings, returned either as
 * lowercase hex text or as raw bytes. Both hash methods lazily create a single MessageDigest, keep
 * it in a static field and reuse it on later calls.
 */
package it.telvelix.galileicrema;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class Utils {

    public static final int JSOUP_TIMEOUT = 30*1000; //30 secondi

    static MessageDigest MD5digester = null;

    //Funzioni utili
    public static String calculateHash(String s){
        if(MD5digester==null){
            try {
                MD5digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Log.e("MD5Sum", "Algoritmo non implementato!" );
                return "";
            }
        }

        // The string's bytes come from the platform default charset. Each of the 16 digest bytes
        // is written as two hex digits, which gives a 32-character result.
        byte[] sumBytes = MD5digester.digest(s.getBytes());
        StringBuilder sn = new StringBuilder(sumBytes.length * 2);
        Formatter formatter = new Formatter(sn);

        for (byte b : sumBytes) {
            formatter.format("%02x", b);
        }

        return sn.toString();
    }

    public static byte[] calculateByteHash(String s){
        if(MD5digester==null){
            try {
                MD5digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Log.e("MD5Sum", "Algoritmo non implementato!" );
                // When the algorithm is missing, a one-byte array is returned instead of the usual
                // 16-byte digest, so callers cannot rely on the length.
                byte[] b = {0};
                return b;
            }
        }

        return MD5digester.digest(s.getBytes());
    }
}
