package yogesh.firzen.filelister;

import java.io.File;

/**
 * Small working replacement for the FileListerDialog library's listener (no registry serves it).
 */
public interface OnFileSelectedListener {
    void onFileSelected(File file, String path);
}
