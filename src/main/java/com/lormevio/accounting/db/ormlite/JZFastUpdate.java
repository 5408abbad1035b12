/*
 * Updates rows with one SQLite statement compiled from the SQL that the ORMLite update builder
 * generates. Set-clause placeholders are counted as they are declared, through updateColumnValue
 * with the JZWhere.ARG marker or the three-argument updateColumnExpression. The JZWhere counts the
 * where placeholders. update() checks that the bound strings cover both groups, binds them, and
 * runs the statement, compiling it on first use.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastUpdate<T, ID> extends UpdateBuilder<T, ID> {


    private SQLiteDatabase db;
    private SQLiteStatement statement;

    /**
     * One entry per set-clause placeholder, in declaration order.
     */
    private List<FieldType> argFields = new ArrayList<>();

    private List<String> args = new ArrayList<>();

    public JZFastUpdate(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
        try {
            db = DBHelper.getDatabase(dao.getConnectionSource());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public PreparedUpdate<T> prepare() throws SQLException {
        throw new RuntimeException("use build()");
    }

    public JZFastUpdate<T, ID> build() throws SQLException {
        String sql = prepareStatementString();
        statement = db.compileStatement(sql);
        return this;
    }

    @Override
    public JZFastUpdate<T, ID> updateColumnValue(String columnName, Object value) throws SQLException {
        FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
        // Only the JZWhere.ARG marker on a known column adds an entry. Any other value adds
        // nothing to the count.
        if (value == JZWhere.ARG && fieldType != null) {
            argFields.add(fieldType);
        }
        super.updateColumnValue(columnName, value);
        return this;
    }

    @Override
    public JZFastUpdate<T, ID> updateColumnExpression(String columnName, String expression) throws SQLException {
        // Refused because the placeholders in an expression cannot be counted without the caller's
        // argCount.
        throw new RuntimeException("not support! use updateColumnExpression(String, String, int)!");
    }

    public JZFastUpdate<T, ID> updateColumnExpression(String columnName, String expression, int argCount) throws SQLException {
        FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
        if (fieldType == null) {
            throw new RuntimeException("unknown field!");
        }
        // Example: the expression "`total` + ?" with argCount 1 adds one entry for total.
        for (int i = 0; i < argCount; i++) {
            argFields.add(fieldType);
        }
        super.updateColumnExpression(columnName, expression);
        return this;
    }

    @Override
    public JZWhere<T, ID> where() {
        JZWhere<T, ID> where = new JZWhere<>(tableInfo, this, dao.getConnectionSource().getDatabaseType());
        this.where = where;
        return where;
    }

    @Override
    public void setWhere(Where<T, ID> where) {
        if (!(where instanceof JZWhere)) {
            throw new IllegalArgumentException("must use JZWhere!");
        }
        super.setWhere(where);
    }

    public JZFastUpdate<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public JZFastUpdate<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public int update() throws SQLException {
        if (statement == null) {
            build();
        }
        //check args
        if (where != null) {
            List<FieldType> fieldTypes = ((JZWhere) where).argFields;
            // In UPDATE SQL the SET placeholders come before the WHERE ones, so args must list set
            // values first. Example: one set arg and two where args need exactly three strings.
            if (this.argFields.size() + fieldTypes.size() != args.size()) {
                throw new RuntimeException("args and placeholders not match!");
            }
            // Only the size of the combined list decides whether anything is bound. Every value
            // goes in as a string.
            List<FieldType> fields = new ArrayList<>(args.size());
            fields.addAll(this.argFields);
            fields.addAll(fieldTypes);
            if (fields.size() > 0) {
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
            }
        } else if (args.size() != 0) {
            // With no where, any bound args are refused, so set-clause placeholders can only be
            // used together with a where.
            throw new RuntimeException("set arg without set where placeholder!");
        }
        return statement.executeUpdateDelete();
    }

    @Override
    public void reset() {
        super.reset();
        release();
        // Placeholder counts are cleared along with the statement, so a reused builder starts from
        // zero.
        argFields.clear();
        args.clear();
    }

    public void release() {
        if (statement != null) {
            statement.releaseReference();
            statement = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
