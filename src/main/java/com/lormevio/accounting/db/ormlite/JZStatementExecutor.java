/*
 * Replaces ORMLite's single-object insert and update with SQLite statements compiled once per
 * thread and executed directly. The constructor splits the table's fields into an insert column
 * list and an update list whose last entry is the id. The SQL builders write columns in exactly
 * those orders, and getFieldObjects and bindArgs fill the placeholders in the same orders. create
 * also works out whether the database generates the id, creates foreign objects that still have a
 * default id first, and writes the new row id back into the object.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JZStatementExecutor<T, ID> extends StatementExecutor<T, ID> {
    private SQLiteDatabase db;
    /**
     * Each thread compiles and keeps its own insert and update statements.
     */
    private ThreadLocal<SQLiteStatement> createStatement = new ThreadLocal<>();
    private ThreadLocal<SQLiteStatement> updateStatement = new ThreadLocal<>();

    private final BaseDaoImpl<T, ID> dao;
    private final List<FieldType> createFields;
    private final List<FieldType> updateFields;

    public JZStatementExecutor(DatabaseType databaseType, TableInfo<T, ID> tableInfo, BaseDaoImpl<T, ID> dao) {
        super(databaseType, tableInfo, dao);

        this.dao = dao;

        // get the id field out of the class
        FieldType idField = dao.getTableInfo().getIdField();
        // The update SQL ends with WHERE on the id, so a table without an id is refused at
        // construction.
        if (idField == null) {
            throw new RuntimeException("dao class " + dao.getDataClass() + ", table " + dao.getTableName()
                    + " does not have primary key!");
        }

        FieldType[] fieldTypes = dao.getTableInfo().getFieldTypes();
        List<FieldType> createList = new ArrayList<>();
        // updateList ends with the id field, added after the loop, so the id's value binds to the
        // final WHERE placeholder.
        List<FieldType> updateList = new ArrayList<>();
        for (FieldType fieldType : fieldTypes) {
            if (isFieldCreatable(databaseType, fieldType)) {
                createList.add(fieldType);
            }
            if (!fieldType.isId() && isFieldUpdatable(fieldType, idField)) {
                updateList.add(fieldType);
            }
        }
        // put the id field at the end by default
        updateList.add(idField);
        createFields = Collections.unmodifiableList(createList);
        updateFields = Collections.unmodifiableList(updateList);
    }

    @Override
    public int create(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {

        SQLiteStatement statement = createStatement.get();
        if (statement == null) {
            // The database is fetched on the first write rather than in the constructor.
            if (db == null) {
                db = DBHelper.getDatabase(dao.getConnectionSource());
            }
            statement = db.compileStatement(getCreateSqlString());
            createStatement.set(statement);
        }
        boolean generatedId = bindCreateArgs(statement, data, objectCache);
        // executeInsert returns the SQLite row id of the new row.
        long rowId = statement.executeInsert();

        // The id is written back only when bindCreateArgs found a database-generated id left at
        // its default in the object.
        if (generatedId && rowId != 0) {
            dao.getTableInfo().getIdField().assignIdValue(data, rowId, objectCache);
        }

        // The object is cached only when every foreign collection field is non-null. With no
        // foreign collections, the check passes.
        if (objectCache != null && foreignCollectionsAreAssigned(dao.getTableInfo().getForeignCollections(), data)) {
            Object id = dao.getTableInfo().getIdField().extractJavaFieldValue(data);
            objectCache.put(dao.getTableInfo().getDataClass(), id, data);
        }
        // Always reports one created row.
        return 1;
    }

    @Override
    public int update(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {
        SQLiteStatement statement = updateStatement.get();
        if (statement == null) {
            if (db == null) {
                db = DBHelper.getDatabase(dao.getConnectionSource());
            }
            statement = db.compileStatement(getUpdateSqlString());
            updateStatement.set(statement);
        }
        // Values come out in updateFields order: the SET columns first, then the id for the WHERE
        // clause.
        Object[] args = getFieldObjects(data, updateFields);
        bindArgs(statement, args, updateFields);
        return statement.executeUpdateDelete();
    }

    private String getCreateSqlString() {
        StringBuilder sb = new StringBuilder(128);
        // Example: a table t with creatable columns a and b gives INSERT INTO t(`a`,`b`) values
        // (?,?).
        sb.append("INSERT ").append("INTO ").append(dao.getTableName());
        sb.append('(');

        for (int i = 0, size = createFields.size(); i < size; i++) {
            FieldType fieldType = createFields.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('`').append(fieldType.getColumnName()).append('`');
        }

        sb.append(") values (");
        for (int i = 0; i < createFields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        sb.append(")");

        return sb.toString();
    }

    private String getUpdateSqlString() {
        StringBuilder sb = new StringBuilder(128);
        // The SET loop stops one entry short, so the trailing id appears only in the WHERE clause.
        // Example: [a, b, id] gives SET `a`=? ,`b`=?  WHERE `id` = ?.
        sb.append("UPDATE ").append(dao.getTableName());
        sb.append(" SET ");

        //don't update id field, id at end of updateFields
        for (int i = 0, size = updateFields.size() - 1; i < size; i++) {
            FieldType fieldType = updateFields.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('`').append(fieldType.getColumnName()).append('`').append("=? ");
        }

        FieldType idField = dao.getTableInfo().getIdField();
        sb.append(" WHERE `").append(idField.getColumnName()).append("` = ?");

        return sb.toString();
    }

    private boolean bindCreateArgs(SQLiteStatement statement, T data, ObjectCache objectCache) throws SQLException {
        TableInfo<T, ID> tableInfo = dao.getTableInfo();
        boolean doesIdNeedRead = true;

        FieldType idField = tableInfo.getIdField();
        if (idField == null) {
            doesIdNeedRead = false;
        } else {
            boolean isObjectDefault;
            // The object's id counts as default when the field forbids explicit inserts of
            // generated ids, or when it holds its default value.
            if (!idField.isAllowGeneratedIdInsert() || idField.isObjectsFieldValueDefault(data)) {
                isObjectDefault = true;
            } else {
                isObjectDefault = false;
            }
            // A self-generated id is created in Java before the insert, so nothing has to be read
            // back.
            if (idField.isSelfGeneratedId() && idField.isGeneratedId()) {
                if (isObjectDefault) {
                    idField.assignField(data, idField.generateId(), false, objectCache);
                }
                doesIdNeedRead = false;
            } else if (!idField.isGeneratedId() || !isObjectDefault) {
                // Non-generated ids, and explicit ids the object already carries, need no
                // read-back. Only a database-generated id left at its default makes this method
                // return true.
                doesIdNeedRead = false;
            }
        }
        // auto-create foreign objects whose id is still the default before inserting this row
        if (tableInfo.isForeignAutoCreate()) {
            for (FieldType fieldType : tableInfo.getFieldTypes()) {
                if (fieldType.isForeignAutoCreate()) {
                    Object foreignObj = fieldType.extractRawJavaFieldValue(data);
                    if (foreignObj != null) {
                        FieldType foreignIdz = fieldType.getForeignIdField();
                        // Foreign objects that already carry a non-default id are skipped and not
                        // created again.
                        if (!foreignIdz.isObjectsFieldValueDefault(foreignObj)) {
                            continue;
                        }
                        // The foreign object is created before this row's values are extracted, so
                        // the foreign column can pick up the id assigned during that create.
                        fieldType.createWithForeignDao(foreignObj);
                    }
                }
            }
        }

        Object[] arguments = getFieldObjects(data, createFields);
        bindArgs(statement, arguments, createFields);

        return doesIdNeedRead;
    }

    private Object[] getFieldObjects(Object data, List<FieldType> fieldTypes) throws SQLException {

        Object[] objects = new Object[fieldTypes.size()];
        for (int i = 0; i < objects.length; i++) {
            FieldType fieldType = fieldTypes.get(i);
            // For fields that allow explicit generated-id inserts, a default value yields null
            // here. That null is then replaced by the field's default value, which may itself be
            // null and is then bound as NULL.
            if (fieldType.isAllowGeneratedIdInsert()) {
                objects[i] = fieldType.getFieldValueIfNotDefault(data);
            } else {
                objects[i] = fieldType.extractJavaFieldToSqlArgValue(data);
            }
            if (objects[i] == null) {
                objects[i] = fieldType.getDefaultValue();
            }
        }
        return objects;
    }

    private static boolean isFieldCreatable(DatabaseType databaseType, FieldType fieldType) {
        if (fieldType.isForeignCollection()) {
            return false;
        } else if (fieldType.isReadOnly()) {
            return false;
        }
        // When the database selects a sequence value before inserting, every field that is neither
        // a foreign collection nor read-only is inserted, including the id.
        if (databaseType.isIdSequenceNeeded() && databaseType.isSelectSequenceBeforeInsert()) {
            return true;
        }
        // A database-generated id that may not be inserted explicitly is left out, so the database
        // assigns it.
        if (fieldType.isGeneratedId() && !fieldType.isSelfGeneratedId() && !fieldType.isAllowGeneratedIdInsert()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return true if the field is updatable. Id, foreign collection and read-only fields are not.
     */
    private static boolean isFieldUpdatable(FieldType fieldType, FieldType idField) {
        if (fieldType == idField) {
            return false;
        } else if (fieldType.isForeignCollection()) {
            return false;
        } else if (fieldType.isReadOnly()) {
            return false;
        } else {
            return true;
        }
    }

    private boolean foreignCollectionsAreAssigned(FieldType[] foreignColls, Object data) throws SQLException {
        for (FieldType foreignColl : foreignColls) {
            // Null means the collection has not been assigned on the object yet.
            if (foreignColl.extractJavaFieldValue(data) == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Binds by position with 1-based indexes, choosing the bind method from each field's SQL type.
     * args and the field list must have the same length. Example: a LONG field holding 5 at index
     * 0 is bound with bindLong(1, 5).
     */
    static void bindArgs(SQLiteStatement sqLiteStatement, Object[] args, List<FieldType> argFieldTypes) throws SQLException {
        if (args == null) {
            return;
        } else if (args.length != argFieldTypes.size()) {
            throw new IllegalArgumentException("args and fields don't match");
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                // values start at 1
                sqLiteStatement.bindNull(i + 1);
                continue;
            }
            SqlType sqlType = argFieldTypes.get(i).getSqlType();
            switch (sqlType) {
                case STRING:
                case LONG_STRING:
                case CHAR:
                    sqLiteStatement.bindString(i + 1, args[i].toString());
                    break;
                case BOOLEAN:
                case BYTE:
                case SHORT:
                case INTEGER:
                case LONG:
                    sqLiteStatement.bindLong(i + 1, ((Number) args[i]).longValue());
                    break;
                case FLOAT:
                case DOUBLE:
                    sqLiteStatement.bindDouble(i + 1, ((Number) args[i]).doubleValue());
                    break;
                case BYTE_ARRAY:
                case SERIALIZABLE:
                    sqLiteStatement.bindBlob(i + 1, (byte[]) args[i]);
                    break;
                case DATE:
                case BLOB:
                case BIG_DECIMAL:
                    // These SQL types have no bind case here, so one such value fails the whole
                    // bind.
                    throw new SQLException("Invalid Android type: " + sqlType);
                default:
                    throw new SQLException("Unknown sql argument type: " + sqlType);
            }
        }
    }

    /**
     * Binds each value as text, or NULL when it is null, at positions 1 to n. The fast builders
     * use it for the strings given through bindArgs.
     */
    static void bindArgs(SQLiteStatement sqLiteStatement, String[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                // values start at 1
                sqLiteStatement.bindNull(i + 1);
            } else {
                sqLiteStatement.bindString(i + 1, args[i]);
            }
        }
    }
}
