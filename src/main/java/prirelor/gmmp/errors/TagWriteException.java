/*
 * Unchecked, so tag-writing code can throw it without declaring it, and the failed path stays
 * available for reporting.
 */
package prirelor.gmmp.errors;

/**
 * The tags of a file could not be written.
 */
public class TagWriteException extends RuntimeException {
    private final String path;

    public TagWriteException(String path) {
        super("Can't write tags: " + path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
