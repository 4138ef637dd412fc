// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.exceptions;

/** A spectral file could not be read. */
public class FileParsingException extends Exception {
    public FileParsingException(String message) {
        super(message);
    }

    public FileParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileParsingException(Throwable cause) {
        super(cause);
    }
}
