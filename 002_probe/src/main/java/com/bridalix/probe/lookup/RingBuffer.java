/*
 * A fixed-capacity circular queue of non-null objects. offer writes at the tail and poll reads at
 * the head, and each of them first moves its own cursor forward. Whether a slot holds null tells
 * an empty buffer from a full one when the two cursors are equal. take blocks on this object's
 * monitor until offer signals that the buffer is no longer empty.
 */
package com.bridalix.probe.lookup;

/**
 * A fixed-size ring buffer. Null values cannot be added. take() waits
 * until an element is available.
 */
public class RingBuffer {

    private Object[] buffer;
    private int tail, head, count;

    public RingBuffer(int capacity) {
        this.buffer = new Object[capacity];
        this.count = 0;
        this.tail = 0;
        this.head = 0;
    }

    /**
     * Adds the object to the tail of this buffer.
     *
     * @return false if the object is null or the buffer is full, else true.
     */
    public final synchronized boolean offer(Object item) {
        if (item == null || isFull()) {
            return false;
        }
        // Waiting takers are woken only when the buffer goes from empty to non-empty, since take
        // waits only while the buffer is empty.
        boolean notify = isEmpty();
        // The cursor moves before the write, so the tail always points at the newest element and
        // the head at the slot just before the oldest one.
        tail++;
        if (tail >= buffer.length) {
            //Reset counters if we reach the end of the ring buffer
            tail = 0;
        }
        buffer[tail] = item;
        count++;
        if (notify) {
            notifyAll();
        }
        return true;
    }

    /**
     * Try to read and remove an object from the buffer. If the buffer is empty,
     * wait until data becomes available.
     */
    public final synchronized Object take() {

        // take loops until an element is present: an interrupt is caught and the loop checks
        // again, so take always returns a non-null element.
        while (isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return poll();
    }

    public final synchronized boolean isEmpty() {
        // Trace with capacity 3: three offers fill slots 1, 2 and 0, and the tail returns to 0
        // where the head is; the slot is non-null, so the buffer is full. poll clears each slot it
        // reads, so when the head catches up with the tail, the slot is null and the buffer is
        // empty.
        return (head == tail && buffer[tail] == null);
    }

    public final synchronized boolean isFull() {
        return (head == tail && buffer[tail] != null);
    }

    public final synchronized Object peek() {
        if (this.isEmpty()) {
            return null;
        }
        // The oldest element is one slot past the head, and the index wraps to 0 at the end of the
        // array.
        if (head == buffer.length - 1) {
            return buffer[0];
        } else {
            return buffer[head + 1];
        }
    }

    public final synchronized Object poll() {
        if (this.isEmpty()) {
            return null;
        }

        head++;

        if (head >= buffer.length) {
            //Reset counters if we reach the end of the ring buffer
            head = 0;
        }
        //Get the object and clear the location in the array
        Object o = buffer[head];
        // The slot is cleared after reading because isEmpty and isFull tell the two states apart
        // only by whether this slot is null.
        buffer[head] = null;
        count--;
        return o;
    }

    public final int capacity() {
        return buffer.length;
    }

    public final synchronized int size() {
        return count;
    }

}
