/*
 * Wraps an int array so that hash maps compare keys by array content rather than identity.
 */
package unnamed;

import java.util.Arrays;

public class IntArrayKey {

    /**
     * The array is stored without copying, so changing it after insertion changes hashCode and the
     * map entry is lost.
     */
    public int[] values;

    public IntArrayKey(int[] vals){
        values=vals;
    }

    public int[] copyValues(){
        return Arrays.copyOf(values,values.length);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof IntArrayKey)
            return Arrays.equals(values, ((IntArrayKey)obj).values);
        return false;
    }

    @Override
    public int hashCode(){
        return Arrays.hashCode(values);
    }
}
