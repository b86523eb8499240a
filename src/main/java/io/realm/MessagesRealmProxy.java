/*
 * Maps the Messages model onto the three columns of the Realm table "class_Messages" (msgid,
 * replyid, addedinchat). Each getter and setter reads or writes the backing row through static
 * column indices. validateTable fills those indices after checking the schema, so it must run
 * before any accessor is used; initTable only creates the table when it is absent. Objects come in
 * through the JSONObject and streaming JSON readers, or by copyOrUpdate from a Messages instance,
 * which uses msgid as the primary key to choose between updating an existing row and inserting a
 * new one. equals and hashCode identify a proxy by realm path, table name and row index, not by
 * field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import gr.fenlavel.lola.DB.Messages;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesRealmProxy extends Messages {

    /**
     * These column positions are shared by every instance and stay 0 until validateTable assigns
     * them from the real table, so accessors depend on that call having run first.
     */
    private static long INDEX_MSGID;
    private static long INDEX_REPLYID;
    private static long INDEX_ADDEDINCHAT;

    @Override
    public int getMsgid() {
         // The column holds a long; the cast keeps only the low 32 bits, so a stored value outside
         // the int range reads back changed.
         realm.checkIfValid(); return (int) row.getLong(INDEX_MSGID); 
    }

    @Override
    public void setMsgid(int value) {
         realm.checkIfValid(); row.setLong(INDEX_MSGID, value); 
    }

    @Override
    public int getReplyid() {
         realm.checkIfValid(); return (int) row.getLong(INDEX_REPLYID); 
    }

    @Override
    public void setReplyid(int value) {
         realm.checkIfValid(); row.setLong(INDEX_REPLYID, value); 
    }

    @Override
    public boolean isAddedinchat() {
         realm.checkIfValid(); return row.getBoolean(INDEX_ADDEDINCHAT); 
    }

    @Override
    public void setAddedinchat(boolean value) {
         realm.checkIfValid(); row.setBoolean(INDEX_ADDEDINCHAT, value); 
    }

    /**
     * An existing table is returned as it is, without checking its columns; checking them is left
     * to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Messages")) {
            Table table = transaction.getTable("class_Messages");
            table.addColumn( ColumnType.INTEGER, "msgid");
             table.addColumn(ColumnType.INTEGER, "replyid");
             table.addColumn(ColumnType.BOOLEAN, "addedinchat");
            // Making msgid the primary key is what lets the findFirstLong lookups in
            // createOrUpdateUsingJsonObject and copyOrUpdate find an existing row.
            table.setPrimaryKey("msgid");
            return table;
        }
        return transaction.getTable("class_Messages");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Messages")) {
            throw new RealmMigrationNeededException("The Messages class is missing from the schema for this Realm." );
        }
        Table table = transaction.getTable("class_Messages");
        // The count is checked first so that the loop below, which reads positions 0 to 2, covers
        // every column; a table with an extra column fails here even if all three expected columns
        // exist.
        if (table.getColumnCount() != 3) {
            throw new IllegalStateException("Column count does not match" );
        }
         Map<String,ColumnType> columnTypes = new HashMap<String,ColumnType>();
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("msgid")) {
            throw new IllegalStateException("Missing column 'msgid'" );
        }
        if (columnTypes.get("msgid") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'msgid'");
        }
        // This compares the table's primary-key column index with the index of msgid, so a key set
        // on any other column is rejected.
        if (table.getPrimaryKey() != table.getColumnIndex("msgid")) {
            throw new IllegalStateException("Primary key not defined for field 'msgid'" );
        }
        if (!columnTypes.containsKey("replyid")) {
            throw new IllegalStateException("Missing column 'replyid'" );
        }
        if (columnTypes.get("replyid") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'replyid'");
        }

        if (!columnTypes.containsKey("addedinchat")) {
            throw new IllegalStateException("Missing column 'addedinchat'" );
        }
        if (columnTypes.get("addedinchat") != ColumnType.BOOLEAN) {
            throw new IllegalStateException("Invalid type 'boolean' for column 'addedinchat'");
        }

        // The map is rebuilt and replaced on each validation, in the order msgid, replyid,
        // addedinchat given by getFieldNames.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // An index of -1 means no column has that name.
            if(index == -1) {
                throw new RealmMigrationNeededException("Field '" + fieldName + "' not found for type Messages");
            }
            columnIndices.put(fieldName, index);
        }
        // The indices are assigned only after every check above has passed, so a failed validation
        // leaves them as they were.
        INDEX_MSGID = table.getColumnIndex("msgid");
        INDEX_REPLYID = table.getColumnIndex("replyid");
        INDEX_ADDEDINCHAT = table.getColumnIndex("addedinchat");
     }

    private static Map<String, Long> columnIndices;


    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("msgid");
        fieldNames.add("replyid");
        fieldNames.add("addedinchat");
        // Wrapping the list as unmodifiable means callers of getFieldNames cannot change it.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public  static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * This returns null until validateTable has run at least once.
     */
    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update set and a non-null msgid, the existing row with that key is wrapped; otherwise a
     * new object is created. Each key that is missing or null is skipped, so its value is left as
     * it was. Example: {"msgid":5,"replyid":2} with update and an existing row 5 sets replyid to 2
     * and leaves addedinchat unchanged.
     */
    public static Messages createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Messages obj = null;
        if (update) {
            Table table = realm.getTable(Messages.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("msgid")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("msgid"));
                if (rowIndex != -1L) {
                    obj = new MessagesRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // The object is created without a key value, and msgid is set afterwards from the JSON
            // when present.
            obj = realm.createObject(Messages.class);
        }
         if (!json.isNull("msgid")) {
                obj.setMsgid(json.getInt("msgid"));
        }
        if (!json.isNull("replyid")) {
                obj.setReplyid(json.getInt("replyid"));
        }
        if (!json.isNull("addedinchat")) {
                obj.setAddedinchat(json.getBoolean("addedinchat"));
        }
        return obj;
    }

    /**
     * This always creates a new object and never looks up an existing row. Null values and unknown
     * keys are consumed by skipValue, so {"msgid":null,"x":1} sets nothing.
     */
    public static Messages createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Messages obj = realm.createObject(Messages.class);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Checking peek first keeps nextInt away from a null token; a null value falls
                // through to skipValue instead.
                if (name.equals("msgid") && reader.peek() != JsonToken.NULL) {
                    obj.setMsgid(reader.nextInt());
                } else if (name.equals("replyid") && reader.peek() != JsonToken.NULL) {
                    obj.setReplyid(reader.nextInt());
                } else if (name.equals("addedinchat") && reader.peek() != JsonToken.NULL) {
                    obj.setAddedinchat(reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        return obj;
    }

    public static Messages copyOrUpdate(Realm realm, Messages object, boolean update, Map<RealmObject,RealmObject> cache) {
        // An object already managed by this same realm, matched by realm id, is returned unchanged
        // and nothing is copied.
        if (object.realm != null && object.realm.getId() == realm.getId()) {
            return object;
        } else {
            Messages realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(Messages.class);
                long pkColumnIndex = table.getPrimaryKey();
                long rowIndex = table.findFirstLong(pkColumnIndex, object.getMsgid());
                if (rowIndex != -1L) {
                    realmObject = new MessagesRealmProxy();
                    realmObject.realm = realm;
                    realmObject.row = table.getRow(rowIndex);
                    // Recording the pair in the cache lets later references to the same source
                    // object reuse this managed object.
                    cache.put(object, realmObject);
                } else {
                    // When no row has this msgid, the call falls back to copy, which inserts a new
                    // row.
                    canUpdate = false;
                }
            }

            if (canUpdate) {
                return update(realm, realmObject, object, cache);
            } else {
                return copy(realm, object, update, cache);
            }
        }
    }

    public static Messages copy(Realm realm, Messages newObject, boolean update, Map<RealmObject,RealmObject> cache) {
        // The row is created with its primary-key value, and the cache entry is made before the
        // fields are copied.
        Messages realmObject = realm.createObject(Messages.class, newObject.getMsgid());
        cache.put(newObject, realmObject);
            realmObject.setMsgid(newObject.getMsgid());
              realmObject.setReplyid(newObject.getReplyid());
              realmObject.setAddedinchat(newObject.isAddedinchat());
         return realmObject;
    }

    /**
     * msgid is not written here because the row was found by that same key.
     */
    static Messages update(Realm realm, Messages realmObject, Messages newObject, Map<RealmObject,RealmObject> cache) {
        realmObject.setReplyid(newObject.getReplyid());
        realmObject.setAddedinchat(newObject.isAddedinchat());
         return realmObject;
    }

    @SuppressWarnings("ArrayToString")
    @Override
    public String toString() {
        // An invalid object returns the placeholder before any getter runs. Otherwise the output
        // looks like Messages = [{msgid:5},{replyid:2},{addedinchat:true}].
        if (!isValid()) { return "Invalid object"; }
        StringBuilder stringBuilder = new StringBuilder("Messages = [");
        stringBuilder.append("{msgid:");
        stringBuilder.append(getMsgid());
        stringBuilder.append("}");
          stringBuilder.append(",");
        stringBuilder.append("{replyid:");
        stringBuilder.append(getReplyid());
        stringBuilder.append("}");
          stringBuilder.append(",");
        stringBuilder.append("{addedinchat:");
        stringBuilder.append(isAddedinchat());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash uses the same three parts that equals compares, so equal proxies hash alike.
        // The row index is folded by XOR of its high and low 32 bits.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a plain Messages that is not a proxy never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;

        MessagesRealmProxy aMessages = (MessagesRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aMessages.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMessages.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aMessages.row.getIndex()) return false;

        return true;
    }

}
