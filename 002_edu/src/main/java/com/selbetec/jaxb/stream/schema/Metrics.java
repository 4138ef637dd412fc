package com.selbetec.jaxb.stream.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for metricsType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="metricsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="disk" type="diskType"/&gt;
 *         &lt;element name="memory" type="memoryType"/&gt;
 *         &lt;element name="processor" type="processorType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metricsType", propOrder = {
    "disk",
    "memory",
    "processor"
})
@XmlRootElement(name = "metrics")
public class Metrics {

    // Each child is required by the schema, yet the fields start null and nothing here rejects
    // null; a null child is left out of the marshalled output.
    @XmlElement(required = true)
    protected DiskType disk;
    // Getters return the stored reference, so changes made through a returned object show up in
    // this Metrics.
    @XmlElement(required = true)
    protected MemoryType memory;
    // The sequence disk, memory, processor comes from propOrder, and reordering it changes the
    // element order of the XML document.
    @XmlElement(required = true)
    protected ProcessorType processor;

    /**
     * Gets the value of the disk property.
     *
     * @return possible object is {@link DiskType }
     */
    public DiskType getDisk() {
        return disk;
    }

    /**
     * Sets the value of the disk property.
     *
     * @param value allowed object is {@link DiskType }
     */
    public void setDisk(DiskType value) {
        this.disk = value;
    }

    /**
     * Gets the value of the memory property.
     *
     * @return possible object is {@link MemoryType }
     */
    public MemoryType getMemory() {
        return memory;
    }

    /**
     * Sets the value of the memory property.
     *
     * @param value allowed object is {@link MemoryType }
     */
    public void setMemory(MemoryType value) {
        this.memory = value;
    }

    /**
     * Gets the value of the processor property.
     *
     * @return possible object is {@link ProcessorType }
     */
    public ProcessorType getProcessor() {
        return processor;
    }

    /**
     * Sets the value of the processor property.
     *
     * @param value allowed object is {@link ProcessorType }
     */
    public void setProcessor(ProcessorType value) {
        this.processor = value;
    }

}
