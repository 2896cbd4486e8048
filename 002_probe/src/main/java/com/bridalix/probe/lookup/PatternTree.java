/*
 * Keeps a tree whose levels are chains of sibling nodes and finds the node at the end of an
 * integer path, creating any nodes on the way that are not there yet, so each lookup is also an
 * insert. The two findPath methods walk the same way: they scan one level's sibling chain for the
 * current value, then go down to that node's child for the next value. Every node that has a key
 * always has a sibling, so each chain ends in a node whose key is still unset, and that node is
 * the one taken over for a new value. The tree is shared, mutable state that reset throws away.
 */
package com.bridalix.probe.lookup;

/**
 * A tree of integer paths. Finds the node at the end of a given path and
 * adds the nodes that are missing on the way.
 */
public class PatternTree {

    /**
     * The root is the first node of the top level; findPath fills it with a key on the first call.
     */
    private TreeNode root;

    public PatternTree() {
        this.root = new TreeNode();
    }

    /*
     * Non-recursive walk along the path. Byte values are used unsigned.
     */
    public TreeNode findPath(byte[] id) {
        // A null path gives null and an empty path gives the root itself; otherwise the result is
        // the node whose key is the last value of the path, and a caller can keep data on that
        // node between calls.
        if (id == null)
            return null;
        int i, cv;
        TreeNode n = root;

        for (i = 0; i < id.length;) {
            boolean found = false;
            while (!found) {
                /*
                 * Mask out negative values,
                 */
                cv = id[i] & 0x000000FF;
                if (n.key == cv) {
                    found = true;
                    // When more values follow, a node that ends an earlier, shorter path has no
                    // child yet and gets an empty one here; the next pass then takes that child
                    // over.
                    if (i < id.length - 1) {
                        if (n.child == null) {
                            n.child = new TreeNode();
                        }
                        // We add the sibling node together with the child.

                        if (n.sibling == null) {
                            n.sibling = new TreeNode();
                        }

                        n = n.child;
                    }
                } else if (n.sibling != null) {
                    // Move on to the next sibling.
                    n = n.sibling;
                } else {
                    // This node is the unset end of the chain, because every keyed node has a
                    // sibling; it takes the value, and its new empty sibling becomes the new end
                    // of the chain.
                    found = true;
                    n.key = cv;
                    n.sibling = new TreeNode();
                    if (i < id.length - 1) {
                        // Add subchild if there are more subvalues
                        n.child = new TreeNode();
                        // Trace on an empty tree with the path {5,7}: the root gets key 5, its
                        // child gets key 7, and on the next pass the child matches and is
                        // returned. A later path {5,9} steps past 7 to that child's empty sibling
                        // and gives it key 9.
                        n.child.key = id[i + 1] & 0x000000FF;
                        n.child.sibling = new TreeNode();
                        n = n.child;
                    }
                }
            }
            i++;
        }
        return n;
    }

    /*
     * Non-recursive walk along the path.
     */
    public TreeNode findPath(int[] id) {
        // This is the same walk as the byte version, but the values are used exactly as given,
        // with no masking.
        if (id == null)
            return null;
        int i;
        TreeNode n = root;

        for (i = 0; i < id.length;) {
            boolean found = false;
            while (!found) {
                if (n.key == id[i]) {
                    found = true;
                    if (i < id.length - 1) {
                        if (n.child == null) {
                            n.child = new TreeNode();
                        }
                        // We add the sibling node together with the child.

                        if (n.sibling == null) {
                            n.sibling = new TreeNode();
                        }

                        n = n.child;
                    }
                } else if (n.sibling != null) {
                    // Move on to the next sibling.
                    n = n.sibling;
                } else {
                    found = true;
                    n.key = id[i];
                    n.sibling = new TreeNode();
                    if (i < id.length - 1) {
                        // Add subchild if there are more subvalues
                        n.child = new TreeNode();
                        n.child.key = id[i + 1];
                        n.child.sibling = new TreeNode();
                        n = n.child;
                    }
                }
            }
            i++;
        }
        return n;
    }

    /**
     * Immediately clears all nodes in this tree. The tree is empty after the call
     */
    public void reset() {
        // Dropping the root discards every node, together with any index values stored on them.
        root = new TreeNode();
    }
}
