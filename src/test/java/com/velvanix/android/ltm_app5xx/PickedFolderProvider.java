/*
 * A DocumentsProvider for Robolectric tests that maps each document id to a path under one static
 * root folder, so a tree Uri given to the code under test leads to real files on disk. A test
 * calls install first, which sets the root, clears both failure switches and registers the
 * provider; treeUri then names the tree, whose root document id is ".". createDocument and
 * openDocument work on File objects built as root plus id. queryRoots and queryChildDocuments
 * return empty cursors, so the tree can be written into but never listed. Tests can set failOpen
 * or noDescriptor after install to make every open fail in one of two ways.
 */
package com.velvanix.android.ltm_app5xx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The folder a user picks for the export: a document tree over one test folder, ids are relative paths. */
public class PickedFolderProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.velvanix.test.tree";
    /**
     * Shared by every instance and every test; it points at the previous test's folder until
     * install runs again.
     */
    static File root;
    /** When set, no document opens, so every copy into the tree fails. */
    static boolean failOpen;
    /** When set, a document opens with no descriptor. */
    static boolean noDescriptor;

    /**
     * Must run before the code under test resolves treeUri, and again in each test, because the
     * switches and root are static. The provider is marked exported, grants Uri permissions and is
     * guarded by MANAGE_DOCUMENTS on both read and write because DocumentsProvider refuses to
     * attach otherwise.
     */
    static void install(File folder) {
        root = folder;
        failOpen = false;
        noDescriptor = false;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = PickedFolderProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PickedFolderProvider.class).create(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = info;
        // Makes a package manager query for the documents provider interface find this authority.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
    }

    static Uri treeUri() {
        // With the root document id ".", file(".") is the root folder itself and children get ids
        // such as "./LTM_CFG.txt".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".");
    }

    private static File file(String id) {
        return new File(root, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS});
        File f = file(id);
        // Every row claims FLAG_DIR_SUPPORTS_CREATE, files included; anything that is not a
        // directory is reported as text/plain.
        cursor.addRow(new Object[]{id, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain", f.getName(),
                Document.FLAG_DIR_SUPPORTS_CREATE});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        // failOpen is checked before noDescriptor, so when both are set the open throws rather
        // than returning null.
        if (failOpen)
            throw new FileNotFoundException(id);
        if (noDescriptor)
            return null;
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        // Ids are paths joined by "/": parent "." and name "a.txt" give "./a.txt". A name that
        // already exists makes mkdir or createNewFile return false, so a duplicate is refused
        // rather than renamed.
        String id = parentId + "/" + name;
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file(id).mkdir() : !file(id).createNewFile())
                throw new FileNotFoundException(id);
        } catch (IOException e) {
            // The method may only throw FileNotFoundException, so any I/O failure is rethrown as
            // one, carrying the original text.
            throw new FileNotFoundException(e.toString());
        }
        return id;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        // The trailing "/" keeps sibling prefixes apart: "./ab" is not a child of "./a", but
        // "./a/b" is. Deeper descendants count as children too.
        return id.startsWith(parentId + "/");
    }
}
