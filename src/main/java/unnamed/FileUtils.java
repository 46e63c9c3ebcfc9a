/*
 * Reads, writes, copies, moves, lists and deletes files by path, with extra handling for ".txt"
 * files whose encoding EncodingDetector finds. Reads of such files skip the detected byte-order
 * mark, overwrites put the mark first, and appends first add CRLF when the file doesn't already
 * end in one. Every write goes through createFileAndParents before a stream is opened. The
 * encoding and newline checks run before opening, because an overwrite stream truncates the file
 * and would hide what they inspect. Failures mostly come back as false or empty results; the text
 * and stream methods instead wrap IOException in RuntimeException.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the sole shared value is the separator constant below.
 */
public class FileUtils {
    
    /**
     * The CRLF pair written before appended data and looked for at the file's tail by
     * shouldWriteNewline.
     */
    public static final byte[] LINE_SEPARATOR = new byte[] { '\r', '\n' };

    /**
     * Gives -1 for any path not ending in ".txt" (surrounding spaces and case ignored), otherwise
     * EncodingDetector's index; callers use a non-negative value to index EncodingDetector's boms
     * and bomLengths. Example: "notes.TXT " is detected, "notes.csv" gives -1.
     */
    public static int getTextEncodingIndex(
            String path) {
        if (!path.trim().toLowerCase().endsWith(".txt")) {
            return -1;
        }

        return EncodingDetector.detectEncoding(path);
    }

    /**
     * path文件已存在，且接下来是append 写入操作，就确定要先写入一个换行符
     */
    public static boolean shouldWriteNewline(
            String path,
            boolean append) {
        // The tail check goes through endsWithBytes, which counts an empty file as already ending
        // in CRLF. So appending to a freshly created or empty ".txt" file adds no leading newline,
        // while one ending in "abc" gets CRLF first.
        return path.trim().toLowerCase().endsWith(".txt") &&
                append &&
                !endsWithBytes(path, LINE_SEPARATOR);
    }

    /**
     * Blank paths give false without touching the file system; a directory at the path also gives
     * false.
     */
    public static boolean isFile(
            String path) {
        if (StringUtils.isBlank(path))
            return false;
        File file = new File(path);
        return file != null && file.exists() && file.isFile();
    }

    public static boolean isDirectory(
            String path) {
        if (StringUtils.isBlank(path))
            return false;
        File file = new File(path);
        return file != null && file.exists() && file.isDirectory();
    }

    /**
     * A path ending in the separator is treated purely as a directory request. Otherwise the head
     * up to the last separator is made as a directory when missing, and then the file itself is
     * created.
     */
    public static boolean ensureFileExists(
            String path) {
        if (StringUtils.isBlank(path))
            return false;
        if (isFile(path))
            return true;
        if (path.endsWith(File.separator)) {
            return createDirectory(path);
        }
        // Keeps the trailing separator, e.g. "/data/x/log.txt" gives "/data/x/"; createDirectory
        // then strips it back to "/data/x".
        String directory = path.substring(0, path.lastIndexOf(File.separator) + 1);
        if (isDirectory(directory)) {
        } else {
            if (!createDirectory(directory)) {
                return false;
            }
        }
        return createFile(path);
    }

