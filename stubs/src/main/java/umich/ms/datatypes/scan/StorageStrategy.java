// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan;

/** How a scan keeps its loaded spectrum; STRONG keeps it until the collection is reset. */
public enum StorageStrategy {
    STRONG,
    SOFT,
    WEAK
}
