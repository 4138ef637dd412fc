// Stand-in for the umich.ms library class of this name, written from the project's callers.
package umich.ms.datatypes.scan.props;

import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

public class ActivationInfo {
    private ActivationCVTerm activationMethod;

    public ActivationCVTerm getActivationMethod() {
        return activationMethod;
    }

    public void setActivationMethod(ActivationCVTerm activationMethod) {
        this.activationMethod = activationMethod;
    }
}
