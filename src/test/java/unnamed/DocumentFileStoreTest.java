/*
 * Runs the storage jobs through a document tree instead of plain files. FolderProvider serves the
 * save folder as a tree whose document ids are positions in a list, and Resolver stands in for its
 * authority in the content resolver. Stream access goes through suppliers that are registered with
 * Robolectric for each document. Before each test the tree is picked again; after it, the static
 * tree URI and cache are dropped, so no test sees another's tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.syvitix.szzdogate.Bean.CommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The storage jobs on the branch of a picked document tree (a removable card's). */
@RunWith(RobolectricTestRunner.class)
public class DocumentFileStoreTest {
    private File base;

    @Before
    public void pickTheSaveFolderAsDocumentTree() {
        // The save folder becomes document "0", the tree's root, because the list is cleared and
        // it is added first.
        base = new File(SaveStorage.getSavePath());
        FolderProvider.files.clear();
        FolderProvider.files.add(base);
        ProviderInfo info = new ProviderInfo();
        info.authority = "docs";
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and is
        // guarded by MANAGE_DOCUMENTS for both read and write.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Resolver.documents = Robolectric.buildContentProvider(FolderProvider.class).create(info).get();
        // Resolver takes the same "docs" authority, so resolver queries and calls on tree URIs
        // reach it and go on to FolderProvider.
        Robolectric.buildContentProvider(Resolver.class).create("docs");
        DocumentFileStore.treeUri = DocumentsContract.buildTreeDocumentUri("docs", "0").toString();
        // The removable volume is set to the save folder and marked ready, so the storage code
        // picks the document tree branch.
        StorageVolumes.removablePath = base.getPath();
        StorageVolumes.ready = true;
    }

    @After
    public void forgetTheTree() {
        DocumentFileStore.treeUri = null;
        // The cache is cleared together with the tree URI, so no document looked up in one test
        // carries into the next.
        DocumentFileStore.clearCache();
    }

    @Test
    public void aFinishedDownloadIsCopiedIntoTheSharedFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "说明.pdf").toPath(), "%PDF-1.4 data".getBytes());

        // The file already sits in the public Downloads folder; the export copies it into
        // otherSharedFolder inside the tree, and a result of 0 counts as success.
        CommandResult rc = SaveStorage.exportToDownloads("说明.pdf");

        assertEquals(rc.errorMsg, 0, rc.result);
        assertEquals("%PDF-1.4 data", new String(Files.readAllBytes(new File(base, StoragePaths.otherSharedFolder + "说明.pdf").toPath())));
    }

    @Test
    public void savingOverAUtf16TextFileWritesTheTextInUtf16() throws Exception {
        String res = StoragePaths.smsFolder + "szzd_utf16.txt";
        // The old file starts with a byte order mark and is written as UTF-16LE.
        Files.write(new File(base, res).toPath(), "\uFEFF旧的".getBytes(StandardCharsets.UTF_16LE));

        assertTrue(SaveStorage.writeText(res, "新的"));

        // writeText keeps the file's UTF-16 encoding, and reading it back gives the text with a
        // "\r\n" line end added.
        assertEquals("新的\r\n", SaveStorage.readText(res));
    }

    @Test
    public void aRenameThatKeepsTheDocumentIdKeepsTheDocument() throws Exception {
        Files.write(new File(base, "a.txt").toPath(), "明真相".getBytes(StandardCharsets.UTF_8));

        // FolderProvider's rename keeps the document id, so the renamed document still reaches the
        // same content, now under b.txt.
        assertTrue(DocumentFileStore.renameDocument(DocumentFileStore.resolvePath("a.txt"), "b.txt"));

        assertEquals("明真相", new String(Files.readAllBytes(new File(base, "b.txt").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Hands the resolver's queries and calls to the document provider, queries in the form it
     * takes (Robolectric uses an older one). Streams are registered per document (see id).
     */
    public static class Resolver extends ContentProvider {
        static DocumentsProvider documents;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Robolectric calls the older query form with a selection; it is turned into the
            // Bundle form, which DocumentsProvider dispatches by URI to queryDocument or
            // queryChildDocuments.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        /**
         * Document operations such as create, rename and delete reach the provider as calls, so
         * they are passed on unchanged.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return documents.call(method, arg, extras); }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A folder as a document tree whose document IDs are numbers that a rename keeps. */
    public static class FolderProvider extends DocumentsProvider {
        /**
         * A document's id is its index in this list, with index 0 the tree root; entries are never
         * removed.
         */
        static final List<File> files = new ArrayList<>();

        /** A new document gets plain file streams: a descriptor's would need java.io opened. */
        static String id(File f) {
            // The first sight of a file appends it and uses its new index as its id, e.g. the
            // first file created under the root gets "1"; later sights reuse that index. Matching
            // relies on File.equals, which compares paths.
            if (!files.contains(f)) {
                files.add(f);
                String id = String.valueOf(files.size() - 1);
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(DocumentFileStore.treeUri), id);
                ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
                // The suppliers look the file up by id only when a stream is opened, so after a
                // rename they open the renamed file.
                resolver.registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(file(id)); } catch (FileNotFoundException e) { throw new IllegalStateException(e); } });
                resolver.registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file(id)); } catch (FileNotFoundException e) { throw new IllegalStateException(e); } });
            }
            return String.valueOf(files.indexOf(f));
        }

        static File file(String id) {
            return files.get(Integer.parseInt(id));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

        /**
         * Returns a single row describing the document itself.
         */
        @Override public Cursor queryDocument(String id, String[] projection) { return rows(projection, file(id)); }

        @Override public Cursor queryChildDocuments(String id, String[] projection, String sortOrder) {
            return rows(projection, file(id).listFiles());
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) {
            // Streams never come from here; the suppliers registered in id serve them instead.
            throw new UnsupportedOperationException();
        }

        @Override public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parentId), name);
            // A directory mime type makes a folder and anything else an empty file; if that fails,
            // the caller gets FileNotFoundException. The new document gets the next free id.
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : FileUtils.createFile(f.getPath()))) throw new FileNotFoundException(name);
            return id(f);
        }

        /**
         * The folder or file is deleted with everything under it, and its id stays in the list.
         */
        @Override public void deleteDocument(String id) { FileUtils.deleteRecursively(file(id).getPath()); }

        @Override public String renameDocument(String id, String name) {
            // The list slot is replaced rather than a new one added, so the id is kept; the null
            // result tells the framework the document id did not change.
            File renamed = new File(file(id).getParentFile(), name);
            file(id).renameTo(renamed);
            files.set(Integer.parseInt(id), renamed);
            return null;
        }

        @Override public boolean isChildDocument(String parentId, String id) {
            // The check is a plain path-prefix test that adds the separator, so "/x/ab" is not
            // counted as a child of "/x/a".
            return file(id).getPath().startsWith(file(parentId).getPath() + File.separator);
        }

        private static Cursor rows(String[] projection, File... list) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (File f : list) {
                // Files that no longer exist are left out. Folders get the directory mime type,
                // and every other file is reported as text/plain with its current length.
                if (f.exists()) rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain").add(Document.COLUMN_SIZE, f.length());
            }
            return rows;
        }
    }
}
