// Build step (not app code): writes the ORMLite table config and the sample.db schema from the
// compiled db entities. Run after compile with the compile class path:
//   java -cp target/classes:<deps> src/build/DbArtifacts.java <outDir>
// Output: <outDir>/ormlite_config.txt (OrmLiteConfigUtil format, read by DBHelper through
// R.raw.ormlite_config) and <outDir>/sample.sql (CREATE TABLE/INDEX statements of every table
// DBHelper.onCreate creates, then PRAGMA user_version = SampleDB's version 3).
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class DbArtifacts {
    // The tables of DBHelper.onCreate, in its order.
    static final String[] TABLES = {"BillType", "FundAccount", "User", "UserBill", "UserCharge", "Sync", "Budget",
            "AutoConfig", "AccountRemind", "BooksType", "Member", "MemberCharge", "Remind", "CreditExtra", "LoanOwed",
            "UserExtra", "SearchHistory", "CreditRepayment", "TransferCycle", "ShareBooks", "ShareBooksFriendsMark",
            "ShareBooksMember", "Wish", "WishCharge", "UserBillType", "FixedFinanceProduct", "RecycleBin",
            "FundBillType", "ExpenseCharge", "ExpenseProject", "UserImages", "ImageUpload", "FixedFinanceProductExtra",
            "ChargeImage"};
    static final int SAMPLE_DB_VERSION = 3;

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        out.mkdirs();
        final DatabaseType databaseType = new SqliteAndroidDatabaseType();
        // Only the database type is asked for while building table definitions; nothing connects.
        ConnectionSource cs = (ConnectionSource) Proxy.newProxyInstance(DbArtifacts.class.getClassLoader(),
                new Class[]{ConnectionSource.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getDatabaseType": return databaseType;
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == a[0];
                        default:
                            if (m.getReturnType() == boolean.class) return false;
                            if (m.getReturnType() == int.class) return 0;
                            return null;
                    }
                });
        List<Class<?>> classes = new ArrayList<>();
        try (PrintWriter sql = new PrintWriter(new File(out, "sample.sql"), "UTF-8")) {
            for (String name : TABLES) {
                Class<?> entity = Class.forName("com.lormevio.accounting.db." + name);
                classes.add(entity);
                for (Class<?> inner : entity.getDeclaredClasses()) {
                    if (inner.getSimpleName().equals("Raw")) classes.add(inner);
                }
                for (String statement : TableUtils.getCreateTableStatements(cs, entity)) {
                    sql.println(statement + ";");
                }
            }
            sql.println("PRAGMA user_version = " + SAMPLE_DB_VERSION + ";");
        }
        try (FileOutputStream config = new FileOutputStream(new File(out, "ormlite_config.txt"))) {
            OrmLiteConfigUtil.writeConfigFile(config, classes.toArray(new Class[0]));
        }
    }
}