    /**
     * createNewFile makes no parent directories, so a missing parent ends as a swallowed
     * IOException and false. It also returns false when something other than a regular file, such
     * as a directory, already sits at the path.
     */
    public static boolean createFile(
            String path) {
        if (path == null || path.trim().isEmpty() || path.endsWith(File.separator))
            return false;

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        }
        boolean result = false;
        try {
            result = file.createNewFile();
        }
        catch (IOException e) {
        }
        return result;
    }

    /**
     * Makes the parent of the given path, not the path itself: getParentPath drops the last
     * segment first, so "/data/x/log.txt" creates "/data/x". Returns true when that directory
     * already exists or mkdirs builds it with all missing ancestors.
     */
    public static boolean createDirectory(
            String path) {

        path = getParentPath(path);

        if (StringUtils.isBlank(path))
            return false;
        File file = new File(path);
        return file.exists() && file.isDirectory()
                || file.mkdirs();
    }

    /**
     * 在文件的父目录若干级不存在的情况下， 创建文件及其父目录
     */
    public static boolean createFileAndParents(
            String path) {
        // Directories come first because createFile cannot create parents.
        if (!createDirectory(path))
            return false;
        return createFile(path);
    }

    /**
     * For ".txt" paths, startIndex counts from after the detected mark; for other paths it is a
     * raw byte offset.
     */
    public static byte[] readBytes(
            String path,
            int startIndex,
            int size) {

        if (StringUtils.isBlank(path))
            return null;
        int textEncodingIndex = getTextEncodingIndex(path);

        return readBytesWithEncoding(new File(path),
                startIndex,
                size,
                textEncodingIndex);
    }

    public static byte[] readAllBytes(
            String path) {
        // The whole file as it is, mark included, so that a moved text file keeps its encoding.
        return readBytesWithEncoding(new File(path), 0, (int) new File(path).length(), -1);
    }

    /**
     * Same as the path version but skips the blank-path check; the offset is shifted past the mark
     * only for ".txt" names.
     */
    public static byte[] readBytes(
            File file,
            int startIndex,
            int size) {
        int textEncodingIndex = getTextEncodingIndex(file.getAbsolutePath());

        return readBytesWithEncoding(file,
                startIndex,
                size,
                textEncodingIndex);
    }

    /**
     * Returns null only when the file is missing or not a regular file; otherwise it returns an
     * array of exactly size bytes. When fewer than size bytes remain after the offset, readFully's
     * EOFException is swallowed and the array's tail stays zero. A negative size throws
     * NegativeArraySizeException before the try block. Index -1 means raw offsets with no mark
     * skipped.
     */
    public static byte[] readBytesWithEncoding(
            File file,
            int startIndex,
            int size,
            int textEncodingIndex) {

        RandomAccessFile raf = null;
        if (file == null || !file.exists() || !file.isFile())
            return null;
        if (textEncodingIndex >= 0) {
            // With a mark of n bytes, a read from offset 0 seeks to n, so callers never see the
            // mark.
            startIndex += EncodingDetector.bomLengths.get(textEncodingIndex);
        }
        byte[] buffer = new byte[size];
        try {
            // Read-only mode never creates or alters the file.
            raf = new RandomAccessFile(file, "r"); // 只读模式
            raf.seek(startIndex);
            raf.readFully(buffer, 0, size);
        }
        catch (IOException e) {
        }
        finally {
            // Runs whether or not the read failed, so the handle never stays open.
            IoUtils.close(raf);
        }
        return buffer;
    }

    /**
     * Overwriting a text file writes the detected mark and then the buffer. Appending writes CRLF
     * first when the file didn't end with one, then the buffer. Returns false on IOException, and
     * also when the file or its parents can't be created.
     */
    public static boolean writeBytes(
            String path,
            byte[] buffer,
            boolean append) {
        if (!createFileAndParents(path))
            return false;
        // Both checks must run before the stream opens, because opening with append false
        // truncates the file and detection would then see an empty one.
        int textEncodingIndex = getTextEncodingIndex(path);
        boolean shouldWriteNewline = shouldWriteNewline(path, append);

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(path, append);
            if (!append && textEncodingIndex >= 0) { // 首次写入且是文本文件
                fos.write(EncodingDetector.boms[textEncodingIndex]);
            }

            if (shouldWriteNewline) { // 已有行，就首先写入换行符
                fos.write(LINE_SEPARATOR);
            }
            fos.write(buffer);
        }
        catch (IOException e) {
            return false;
        }
        finally {
            IoUtils.close(fos);
        }
        return true;
    }

    /**
     * A missing path gives "". Detection uses detectEncoding directly, so any extension is decoded
     * by its detected charset, and the platform default is used at index -1. Each line, the last
     * included, gets CRLF appended, so "a\nb" reads back as "a\r\nb\r\n".
     */
    public static String readText(
            String path) {
        if (!isFile(path))
            return "";
        File file = new File(path);
        StringBuilder content = new StringBuilder("");
        int textEncodingIndex = EncodingDetector.detectEncoding(path);

        FileInputStream fis = null;

        BufferedReader br = null;
        try {

            fis = new FileInputStream(file);

            String str;
            if (textEncodingIndex >= 0) {
                // The mark is skipped at byte level before the reader is built, so the decoder
                // never sees it.
                fis.skip(EncodingDetector.bomLengths.get(textEncodingIndex).longValue()); // 跳过BOM头
            }
            if (textEncodingIndex == -1)
                br = new BufferedReader(new InputStreamReader(fis));
            else {
                br = new BufferedReader(
                        new InputStreamReader(fis, EncodingDetector.encodingNamesGbk.get(textEncodingIndex)));
            }
            while ((str = br.readLine()) != null) {
                content.append(str).append("\r\n");
            }
        }
        catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
        finally {
            IoUtils.close(fis);
            IoUtils.close(br);
        }
        return content.toString(); // 返回文件内容
    }

    /**
     * Creates the file first. For an overwrite of a text file with a detected encoding, writeBytes
     * truncates it and writes the mark, and the writer then appends behind it. Other overwrites
     * truncate through the writer's own stream. The charset comes from EncodingDetector.charsetOf
     * for the detected index.
     */
    public static boolean writeTextOrAppend(
            String path,
            String text,
            final boolean append) {
        if (!createFileAndParents(path))
            return false;
        // An empty append changes nothing, not even the separating newline, yet still counts as
        // success.
        if (append && StringUtils.isEmpty(text))
            return true;
        // Detected before writeBytes truncates the file, since detection afterwards would find it
        // empty.
        int textEncodingIndex = getTextEncodingIndex(path);
        boolean shouldWriteNewline = shouldWriteNewline(path, append);

        if (!append && textEncodingIndex >= 0) {
            // writeBytes puts the file's mark ahead of the empty buffer; the text goes on behind it,
            // in the charset the file was detected in.
            writeBytes(path, new byte[0], false);
        }
        Writer fileWriter = null;
        try {
            // Opened in append mode whenever a mark was just written, so the mark survives; a
            // plain overwrite of a non-text file opens with append false and truncates.
            fileWriter = new OutputStreamWriter(new FileOutputStream(path, append || textEncodingIndex >= 0),
                    EncodingDetector.charsetOf(textEncodingIndex));

            if (shouldWriteNewline) {
                fileWriter.write("\r\n");
            }
            fileWriter.write(text);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
        finally {
            IoUtils.close(fileWriter);
        }
        return true;
    }

    /**
     * Always replaces the whole content.
     */
    public static boolean writeText(
            String path,
            String text) {
        return writeTextOrAppend(path, text, false);
    }

    /**
     * Like readText, but lines come back without terminators in a new mutable list; a missing path
     * gives an empty list, not null.
     */
    public static List<String> readLines(
            String path) {
        List<String> lines = new ArrayList<>();
        if (!isFile(path)) {
            return lines; // 文件不存在
        }
        File file = new File(path);
        int textEncodingIndex = EncodingDetector.detectEncoding(path);

        FileInputStream fis = null;

        BufferedReader br = null;

        try {
            fis = new FileInputStream(file);

            String line;
            if (textEncodingIndex >= 0) {
                fis.skip(EncodingDetector.bomLengths.get(textEncodingIndex).longValue()); // 跳过BOM头
            }
            if (textEncodingIndex == -1)
                br = new BufferedReader(new InputStreamReader(fis));
            else {
                br = new BufferedReader(new InputStreamReader(fis, EncodingDetector.encodingNamesGbk.get(textEncodingIndex)));
            }

            while ((line = br.readLine()) != null) {
                lines.add(line); // 按行添加到列表
            }
        }
        catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
        finally {
            IoUtils.close(fis);
            IoUtils.close(br);
        }
        return lines; // 返回按行分割的文件内容
    }

    /**
     * Each line is trimmed, blanks are dropped, and String.matches requires the whole trimmed line
     * to match. With "\\d{3}", "  123 " is kept as "123" and "1234" is dropped. The returned lines
     * are the trimmed forms.
     */
    public static List<String> readLinesMatching(
            String path,
            String regex) {
        List<String> lines = new ArrayList<>();

        EncodingDetector.detectEncoding(path);
        List<String> allLines = readLines(path); // 使用readLines加载所有行
        if (allLines == null) {
            return lines; // 如果读取结果为空，直接返回空列表
        }

        for (String line : allLines) {
            line = line.trim();
            if (!line.isEmpty() && line.matches(regex)) {
                lines.add(line); // 将匹配regex的行添加到返回列表
            }
        }

        return lines; // 返回过滤后的列表
    }

    /**
     * Mark and newline handling follows writeBytes. Bytes are then copied in 1 KB chunks until
     * read returns -1. The caller's stream is closed here in every case, so it can't be reused.
     * Returns false for a null target or when the target can't be created.
     */
    public static boolean copyStreamToFile(
            File toFile,
            InputStream fromStream,
            boolean append) {
        if (toFile == null) {
            return false;
        }
        if (!createFileAndParents(toFile.getAbsolutePath()))
            return false;
        int textEncodingIndex = getTextEncodingIndex(toFile.getAbsolutePath());
        boolean shouldWriteNewline = shouldWriteNewline(toFile.getAbsolutePath(), append);

        OutputStream out = null;
        try {
            out = new FileOutputStream(toFile, append); // 使用传递的append参数
            if (!append && textEncodingIndex >= 0) { // 只有在不追加模式下写入BOM头
                out.write(EncodingDetector.boms[textEncodingIndex]);
            }
            if (shouldWriteNewline) { // 已有行，写入换行符
                out.write(LINE_SEPARATOR);
            }

            // Writes only bytesRead bytes each pass, so a short final read adds no stale bytes
            // from the previous chunk.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fromStream.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
            out.flush();
        }
        catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        }
        finally {
            IoUtils.close(out);
            IoUtils.close(fromStream);
        }
        return true;
    }

    /**
     * Rejects a null or blank path before building a File from it.
     */
    public static boolean copyStreamToPath(
            String targetPath,
            InputStream fromStream,
            boolean append) {
        if (targetPath == null || targetPath.trim().isEmpty()) {
            return false;
        }
        return copyStreamToFile(new File(targetPath), fromStream, append);
    }

    /**
     * Always overwrites, so a text target gets its detected mark ahead of the copied bytes.
     */
    public static boolean copyStreamOverwrite(
            String targetPath,
            InputStream fromStream) {
        return copyStreamToPath(targetPath, fromStream, false);
    }

    /**
     * The source stream opened here is closed by copyStreamToFile, so this method never closes it
     * itself.
     */
    public static boolean copyFile(
            String fromPath,
            String toPath) {
        if (!isFile(fromPath))
            return false;
        if (!createFileAndParents(toPath))
            return false;

        FileInputStream fromStream = null;
        try {
            fromStream = new FileInputStream(fromPath);
        }
        catch (FileNotFoundException e) {
            return false;
        }
        return copyStreamOverwrite(toPath, fromStream);
    }

    /**
     * Creates the destination file only, without parents, then copies the source's raw bytes over
     * it.
     */
    public static boolean moveFile(
            String fromPath,
            String toPath) {
        if (!isFile(toPath)) {
            if (!createFile(toPath))
                return false;
        }

        byte[] buffer = FileUtils.readAllBytes(fromPath);
        if (buffer == null)
            return false;
        boolean ok = writeBytes(toPath, buffer, false);
        // The source is deleted only after the write succeeded, so a failed write leaves it in
        // place; the result then reflects the delete.
        if (ok && isFile(fromPath))
            return deleteFile(fromPath);
        return ok;
    }

    /**
     * A blank or missing path counts as already deleted and gives true. A directory's children go
     * first, because File.delete fails on a non-empty directory. Per-child results are ignored, so
     * the final delete reports whether anything was left behind.
     */
    public static boolean deleteRecursively(
            String path) {
        if (StringUtils.isBlank(path))
            return true;
        File file = new File(path);
        if (file == null || !file.exists())
            return true;
        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
        } else {
            return false; // 不明文件类型，放弃作为
        }

        // 是目录，递归
        File[] subFiles = file.listFiles();
        // listFiles gives null when the directory can't be read, and this gives false.
        if (subFiles == null)
            return false;
        for (File subFile : subFiles) {
            if (subFile.isFile()) {
                subFile.delete();
            } else if (subFile.isDirectory()) {
                deleteRecursively(subFile.getAbsolutePath());
            }
        }

        return file.delete();
    }

    /**
     * Works like deleteRecursively but keeps the directory itself. It returns true after the loop
     * whatever the children's results, and false when the path is a regular file.
     */
    public static boolean clearDirectory(
            String path) {
        if (StringUtils.isBlank(path))
            return true;
        File file = new File(path);
        if (file == null || !file.exists())
            return true;
        if (file.isFile()) {
            return false;
        } else if (file.isDirectory()) {
        } else {
            return false; // 不明文件类型，放弃作为
        }

        // 是目录，递归
        File[] subFiles = file.listFiles();
        if (subFiles == null)
            return false;
        for (File subFile : subFiles) {
            if (subFile.isFile()) {
                subFile.delete();
            } else if (subFile.isDirectory()) {
                deleteRecursively(subFile.getAbsolutePath());
            }
        }

        return true;
    }

    /**
     * Gives true when no regular file is at the path, including when a directory is there, which
     * is left untouched.
     */
    public static boolean deleteFile(
            String path) {
        if (!isFile(path))
            return true;
        return new File(path).delete();
    }

    // 获取基础文件名（不含扩展名和路径）
    public static String getBaseName(
            String filePath) {
        // 去除文件路径两端的空白字符
        filePath = filePath.trim();
        // 如果文件路径为空，返回空字符串
        if (StringUtils.isEmpty(filePath))
            return filePath;

        // 查找最后一个点的位置，用于分隔文件名和扩展名
        int dotIndex = filePath.lastIndexOf(".");
        // 查找最后一个文件分隔符的位置，用于分隔文件名和路径
        int lastSeparatorIndex = filePath.lastIndexOf(File.separator);

        // 如果文件路径中没有文件分隔符
        if (lastSeparatorIndex == -1)
            // 如果存在点，则返回点之前的部分（文件名）
            return dotIndex != -1 ? filePath.substring(0, dotIndex) : filePath;

        // 如果文件路径中没有点
        if (dotIndex == -1)
            // 返回最后一个文件分隔符之后的部分（文件名）
            return filePath.substring(lastSeparatorIndex + 1);

        // 如果文件分隔符在点之前，返回点之前、文件分隔符之后的部分（文件名）
        return lastSeparatorIndex < dotIndex ?
                filePath.substring(lastSeparatorIndex + 1, dotIndex) :
                // 否则，返回文件分隔符之后的部分（文件名）
                filePath.substring(lastSeparatorIndex + 1);
    }

    // 从给定的文件路径中提取扩展名部分
    public static String getExtension(
            String filePath) {
        // 去除文件路径两端的空白字符
        filePath = filePath.trim();
        // 如果文件路径为空，返回空字符串
        if (StringUtils.isEmpty(filePath))
            return filePath;
        // 查找最后一个点的位置，这通常表示扩展名的开始
        int dotIndex = filePath.lastIndexOf(".");
        // 查找最后一个文件分隔符的位置，这表示文件名的开始
        int lastSeparatorIndex = filePath.lastIndexOf(File.separator);

        // 如果没有找到点，表示没有扩展名，返回空字符串
        if (dotIndex == -1)
            return "";

        // 如果最后一个文件分隔符出现在点之后，点属于目录名，文件没有扩展名，返回空字符串
        return lastSeparatorIndex >= dotIndex ?
                "" :
                // 提取从点之后到字符串结尾的部分作为扩展名
                filePath.substring(dotIndex + 1);
    }

    /**
     * Trims, then returns the text before the last separator without that separator. On a "/"
     * separator, "/a/b/c.txt" gives "/a/b", "/a/b/" gives "/a/b", "/file" gives "" and "file"
     * gives "".
     */
    public static String getParentPath(
            String path) {
        path = path.trim();
        if (StringUtils.isEmpty(path))
            return path;
        int lastSlashIndex = path.lastIndexOf(File.separator);
        return lastSlashIndex == -1 ? "" : path.substring(0, lastSlashIndex);
    }

    /**
     * Lists one level only, with no recursion. Type 0 keeps regular files, 1 keeps directories,
     * and any other value keeps both. A missing or unreadable directory gives an empty list, and
     * the order is whatever listFiles returns.
     */
    public static List<File> listFilesByType(
            final String path,
            final int fileType) {
        List<File> filteredFiles = new ArrayList<>();
        if (!isDirectory(path)) {
            return filteredFiles;
        }

        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            return filteredFiles;
        }

        switch (fileType) {
            case 0: // 文件类型
                for (File file : files) {
                    if (file.isFile()) {
                        filteredFiles.add(file);
                    }
                }
                break;
            case 1: // 目录类型
                for (File file : files) {
                    if (file.isDirectory()) {
                        filteredFiles.add(file);
                    }
                }
                break;
            default: // 所有文件和目录
                for (File file : files) {
                    if (file.isFile() || file.isDirectory()) {
                        filteredFiles.add(file);
                    }
                }
                break;
        }

        return filteredFiles;
    }

    /**
     * Only regular files are considered, and any name without a dot is skipped, even in the
     * default case. Accept 0 and 1 give base names only. Accept 2 to 7 give base name plus the
     * lowercased suffix, so "Song.WAV" gives "Song.wav". Any other accept value gives the
     * unchanged file name.
     */
    public static List<String> listFileNames(
            String path,
            int accept) {

        List<String> fileNames = new ArrayList<>();
        List<File> files = listFilesByType(path, 0);
        if (files == null) {
            return fileNames;
        }

        for (File f : files) {

            // 获取原后缀名（包括点）
            String originalSuffix = "";
            int lastDotIndex = f.getName().lastIndexOf('.');

            if (lastDotIndex != -1) {
                originalSuffix = f.getName().substring(lastDotIndex).toLowerCase();
            } else {
                continue;
            }
            // hasByteOrderMark flags files under 2 bytes or holding nothing but a mark. Such
            // ".txt" and ".wav" files are skipped, and the ".wav" ones are also deleted through
            // SaveStorage.
            if (originalSuffix.equals(".txt") || originalSuffix.equals(".wav")) {
                if (!hasByteOrderMark(f)) {
                } else {
                    if (originalSuffix.equals(".wav")) {
                        SaveStorage.deleteFile(f.getAbsolutePath());
                    }
                    continue;
                }
            }

            // 根据accept参数添加不同类型的文件名
            switch (accept) {
                case 0: // 接受.txt文件
                    if (originalSuffix.equals(".txt")) {
                        // 截取文件名（不包括后缀）
                        String baseName = f.getName().substring(0, lastDotIndex);
                        fileNames.add(baseName);
                    }
                    break;
                case 1: // 接受.mms文件
                    if (originalSuffix.equals(".mms")) {
                        String baseName = f.getName().substring(0, lastDotIndex);
                        fileNames.add(baseName);
                    }
                    break;
                case 2: // 接受.wav文件
                    if (originalSuffix.equals(".wav")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                case 3: // 接受.mp3文件
                    if (originalSuffix.equals(".mp3")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                case 4: // 接受.3gp文件
                    if (originalSuffix.equals(".3gp")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                case 5: // 接受.pdf文件
                    if (originalSuffix.equals(".pdf")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                case 6: // 接受.jpg文件
                    if (originalSuffix.equals(".jpg")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                case 7: // 接受.png文件
                    if (originalSuffix.equals(".png")) {
                        String nameWithExtension = f.getName().substring(0, lastDotIndex) + originalSuffix;
                        fileNames.add(nameWithExtension);
                    }
                    break;
                default: // 默认接受所有文件
                    fileNames.add(f.getName());
                    break;
            }
        }

        return fileNames;
    }

    /**
     * Answers whether the file holds at most a mark: true for lengths 0 and 1, and for lengths 2
     * to 4 only when the whole content equals a mark of that size. Any file over 4 bytes gives
     * false, as does a missing file.
     */
    public static boolean hasByteOrderMark(
            File file) {

        // 检查文件是否存在
        if (!file.exists()) {
            return false;
        }
        // 检查文件是否不足两个字节或仅由BOM组成
        boolean hasBOM = true;
        if (file.length() > 1) {
            // .txt字节序标记有以下几种
            //
            // UTF-8: EF BB BF
            // UTF-16 (LE): FF FE
            // UTF-16 (BE): FE FF
            // UTF-32 (LE): FF FE 00 00
            // UTF-32 (BE): 00 00 FE FF
            if (file.length() == 2) {
                // Index -1 reads raw bytes, so the mark itself is compared instead of being
                // skipped.
                byte[] head = readBytesWithEncoding(file, 0, 2, -1);
                if (!EncodingDetector.startsWith(head, EncodingDetector.bomUtf16Le) &&
                        !EncodingDetector.startsWith(head, EncodingDetector.bomUtf16Be)) {
                    hasBOM = false;
                }
            } else
            if (file.length() == 3) {
                // A 3-byte file is compared only with the UTF-8 mark; the length alone picks which
                // marks are tried.
                hasBOM = EncodingDetector.startsWith(readBytesWithEncoding(file, 0, 3, -1), EncodingDetector.bomUtf8);
            } else
            if (file.length() == 4) {
                byte[] head = readBytesWithEncoding(file, 0, 4, -1);
                if (!EncodingDetector.startsWith(head, EncodingDetector.bomUtf32Le) &&
                        !EncodingDetector.startsWith(head, EncodingDetector.bomUtf32Be)) {
                    hasBOM = false;
                }
            } else {
                hasBOM = false;
            }
        }
        return hasBOM;
    }

    /**
     * A missing path gives false. An empty file gives true, which is what stops shouldWriteNewline
     * from writing a newline into an empty file. A file shorter than the tail gives false.
     */
    public static boolean endsWithBytes(
            String path,
            byte[] bytes) {
        if (!isFile(path))
            return false;
        File file = new File(path);
        int tailLength = bytes.length;
        if (file.length() == 0L)
            return true;
        if (file.length() < tailLength)
            return false;
        // Reads the last tailLength raw bytes. For a 3-byte file "a\r\n" and CRLF, it reads from
        // offset 1 and matches.
        byte[] buffers = readBytesWithEncoding(file, (int) (file.length() - tailLength), tailLength, -1);
        for (int i = 0; i < tailLength; i++) {
            if (buffers[i] != bytes[i]) {
                return false; // 有任何一个字节不匹配，返回false
            }
        }
        return true; // 所有字节都匹配，返回true
    }

    public static List<String> readLinesByPattern(
            String path,
            int listType) {
        // 根据listType选择合适的正则表达式
        String regex;
        switch (listType) {
            case 3:
                regex = "\\d+"; // 匹配任意长度的数字
                break;
            case 4:
                regex = "1\\d{6}"; // 匹配以1开头的七位数字
                break;
            case 0:
                regex = "\\d{11}"; // 匹配十一位数字
                break;
            case 1:
                regex = "1\\d{2,3}"; // 匹配以1开头的三位或四位数字
                break;
            default:
                regex = "";
        }

        // 根据是否有特定的regex来读取行
        if (!regex.isEmpty()) {
            return readLinesMatching(path, regex); // 使用readLinesMatching读取匹配的行
        } else {
            return readLines(path); // 如果没有匹配的正则表达式，则读取所有行
        }
    }
}
