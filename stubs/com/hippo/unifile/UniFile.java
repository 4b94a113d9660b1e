package com.hippo.unifile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Small working replacement for the UniFile library (no registry serves it): one file that is
 * either a plain file or a storage-access-framework document.
 */
public class UniFile {
    private final File file;
    private final DocumentFile document;

    private UniFile(File file, DocumentFile document) {
        this.file = file;
        this.document = document;
    }

    public static UniFile fromFile(File file) {
        return new UniFile(file, null);
    }

    /** A Uri without a scheme or with file: is a file; a content: Uri is a document (or a tree). */
    public static UniFile fromUri(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return fromFile(new File(uri.getPath()));
        DocumentFile document = DocumentsContract.isTreeUri(uri)
                ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri);
        return new UniFile(null, document);
    }

    public Uri getUri() {
        return file != null ? Uri.fromFile(file) : document.getUri();
    }

    /** A document that does not exist yet is named by the last part of its id. */
    public String getName() {
        if (file != null) return file.getName();
        String name = document.getName();
        if (name != null) return name;
        String id = DocumentsContract.getDocumentId(document.getUri());
        return id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
    }

    /** A file's absolute path; a document has no path of its own and gives its Uri. */
    public String getFilePath() {
        return file != null ? file.getAbsolutePath() : document.getUri().toString();
    }
}
