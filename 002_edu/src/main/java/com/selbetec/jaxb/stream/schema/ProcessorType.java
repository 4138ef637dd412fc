package com.selbetec.jaxb.stream.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for processorType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="processorType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="systemLoad" type="{http://www.w3.org/2001/XMLSchema}double"/&gt;
 *         &lt;element name="processLoad" type="{http://www.w3.org/2001/XMLSchema}double"/&gt;
 *         &lt;element name="availableProcessors" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processorType", propOrder = {
    "systemLoad",
    "processLoad",
    "availableProcessors"
})
public class ProcessorType {

    // Primitive doubles default to 0.0 when the element is absent, so a load of zero may mean
    // either measured or missing.
    protected double systemLoad;
    // No range is enforced on either load value; whatever double is set, including NaN, is
    // marshalled as given.
    protected double processLoad;
    // A missing availableProcessors element unmarshals as 0, a value a caller dividing by
    // processor count has to guard against.
    protected int availableProcessors;

    /**
     * Gets the value of the systemLoad property.
     */
    public double getSystemLoad() {
        return systemLoad;
    }

    /**
     * Sets the value of the systemLoad property.
     */
    public void setSystemLoad(double value) {
        this.systemLoad = value;
    }

    /**
     * Gets the value of the processLoad property.
     */
    public double getProcessLoad() {
        return processLoad;
    }

    /**
     * Sets the value of the processLoad property.
     */
    public void setProcessLoad(double value) {
        this.processLoad = value;
    }

    /**
     * Gets the value of the availableProcessors property.
     */
    public int getAvailableProcessors() {
        return availableProcessors;
    }

    /**
     * Sets the value of the availableProcessors property.
     */
    public void setAvailableProcessors(int value) {
        this.availableProcessors = value;
    }

}
