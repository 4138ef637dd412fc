// Stand-in for the KD tree library edu.wlu.cs.levy.cg: thrown when a key has the wrong dimension.
package edu.wlu.cs.levy.cg;

public class KeySizeException extends Exception {
    public KeySizeException() {
        super("Key size mismatch");
    }
}
