/*
 * Index entry for an XML-based file that pairs a replaceable offset/length with the id and raw
 * number kept by IndexElementDefault, and prints all four values from toString.
 */
package umich.ms.fileio.filetypes.xmlbased;

import umich.ms.datatypes.index.impl.IndexElementDefault;
import umich.ms.util.OffsetLength;

public class AbstractXMLBasedIndexElement extends IndexElementDefault implements XMLBasedIndexElement {

    /**
     * Set at construction and replaceable through setOffsetLength; no check rejects null.
     */
    protected OffsetLength offlen;

    public AbstractXMLBasedIndexElement(String id, int numRaw, OffsetLength offlen) {
        super(id, numRaw);
        this.offlen = offlen;
    }

    @Override
    public OffsetLength getOffsetLength() {
        return offlen;
    }

    @Override
    public void setOffsetLength(OffsetLength offlen) {
        this.offlen = offlen;
    }

    @Override
    public String toString() {
        return "{" +
                "offlen=" + offlen +
                ", numRaw=" + numRaw +
                ", num=" + num +
                ", id=" + id +
                "}";
    }
}
