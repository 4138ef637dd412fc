// Stand-in for the KD tree library edu.wlu.cs.levy.cg: thrown when an equal key is inserted twice.
package edu.wlu.cs.levy.cg;

public class KeyDuplicateException extends Exception {
    public KeyDuplicateException() {
        super("Key already in tree");
    }
}
