/*
 * Synchronized FIFO queue in a circular array that starts with 15 slots and grows by 5 whenever it
 * is full. put wakes one thread waiting on the queue's monitor and drops objects once closed is
 * set; take returns null instead of blocking when the queue is empty.
 */
package unnamed;

public final class ObjectQueue {
    private Object[] items;
    private int head;
    private int tail;
    private int count;
    private int capacity;
    public boolean closed;

    public ObjectQueue() {
        head = 0;
        tail = 0;
        count = 0;
        capacity = 15;
        closed = false;
        items = new Object[capacity];
    }

    /**
     * Never waits. Callers check size() first; an empty queue yields null.
     */
    public final synchronized Object take() {
        head %= capacity;
        if (count == 0) {
            return null;
        }
        count--;
        Object obj = items[head];
        items[head++] = null;
        head %= capacity;
        return obj;
    }

    public final synchronized void put(Object object) {
        if (closed) return;

        // tail can equal capacity after the previous put's increment, so it is wrapped here before
        // use.
        tail %= capacity;

        if (count == capacity) {
            head %= capacity;
            tail %= capacity;

            Object[] newItems = new Object[capacity + 5];
            // When the queue is full, the live items run from head to the array's end and then
            // from 0 to tail; e.g. capacity 15 with head = tail = 10 copies slots 10..14 and then
            // 0..9, leaving head 0 and tail 15 in 20 slots.
            if (tail <= head) {
                System.arraycopy(items, head, newItems, 0, capacity - head);
                System.arraycopy(items, 0, newItems,capacity - head, tail);
            } else {
                System.arraycopy(items, head, newItems, 0, count);
            }

            capacity = capacity + 5;
            head = 0;
            tail = count;
            items = newItems;
        }

        count++;
        items[tail++] = object;
        super.notify();
    }

    public final synchronized int size() {
        return count;
    }

    public final synchronized void clear() {
        while (count > 0) {
            take();
        }
    }

}
