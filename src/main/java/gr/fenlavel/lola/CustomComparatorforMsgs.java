/*
 * Orders Messages records by descending msgid, so the record with the highest id sorts first.
 */
package gr.fenlavel.lola;

import gr.fenlavel.lola.DB.Messages;

import java.util.Comparator;

class CustomComparatorforMsgs implements Comparator<Messages> {

    @Override
    public int compare(Messages o1, Messages o2) {
        return o2.getMsgid() - o1.getMsgid();
    }
}
