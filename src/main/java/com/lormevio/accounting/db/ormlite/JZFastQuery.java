/*
 * Reads the first matching row of one table as strings. It compiles a single SQLite statement that
 * concatenates every selected column into one text value. selectColumns records the column names,
 * appendStatementStart and appendSelects write the concatenating SELECT, and
 * prepareStatementString adds a fallback row. queryRawFirst binds the JZWhere string arguments,
 * reads the one value and splits it back into columns, and queryForFirst hands those strings, with
 * the same column list, to the DAO's raw row mapper. The other ORMLite query entry points throw,
 * so this first-row path is the only one that runs.
 */
package com.lormevio.accounting.db.ormlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JZFastQuery<T, ID> extends QueryBuilder<T, ID> {

    /**
     * Separator written after every column value in the concatenated result.
     */
    private static final char RES_DIVIDER = (char) 0x07;
    /**
     * Text that SQL NULL becomes inside the concatenation. It is also the entire value of the
     * fallback row.
     */
    private static final String RES_NULL = "";
    private SQLiteDatabase db;
    private SQLiteStatement statement;

    /**
     * Column order shared by the SELECT text, the split result and the row mapper. When the caller
     * named no columns, SQL generation fills it with every table column.
     */
    private List<String> queryColumns = new ArrayList<>();

    private List<String> args = new ArrayList<>();

    public JZFastQuery(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
        try {
            db = DBHelper.getDatabase(dao.getConnectionSource());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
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

    @Override
    public JZFastQuery<T, ID> selectColumns(String... columns) {
        return selectColumns(Arrays.asList(columns));
    }

    @Override
    public JZFastQuery<T, ID> selectColumns(Iterable<String> columns) {
        // Names are recorded before the base builder sees them, so the split values line up with
        // this order.
        for (String column : columns) {
            queryColumns.add(column);
        }
        super.selectColumns(columns);
        return this;
    }

    public JZFastQuery<T, ID> build() throws SQLException {
        String sql = prepareStatementString();
        statement = db.compileStatement(sql);
        return this;
    }

    public JZFastQuery<T, ID> bindArgs(String... args) {
        this.args.clear();
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public JZFastQuery<T, ID> bindArgs(Collection<String> args) {
        this.args.clear();
        this.args.addAll(args);
        return this;
    }

    @Override
    public T queryForFirst() throws SQLException {
        // Null means the query matched no row.
        String[] results = queryRawFirst();
        if (results == null) {
            return null;
        }
        // This is the same list that ordered the concatenation, so columns[i] names results[i].
        String[] columns = queryColumns.toArray(new String[queryColumns.size()]);
        return dao.getRawRowMapper().mapRow(columns, results);
    }

    @Override
    public GenericRawResults<String[]> queryRaw() throws SQLException {
        throw new SQLException("not support!");
    }

    /**
     * query the data, the results will be split by RES_DIVIDER, only first row will be used.
     * if no result can be found, return null.
     */
    @Override
    public String[] queryRawFirst() throws SQLException {
        if (statement == null) {
            build();
        }
        if (statement == null || queryColumns.size() == 0) {
            throw new RuntimeException("can't do query!!");
        }

        //check args
        if (where != null) {
            List<FieldType> fieldTypes = ((JZWhere) where).argFields;
            if (fieldTypes.size() != args.size()) {
                throw new RuntimeException("args and placeholders not match!");
            }
            if (fieldTypes.size() > 0) {
                JZStatementExecutor.bindArgs(statement, args.toArray(new String[args.size()]));
            }
        } else if (args.size() != 0) {
            throw new RuntimeException("set arg without set where placeholder!");
        }

        // simpleQueryForString returns the first column of the first row. The appended union row
        // guarantees at least one row. A real row always contains at least one divider, so an
        // empty string can only come from the fallback row.
        String result = statement.simpleQueryForString();
        if (RES_NULL.equals(result)) {
            return null;
        }

        //split result
        return splitResult(result, RES_DIVIDER, queryColumns.size());
    }

    /**
     * Cuts the text at each divider and stores the piece before it as the next value. Text after
     * the last divider is ignored, and empty pieces become null, so a stored empty string also
     * reads back as null. Example: columns a and b holding x and NULL produce "x" + divider +
     * divider, which splits into {"x", null}.
     */
    private static String[] splitResult(String result, char divider, int len) {
        String[] res = new String[len];

        char[] chars = result.toCharArray();
        int index = 0;
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == divider) {
                String s = new String(chars, start, i - start);
                if (RES_NULL.equals(s)) {
                    s = null;
                }
                res[index++] = s;
                start = i + 1;
                if (index > res.length) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * SELECT of the one concatenated column (see appendSelects) FROM the table.
     */
    @Override
    protected void appendStatementStart(StringBuilder sb, List<ArgumentHolder> argList) {
        sb.append("SELECT ");
        appendSelects(sb);
        sb.append(" FROM ");
        databaseType.appendEscapedEntityName(sb, tableName);
        sb.append(' ');
    }

    private void appendSelects(StringBuilder sb) {
        // Marks the statement as a raw select for the base builder.
        this.type = StatementBuilder.StatementType.SELECT_RAW;

        //query all field type if no queryColumns!
        if (queryColumns.size() == 0) {
            FieldType[] columnFields = tableInfo.getFieldTypes();
            for (FieldType fieldType : columnFields) {
                String colName = fieldType.getColumnName();
                queryColumns.add(colName);
            }
        }

        int index = 0;

        // concatenate all columns into one value, each followed by RES_DIVIDER
        for (String colName : queryColumns) {
            if (index > 0) {
                sb.append("||");
            }
            // ifnull turns a NULL column into empty text, so every column still adds its divider
            // and the value positions stay fixed.
            sb.append("ifnull(`").append(colName).append("`, '").append(RES_NULL).append("')").append("||'").append(RES_DIVIDER).append('\'');
            index++;
        }

        sb.append(RES_NULL);
    }

    @Override
    public QueryBuilder<T, ID> selectRaw(String... selectStrs) {
        throw new IllegalArgumentException("not support!");
    }

    @Override
    public List<T> query() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public CloseableIterator<T> iterator() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public PreparedQuery<T> prepare() throws SQLException {
        throw new RuntimeException("use build()");
    }

    @Override
    protected MappedPreparedStmt<T, ID> prepareStatement(Long limit, boolean cacheStore) throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public long countOf() throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public long countOf(String columnName) throws SQLException {
        throw new SQLException("not support!");
    }

    @Override
    public String prepareStatementString() throws SQLException {
        // The extra one-row select of an empty string keeps simpleQueryForString from failing when
        // nothing matches. queryRawFirst reads that empty value as no result.
        String forcer = " union all select '" + RES_NULL + "'";
        return super.prepareStatementString() + forcer;
    }

    @Override
    public void reset() {
        super.reset();
        release();
        // Column names are cleared too, so a reused builder does not concatenate the previous
        // query's columns.
        queryColumns.clear();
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
