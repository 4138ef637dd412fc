// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan.props;

/** An instrument configuration; analyzers and detectors are comma-separated lists. */
public class Instrument {
    public String manufacturer;
    public String model;
    public String ionisation;
    public String analyzers;
    public String detectors;

    public Instrument() {
    }

    public Instrument(String manufacturer, String model, String ionisation, String analyzers, String detectors) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.ionisation = ionisation;
        this.analyzers = analyzers;
        this.detectors = detectors;
    }
}
