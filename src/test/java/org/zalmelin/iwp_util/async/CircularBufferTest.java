package org.zalmelin.iwp_util.async;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Index rules of the ring that keeps the provider's attaches for replay and release. */
public class CircularBufferTest {

    /** Links a node before the head, as InterludeWallpaperService appends an attach. */
    private static void append(CircularBuffer<String> buffer, String value) {
        CircularBuffer.BufferNode node = new CircularBuffer.BufferNode();
        CircularBuffer.BufferNode head = buffer.head.get();
        node.prev.set(head.prev.get());
        node.next.set(head);
        node.value.set(value);
        head.prev.get().next.set(node);
        head.prev.set(node);
        buffer.size += 1L;
    }

    @Test
    public void indexesFollowRemovalsWhicheverWayTheCursorWalks() {
        CircularBuffer<String> buffer = new CircularBuffer<>();
        for (String value : new String[]{"a", "b", "c", "d", "e", "f"}) {
            append(buffer, value);
        }
        assertEquals("e", buffer.get(4));
        assertEquals("b", buffer.get(1));
        assertEquals("c", buffer.remove(2));
        assertEquals("d", buffer.get(2));
        assertEquals("f", buffer.get(4));
        assertEquals("f", buffer.remove(4));
        assertEquals("e", buffer.get(3));
        assertEquals("a", buffer.remove(0));
        assertEquals("b", buffer.get(0));
        assertNull(buffer.get(3));

        // Draining from the front, as the provider does on destroy, leaves the ring empty.
        while (buffer.remove(0) != null) ;
        assertEquals(0L, buffer.size);
        assertNull(buffer.get(0));
    }
}
