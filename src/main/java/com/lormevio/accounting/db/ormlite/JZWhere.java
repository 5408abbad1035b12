package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where-builder of the fast builders: a value given as {@link #ARG} becomes a "?" placeholder,
 * bound later in order through bindArgs(); argFields records the column of each placeholder.
 */
public class JZWhere<T, ID> extends Where<T, ID> {

    /**
     * Placeholder value; one shared instance, so it keeps no column of its own.
     */
    public static final SelectArg ARG = new SelectArg() {
        // Left empty because ORMLite's SelectArg rejects a second, different column name. A shared
        // instance used across many columns and queries would otherwise throw, or keep the first
        // query's column.
        @Override
        public void setMetaInfo(String columnName) {
        }

        @Override
        public void setMetaInfo(FieldType fieldType) {
        }

        @Override
        public void setMetaInfo(String columnName, FieldType fieldType) {
        }
    };

    /**
     * One entry per "?" in clause order; the builders bind values in this same order.
     */
    final List<FieldType> argFields = new ArrayList<>();
    private final TableInfo<T, ID> tableInfo;
    private final StatementBuilder<T, ID> statementBuilder;

    public JZWhere(TableInfo<T, ID> tableInfo, StatementBuilder<T, ID> statementBuilder, DatabaseType databaseType) {
        super(tableInfo, statementBuilder, databaseType);
        this.tableInfo = tableInfo;
        this.statementBuilder = statementBuilder;
    }

    private void addArg(String columnName, Object value) {
        // Compared by identity, so only ARG itself is recorded. Any other value, including another
        // SelectArg, is not recorded here.
        if (value == ARG) {
            // Throws IllegalArgumentException if the column is not in the table.
            argFields.add(tableInfo.getFieldTypeByColumnName(columnName));
        }
    }

    @Override
    public JZWhere<T, ID> eq(String columnName, Object value) throws SQLException {
        // Recorded before the clause is added, so argFields follows clause order.
        addArg(columnName, value);
        super.eq(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> like(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.like(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> ne(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.ne(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> gt(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.gt(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> ge(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.ge(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> lt(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.lt(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> le(String columnName, Object value) throws SQLException {
        addArg(columnName, value);
        super.le(columnName, value);
        return this;
    }

    @Override
    public JZWhere<T, ID> isNull(String columnName) throws SQLException {
        // Takes no value, so there is no placeholder to record.
        super.isNull(columnName);
        return this;
    }

    @Override
    public JZWhere<T, ID> isNotNull(String columnName) throws SQLException {
        super.isNotNull(columnName);
        return this;
    }

    @Override
    public JZWhere<T, ID> and(int numClauses) {
        super.and(numClauses);
        return this;
    }

    @Override
    public JZWhere<T, ID> or(int numClauses) {
        super.or(numClauses);
        return this;
    }

    @Override
    public JZWhere<T, ID> and() {
        super.and();
        return this;
    }

    @Override
    public JZWhere<T, ID> or() {
        super.or();
        return this;
    }

    @Override
    public JZWhere<T, ID> reset() {
        super.reset();
        // Cleared along with the clauses so stale placeholders are not bound to the new where.
        argFields.clear();
        return this;
    }

    /**
     * Compiles the statement of the fast builder this where belongs to and returns that builder.
     */
    @SuppressWarnings("unchecked")
    public <B> B build() throws SQLException {
        // Compiles by builder type. Any other statement builder is handed back as it is, without
        // compiling.
        if (statementBuilder instanceof JZFastQuery) {
            return (B) ((JZFastQuery<T, ID>) statementBuilder).build();
        } else if (statementBuilder instanceof JZFastUpdate) {
            return (B) ((JZFastUpdate<T, ID>) statementBuilder).build();
        } else if (statementBuilder instanceof JZFastDelete) {
            return (B) ((JZFastDelete<T, ID>) statementBuilder).build();
        }
        // Unchecked cast: if B does not match the builder type, the caller gets a
        // ClassCastException when assigning the result.
        return (B) statementBuilder;
    }
}
