/*
 * Serializable legend state holding a visibility flag, label text, and package-private position
 * and order values.
 */
package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

public class Legend implements Serializable {
    /**
     * Fixed serialization identifier; changing it stops previously serialized legends from
     * deserializing.
     */
    public static final long serialVersionUID = -694187893287951439L;

	public boolean visible;
	public String label;
    int left;
    int top;
    int order;
    
    public final void paint(Graphics g, Dimension labelSize) {
    }
}
