/*
 * Multi-producer linked queue of messages with an already consumed sentinel at the head. Producers
 * swap themselves in as tail with compareAndSet and then link the old tail to them; dequeue moves
 * the head forward, stamps the message with a running sequence number and this queue, and detaches
 * the old head. peek and advance keep the next message in current, so peek followed by advance
 * returns the same message.
 */
package org.zalmelin.iwp_util.async;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import mobi.zalmelin.common_module.utils.LogUtils;

public class MessageQueue {
	private static final long[] timeouts = { 1L, 5L, 10L };
	private String name;
	private AtomicReference<QueuedMessage> tail;
	private AtomicReference<QueuedMessage> head;
	private AtomicInteger dequeueCount;
	private AtomicReference<QueuedMessage> current;

	public MessageQueue(String name) {
		this.name = name != null ? name : "Que";
		this.tail = new AtomicReference<QueuedMessage>();
		QueuedMessage queNode = new QueuedMessage();
		queNode.next = new AtomicReference<QueueNode>();
		this.tail.set(queNode);
		this.head = new AtomicReference<QueuedMessage>(queNode);
		LogUtils.logDebug(this.name, this + " created", new Throwable("call stack"));
		this.dequeueCount = new AtomicInteger();
		this.current = new AtomicReference<QueuedMessage>();
	}

	public final Throwable enqueue(QueuedMessage messageNode) {
		return (messageNode != null) ? doEnqueue(messageNode) : new IllegalArgumentException("parameter required");
	}

	/**
	 * Returns the current message and preloads the following one: with A, B, C queued and nothing
	 * current, it dequeues A, stores B and returns A; the next call returns B and stores C.
	 */
	public final QueuedMessage advance() {
		QueuedMessage currentQueNode = this.current.get();
		if (currentQueNode == null) {
			currentQueNode = dequeue();
		}
		if (currentQueNode != null) {
			this.current.set(dequeue());
		} else {
			this.current.set(null);
		}
		return currentQueNode;
	}

	public final QueuedMessage peek() {
		QueuedMessage messageNode = this.current.get();
		if (messageNode == null) {
			messageNode = dequeue();
			if (messageNode != null)
				this.current.set(messageNode);
		}
		return messageNode;
	}

	public void onEnqueued() {
	}

	@Override
	public String toString() {
		return "Que".concat(Integer.toHexString(0xFFF & System.identityHashCode(this)));
	}

	private Throwable doEnqueue(QueuedMessage messageNode) {
		Throwable throwable = null;
		// A node that was already dequeued is copied before it is queued again.
		if (messageNode.sequence.get() != 0L) {
			try {
				// The base copyTo returns a fresh empty QueuedMessage; a null copy is reported as
				// IllegalArgumentException.
				messageNode = messageNode.copyTo(null);
			} catch (Throwable e) {
				throwable = e;
				messageNode = null;
			}
			if ((messageNode == null) && (throwable == null))
				throwable = new IllegalArgumentException("copyTo() not implement");
			LogUtils.logDebug(this.name, this + " en-queue duplicate message " + messageNode);
		}
		if ((messageNode != null) && (throwable == null)) {
			QueuedMessage tmp;
			// Until the old tail's next is set below, a dequeue can reach that tail and find
			// nothing after it, treating the queue as empty for that moment.
			do {
				if (messageNode.next == null)
					messageNode.next = new AtomicReference<QueueNode>();
				tmp = this.tail.get();
			} while (!this.tail.compareAndSet(tmp, messageNode));
			if (throwable != null)
				LogUtils.logDebug(this.name, this + " en-queue", throwable);
			tmp.next.set(messageNode);
			// Failures are returned, never thrown; the message stays queued even when onEnqueued
			// throws.
			try {
				onEnqueued();
			} catch (Throwable e) {
				if (throwable == null)
					return e;
			}
		}
		return throwable;
	}

	private QueuedMessage dequeue() {
		QueuedMessage messageNode = this.head.get();
		QueuedMessage next = (QueuedMessage) messageNode.next.get();
		if (next != null) {
			// The first message dequeued gets sequence 1; a non-zero sequence is what makes
			// doEnqueue copy it if it is queued again.
			int count = this.dequeueCount.get();
			this.dequeueCount.set(++count);
			next.sequence.set(count);
			next.queue.set(this);
			this.head.set(next);
			messageNode.queue.set(null);
			messageNode.next.set(null);
			LogUtils.logDebug(this.name, this + " de-queue " + count);
		}

		return next;
	}

	public static class QueuedMessage extends QueueNode {

		public QueuedMessage() {
		}

		public QueuedMessage copyTo(QueuedMessage messageNode) {
			return messageNode != null ? messageNode : new QueuedMessage();
		}
	}

	private static class QueueNode {
		protected AtomicLong sequence = new AtomicLong();
		protected AtomicReference<MessageQueue> queue = new AtomicReference<MessageQueue>();
		protected AtomicReference<MessageQueue.QueueNode> next;
	}
}
