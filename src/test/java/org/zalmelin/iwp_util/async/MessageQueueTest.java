/*
 * Checks the message queue's ordering and copying with Report, a message that carries one int.
 * peek returns the head without removing it, advance removes messages in enqueue order, and both
 * give null once the queue is empty. A message taken from one queue and enqueued on another is
 * stored as a separate copy of the same type.
 */
package org.zalmelin.iwp_util.async;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The queue rules the provider's command worker and its reset reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    static final class Report extends MessageQueue.QueuedMessage {
        int kind;

        Report(int kind) {
            this.kind = kind;
        }

        @Override
        public MessageQueue.QueuedMessage copyTo(MessageQueue.QueuedMessage shell) {
            // Reuses the shell when one is given, otherwise makes a new Report. It copies kind,
            // then lets the base class copy its own fields.
            Report target = shell != null ? (Report) shell : new Report(0);
            target.kind = kind;
            return super.copyTo(target);
        }
    }

    @Test
    public void peekKeepsTheHeadAndAdvanceTakesInOrder() {
        MessageQueue queue = new MessageQueue("test");
        Report first = new Report(1);
        Report second = new Report(2);
        queue.enqueue(first);
        queue.enqueue(second);

        assertSame(first, queue.peek());
        assertSame(first, queue.peek());
        assertSame(first, queue.advance());
        assertSame(second, queue.peek());
        assertSame(second, queue.advance());
        assertNull(queue.advance());
        assertNull(queue.peek());
    }

    @Test
    public void aTakenMessageIsQueuedAgainAsACopyOfItsOwnType() {
        MessageQueue commands = new MessageQueue("commands");
        MessageQueue reports = new MessageQueue("reports");
        commands.enqueue(new Report(2));
        MessageQueue.QueuedMessage taken = commands.advance();

        assertNull(reports.enqueue(taken));
        MessageQueue.QueuedMessage queued = reports.peek();
        // A distinct object with kind 2 shows that enqueue stored a copy made by Report.copyTo.
        assertNotSame(taken, queued);
        assertEquals(2, ((Report) queued).kind);
    }
}
