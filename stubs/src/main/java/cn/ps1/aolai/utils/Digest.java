package cn.ps1.aolai.utils;

import java.security.SecureRandom;

/**
 * Stand-in for the aolai framework's Digest, written from this project's calls.
 */
public class Digest {

    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 8 random base-62 characters. */
    public static String uuid8() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(BASE62.charAt(RANDOM.nextInt(62)));
        }
        return sb.toString();
    }

    /** 8 base-62 characters ending in n, so that they differ for each n of one loop. */
    public static String uuid8(int n) {
        String tail = enBase62(n);
        return uuid8().substring(tail.length()) + tail;
    }

    public static String enBase62(long num) {
        StringBuilder sb = new StringBuilder();
        do {
            sb.insert(0, BASE62.charAt((int) (num % 62)));
            num /= 62;
        } while (num > 0);
        return sb.toString();
    }

}
