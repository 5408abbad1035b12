/*
 * Deletes rows with one SQLite statement compiled directly from the SQL that the ORMLite delete
 * builder generates, bypassing ORMLite's prepared-delete path. A caller sets conditions through
 * where(), which must yield a JZWhere, supplies string values with bindArgs, then calls delete().
 * The statement is compiled on first use and kept until release or reset, so later deletes only
 * rebind values and run it again.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastDelete<T, ID> extends DeleteBuilder<T, ID> {


    private SQLiteDatabase db;
    private SQLiteStatement statement;


    /**
     * Values for the where placeholders, in order. Each bindArgs call replaces the whole list
     * rather than appending to it.
     */
    private List<String> args = new ArrayList<>();

    public JZFastDelete(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
        try {
            // A failed lookup is rethrown unchecked, so the builder never exists without a
            // database.
            db = DBHelper.getDatabase(dao.getConnectionSource());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public PreparedDelete<T> prepare() throws SQLException {
        // Closes the ORMLite prepared-delete route; build() or delete() compiles this builder's
        // SQL instead.
        throw new RuntimeException("use build()");
    }

    public JZFastDelete<T, ID> build() throws SQLException {
        String sql = prepareStatementString();
        statement = db.compileStatement(sql);
        return this;
    }

    @Override
    public void setWhere(Where<T, ID> where) {
        // delete() casts the where to JZWhere to read its argument fields, so any other type is
        // refused here.
        if (!(where instanceof JZWhere)) {
            throw new IllegalArgumentException("must use JZWhere!");
        }
        super.setWhere(where);
    }

    @Override
    public JZWhere<T, ID> where() {
        JZWhere<T, ID> where = new JZWhere<>(tableInfo, this, dao.getConnectionSource().getDatabaseType());
        this.where = where;
        return where;
    }

    public JZFastDelete<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public JZFastDelete<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public int delete() throws SQLException {
        // The statement is compiled once and reused. Where changes made after the first delete do
        // not reach it until reset() or release() clears it.
        if (statement == null) {
            build();
        }
        //check args
        if (where != null) {
            List<FieldType> fieldTypes = ((JZWhere) where).argFields;
            // Example: a where with two placeholders and bindArgs("a") fails here before anything
            // executes.
            if (fieldTypes.size() != args.size()) {
                throw new RuntimeException("args and placeholders not match!");
            }
            if (fieldTypes.size() > 0) {
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
            }
        } else if (args.size() != 0) {
            throw new RuntimeException("set arg without set where placeholder!");
        }
        return statement.executeUpdateDelete();
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the compiled statement so the next delete compiles fresh SQL.
        release();
        args.clear();
    }

    public void release() {
        if (statement != null) {
            // Gives up this builder's reference to the native statement; the next delete() builds
            // a new one.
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
