// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.fileio.filetypes.xmlbased;

import umich.ms.util.OffsetLength;

/** Index element of an XML file: where the spectrum's element stands in the file. */
public interface XMLBasedIndexElement {
    OffsetLength getOffsetLength();

    void setOffsetLength(OffsetLength offlen);
}
