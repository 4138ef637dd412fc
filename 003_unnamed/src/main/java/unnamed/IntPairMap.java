/*
 * Stores int values under (x, y) pairs packed into one int key, and does not keep zero-valued
 * entries.
 */
package unnamed;

import org.eclipse.collections.api.map.primitive.MutableIntIntMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;

public class IntPairMap {
    private MutableIntIntMap map;

    public IntPairMap() {
        map = new IntIntHashMap();
    }

    /**
     * x is shifted into the high 16 bits and y fills the low bits, so unpackRow and unpackCol
     * recover them when y is within 0..65535.
     */
    private int packKey(int a, int b) {
        return (a << 16) | b;
    }

    public void put(int x, int y, int value) {
        int key = packKey(x, y);

        //remove everything that has the value 0.
        if (value == 0){
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Absent pairs read as 0, which matches put removing zero values.
     */
    public int get(int x, int y){
        int key = packKey(x,y);
        Integer value = map.get(key);
        return value != null? value: 0;
    }

    public void remove(int x, int y){
        int key = packKey(x,y);
        map.remove(key);
    }

    public IntSet keys() {
        return map.keySet();
    }

    public int unpackRow(int key) {
        return key >> 16;
    }

    public int unpackCol(int key) {
        return key & 0xFFFF;
    }
}
