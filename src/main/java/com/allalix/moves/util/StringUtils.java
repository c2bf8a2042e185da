package com.allalix.moves.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class StringUtils {
  
  /**
   * Appends the {@code suffix} parameter to {@code value} if it doesn't already end with {@code suffix}.
   * @param value the string
   * @param suffix the suffix
   * @return the string, or {@code suffix} if {@code value} is {@code null}
   */
  public static String appendIfMissing(String value, String suffix) {
    // For example ("a/", "/") returns "a/", ("a", "/") returns "a/", and (null, "/") returns "/".
    return value != null ? (value.endsWith(suffix) ? value : value+suffix) : suffix;
  }
  
  public static String nullIfEmpty(String str) {
    return TextUtils.isEmpty(str) ? null : str;
  }
  
  public static String sha1Hex(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    // ISO-8859-1 bytes, one byte per char
    md.update(str.getBytes("iso-8859-1"), 0, str.length());
    return toHex(md.digest());
  }

  public static boolean isValidEmail(CharSequence target) {
    return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }
  
  /**
   * Returns true if the bytes encode a valid UTF-8 string, false otherwise.
   * @param bytes the string bytes
   * @return true if valid utf-8
   */
  public static boolean isValidUtf8(byte[] bytes) {
    // A fresh decoder reports malformed input instead of replacing it, so decode throws on invalid
    // bytes. An empty array counts as valid.
    final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    boolean valid = false;
    try {
      decoder.decode(ByteBuffer.wrap(bytes));
      valid = true;
    } catch (CharacterCodingException ex) {
    }
    return valid;
  }
  
  /**
   * Returns true if the bytes of the string in the platform default charset are valid UTF-8, false otherwise.
   * @param str the string
   * @return true if encoding is valid utf-8
   */
  public static boolean isValidUtf8(String str) {
    return isValidUtf8(str.getBytes());
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte data : bytes) {
      // The high nibble is written first and the loop runs exactly twice per byte, e.g. 0x3F gives
      // "3f".
      int halfbyte = (data >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        if ( (0 <= halfbyte) && (halfbyte <= 9) )
          sb.append((char) ('0' + halfbyte));
        else
          sb.append((char) ('a' + (halfbyte - 10)));
        halfbyte = data & 0x0F;
      } while(two_halfs++ < 1);
    }
    return sb.toString();
  }
  
  /**
   * Escapes quotes and backslashes for use in a JSON string; control characters
   * are written as four-digit unicode escapes.
   * 
   * @param str the raw string
   * @return the escaped string
   */
  public static String escapeJson(String str) {
    StringBuilder sb = new StringBuilder();
    final int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c < 32 || c == 127) { // control char
        sb.append(String.format("\\u%04X", (int)c));
      } else if (c == '\"') {
        sb.append("\\\"");
      } else if (c == '\\') {
        sb.append("\\\\");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Compares two dot-separated version strings numerically, token by token.
   * Missing or non-numeric tokens count as 0.
   *
   * @param a one version string
   * @param b the other version string
   * @return {@code 1} if a < b, {@code -1} if a > b, {@code 0} if a == b
   * @throws IllegalArgumentException if any of the parameters is empty
   */
  public static int compareVersions(String a, String b) {
    if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
      throw new IllegalArgumentException("cannot compare empty versions: " + a + " <> " + b);
    }
    // split drops trailing empty tokens, so "1.2." has the same tokens as "1.2".
    String[] as = a.trim().split("\\.");
    String[] bs = b.trim().split("\\.");
    final int alen = as.length;
    final int blen = bs.length;
    final int len = Math.max(alen, blen);
    System.out.println("A: " + a + ", B: " + b);
    System.out.println("tokensA: " + Arrays.toString(as));
    System.out.println("tokensB: " + Arrays.toString(bs));
    System.out.println("tokensALen: " + alen);
    System.out.println("tokensBLen: " + blen);
    int va, vb;
    for (int i = 0; i < len; i++) {
      va = vb = 0;
      try {
        // Non-numeric tokens count as 0, so "1.a" equals "1.0" and "2-beta" is read as 0.
        va = i < alen? Integer.parseInt(as[i].trim()): 0;
      } catch (NumberFormatException ex) {
        // silent
      }
      try {
        vb = i < blen? Integer.parseInt(bs[i].trim()): 0;
      } catch (NumberFormatException ex) {
        // silent
      }
      // For example "1.2" against "1.10" compares 2 with 10 and returns 1, while "1.0" against "1"
      // returns 0.
      if (va != vb) {
        return va > vb ? -1: 1;
      }
    }
    // all tokens equal
    return 0;
  }

}
