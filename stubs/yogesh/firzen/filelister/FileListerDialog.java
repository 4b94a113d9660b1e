package yogesh.firzen.filelister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Small working replacement for the FileListerDialog library (no registry serves it): a dialog
 * that walks folders from a start folder; OK picks the folder shown.
 */
public class FileListerDialog {
    public enum FILE_FILTER { ALL_FILES, DIRECTORY_ONLY }

    private final Context context;
    private final int theme;
    private File folder;
    private FILE_FILTER filter = FILE_FILTER.ALL_FILES;
    private OnFileSelectedListener listener;

    private FileListerDialog(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public static FileListerDialog createFileListerDialog(Context context, int theme) {
        return new FileListerDialog(context, theme);
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    public void setDefaultDir(String path) {
        folder = new File(path);
    }

    public void setFileFilter(FILE_FILTER filter) {
        this.filter = filter;
    }

    public void show() {
        File[] found = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return filter == FILE_FILTER.ALL_FILES || file.isDirectory();
            }
        });
        final File[] children = found != null ? found : new File[0];
        Arrays.sort(children);
        String[] names = new String[children.length + 1];
        names[0] = "..";
        for (int i = 0; i < children.length; i++) names[i + 1] = children[i].getName();
        new AlertDialog.Builder(context, theme)
                .setTitle(folder.getAbsolutePath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File picked = which == 0 ? folder.getParentFile() : children[which - 1];
                        if (picked != null && picked.isDirectory()) {
                            folder = picked;
                            show();
                        } else if (picked != null) {
                            listener.onFileSelected(picked, picked.getAbsolutePath());
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFileSelected(folder, folder.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
