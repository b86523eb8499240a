/*
 * Checks the order that each message comparator gives: CustomComparatorforMsg sorts Message
 * objects by ascending message id, and CustomComparatorforMsgs sorts stored Messages by descending
 * msgid.
 */
package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;

import gr.fenlavel.lola.DB.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The orders the two message comparators give their callers' lists. */
public class MessageOrderTest {

    @Test
    public void chatMessagesSortOldestIdFirst() {
        List<Message> messages = new ArrayList<Message>();
        // The ids are given out of order, so a comparator that kept the input order would fail.
        for (int id : new int[] {42, 7, 19}) {
            // Only the id differs between the messages, so the order can come from nothing else.
            messages.add(new Message("anna", "http://127.0.0.1/a.jpg", 4, id, 0L));
        }
        Collections.sort(messages, new CustomComparatorforMsg());
        assertEquals(7, messages.get(0).getMessageId());
        assertEquals(19, messages.get(1).getMessageId());
        assertEquals(42, messages.get(2).getMessageId());
    }

    @Test
    public void storedMessagesSortNewestIdFirst() {
        List<Messages> stored = new ArrayList<Messages>();
        for (int id : new int[] {3, 11, 5}) {
            Messages msg = new Messages();
            msg.setMsgid(id);
            stored.add(msg);
        }
        // Sorting 3, 11, 5 must give 11, 5, 3.
        Collections.sort(stored, new CustomComparatorforMsgs());
        assertEquals(Arrays.asList(11, 5, 3), Arrays.asList(
                stored.get(0).getMsgid(), stored.get(1).getMsgid(), stored.get(2).getMsgid()));
    }
}
