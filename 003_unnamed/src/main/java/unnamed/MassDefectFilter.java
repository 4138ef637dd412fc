/*
 * Tests whether a mass's fractional part lies in a band between two linear functions of the mass,
 * each widened by offset.
 */
package unnamed;

public class MassDefectFilter {

    private double offset;


    public MassDefectFilter(Double offset){
        this.offset = offset;
    }

    public boolean isInWindow(double mass) {

        double upperBound = fractionalPart(0.00052738 * mass + 0.066015 + offset);
        double lowerBound = fractionalPart(0.00042565 * mass + 0.0003821 - offset);

        double fractionalMass = fractionalPart(mass);

        // When the bounds wrap past an integer, the band is the union across zero.
        if (upperBound > lowerBound) {

            return fractionalMass >= lowerBound && fractionalMass <= upperBound;
        } else {

            return fractionalMass >= lowerBound || fractionalMass <= upperBound;
        }
    }


    private double fractionalPart(double value) {

        return value - Math.floor(value);
    }
}
