/*
 * Fixed-capacity binary min-heap of longs held in an array, with the children of slot i at 2i + 1
 * and 2i + 2. It never grows, so callers must keep size below bound.
 */
package edu.umich.andykong.msfragger;

public final class LongMinHeap {
    final int capacity;
    final long[] heap;
    public int size;
    
    public LongMinHeap(int bound) {
        capacity = bound;
        size = 0;
        heap = new long[bound];
    }
    
    final void push(long element) {
        int idx = size;
        heap[size++] = element;
        
        while (idx > 0 && heap[idx] < heap[(idx - 1) / 2]) {
            final long tmp = heap[idx];
            heap[idx] = heap[(idx - 1) / 2];
            heap[(idx - 1) / 2] = tmp;
            
            idx = (idx - 1) / 2;
        }
    }
    
    /**
     * Requires size > 0. Parks the minimum in the slot just past the new end, sifts the moved last
     * element down, then returns the parked minimum from heap[size].
     */
    public final long pop() {
        final long min = heap[0];
        heap[0] = heap[size - 1];
        heap[size - 1] = min;
        size--;
        
        for (int i = 0; ; ) {
            int minIdx = i;
            
            if (2*i + 1 < size && heap[2*i + 1] < heap[minIdx])
                minIdx = 2 * i + 1;
            
            if (2*i + 2 < size && heap[2*i + 2] < heap[minIdx])
                minIdx = 2*i + 2;
                
            if (minIdx == i)
                break;
                
            final long tmp = heap[i];
            heap[i] = heap[minIdx];
            heap[minIdx] = tmp;
            i = minIdx;
        }
        
        return heap[size];
    }

    /**
     * Linear scan that returns -1 when the heap is empty.
     */
    public final long max() {
        long max = -1;

        for (int i=0; i<size; i++)
            if (heap[i] > max)
                max = heap[i];

        return max;
    }
}
