/*
 * Classifies a text file's encoding as an index from 0 to 6 into four parallel tables:
 * encodingNames holds display labels, encodingNamesGbk holds charset names for Charset.forName,
 * and bomLengths and boms hold each index's byte-order mark. detectEncoding reads the whole file
 * and compares its leading bytes with the marks in a fixed order. Only when no mark matches does
 * it scan the full content for BOM-less UTF-8. Index 0 is the fallback, and -1 means the input was
 * rejected. charsetOf maps an index back to a Charset.
 */
package unnamed;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EncodingDetector {
    /**
     * Marks compared against the start of the content. The UTF-32LE mark shares its first two
     * bytes with the UTF-16LE one, which is why detection tests them in a set order.
     */
    public static byte[] bomUtf8 = new byte[]{ (byte)0xEF,(byte) 0xBB,(byte) 0xBF};
    public static byte[] bomUtf16Le = new byte[]{(byte) 0xFF,(byte) 0xFE}; //UCS-2, little-endian
    public static byte[] bomUtf16Be = new byte[]{ (byte)0xFE,(byte)0xFF}; //UCS-2, big-endian
    public static byte[] bomUtf32Le = new byte[]{ (byte)0xFF,(byte)0xFE, (byte)0x00, (byte) 0x00}; //  UTF-32, little-endian
    public static byte[] bomUtf32Be = new byte[]{ (byte)0x00,(byte)0x00, (byte)0xFE,(byte)0xFF}; //UTF-32, big-endian

    /**
     * Positions here must stay aligned with encodingNamesGbk, bomLengths and boms, because every
     * table is read with the same index that detectEncoding returns.
     */
    public static List<String> encodingNames = new ArrayList<>(Arrays.asList( new String[]{
            "ANSI",//不保存编码信息与BOM
            "UTF-8_NO_BOM",//不保存编码信息与BOM
            "UTF-8",//保存编码信息有BOM
            "UTF-16LE",
            "UTF-16BE",
            "UTF-32LE",
            "UTF-32BE",
    }));
    /**
     * Indexes 1 and 2 both name UTF-8, since the mark is kept apart in boms. Index 0 names GBK,
     * but charsetOf never reads it because it only looks up indexes above 0.
     */
    public static List<String> encodingNamesGbk = new ArrayList<>(Arrays.asList( new String[]{
            "GBK",//不保存编码信息与BOM
            "UTF-8",
            "UTF-8",//保存编码信息有BOM
            "UTF-16LE",
            "UTF-16BE",
            "UTF-32LE",
            "UTF-32BE",
    }));
    /**
     * Each entry equals the length of the array at the same position in boms; for example, index 3
     * (UTF-16LE) gives 2 and index 5 (UTF-32LE) gives 4.
     */
    public static List<Integer> bomLengths = new ArrayList<>(Arrays.asList(
            0,
            0,
            3,
            2,2,4,4));
    /**
     * Indexes 0 and 1 hold empty arrays because neither encoding carries a mark.
     */
    public static byte[][] boms = new byte[][]{
            new byte[]{},//ANSI
            new byte[]{},
            bomUtf8,
            bomUtf16Le,
            bomUtf16Be,
            bomUtf32Le,
            bomUtf32Be,
    };

    /**
     * The charset text is written in for an index: the detected one, but -1 and 0 (no mark and
     * not UTF-8: empty, plain ASCII or a legacy charset) keep the platform default.
     */
    public static Charset charsetOf(int index) {
        // Example: index 4 resolves to the UTF-16BE charset. An index past 6 makes the list lookup
        // throw.
        return index > 0 ? Charset.forName(encodingNamesGbk.get(index)) : Charset.defaultCharset();
    }

    /**
     * 检测txt文件的编码格式，返回encodingNames中的序号，不是txt文件时返回-1
     */
    public static int detectEncoding(String filePath) {
        // Blank paths, non-files and names that do not end in .txt after trimming get -1 before
        // anything is read.
        if(StringUtils.isBlank(filePath) || !FileUtils.isFile(filePath) || !filePath.trim().endsWith(".txt"))
            return -1;
        File file = new File(filePath);
        long size = file.length();
        // Zero or one byte cannot hold any mark. A single byte also cannot form a multi-byte UTF-8
        // sequence, so these files report 0.
        if(size <=1){
            return 0;
        }
        int type = 0;
        // The entire content is read, because the UTF-8 check below scans every byte and not only
        // the head.
        byte[] bytes = FileUtils.readBytesWithEncoding(file,0, (int) size, -1);
        // Only the two-byte UTF-16 marks fit here. A two-byte file such as C3 A9 passes the UTF-8
        // check and gives 1.
        if(size == 2){
            if(startsWith(bytes, bomUtf16Le)){
                type = 3;
            }else if (startsWith(bytes, bomUtf16Be)) {
                type = 4;
            }else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }else if(size == 3){
            if(startsWith(bytes, bomUtf16Le)){
                type = 3;
            }else if (startsWith(bytes, bomUtf16Be)) {
                type = 4;
            }
            else if (startsWith(bytes, bomUtf8)) {
                type = 2;
            }
            else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }else{
            // Only the first four bytes are compared against BOMs; the UTF-32LE mark begins with
            // the UTF-16LE one. With no BOM match, the full content is tested as BOM-less UTF-8,
            // and the fallback is index 0.
            byte[] head = new byte[4];
            // On this branch the size is at least 4, so the copy always has four bytes to fill.
            System.arraycopy(bytes, 0, head, 0, 4);
            if(startsWith(head, bomUtf8)){
                type = 2;
            }else if(startsWith(head, bomUtf16Le) && !startsWith(head, bomUtf32Le)){
                type = 3;
            }else if (startsWith(head, bomUtf16Be)) {
                type = 4;
            }else if (startsWith(head, bomUtf32Le)) {
                type = 5;
            }else if (startsWith(head, bomUtf32Be)) {
                type = 6;
            }else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Same classification for a DocumentFile read through DocumentFileStore. Unlike the path
     * version, it does not require a .txt name.
     */
    public static int detectEncoding(DocumentFile file){
        if(file == null || !file.exists() || file.isDirectory())
            return  -1;
        int type = 0;
        long size = file.length();
        if(size <=1){
            return 0;
        }
        byte[] bytes = DocumentFileStore.readBytes(file,0, (int) file.length(), -1);
        if(size == 2){
            if(startsWith(bytes, bomUtf16Le)){
                type = 3;
            }else if (startsWith(bytes, bomUtf16Be)) {
                type = 4;
            }else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }else if(size == 3){
            if(startsWith(bytes, bomUtf16Le)){
                type = 3;
            }else if (startsWith(bytes, bomUtf16Be)) {
                type = 4;
            }
            else if (startsWith(bytes, bomUtf8)) {
                type = 2;
            }
            else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }else{
            byte[] head = new byte[4];
            System.arraycopy(bytes, 0, head, 0, 4);
            if(startsWith(head, bomUtf8)){
                type = 2;
            }else if(startsWith(head, bomUtf16Le) && !startsWith(head, bomUtf32Le)){
                type = 3;
            }else if (startsWith(head, bomUtf16Be)) {
                type = 4;
            }else if (startsWith(head, bomUtf32Le)) {
                type = 5;
            }else if (startsWith(head, bomUtf32Be)) {
                type = 6;
            }else if (isValidUtf8(bytes)) {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Counts the positions where the first sub.length bytes equal sub, so an empty sub gives true.
     * buffs must be at least as long as sub, or the indexing throws.
     */
    public static boolean startsWith(byte[] buffs, byte[] sub){
        int len = sub.length;
        int count = 0;
        for(int i = 0; i<len; i++){
            if(buffs[i] == sub[i])
                count++;
        }
        return count == len;
    }
    /**
     * 是否是无BOM的UTF8格式（纯ASCII内容不算）
     *
     * @param sourceFile 文件内容，检测过程中会被修改
     */
    private static boolean isValidUtf8(byte[] sourceFile) {
        // 到目前为止是否全部为ASCII字节
        boolean isAllAscii = true;
        // 当前多字节序列中尚未读到的后续字节数
        long octectCount = 0;

        for (int i = 0; i < sourceFile.length; i++) {
            // 最高位是1，说明不是纯ASCII
            if ((toUnsigned(sourceFile[i])& 0x80) != 0) {
                isAllAscii = false;
            }
            if (octectCount == 0) {
                // 首字节大于等于128，为多字节序列的开头
                if (toUnsigned(sourceFile[i]) >= 128) {
                    // 按首字节开头的1的个数计算序列长度
                    while ((toUnsigned((byte)(sourceFile[i] & 0x80))) != 0) {
                        // Clears the top bit and doubles, which shifts the byte left so each pass
                        // exposes the next leading 1. For example, 0xE4 becomes 0xC8, then 0x90,
                        // then 0x20, ending after three passes. The caller's array is overwritten
                        // in place, and detectEncoding does not read it after this check.
                        sourceFile[i] = (byte)(toUnsigned(((byte)(sourceFile[i]& 0x7F)))*2);
                        octectCount++;
                    }
                    // The lead byte's own leading 1 was counted, so one is taken off to leave the
                    // number of continuation bytes; 0xE4 ends with 2.
                    octectCount--;
                    // 首字节为10xxxxxx，不是合法的UTF8首字节
                    if (octectCount == 0) {
                        return false;
                    }
                }
            } else {
                // 如果下一个字节的最高两位不是10表明不是UTF8 格式直接返回
                if (((toUnsigned(sourceFile[i]) & 0xC0) != 0x80)) {
                    return false;
                }
                octectCount--;
            }
        }
        // 末尾的多字节序列不完整
        if (octectCount > 0) {
            return false;
        }
        // 纯ASCII内容不视为UTF8
        return !isAllAscii;
    }

    /**
     * 将有符号的byte转换为0~255的无符号值
     */
    public static int toUnsigned(byte b){
        // Example: the byte 0xEF is -17 as a Java byte and becomes 239.
        int data = b;
        if(data < 0){
            data += 256;
        }
        return data;
    }
}
