package com.lormevio.accounting.db.ormlite;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * The app's DAO: ORMLite's BaseDaoImpl whose create/update go through JZStatementExecutor's
 * compiled statements, plus the fast builders (JZFastQuery/JZFastUpdate/JZFastDelete).
 */
public class JZDao<T, ID> extends BaseDaoImpl<T, ID> {

    public JZDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public JZDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public void initialize() throws SQLException {
        // super.initialize() must run first, because it builds databaseType and tableInfo.
        // Replacing statementExecutor after it sends create and update through
        // JZStatementExecutor.
        super.initialize();
        statementExecutor = new JZStatementExecutor<>(databaseType, tableInfo, this);
    }

    /**
     * Each call returns a new builder, so builders are not shared between callers.
     */
    public JZFastQuery<T, ID> fastQuery() {
        // Throws IllegalStateException if the DAO has not been initialized.
        checkForInitialized();
        return new JZFastQuery<>(databaseType, tableInfo, this);
    }

    public JZFastUpdate<T, ID> fastUpdate() {
        checkForInitialized();
        return new JZFastUpdate<>(databaseType, tableInfo, this);
    }

    public JZFastDelete<T, ID> fastDelete() {
        checkForInitialized();
        return new JZFastDelete<>(databaseType, tableInfo, this);
    }
}
