/*
 * Maps slash-separated paths relative to a Storage Access Framework tree onto DocumentFile
 * objects, and reads and writes their bytes through the content resolver. resolvePath and
 * ensurePath share one walk. They split the path into segments and look in documentCache for the
 * deepest prefix already known. From that node they step down with findFile, caching each node
 * found, and ensurePath also creates what is missing. treeUri must be set before any path lookup,
 * and uriPrefix before getSingleDocument or renameFile. Text writes put the file's mark in front
 * of a truncated file and end each written block with CR LF.
 */
package unnamed;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.syvitix.szzdogate.MyApp;

public class DocumentFileStore {
    /**
     * CR LF, the tail that needsSeparatorLine looks for at the end of a file before appending.
     */
    public static final byte[] lineSeparator = new byte[]{13, 10};
    /**
     * Keys are separator-joined paths with no leading or trailing separator, as built by
     * buildCumulativePaths. resolvePath returns a hit without checking exists(), so callers such
     * as isFile and deleteFile test it themselves.
     */
    public static HashMap<String, DocumentFile> documentCache = new HashMap<>();
    /**
     * Prefix that buildDocumentUri puts before the encoded path to form a single-document URI.
     */
    public static String uriPrefix;
    /**
     * Tree URI string, parsed anew on every getTreeRoot call; a blank value means no tree, and
     * path lookups then fail.
     */
    public static String treeUri;

    /**
     * Cached keys carry no tree, so after treeUri changes, nodes from the old tree keep being
     * returned until this is called.
     */
    public static void clearCache() {
        documentCache.clear();
    }

    /**
     * Only names ending in .txt, in any letter case, are probed. The -1 result means no encoding
     * index, which readBytes and writeBytes treat as no mark.
     */
    public static int detectEncodingIndex(DocumentFile textFile) {
        if (!textFile.getName().toLowerCase().endsWith(".txt")) {
            return -1;
        }
        return EncodingDetector.detectEncoding(textFile);
    }

    /**
     * True only when appending to a .txt file whose last bytes are not CR LF. An empty file counts
     * as ending in them, so it gets no leading separator.
     */
    public static boolean needsSeparatorLine(DocumentFile textFile, boolean append) {
        return textFile.getName().toLowerCase().endsWith(".txt") && append && !DocumentFileStore.endsWithBytes(textFile, lineSeparator);
    }

