/*
 * Unpacks a zip archive with zip4j and returns the regular files it extracted. It first rejects an
 * archive that is not a valid zip, or one with any entry name that would resolve outside the
 * destination directory, and only then extracts everything. The single-path overload extracts
 * beside the archive by handing off to the three-argument method, which does all checks and
 * extraction. A private helper does the containment test by comparing canonical paths.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * @name ArchiveExtractor
 * @descripation 压缩包解压工具
 */

public class ArchiveExtractor {

    public static File[] extractArchive(String filePath, String password) throws ZipException {

        File srcFile = new File(filePath);
        // The archive's parent directory becomes the destination, so entries land next to the
        // archive itself.
        File targetDir = srcFile.getParentFile();

        return extractArchive(srcFile,targetDir.getAbsolutePath(),password);
    }

    public static File[] extractArchive(File srcFile, String destDir, String password) throws ZipException {

        ZipFile zReader = new ZipFile(srcFile);
        // Entry names are decoded as GBK, so the names that are checked, extracted and returned
        // are all read with that charset.
        zReader.setFileNameCharset("GBK");



        boolean isArchiveFile = zReader.isValidZipFile();

        if (!isArchiveFile) {
            throw new ZipException("压缩文件不合法,可能被损坏.");

        }

        File destFileDir = new File(destDir);
        if (!destFileDir.exists()) {
            // mkdir creates only the last directory level, so the parent of destDir must already
            // exist.
            destFileDir.mkdir();
        }

        if (zReader.isEncrypted()) {
            // The password is read only for encrypted archives, and for those it must not be null.
            zReader.setPassword(password.toCharArray());
        }

        // Every entry is checked before anything is written, so one bad name aborts the whole call
        // and no file is extracted.
        for (Object entryObject : zReader.getFileHeaders()) {
            if (entryObject instanceof FileHeader) {
                String entryName = ((FileHeader) entryObject).getFileName();
                if (!isWithinDirectory(destFileDir, entryName)) {
                    throw new ZipException("压缩文件包含非法路径: " + entryName);
                }
            }
        }

        zReader.extractAll(destDir);

        List<?> list = zReader.getFileHeaders();

        File[] arrayFiles;
        List<File> listFile = new ArrayList<>();

        Iterator<?> it = list.iterator();

        while (it.hasNext()) {

            Object headerObject = it.next();

            if (headerObject != null && headerObject instanceof FileHeader) {

                FileHeader entry = (FileHeader) headerObject;

                // Directory entries are skipped, so the returned array holds only file entries, in
                // header order, each resolved against the destination directory.
                if (!entry.isDirectory()) {

                    File file = new File(destFileDir, entry.getFileName());

                    listFile.add(file);
                }
            }
        }

        arrayFiles = new File[listFile.size()];
        listFile.toArray(arrayFiles);

        return arrayFiles;
    }

    private static boolean isWithinDirectory(File dir, String entryName) throws ZipException {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, entryName).getCanonicalPath();
            // Canonical paths resolve '..' segments, so an entry like ../x ends up outside base.
            // Adding the separator stops a sibling such as /data/out2 from passing as inside
            // /data/out.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            throw new ZipException(e.getMessage());
        }
    }
}
