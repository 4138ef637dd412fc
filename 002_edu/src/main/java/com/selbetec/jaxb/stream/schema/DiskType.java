package com.selbetec.jaxb.stream.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for diskType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="diskType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="disk" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="freePartitionSpace" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="usablePartitionSpace" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="totalCapacity" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "diskType", propOrder = {
    "disk",
    "freePartitionSpace",
    "usablePartitionSpace",
    "totalCapacity"
})
public class DiskType {

    // Required means the schema expects this element, but nothing in this class checks it; a disk
    // left null is simply omitted when marshalled.
    @XmlElement(required = true)
    protected String disk;
    // The three long fields are primitives, so an element missing from the input leaves them at 0
    // and they are always written out, even if never set.
    protected long freePartitionSpace;
    // Field order in propOrder, not declaration order, fixes the element sequence; renaming a
    // field means updating propOrder to match.
    protected long usablePartitionSpace;
    // No relation between the capacity and space values is enforced here; any long, including
    // negative values, is accepted as given.
    protected long totalCapacity;

    /**
     * Gets the value of the disk property.
     *
     * @return possible object is {@link String }
     */
    public String getDisk() {
        return disk;
    }

    /**
     * Sets the value of the disk property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDisk(String value) {
        this.disk = value;
    }

    /**
     * Gets the value of the freePartitionSpace property.
     */
    public long getFreePartitionSpace() {
        return freePartitionSpace;
    }

    /**
     * Sets the value of the freePartitionSpace property.
     */
    public void setFreePartitionSpace(long value) {
        this.freePartitionSpace = value;
    }

    /**
     * Gets the value of the usablePartitionSpace property.
     */
    public long getUsablePartitionSpace() {
        return usablePartitionSpace;
    }

    /**
     * Sets the value of the usablePartitionSpace property.
     */
    public void setUsablePartitionSpace(long value) {
        this.usablePartitionSpace = value;
    }

    /**
     * Gets the value of the totalCapacity property.
     */
    public long getTotalCapacity() {
        return totalCapacity;
    }

    /**
     * Sets the value of the totalCapacity property.
     */
    public void setTotalCapacity(long value) {
        this.totalCapacity = value;
    }

}
