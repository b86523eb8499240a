/*
 * Realm-persisted record holding one blocked user's numeric id; until set, the id reads 0.
 */
package gr.fenlavel.lola.DB;

import io.realm.RealmObject;

public class Blocked extends RealmObject {

    private int blockuserid;


    public void setBlockuserid(int blockuserid) {
        this.blockuserid = blockuserid;
    }

    public int getBlockuserid() {
        return blockuserid;
    }
}
