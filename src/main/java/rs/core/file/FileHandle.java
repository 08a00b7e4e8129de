package rs.core.file;

import java.io.File;

/**
 * A file or folder on the device, named by a path; a "file://" prefix is dropped.
 */
public class FileHandle {
    private final String path;

    public FileHandle(String path) {
        this.path = path.startsWith("file://") ? path.substring(7) : path;
    }

    public FileHandle(String parent, String child) {
        this(parent + "/" + child);
    }

    public String getPath() {
        return path;
    }

    public boolean exists() {
        return new File(path).exists();
    }

    public boolean isDirectory() {
        return new File(path).isDirectory();
    }

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left at the path.
     */
    public boolean delete() {
        File file = new File(path);
        return deleteTree(file) || !file.exists();
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    @Override
    public String toString() {
        return path;
    }
}
