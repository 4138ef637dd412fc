// Stand-in for the KD tree library edu.wlu.cs.levy.cg (KDTree), which no registry serves: only the
// members the project calls (insert, inclusive range search), written from its callers.
package edu.wlu.cs.levy.cg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A k-dimensional tree of values under double[] keys. Inserts must not run at the same time as
 * other calls; range searches only read, so any number of threads may search a filled tree.
 */
public class KDTree<T> {
    private final int k;
    private KDNode<T> root;

    public KDTree(int k) {
        this.k = k;
    }

    public void insert(double[] key, T value) throws KeySizeException, KeyDuplicateException {
        if (key.length != k) {
            throw new KeySizeException();
        }
        KDNode<T> node = new KDNode<>(key.clone(), value);
        if (root == null) {
            root = node;
            return;
        }
        KDNode<T> cur = root;
        int depth = 0;
        while (true) {
            if (Arrays.equals(cur.key, key)) {
                throw new KeyDuplicateException();
            }
            int d = depth % k;
            if (key[d] < cur.key[d]) {
                if (cur.left == null) {
                    cur.left = node;
                    return;
                }
                cur = cur.left;
            } else {
                if (cur.right == null) {
                    cur.right = node;
                    return;
                }
                cur = cur.right;
            }
            depth++;
        }
    }

    /**
     * All nodes whose key lies within lowk and uppk (both inclusive) in every dimension.
     */
    public List<KDNode<T>> range(double[] lowk, double[] uppk) throws KeySizeException {
        if (lowk.length != k || uppk.length != k) {
            throw new KeySizeException();
        }
        List<KDNode<T>> result = new ArrayList<>();
        ArrayList<KDNode<T>> stack = new ArrayList<>();
        ArrayList<Integer> depths = new ArrayList<>();
        if (root != null) {
            stack.add(root);
            depths.add(0);
        }
        while (!stack.isEmpty()) {
            KDNode<T> node = stack.remove(stack.size() - 1);
            int depth = depths.remove(depths.size() - 1);
            boolean inside = true;
            for (int i = 0; i < k && inside; i++) {
                inside = node.key[i] >= lowk[i] && node.key[i] <= uppk[i];
            }
            if (inside) {
                result.add(node);
            }
            int d = depth % k;
            // Smaller keys went left, equal or larger ones right
            if (node.left != null && lowk[d] < node.key[d]) {
                stack.add(node.left);
                depths.add(depth + 1);
            }
            if (node.right != null && uppk[d] >= node.key[d]) {
                stack.add(node.right);
                depths.add(depth + 1);
            }
        }
        return result;
    }
}
