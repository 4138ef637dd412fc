package com.selbetec.jaxb.stream.schema;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface generated in this package.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB looks up this annotated registry to create instances while unmarshalling; each call
     * returns a new, empty object.
     */
    public Metrics createMetrics() {
        return new Metrics();
    }

    public DiskType createDiskType() {
        return new DiskType();
    }

    public MemoryType createMemoryType() {
        return new MemoryType();
    }

    public ProcessorType createProcessorType() {
        return new ProcessorType();
    }

}
