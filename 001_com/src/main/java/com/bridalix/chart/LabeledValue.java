package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * LabeledValue class.
 *
 * Data container class for labeled numerical values.
 */
public class LabeledValue implements Serializable {

    /**
     * Null means no value has been set; the getters translate that into 0 or NaN.
     */
    protected Double value;
    protected String label;
    /**
     * Stays null until setColor is called; the constructors never assign it, and defaultColor is
     * not applied here.
     */
    Color color;
    private static final Color defaultColor = Color.black;
    /**
     * Defaults to 0, so values never given a kind all print and compare as kind 0.
     */
    private int kind;
    private int index;
    Object extra;
    private boolean flag;


    /**
     * Constructs a LabeledValue object, no value, no label.
     *
     * @param index  the index of this value
     */
    public LabeledValue (int index) {
        this.index = index;
    }


    /**
     * Constructs a LabeledValue object, no label.
     *
     * @param index  the index of this value
     * @param value  the value this object shall hold
     */
    public LabeledValue (int index, double value) {
        this.index = index;
        // Boxing lets the field hold null for an unset value, which a primitive double could not.
        this.value = new Double(value);
    }


    /**
     * Constructs a LabeledValue object.
     *
     * @param index  the index of this value
     * @param value  the value this object shall hold
     * @param label  the label
     * @param extra  an extra object, optional (may be null)
     */
    public LabeledValue (int index, double value, String label, Object extra) {
        this.index = index;
        this.value = new Double(value);
        this.label = label;
        this.extra = extra;
    }


    /**
     * Sets the value, the label and the extra object in this LabeledValue object.
     *
     * @param value  the value this object shall hold
     * @param label  the label
     * @param extra  an extra object, optional (may be null)
     */
    public void setValues (double value, String label, Object extra) {
        // Passing a null extra replaces any earlier extra object; it is not kept.
        this.value = new Double(value);
        this.label = label;
        this.extra = extra;
    }


    /**
     * Sets the value in this LabeledValue object.
     *
     * @param value  the value this object shall hold
     */
    public void setValue (double value) {
        this.value = new Double(value);
    }


    /**
     * Returns the value of this LabeledValue as a long value.
     *
     * @return  the value of this LabeledValue as a long, 0 if not set
     */
    public long getLongValue() {
        // An unset value reads as 0 here but as NaN from getDoubleValue, so 0 alone cannot tell
        // unset from a stored zero; use hasValue for that.
        if (value != null)
            return value.longValue();
        else
            return 0;
    }


    /**
     * Returns the value of this LabeledValue.
     *
     * @return  the value of this LabeledValue, NaN if not set
     */
    public double getDoubleValue() {
        // NaN marks an unset value, so callers summing values must skip it or the total becomes
        // NaN.
        if (value != null)
            return value.doubleValue();
        else
            return Double.NaN;
    }


    /**
     * Returns whether this LabeledValue has a value set that is not NaN.
     *
     * @return  true if this LabeledValue has a value set and it is not NaN, false if not
     */
    public boolean hasValue() {
        // A value set to NaN still counts as absent here, while getDoubleValue returns that NaN
        // and getLongValue returns 0 for it, since NaN converts to 0.
        return (value != null && !value.isNaN());
    }


    /**
     * Clears the value of this LabeledValue.
     */
    public void clearValue() {
        // Clearing the value leaves label, color, extra, kind and flag in place.
        value = null;
    }


    /**
     * Sets the label in this LabeledValue.
     *
     * @param label  the label
     */
    public void setLabel (String label) {
        this.label = label;
    }


    /**
     * Returns the label of this LabeledValue.
     *
     * @return  the label of this LabeledValue
     */
    public String getLabel() {
        return label;
    }


    /**
     * Sets the color of this LabeledValue.
     *
     * @param color  the color of this value
     */
    public void setColor (Color color) {
        this.color = color;
    }


    /**
     * Sets the index of this LabeledValue.
     *
     * @param index  the index for this labeled value
     */
    public void setIndex (int index) {
        this.index = index;
    }


    /**
     * Returns the index of this LabeledValue.
     *
     * @return  the index of this LabeledValue
     */
    public int getIndex() {
        return index;
    }


    /**
     * Sets the value kind of this LabeledValue.
     *
     * @param kind  the kind for this LabeledValue
     */
    public void setKind (int kind) {
        this.kind = kind;
    }


    /**
     * Returns the value kind of this LabeledValue.
     *
     * @return  the value kind of this LabeledValue
     */
    public int getKind() {
        return kind;
    }


    /**
     * Returns the optional object, if any, that is associated with this LabeledValue.
     *
     * @return  an optional object associated with this LabeledValue, or null if there isn't any
     */
    public Object getExtra() {
        return extra;
    }


    /**
     * Sets a flag for this LabeledValue.
     *
     * @param flag  the flag value to use
     * @return  the flag value
     */
    public boolean setFlag (boolean flag) {
        // The assignment yields the new flag, so callers can set and test it in one expression.
        return this.flag = flag;
    }


    /**
     * Returns the value of this LabeledValue's flag, which by default is false.
     *
     * @return  the flag value
     */
    public boolean isFlag() {
        return flag;
    }


    /**
     * Toggles the flag for this LabeledValue.
     *
     * @return  the flag value
     */
    public boolean toggleFlag() {
        // The new state is returned, not the previous one.
        return flag = !flag;
    }


    /**
     * Returns a String containing the kind, index, label and value of this
     * LabeledValue in human readable form.
     *
     * @return  the String representation of this LabeledValue
     */
    public String toString() {
        // Only a missing value prints "0"; a missing label prints "null", so kind 2, index 5 with
        // no label or value gives "2:5 null 0".
        if (label != null && value != null)
            return kind + ":" + index + " " + label + " " + value.doubleValue();
        else if (value != null)
            return kind + ":" + index + " " + "null " + value.doubleValue();
        else if (label != null)
            return kind + ":" + index + " " + label;
        else
            return kind + ":" + index + " " + "null 0";
    }

}
