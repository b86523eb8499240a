package gr.fenlavel.lola.DB;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * msgid is the primary key, as MessagesRealmProxy declares. Until set, both ids read 0 and
 * addedinchat reads false, so a fresh row cannot be told apart from one holding those values.
 */
public class Messages extends RealmObject {

    @PrimaryKey
    private int msgid;
    private int replyid;
    private boolean addedinchat;

    public int getMsgid() {
        return msgid;
    }

    public void setMsgid(int msgid) {
        this.msgid = msgid;
    }

    public int getReplyid() {
        return replyid;
    }

    public void setReplyid(int replyid) {
        this.replyid = replyid;
    }

    public boolean isAddedinchat() {
        return addedinchat;
    }

    public void setAddedinchat(boolean addedinchat) {
        this.addedinchat = addedinchat;
    }
}