    /**
     * Returns true when the path exists or was created, and false when the tree is unset or a step
     * yields no node. A trailing separator makes the last segment a directory. Without one, it is
     * created as a file with a MIME type taken from its extension, and every earlier missing
     * segment becomes a directory. With a tree set, an empty path returns true at once.
     */
    public static boolean ensurePath(String path) {
        DocumentFile root = DocumentFileStore.getTreeRoot();
        if (root == null) {
            return false;
        }
        String trimmed = path.trim();
        boolean isDirTarget = trimmed.endsWith(File.separator);
        List<String> segments = DocumentFileStore.splitPath(trimmed);
        int totalSegments = segments.size();
        List<String> paths = DocumentFileStore.buildCumulativePaths(segments);
        int foundIndex = -1;
        DocumentFile existing = null;
        // Scans from the full path back toward the first segment, so the deepest cached ancestor
        // wins. For a/b/c.txt with only a cached, foundIndex is 0 and two segments remain.
        for (int i = paths.size() - 1; i >= 0; --i) {
            existing = DocumentFileStore.getCachedFile(paths.get(i));
            if (existing == null || !existing.exists()) continue;
            foundIndex = i;
            break;
        }
        if (foundIndex == paths.size() - 1) {
            return true;
        }
        if (foundIndex >= 0) {
            // Descent starts from the cached ancestor instead of the tree root.
            root = existing;
        }
        int createStart = foundIndex + 1;
        int toCreate = totalSegments - createStart;
        DocumentFile[] docs = new DocumentFile[toCreate];
        for (int i = 0; i < toCreate; ++i) {
            int segIdx = i + createStart;
            // Only the last segment can become a file. Its parent is root when it is the sole
            // segment left, and otherwise the node from the previous step.
            if (i == toCreate - 1) {
                String fullPath = paths.get(segIdx);
                docs[i] = DocumentFileStore.getCachedFile(fullPath);
                if (docs[i] == null || !docs[i].exists()) {
                    DocumentFile parent = toCreate == 1 ? root : docs[i - 1];
                    if (parent == null) {
                        return false;
                    }
                    // findFile runs before creating, so a node that exists but was not cached is
                    // reused rather than made twice.
                    docs[i] = parent.findFile(segments.get(segIdx));
                    if (docs[i] == null || !docs[i].exists()) {
                        docs[i] = isDirTarget ? parent.createDirectory(segments.get(segIdx)) : parent.createFile(MimeTypes.getMimeType(FileUtils.getExtension(segments.get(segIdx))), segments.get(segIdx));
                    }
                    // A null from a failed create is cached as well; the check below then ends the
                    // walk.
                    DocumentFileStore.cacheFile(fullPath, docs[i]);
                }
            } else {
                String fullPath = paths.get(segIdx);
                docs[i] = DocumentFileStore.getCachedFile(fullPath);
                if (docs[i] == null || !docs[i].exists()) {
                    DocumentFile parent = i == 0 ? root : docs[i - 1];
                    if (parent == null) {
                        return false;
                    }
                    docs[i] = parent.findFile(segments.get(segIdx));
                    if (docs[i] == null || !docs[i].exists()) {
                        docs[i] = parent.createDirectory(segments.get(segIdx));
                    }
                    DocumentFileStore.cacheFile(fullPath, docs[i]);
                }
            }
            // A node that could not be found or created ends the walk with false, and directories
            // created earlier stay in place.
            if (docs[i] == null || !docs[i].exists()) {
                return false;
            }
        }
        return true;
    }

    public static DocumentFile getTreeRoot() {
        if (StringUtils.isBlank(treeUri)) {
            return null;
        }
        return DocumentFile.fromTreeUri(MyApp.getAppContext(), Uri.parse(treeUri));
    }

    /**
     * Same as getTreeRoot but for a caller-supplied tree URI; the result is neither stored nor
     * cached.
     */
    public static DocumentFile getTreeDocument(String treeUri) {
        if (StringUtils.isBlank(treeUri)) {
            return null;
        }
        return DocumentFile.fromTreeUri(MyApp.getAppContext(), Uri.parse(treeUri));
    }

    /**
     * Uses the same deepest-cached-ancestor walk as ensurePath but creates nothing, so any missing
     * segment returns null. Nodes found along the way are cached for later calls.
     */
    public static DocumentFile resolvePath(String path) {
        DocumentFile file = DocumentFileStore.getCachedFile(path);
        if (file != null) {
            return file;
        }
        DocumentFile root = DocumentFileStore.getTreeRoot();
        if (root == null || !root.exists()) {
            return null;
        }
        String trimmed = path.trim();
        List<String> segments = DocumentFileStore.splitPath(trimmed);
        int totalSegments = segments.size();
        List<String> paths = DocumentFileStore.buildCumulativePaths(segments);
        int foundIndex = -1;
        DocumentFile existing = null;
        for (int i = paths.size() - 1; i >= 0; --i) {
            existing = DocumentFileStore.getCachedFile(paths.get(i));
            if (existing == null || !existing.exists()) continue;
            foundIndex = i;
            break;
        }
        // Also covers an empty path, which resolves to nothing
        if (foundIndex == paths.size() - 1) {
            return existing;
        }
        if (foundIndex >= 0) {
            root = existing;
        }
        int createStart = foundIndex + 1;
        int toCreate = totalSegments - createStart;
        DocumentFile[] docs = new DocumentFile[toCreate];
        for (int i = 0; i < toCreate; ++i) {
            int segIdx = i + createStart;
            if (i == toCreate - 1) {
                String fullPath = paths.get(segIdx);
                docs[i] = DocumentFileStore.getCachedFile(fullPath);
                if (docs[i] == null || !docs[i].exists()) {
                    DocumentFile parent = toCreate == 1 ? root : docs[i - 1];
                    if (parent == null) {
                        return null;
                    }
                    docs[i] = parent.findFile(segments.get(segIdx));
                    if (docs[i] == null || !docs[i].exists()) {
                        return null;
                    }
                    DocumentFileStore.cacheFile(fullPath, docs[i]);
                }
            } else {
                String fullPath = paths.get(segIdx);
                docs[i] = DocumentFileStore.getCachedFile(fullPath);
                if (docs[i] == null || !docs[i].exists()) {
                    DocumentFile parent = i == 0 ? root : docs[i - 1];
                    if (parent == null) {
                        return null;
                    }
                    docs[i] = parent.findFile(segments.get(segIdx));
                    if (docs[i] == null || !docs[i].exists()) {
                        return null;
                    }
                    DocumentFileStore.cacheFile(fullPath, docs[i]);
                }
            }
        }
        // Reaching here means at least one segment was unresolved, so toCreate is at least 1 and
        // the last slot holds the deepest node.
        return docs[toCreate - 1];
    }

