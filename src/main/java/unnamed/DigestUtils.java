/*
 * Computes a file's SHA-512 digest and renders byte arrays as uppercase hexadecimal. The digest
 * method streams the file and hands the raw digest to the hex encoder.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @name DigestUtils
 * @descripation 摘要工具
 */

public class DigestUtils {

    // 3DES
    // 加密算法/反馈模式/填充方案
    public static String DESEDE_TRANSFORMATION = "DESede/ECB/NoPadding";
    // DES
    // 加密算法/反馈模式/填充方案
    public static String DES_TRANSFORMATION = "DES/ECB/NoPadding";
    // AES 加密算法/反馈模式/填充方案
    public static String AES_TRANSFORMATION = "AES/ECB/NoPadding";


    /**
     * 计算sha-512摘要值
     *
     * @param file
     * @return
     */
    public static String computeSha512(File file) {

        FileInputStream is = null;

        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-512");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // The file is fed to the digest in 8192-byte chunks, so memory use does not grow with
            // file size.
            while ((length = is.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, length);
            }

            return toHexString(messagedigest.digest());

        } catch (IOException | NoSuchAlgorithmException e) {
            // A read failure and a missing algorithm both yield null rather than an exception, so
            // callers must check the result for null.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

    }


    public static String toHexString(byte[] bytes) {

        if (bytes == null) {
            // A null array gives an empty string instead of failing.
            return "";
        }

        StringBuffer hexString = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(hexString, bytes[i]);
        }
        return hexString.toString();
    }


    private static void appendHexByte(StringBuffer buffer, byte nibbles) {

        int mask = 15;
        // The shift binds tighter than the mask, so this takes the high nibble. Masking with 15
        // drops the sign-extended bits, e.g. byte -1 (0xFF) gives F and then F.
        buffer.append("0123456789ABCDEF".charAt(mask & nibbles >> 4));
        buffer.append("0123456789ABCDEF".charAt(mask & nibbles));

    }



}
