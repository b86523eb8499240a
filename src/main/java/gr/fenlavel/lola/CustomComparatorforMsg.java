/*
 * Orders Message objects by ascending message id, by subtracting one id from the other.
 */
package gr.fenlavel.lola;

import java.util.Comparator;

class CustomComparatorforMsg implements Comparator<Message> {

    @Override
    public int compare(Message o1, Message o2) {
        return o1.getMessageId() - o2.getMessageId();
    }

}