    public static DocumentFile getCachedFile(String path) {
        // Drops one trailing separator, so a/b/ and a/b share the key a/b.
        String key = path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
        return documentCache.get(key);
    }

    public static void cacheFile(String path, DocumentFile file) {
        documentCache.put(path, file);
    }

    /**
     * Blank pieces are removed, so /a//b/ gives [a, b], and a blank path gives an empty list.
     */
    private static List<String> splitPath(String path) {
        ArrayList<String> result = new ArrayList<String>();
        if (StringUtils.isBlank(path)) {
            return result;
        }
        ArrayList<String> parts = new ArrayList<String>(Arrays.asList(path.split(File.separator)));
        for (int i = parts.size() - 1; i >= 0; --i) {
            if (!StringUtils.isBlank(parts.get(i))) continue;
            parts.remove(i);
        }
        return parts;
    }

    /**
     * For [a, b, c] this yields [a, a/b, a/b/c], one entry per segment in the same order.
     */
    private static List<String> buildCumulativePaths(List<String> parts) {
        ArrayList<String> result = new ArrayList<String>();
        String accumulated = "";
        for (String part : parts) {
            if (!accumulated.isEmpty()) {
                accumulated = accumulated + File.separator;
            }
            result.add(accumulated += part);
        }
        return result;
    }

    /**
     * Joins segments with %2F, the escaped slash, so /a/b/ becomes a%2Fb.
     */
    private static String encodePathSegments(String path) {
        List<String> segments = DocumentFileStore.splitPath(path);
        if (segments == null || segments.size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < segments.size(); ++i) {
            if (i != 0) {
                result.append("%2F");
            }
            result.append(segments.get(i));
        }
        return result.toString();
    }

    private static Uri buildDocumentUri(String path) {
        String encoded = DocumentFileStore.encodePathSegments(path);
        // Blank and separator-only paths yield no URI, so toSingleDocument returns null for them.
        if (StringUtils.isBlank(encoded)) {
            return null;
        }
        return Uri.parse(uriPrefix + FormatUtils.encodeUrl(encoded));
    }

    public static DocumentFile getSingleDocument(String filePath) {
        return DocumentFileStore.toSingleDocument(filePath);
    }

    private static DocumentFile toSingleDocument(String filePath) {
        Uri fileUri = DocumentFileStore.buildDocumentUri(filePath);
        if (fileUri == null) {
            return null;
        }
        // Built straight from uriPrefix without the cache or the tree walk, so the document's
        // existence is not checked here.
        return DocumentFile.fromSingleUri(MyApp.getAppContext(), fileUri);
    }

    /**
     * A missing directory counts as cleared. Each child's delete() result goes unchecked, and
     * false comes back only for a non-directory or a null listing.
     */
    public static boolean clearDirectory(String path) {
        DocumentFile dir = DocumentFileStore.resolvePath(path);
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        DocumentFile[] dirFiles = dir.listFiles();
        if (dirFiles == null) {
            return false;
        }
        for (DocumentFile child : dirFiles) {
            child.delete();
        }
        return true;
    }

