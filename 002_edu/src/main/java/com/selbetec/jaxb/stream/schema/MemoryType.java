package com.selbetec.jaxb.stream.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for memoryType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="memoryType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="freeMemory" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="maxMemory" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="totalMemory" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "memoryType", propOrder = {
    "freeMemory",
    "maxMemory",
    "totalMemory"
})
public class MemoryType {

    // These fields are primitives, so a missing element unmarshals as 0 and cannot be told apart
    // from a real zero value.
    protected long freeMemory;
    // Field access is used, so JAXB reads and writes these fields directly and bypasses the
    // setters below.
    protected long maxMemory;
    // Nothing here checks that free memory stays within total or max; values are stored exactly as
    // set.
    protected long totalMemory;

    /**
     * Gets the value of the freeMemory property.
     */
    public long getFreeMemory() {
        return freeMemory;
    }

    /**
     * Sets the value of the freeMemory property.
     */
    public void setFreeMemory(long value) {
        this.freeMemory = value;
    }

    /**
     * Gets the value of the maxMemory property.
     */
    public long getMaxMemory() {
        return maxMemory;
    }

    /**
     * Sets the value of the maxMemory property.
     */
    public void setMaxMemory(long value) {
        this.maxMemory = value;
    }

    /**
     * Gets the value of the totalMemory property.
     */
    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * Sets the value of the totalMemory property.
     */
    public void setTotalMemory(long value) {
        this.totalMemory = value;
    }

}
