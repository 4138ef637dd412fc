// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan.props;

public enum Polarity {
    POSITIVE,
    NEGATIVE
}
