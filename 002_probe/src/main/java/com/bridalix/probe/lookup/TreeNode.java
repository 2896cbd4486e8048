/*
 * A node of the path tree: a key, a link to the next node on its level and to its first child, and
 * a table slot index; Integer.MIN_VALUE marks both values as unset.
 */
package com.bridalix.probe.lookup;

/**
 * A node of a PatternTree.
 */
public class TreeNode {

    /*
     * Unset key; lies below every masked byte value.
     */
    public int key = Integer.MIN_VALUE;
    public TreeNode sibling;    // Link to the right to a node at the same level
    public TreeNode child;      // Link to first sub node
    /*
     * Unset index; zero is a valid index.
     */
    public int index = Integer.MIN_VALUE;
}
