// Stand-in for the KD tree library edu.wlu.cs.levy.cg (KDNode), which no registry serves: a node
// with its key and the stored value in the public field v, as the callers read it.
package edu.wlu.cs.levy.cg;

public class KDNode<T> {
    final double[] key;
    public final T v;
    KDNode<T> left;
    KDNode<T> right;

    KDNode(double[] key, T v) {
        this.key = key;
        this.v = v;
    }
}
