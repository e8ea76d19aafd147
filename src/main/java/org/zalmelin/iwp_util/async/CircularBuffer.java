/*
 * Holds values in a circular doubly linked list with a sentinel head node, and reads or removes
 * them by zero-based position, index 0 being the node after the head. A cursor caches the last
 * visited node and its index, so each lookup walks from the cursor or from the head, whichever is
 * shorter.
 */
package org.zalmelin.iwp_util.async;

import java.util.concurrent.atomic.AtomicReference;

public final class CircularBuffer<E> {
	public volatile long size;
	public AtomicReference<BufferNode> head;
	private AtomicReference<BufferNode> cursor;
	private volatile long cursorIndex;

	public CircularBuffer() {
		BufferNode node = new BufferNode();
		node.prev.set(node);
		node.next.set(node);
		this.head = new AtomicReference<BufferNode>(node);
		this.cursor = new AtomicReference<BufferNode>(node);
		// -1 means the cursor sits on the head sentinel.
		this.cursorIndex = -1L;
	}

	@SuppressWarnings("unchecked")
	public final E get(long paramLong) {
		if ((paramLong < 0L) || (paramLong >= this.size))
			return null;

		moveCursor(paramLong);
		return (E) this.cursor.get().value.get();
	}

	// Walks the cursor to the index, starting from the head node when that way is shorter.
	private void moveCursor(long index) {
		long distance = index - this.cursorIndex;
		long backSteps;
		long forwardSteps;
		if (distance > 0L) {
			forwardSteps = distance;
			backSteps = 0L;

			// With size 10, cursor at 1 and index 8, distance 7 exceeds 2, so the walk goes back
			// from the head: index 9, then 8.
			if (distance > this.size - index) {
				this.cursor.set(this.head.get());
				forwardSteps = 0L;
				backSteps = this.size - index;
			}
		} else {
			forwardSteps = 0L;
			backSteps = 0L;
			if (distance < 0L) {
				backSteps = -distance;
				// With cursor at 9 and index 1, two forward steps from the head beat eight back
				// steps from the cursor.
				if (index + 1L < backSteps) {
					this.cursor.set(this.head.get());
					forwardSteps = index + 1L;
					backSteps = 0L;
				}
			}
		}
		BufferNode node = this.cursor.get();
		long i;
		for (i = forwardSteps; i > 0L; i -= 1L) {
			node = node.next.get();
		}
		for (long j = backSteps; j > 0L; j -= 1L) {
			node = node.prev.get();
		}
		this.cursor.set(node);
		this.cursorIndex = index;
	}

	@SuppressWarnings("unchecked")
	public final E remove(long paramLong) {
		if ((paramLong < 0L) || (paramLong >= this.size))
			return null;

		moveCursor(paramLong);

		BufferNode node = this.cursor.get();
		this.size -= 1L;
		
		// The cursor leaves the removed node before it is unlinked: to its successor, which takes
		// over the same index, or, after removing the last element, to its predecessor at one
		// index lower.
		if(this.size == 0L) {
			this.cursor.set(this.head.get());
			this.cursorIndex = -1L;
		}
		else if(paramLong < this.size){
			this.cursor.set(this.cursor.get().next.get());
		}
		else {
			this.cursor.set(this.cursor.get().prev.get());
			this.cursorIndex -= 1L;
			}
		
		node.prev.get().next.set(node.next.get());
		node.next.get().prev.set(node.prev.get());
		
		return (E) node.value.get();

	}

	public static final class BufferNode {
		public AtomicReference<BufferNode> prev = new AtomicReference<BufferNode>();
		public AtomicReference<BufferNode> next = new AtomicReference<BufferNode>();
		public AtomicReference<Object> value = new AtomicReference<Object>();

		public BufferNode() {
		}
	}
}
