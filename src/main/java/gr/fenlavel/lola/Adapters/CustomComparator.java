/*
 * Orders messages by descending message id, so when sorted, higher ids come first.
 */
package gr.fenlavel.lola.Adapters;

import gr.fenlavel.lola.Message;

import java.util.Comparator;

class CustomComparator implements Comparator<Message> {
    @Override
    public int compare(Message element1, Message element2) {
        return element2.getMessageId() - element1.getMessageId();
    }
}