    /**
     * Nothing to delete counts as success, so true also covers a path that never existed.
     */
    public static boolean deleteFile(String path) {
        DocumentFile target = DocumentFileStore.resolvePath(path);
        if (target == null || !target.exists()) {
            return true;
        }
        return target.delete();
    }

    /**
     * Skips offset bytes, plus the mark length for encodingIndex when it is not negative, then
     * reads up to length bytes into a fresh buffer. With offset 0, length 4 and a 3-byte mark,
     * file bytes 3 to 6 are read. Bytes the read leaves unfilled stay zero, also after an
     * IOException. Null means no readable file or no stream.
     */
    public static byte[] readBytes(DocumentFile file, int offset, int length, int encodingIndex) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        int actualOffset = encodingIndex < 0 ? offset : offset + EncodingDetector.bomLengths.get(encodingIndex);
        byte[] buffer = new byte[length];
        InputStream in = null;
        try {
            in = MyApp.getAppContext().getContentResolver().openInputStream(file.getUri());
            if (in == null) {
                return null;
            }
            in.skip(actualOffset);
            in.read(buffer, 0, length);
        } catch (IOException e) {
            // a failed read still hands back the buffer
        } finally {
            IoUtils.closeQuietly(in);
        }
        return buffer;
    }

    /**
     * Returns true once the data and its closing CR LF have been written. It returns false for a
     * missing or non-file target, or on an IOException.
     */
    public static boolean writeBytes(DocumentFile file, byte[] data, boolean append) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }
        // Encoding is detected before the stream opens because mode w truncates the file, and its
        // mark would then be gone.
        int encodingIndex = DocumentFileStore.detectEncodingIndex(file);
        Charset charset = EncodingDetector.charsetOf(encodingIndex);
        boolean wroteFile = false;
        boolean addSeparator = DocumentFileStore.needsSeparatorLine(file, append);
        OutputStream out = null;
        try {
            // "wa" appends and "w" truncates.
            out = MyApp.getAppContext().getContentResolver().openOutputStream(file.getUri(), append ? "wa" : "w");
            // A mark is written only at the start of a truncated text file; appends keep the mark
            // already there.
            if (!append && encodingIndex >= 0) {
                out.write(EncodingDetector.boms[encodingIndex]);
            }
            if (addSeparator) {
                // The separator is re-encoded in the file's charset so it matches the surrounding
                // text.
                out.write(new String(lineSeparator).getBytes(charset));
            }
            if (out != null) {
                out.write(data);
                // Every write ends with CR LF, so a later append finds the separator already there
                // and adds no blank line.
                out.write("\r\n".getBytes(charset));
                wroteFile = true;
            }
        } catch (IOException e) {
            wroteFile = false;
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (!wroteFile) return false;
        return true;
    }

    public static boolean writeText(DocumentFile file, String text, boolean append) {
        // Uses the file's detected charset, whose mark writeBytes writes first; a file with no mark
        // takes the platform default charset, which is UTF-8 on Android.
        int encodingIndex = file == null || !file.exists() || !file.isFile() ? -1 : DocumentFileStore.detectEncodingIndex(file);
        byte[] data = text.getBytes(EncodingDetector.charsetOf(encodingIndex));
        return DocumentFileStore.writeBytes(file, data, append);
    }

    public static boolean writeTextAt(String filePath, String text, boolean append) {
        // Resolves or creates the target. A null from getWritableFile makes writeText fail,
        // because writeBytes rejects a null file.
        DocumentFile target = DocumentFileStore.getWritableFile(filePath);
        return DocumentFileStore.writeText(target, text, append);
    }

    public static boolean isFile(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        DocumentFile file = DocumentFileStore.resolvePath(path);
        return file != null && file.exists() && file.isFile();
    }

    public static boolean isDirectory(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        DocumentFile file = DocumentFileStore.resolvePath(path);
        return file != null && file.exists() && file.isDirectory();
    }

    /**
     * Creates a missing path as a side effect, as a file unless it ends with a separator. An
     * existing directory gives false.
     */
    public static boolean canWriteFile(String path) {
        DocumentFile file = DocumentFileStore.resolvePath(path);
        if (file != null && file.exists()) {
            return !file.isDirectory();
        }
        return DocumentFileStore.ensurePath(path);
    }

    /**
     * Returns null for a directory or when ensurePath fails. Otherwise the second resolvePath
     * finds, through the cache, the node that ensurePath just stored.
     */
    public static DocumentFile getWritableFile(String path) {
        DocumentFile file = DocumentFileStore.resolvePath(path);
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                return null;
            }
            return file;
        }
        if (!DocumentFileStore.ensurePath(path)) {
            return null;
        }
        return DocumentFileStore.resolvePath(path);
    }

    public static boolean writeTextFile(String path, String text, boolean append) {
        return DocumentFileStore.writeTextAt(path, text, append);
    }

    public static boolean overwriteTextFile(String path, String text) {
        return DocumentFileStore.writeTextFile(path, text, false);
    }

    /**
     * The source must exist as a file and the target must not. Only the last segment of newPath is
     * used, so the file is renamed in place rather than moved. The source document is built from
     * uriPrefix, not taken from the tree cache.
     */
    public static boolean renameFile(String path, String newPath) {
        if (StringUtils.isBlank(path) || !DocumentFileStore.isFile(path)) {
            return false;
        }
        if (StringUtils.isBlank(newPath) || DocumentFileStore.isFile(newPath)) {
            return false;
        }
        DocumentFile file = DocumentFileStore.getSingleDocument(path);
        return DocumentFileStore.renameDocument(file, newPath);
    }

    @TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
    public static boolean renameDocument(DocumentFile document, String newName) {
        if (document == null || !document.exists()) {
            return false;
        }
        if (StringUtils.isBlank(newName) || DocumentFileStore.isFile(newName)) {
            return false;
        }
        // For docs/b.txt/ the trailing separator and the directory part are cut off, leaving
        // b.txt.
        String displayName = newName;
        if (displayName.endsWith(File.separator)) {
            displayName = displayName.substring(0, displayName.length() - 1);
        }
        int lastIndex = displayName.lastIndexOf(File.separator);
        if (lastIndex >= 0) {
            displayName = displayName.substring(lastIndex + 1);
        }
        boolean result = false;
        Uri newUri;
        try {
            newUri = DocumentsContract.renameDocument(MyApp.getAppContext().getContentResolver(), document.getUri(), displayName);
            result = newUri != null;
        } catch (FileNotFoundException e) {
            ErrorLogger.logError(e);
            return false;
        }
        // A provider that gave the renamed document a new ID may have left the original behind;
        // when the original still exists under its old ID, it is deleted. A provider that keeps
        // the ID hands back the same URI, which is the renamed document itself.
        if (result && !newUri.equals(document.getUri()) && document.exists()) {
            return document.delete();
        }
        return result;
    }

    public static boolean removeFile(String path) {
        return DocumentFileStore.deleteFile(path);
    }

    public static boolean deleteFileAt(String path) {
        return DocumentFileStore.deleteFile(path);
    }

    // Compares the last bytes of the file; an empty file counts as a match
    public static boolean endsWithBytes(DocumentFile file, byte[] expectedTail) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }
        int tailLength = expectedTail.length;
        if (file.length() == 0L) {
            return true;
        }
        if (file.length() < tailLength) {
            return false;
        }
        // For a 10-byte file and a 2-byte tail, this reads bytes 8 and 9. An encodingIndex of -1
        // keeps the offset raw, so any mark is ignored.
        int offset = (int)(file.length() - tailLength);
        byte[] fileBytes = DocumentFileStore.readBytes(file, offset, tailLength, -1);
        if (fileBytes == null) {
            return false;
        }
        for (int i = 0; i < tailLength; ++i) {
            if (fileBytes[i] == expectedTail[i]) continue;
            return false;
        }
        return true;
    }
}
