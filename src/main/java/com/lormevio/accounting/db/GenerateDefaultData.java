/*
 * Seeds the database through ORMLite with three kinds of data: built-in bill types, special user
 * bill types read from a bundled JSON raw resource, and a tree of fund accounts. Some of these
 * rows are written again when the schema is upgraded. addDefaultData runs the three seeding steps
 * inside one transaction, so a first-time setup either commits all of them or none.
 * addBillTypeData chains several helpers that each insert a fixed block of BillType rows, passing
 * a running sort value from one helper to the next for the first three blocks. The upgrade entry
 * points either use createOrUpdate or clear the table first, so they can run over a table that
 * already holds data.
 */
package com.lormevio.accounting.db;

import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds only static methods and no state, so callers never need an instance. Every method writes
 * through the DBHelper or the Dao it is given.
 */
public class GenerateDefaultData {

    /**
     * 添加默认账单类型、特殊账单和默认账户
     */
    public static int addDefaultData(final DBHelper helper) throws SQLException {
        // callInTransaction commits only if call() returns normally. Any exception thrown by the
        // three steps rolls back every row inserted so far and reaches the caller as a
        // SQLException; this includes the SQLException wrapped by addUserBillTypeSpecialBills and
        // the create failures in addAccountType.
        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
            // Runs on the transaction's connection. The three steps execute one after another, and
            // returning a value is what allows the commit.
            @Override
            public Integer call() throws Exception {
                int sum = 0;
                // 添加基础类型账单
                int count = addBillTypeData(helper.getBillTypeDao());
                // 添加收入/支出特殊类型账单
                count += addUserBillTypeSpecialBills(helper);
                // 添加默认账户
                count += addAccountType(helper.getFundAccountDao());
                // count gathers the three step results and is added to sum once, so the value
                // returned is the sum of those results. The three results are the value returned
                // by addBillTypeData, the rows reported by the bulk create, and the literal
                // returned by addAccountType.
                sum += count;
                return sum;
            }
        });
    }


    /**
     * Reads the raw resource bill_type_special fully into memory and deserializes it into a list
     * of UserBillType using the app-wide jsoniter config. It then inserts the whole list with one
     * bulk create and returns the number of rows the Dao reports as created. Unlike the upgrade
     * variant below, it does not check for existing ids, so it suits a table that does not yet
     * hold these rows.
     */
    static int addUserBillTypeSpecialBills(DBHelper helper) throws SQLException {
        try {
            // The resource is opened through the application context returned by
            // JZApp.getAppContext(), and the whole file is loaded as bytes before any parsing
            // starts.
            byte[] bytes = AppUtils.readAllBytes(JZApp.getAppContext().getResources().openRawResource(R.raw.bill_type_special));
            // The anonymous TypeLiteral subclass keeps the generic element type List<UserBillType>
            // available at runtime, which a plain List.class would lose, so each JSON element is
            // bound to a UserBillType object.
            List<UserBillType> list = JsonIterator.deserialize(JZApp.getJsoniterConfig(), bytes,
                    new TypeLiteral<List<UserBillType>>() {
                    });
            // Dao.create with a collection inserts every element and returns the total number of
            // rows inserted. Any SQLException it throws is caught below and wrapped again.
            return helper.getUserBillTypeDao().create(list);
        } catch (Exception e) {
            // Catching Exception rather than IOException also converts unchecked errors into the
            // SQLException the signature declares, such as a missing resource or a jsoniter parse
            // failure. Inside addDefaultData this wrapped exception rolls back the whole
            // transaction.
            throw new SQLException("Unable addUserBillTypeSpecialBills, read bill_type_special file failed!", e);
        }

    }

    /**
     * Upgrade counterpart of the method above: it reads and parses the same resource, but writes
     * each item with createOrUpdate. That call updates the row whose id matches and inserts the
     * item otherwise, so running it over rows seeded earlier refreshes them instead of adding a
     * second copy. The return value is list.size(), the number of items processed, not the number
     * of rows changed.
     */
    static int addUserBillTypeSpecialBillsOnUpgrade(DBHelper helper) throws SQLException {
        try {
            byte[] bytes = AppUtils.readAllBytes(JZApp.getAppContext().getResources().openRawResource(R.raw.bill_type_special));
            List<UserBillType> list = JsonIterator.deserialize(JZApp.getJsoniterConfig(), bytes,
                    new TypeLiteral<List<UserBillType>>() {
                    });
            // Items are written one by one with no transaction opened here. If a write fails
            // midway, the earlier items stay written unless the caller wraps the call in a
            // transaction of its own.
            Dao<UserBillType, Long> manager = helper.getUserBillTypeDao();
            for (UserBillType userBillType : list) {
                // A SQLException from this write is not caught by the IOException handler below,
                // so it propagates unchanged to the caller.
                manager.createOrUpdate(userBillType);
            }
            // An empty JSON array yields an empty list, so no writes happen and the method returns
            // 0.
            return list.size();
        } catch (IOException e) {
            // Only the checked IOException from reading the resource is wrapped here. Unchecked
            // errors thrown while parsing escape uncaught.
            throw new SQLException("Unable addUserBillTypeSpecialBillsOnUpgrade, read bill_type_special file failed!", e);
        }

    }

    // 添加默认账户
    private static int addAccountType(Dao<FundAccount, String> manager) throws SQLException {
        // Inserts the default fund accounts with plain create calls, so none of these ids may
        // already exist. The fifth constructor argument is either null or an account object
        // created earlier in this method. Each object passed that way is created before any entry
        // that refers to it. The eighth argument is "0" for every entry before account "3" and "1"
        // from "3" onward. The entries after this first one carry a running string from "0" to
        // "22" as their last argument.
        FundAccount fundAccount = new FundAccount("9", "应收钱款", "借款", "ft_yingshouqian", null, null, "#f1658c", "0", "10");
        // Each create throws on failure. Because addDefaultData calls this method inside its
        // transaction, a failure here also undoes the bill types and user bill types already
        // inserted in the same run.
        manager.create(fundAccount);

        fundAccount = new FundAccount("1", "现金", null, "ft_cash", null, null, "#fc7a60", "0", "0");
        manager.create(fundAccount);
        fundAccount = new FundAccount("2", "储蓄卡", null, "ft_chuxuka", null, null, "#b1c23e", "0", "1");
        manager.create(fundAccount);
        // onlinePay is kept in its own variable because entries "14" and "13" near the end pass it
        // as their fifth argument.
        FundAccount onlinePay = new FundAccount("18", "在线支付", null, "ft_zhifuonline", null, null, "#5aabef", "0", "2");
        manager.create(onlinePay);
        // parent first holds account "19", which entries "17", "4" and "5" receive. It is later
        // reassigned to account "24" for the last two entries, so the order of these statements
        // decides which object each of those entries gets.
        FundAccount parent = new FundAccount("19", "投资理财", null, "ft_touzilicai", null, null, "#f7a437", "0", "3");
        manager.create(parent);
        // storedValueCard is passed by entries "6" and "7" further down.
        FundAccount storedValueCard = new FundAccount("20", "储值卡", null, "ft_chuzhi", null, null, "#f96565", "0", "4");
        manager.create(storedValueCard);
        // socialSecurityCard is passed by entries "12" and "8" further down.
        FundAccount socialSecurityCard = new FundAccount("21", "社会保障卡", null, "ft_shehui", null, null, "#f9a437", "0", "5");
        manager.create(socialSecurityCard);
        fundAccount = new FundAccount("22", "报销", null, "ft_baoxiao", null, null, "#f8a437", "0", "6");
        manager.create(fundAccount);
        fundAccount = new FundAccount("10", "借出款", "应收钱款", "ft_jiechukuan", null, null, "#a883d8", "0", "7");
        manager.create(fundAccount);
        fundAccount = new FundAccount("15", "其他", null, "ft_qita", null, null, "#57A9EE", "0", "8");
        manager.create(fundAccount);

        // From here on, most entries pass one of the kept objects, and each of those objects was
        // created above. That means its row already exists when the entry that refers to it is
        // written.
        fundAccount = new FundAccount("17", "固定收益理财", null, "ft_gushou", parent, null, "#f8a63b", "0", "9");
        manager.create(fundAccount);
        fundAccount = new FundAccount("4", "一般投资", "基金账户、证券账户", "ft_invest", parent, null, "#8bb84a", "0", "10");
        manager.create(fundAccount);
        fundAccount = new FundAccount("5", "货币基金", "宝宝类", "ft_huobijijin", parent, null, "#a883d8", "0", "11");
        manager.create(fundAccount);
        fundAccount = new FundAccount("6", "实物储值卡", "购物卡、公交卡", "ft_shiwuka", storedValueCard, null, "#20cac0", "0", "12");
        manager.create(fundAccount);
        fundAccount = new FundAccount("7", "网络充值卡", "9188彩票、摩拜", "ft_wangluochongzhi", storedValueCard, null, "#fab059", "0", "13");
        manager.create(fundAccount);
        fundAccount = new FundAccount("12", "社保医保", "医保", "ft_shebao", socialSecurityCard, null, "#2793cb", "0", "14");
        manager.create(fundAccount);
        fundAccount = new FundAccount("8", "住房公积金", null, "ft_house", socialSecurityCard, null, "#ef6161", "0", "15");
        manager.create(fundAccount);
        fundAccount = new FundAccount("14", "支付宝", null, "ft_zhifubao", onlinePay, null, "#2793cb", "0", "16");
        manager.create(fundAccount);
        fundAccount = new FundAccount("13", "微信", null, "ft_weixin", onlinePay, null, "#2793cb", "0", "17");
        manager.create(fundAccount);
        // The eighth argument switches to "1" with this entry and stays "1" for every remaining
        // account in the method.
        fundAccount = new FundAccount("3", "信用卡", null, "ft_creditcard", null, null, "#5a98de", "1", "18");
        manager.create(fundAccount);
        // Reassigning parent here means entries "16" and "23" below receive account "24", not
        // account "19", which the earlier entries received.
        parent = new FundAccount("24", "消费贷", null, "ft_xiaofeidai", null, null, "#69B3F0", "1", "19");
        manager.create(parent);
        fundAccount = new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#a883d8", "1", "20");
        manager.create(fundAccount);
        fundAccount = new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei", parent, null, "#69B3F0", "1", "21");
        manager.create(fundAccount);
        fundAccount = new FundAccount("23", "京东白条", null, "ft_baitiao", parent, null, "#69B3F0", "1", "22");
        manager.create(fundAccount);
        return 19;
    }

    /**
     * Writes the default fund accounts again with createOrUpdate, so it can run over a table that
     * already holds them and reset their fields to the values given here. Account "9" is not
     * written by this method. Errors are not thrown: a SQLException is logged and the progress
     * counter reached so far is returned. A run with no error returns 22.
     */
    public static int updateAccountType(DBHelper helper) {
        // sum 记录更新进度，出错时返回已完成的进度
        int sum = 0;
        Dao<FundAccount, String> dao;
        try {
            // The Dao lookup sits inside the try block, so a failure to obtain it is logged the
            // same way and the method returns 0.
            dao = helper.getFundAccountDao();
            FundAccount fundAccount = new FundAccount("1", "现金", null, "ft_cash", null, null, "#fc7a60", "0", "0");
            // createOrUpdate inserts the account when its id is absent and overwrites the stored
            // row otherwise, so calling this method twice leaves the same data.
            dao.createOrUpdate(fundAccount);
            // sum is raised only after the write before it returns. On an exception it therefore
            // counts only the increments already passed and never the write that failed.
            sum++;
            fundAccount = new FundAccount("2", "储蓄卡", null, "ft_chuxuka", null, null, "#b1c23e", "0", "1");
            dao.createOrUpdate(fundAccount);
            sum++;
            FundAccount onlinePay = new FundAccount("18", "在线支付", null, "ft_zhifuonline", null, null, "#5aabef", "0", "2");
            dao.createOrUpdate(onlinePay);
            sum++;
            // parent is declared here holding account "19" and is reassigned to account "24"
            // further down, as in addAccountType.
            FundAccount parent = new FundAccount("19", "投资理财", null, "ft_touzilicai", null, null, "#f7a437", "0", "3");
            dao.createOrUpdate(parent);
            sum++;
            FundAccount storedValueCard = new FundAccount("20", "储值卡", null, "ft_chuzhi", null, null, "#f96565", "0", "4");
            dao.createOrUpdate(storedValueCard);
            sum++;
            FundAccount socialSecurityCard = new FundAccount("21", "社会保障卡", null, "ft_shehui", null, null, "#f9a437", "0", "5");
            dao.createOrUpdate(socialSecurityCard);
            fundAccount = new FundAccount("22", "报销", null, "ft_baoxiao", null, null, "#f8a437", "0", "6");
            dao.createOrUpdate(fundAccount);
            // The two writes above share one increment of 2. If "21" succeeds but "22" fails, sum
            // stays at 5 even though "21" was written.
            sum += 2;
            fundAccount = new FundAccount("10", "借出款", "应收钱款", "ft_jiechukuan", null, null, "#a883d8", "0", "7");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("15", "其他", null, "ft_qita", null, null, "#57A9EE", "0", "8");
            dao.createOrUpdate(fundAccount);
            sum++;

            // These entries pass the objects built above as their fifth argument. Those objects
            // were written earlier in the same run, so their rows exist by the time the entries
            // are written.
            fundAccount = new FundAccount("17", "固定收益理财", null, "ft_gushou", parent, null, "#f8a63b", "0", "9");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("4", "一般投资", "基金账户、证券账户", "ft_invest", parent, null, "#8bb84a", "0", "10");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("5", "货币基金", "宝宝类", "ft_huobijijin", parent, null, "#a883d8", "0", "11");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("6", "实物储值卡", "购物卡、公交卡", "ft_shiwuka", storedValueCard, null, "#20cac0", "0", "12");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("7", "网络充值卡", "9188彩票、摩拜", "ft_wangluochongzhi", storedValueCard, null, "#fab059", "0", "13");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("12", "社保医保", "医保", "ft_shebao", socialSecurityCard, null, "#2793cb", "0", "14");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("8", "住房公积金", null, "ft_house", socialSecurityCard, null, "#ef6161", "0", "15");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("14", "支付宝", null, "ft_zhifubao", onlinePay, null, "#2793cb", "0", "16");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("13", "微信", null, "ft_weixin", onlinePay, null, "#2793cb", "0", "17");
            dao.createOrUpdate(fundAccount);
            sum++;
            // The eighth argument is "1" from this entry to the end, matching addAccountType.
            fundAccount = new FundAccount("3", "信用卡", null, "ft_creditcard", null, null, "#5a98de", "1", "18");
            dao.createOrUpdate(fundAccount);
            sum++;
            parent = new FundAccount("24", "消费贷", null, "ft_mayihuabei", null, null, "#69B3F0", "1", "19");
            // After this reassignment, entries "16" and "23" below receive account "24". The write
            // of "24" and the write of "11" are followed by a single increment.
            dao.createOrUpdate(parent);
            fundAccount = new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#a883d8", "1", "20");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("16", "蚂蚁花呗", null, "ft_mayihuabei", parent, null, "#69B3F0", "1", "21");
            dao.createOrUpdate(fundAccount);
            sum++;
            fundAccount = new FundAccount("23", "京东白条", null, "ft_mayihuabei", parent, null, "#69B3F0", "1", "22");
            dao.createOrUpdate(fundAccount);
            sum++;
        } catch (SQLException e) {
            // The exception is logged under the tag "udfa" and not rethrown, so the returned sum
            // is the only sign of a partial run the caller receives.
            Log.e("udfa", "update default ad failed ", e);
        }
        return sum;
    }

    /**
     * Inserts every built-in bill type block in a fixed order and returns the final value of sort.
     * The first three helpers receive startSort, number their rows from it, and return the sort
     * value after their last row. That value is added to sort, and the total becomes the next
     * startSort. The four per-book helpers number their own rows from 0 and return how many they
     * created, which is also added to sort. Plain create calls are used throughout, which is why
     * upgradeV3 clears the table first.
     */
    public static int addBillTypeData(Dao<BillType, String> billTypeDao) throws SQLException {
        int startSort = 2;
        int sort = 2;
        // With startSort 2, createSpecialBillType gives its 14 rows sort values 2 to 15 and
        // returns 16. sort becomes 2 + 16 = 18, so the default-book rows start at 18.
        sort += createSpecialBillType(billTypeDao, startSort);
        startSort = sort;
        // createDefaultBooksBillType writes 81 rows from 18 to 98 and returns 99. sort becomes 18
        // + 99 = 117, which is passed on as the start for the custom rows.
        sort += createDefaultBooksBillType(billTypeDao, startSort);
        startSort = sort;
        // createCustomBillType writes 91 rows from 117 and returns 208, so sort becomes 117 + 208
        // = 325.
        sort += createCustomBillType(billTypeDao, startSort);

        // The per-book helpers restart at 0, so their rows do not continue the running sequence
        // and only their counts are added: 21 here, then 15, 15 and 10.
        sort += createBusinessBillType(billTypeDao);

        sort += createMarryBillType(billTypeDao);

        sort += createDecorateBillType(billTypeDao);

        sort += createTourBillType(billTypeDao);
        // With the blocks as written, sort grows from 325 to 346, 361, 376 and finally 386, which
        // is the value returned.
        return sort;
    }

    /**
     * Inserts the 14 rows with ids "1" to "14". The third argument alternates between 0 and 1, so
     * each pair has one of each. Every row passes "0" as the fourth argument and 2 as the sixth
     * argument. The return value is the next unused sort value, startSort + 14, not a count.
     */
    private static int createSpecialBillType(Dao<BillType, String> billTypeDao, int startSort) throws SQLException {
        int sort = startSort;
        // sort++ passes the current value to the constructor and then advances it, so the first
        // row gets startSort itself and the last gets startSort + 13.
        BillType billType = new BillType("1", "余额变更（平账收入）",
                0, "0", "bt_pingzhangshouru", 2, sort++, 0,
                null, "#9382ad");
        // Each create runs at once. Inside addDefaultData a failure rolls back the whole setup,
        // but upgradeV3 opens no transaction of its own.
        billTypeDao.create(billType);
        billType = new BillType("2", "余额变更（平账支出）",
                1, "0", "bt_pingzhangzhichu", 2, sort++, 0,
                null, "#2b5e7d");
        billTypeDao.create(billType);

        billType = new BillType("3", "转入",
                0, "0", "bt_zhuanru", 2, sort++, 0,
                null, "#993f84");
        billTypeDao.create(billType);
        billType = new BillType("4", "转出",
                1, "0", "bt_zhuanchu", 2, sort++, 0,
                null, "#4a8984");
        billTypeDao.create(billType);

        billType = new BillType("5", "借贷利息收入",
                0, "0", "bt_interest", 2, sort++, 0,
                null, "#993f84");
        billTypeDao.create(billType);
        billType = new BillType("6", "借贷利息支出",
                1, "0", "bt_interest", 2, sort++, 0,
                null, "#4a8984");
        billTypeDao.create(billType);

        // Ids "7" to "10" reuse icon strings that also appear as fund account icons in
        // addAccountType. Id "11" below does the same with "ft_cash".
        billType = new BillType("7", "借贷变更收入",
                0, "0", "ft_yingshouqian", 2, sort++, 0,
                null, "#f1658c");
        billTypeDao.create(billType);
        billType = new BillType("8", "借贷变更支出",
                1, "0", "ft_qiankuan", 2, sort++, 0,
                null, "#5a98de");
        billTypeDao.create(billType);

        billType = new BillType("9", "借贷余额转入",
                0, "0", "ft_yingshouqian", 2, sort++, 0,
                null, "#f1658c");
        billTypeDao.create(billType);
        billType = new BillType("10", "借贷余额转出",
                1, "0", "ft_qiankuan", 2, sort++, 0,
                null, "#5a98de");
        billTypeDao.create(billType);

        billType = new BillType("11", "分期还款本金",
                1, "0", "ft_cash", 2, sort++, 0,
                null, "#FC7A60");
        billTypeDao.create(billType);
        billType = new BillType("12", "分期还款费率",
                1, "0", "bt_shouxufei", 2, sort++, 0,
                null, "#CCB530");
        billTypeDao.create(billType);

        // 共享账本特殊账单
        billType = new BillType("13", "共享账本平账收入",
                0, "0", "bt_sb_pingzhang_in", 2, sort++, 0,
                null, "#9382ad");
        billTypeDao.create(billType);
        billType = new BillType("14", "共享账本平账支出",
                1, "0", "bt_sb_pingzhang_out", 2, sort++, 0,
                null, "#2b5e7d");
        billTypeDao.create(billType);

        return sort;
    }


    /**
     * Writes the block whose fourth argument is "4": nine rows with third argument 1, followed by
     * row "2049" with third argument 0. sort restarts at 0, so these rows get sort values 0 to 9
     * regardless of the running sequence in addBillTypeData. The value returned, 10, is the number
     * of rows.
     */
    private static int createTourBillType(Dao<BillType, String> billTypeDao) throws SQLException {
        int sort = 0;
        BillType billType = new BillType("1114", "参团费", 1, "4", "bt_cantuan",
                1, sort++, 0, null, "#d56335");
        billTypeDao.create(billType);
        billType = new BillType("1117", "小吃", 1, "4", "bt_xiaochi",
                1, sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        billType = new BillType("1119", "纪念品", 1, "4", "bt_jinianpin",
                1, sort++, 0, null, "#11a4d4");
        billTypeDao.create(billType);
        billType = new BillType("1121", "火车", 1, "4", "bt_huoche",
                1, sort++, 0, null, "#27a26f");
        billTypeDao.create(billType);
        billType = new BillType("1122", "的士", 1, "4", "bt_dishi",
                1, sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        billType = new BillType("1123", "旅行装备", 1, "4", "bt_lvxing",
                1, sort++, 0, null, "#ff8b4c");
        billTypeDao.create(billType);
        billType = new BillType("1124", "数码装备", 1, "4", "bt_digital",
                1, sort++, 0, null, "#2a509f");
        billTypeDao.create(billType);
        billType = new BillType("1125", "租赁费", 1, "4", "bt_zuchangdi",
                1, sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);
        billType = new BillType("1126", "导游费", 1, "4", "bt_daoyou",
                1, sort++, 0, null, "#be7330");
        billTypeDao.create(billType);

        // The single row with third argument 0 is written last and takes the last sort value, 9.
        billType = new BillType("2049", "赞助费", 0, "4", "bt_zanzhu",
                1, sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        return sort;
    }


    /**
     * Writes the block whose fourth argument is "3": 14 rows with third argument 1 and then row
     * "2045" with 0. The rows take sort values 0 to 14, and the method returns the count, 15.
     */
    private static int createDecorateBillType(Dao<BillType, String> billTypeDao) throws SQLException {
        int sort = 0;
        BillType billType = new BillType("1095", "家装建材", 1, "3", "bt_jiancai",
                1, sort++, 0, null, "#d56335");
        billTypeDao.create(billType);
        billType = new BillType("1096", "地板地砖", 1, "3", "bt_diban", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        billType = new BillType("1097", "灯具照明", 1, "3", "bt_dengju", 1,
                sort++, 0, null, "#11a4d4");
        billTypeDao.create(billType);
        billType = new BillType("1098", "厨房卫浴", 1, "3", "bt_weiyu", 1,
                sort++, 0, null, "#35a879");
        billTypeDao.create(billType);
        billType = new BillType("1099", "家具", 1, "3", "bt_jiaju", 1,
                sort++, 0, null, "#2793cb");
        billTypeDao.create(billType);
        billType = new BillType("1100", "家用装饰 ", 1, "3", "bt_buzhi", 1,
                sort++, 0, null, "#b4a81e");
        billTypeDao.create(billType);
        billType = new BillType("1101", "门窗", 1, "3", "bt_menchuang", 1,
                sort++, 0, null, "#d969ba");
        billTypeDao.create(billType);
        billType = new BillType("1102", "窗帘", 1, "3", "bt_chuanglian", 1,
                sort++, 0, null, "#de4266");
        billTypeDao.create(billType);
        billType = new BillType("1103", "室内设计费", 1, "3", "bt_jiancai", 1,
                sort++, 0, null, "#d56335");
        billTypeDao.create(billType);
        billType = new BillType("1104", "人工费", 1, "3", "bt_rengong", 1,
                sort++, 0, null, "#d96c4b");
        billTypeDao.create(billType);
        billType = new BillType("1105", "水电工", 1, "3", "bt_diangong", 1,
                sort++, 0, null, "#647ede");
        billTypeDao.create(billType);
        billType = new BillType("1106", "管理费", 1, "3", "bt_guanli", 1,
                sort++, 0, null, "#5f6cb9");
        billTypeDao.create(billType);
        billType = new BillType("1109", "家电", 1, "3", "bt_jiadian", 1,
                sort++, 0, null, "#2ab5a9");
        billTypeDao.create(billType);
        billType = new BillType("1110", "杂费", 1, "3", "bt_zafei", 1,
                sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);

        // As in the other per-book blocks, the row with third argument 0 comes last, here with
        // sort value 14.
        billType = new BillType("2045", "赞助费", 0, "3", "bt_zanzhu", 1,
                sort++, 0, null, "#44c6bb");
        billTypeDao.create(billType);
        return sort;
    }

    /**
     * Writes the block whose fourth argument is "2": 14 rows with third argument 1 and then row
     * "2039" with 0. The rows take sort values 0 to 14, and the method returns 15.
     */
    private static int createMarryBillType(Dao<BillType, String> billTypeDao) throws SQLException {
        int sort = 0;
        BillType billType = new BillType("1077", "结婚照", 1, "2", "bt_jiehunzhao",
                1, sort++, 0, null, "#d56335");
        billTypeDao.create(billType);
        billType = new BillType("1078", "装饰家具", 1, "2", "bt_furniture", 1,
                sort++, 0, null, "#2793cb");
        billTypeDao.create(billType);
        billType = new BillType("1080", "聘礼", 1, "2", "bt_pinli", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        billType = new BillType("1081", "婚礼", 1, "2", "bt_hunli", 1,
                sort++, 0, null, "#11a4d4");
        billTypeDao.create(billType);
        billType = new BillType("1082", "礼服", 1, "2", "bt_lifu", 1,
                sort++, 0, null, "#27a26f");
        billTypeDao.create(billType);
        billType = new BillType("1083", "酒席", 1, "2", "bt_jiuxi", 1,
                sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        billType = new BillType("1085", "喜帖喜糖", 1, "2", "bt_xitang", 1,
                sort++, 0, null, "#de4266");
        billTypeDao.create(billType);
        billType = new BillType("1086", "回客礼", 1, "2", "bt_huikeli", 1,
                sort++, 0, null, "#ff8b4c");
        billTypeDao.create(billType);
        billType = new BillType("1087", "婚庆服务", 1, "2", "bt_hunqing", 1,
                sort++, 0, null, "#d96c4b");
        billTypeDao.create(billType);
        billType = new BillType("1088", "结婚蛋糕", 1, "2", "bt_hunli_dangao", 1,
                sort++, 0, null, "#647ede");
        billTypeDao.create(billType);
        billType = new BillType("1089", "司仪费", 1, "2", "bt_siyi", 1,
                sort++, 0, null, "#5f6cb9");
        billTypeDao.create(billType);
        billType = new BillType("1090", "租场地", 1, "2", "bt_zuchangdi", 1,
                sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);
        billType = new BillType("1091", "布置费", 1, "2", "bt_buzhi", 1,
                sort++, 0, null, "#b4a81e");
        billTypeDao.create(billType);
        billType = new BillType("1092", "造型化妆", 1, "2", "bt_zaoxing", 1,
                sort++, 0, null, "#be7330");
        billTypeDao.create(billType);

        billType = new BillType("2039", "赞助费", 0, "2", "bt_zanzhu", 1,
                sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        return sort;
    }

    /**
     * Writes the block whose fourth argument is "1": 15 rows with third argument 1 and then 6 rows
     * with 0. The rows take sort values 0 to 20, and the method returns 21. Some icon strings,
     * such as "bt_maifangtuihuo", appear on one row of each kind.
     */
    private static int createBusinessBillType(Dao<BillType, String> billTypeDao) throws SQLException {
        int sort = 0;
        BillType billType = new BillType("1058", "进货", 1, "1", "bt_jinhuo",
                1, sort++, 0, null, "#ee9f2c");
        billTypeDao.create(billType);
        billType = new BillType("1059", "材料费", 1, "1", "bt_cailiao", 1,
                sort++, 0, null, "#379647");
        billTypeDao.create(billType);
        billType = new BillType("1060", "运输费", 1, "1", "bt_yunshu", 1,
                sort++, 0, null, "#d56335");
        billTypeDao.create(billType);
        billType = new BillType("1061", "营销推广", 1, "1", "bt_tuiguang", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        billType = new BillType("1062", "办公费用", 1, "1", "bt_bangong", 1,
                sort++, 0, null, "#2dafd9");
        billTypeDao.create(billType);
        billType = new BillType("1063", "租金", 1, "1", "bt_zuchangdi", 1,
                sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);
        billType = new BillType("1064", "人工薪资", 1, "1", "bt_xinzi", 1,
                sort++, 0, null, "#d969ba");
        billTypeDao.create(billType);
        billType = new BillType("1065", "买方退货", 1, "1", "bt_maifangtuihuo", 1,
                sort++, 0, null, "#e0866b");
        billTypeDao.create(billType);
        billType = new BillType("1066", "买方退款", 1, "1", "bt_maifangtuikuan", 1,
                sort++, 0, null, "#b5a922");
        billTypeDao.create(billType);
        billType = new BillType("1067", "通信费", 1, "1", "bt_tongxin", 1,
                sort++, 0, null, "#958a3c");
        billTypeDao.create(billType);
        billType = new BillType("1068", "生产设备", 1, "1", "bt_shebei", 1,
                sort++, 0, null, "#6e86e0");
        billTypeDao.create(billType);
        billType = new BillType("1071", "税费", 1, "1", "bt_shuifei", 1,
                sort++, 0, null, "#e16d6d");
        billTypeDao.create(billType);
        billType = new BillType("1072", "坏账", 1, "1", "bt_huaizhang", 1,
                sort++, 0, null, "#468a3d");
        billTypeDao.create(billType);
        billType = new BillType("1074", "保险", 1, "1", "bt_baoxian", 1,
                sort++, 0, null, "#d13e3e");
        billTypeDao.create(billType);
        billType = new BillType("1075", "罚款", 1, "1", "bt_fakuan", 1,
                sort++, 0, null, "#f8703f");
        billTypeDao.create(billType);

        // The six rows with third argument 0 follow the 15 above and take sort values 15 to 20.
        billType = new BillType("2028", "应收款", 0, "1", "bt_yingshou", 1,
                sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        billType = new BillType("2029", "销售额", 0, "1", "bt_xiaoshoue", 1,
                sort++, 0, null, "#2bbeb2");
        billTypeDao.create(billType);
        billType = new BillType("2031", "卖方退货", 0, "1", "bt_maifangtuihuo", 1,
                sort++, 0, null, "#e0866b");
        billTypeDao.create(billType);
        billType = new BillType("2032", "卖方退款", 0, "1", "bt_maifangtuikuan", 1,
                sort++, 0, null, "#b5a922");
        billTypeDao.create(billType);
        billType = new BillType("2033", "退税", 0, "1", "bt_shuifei", 1,
                sort++, 0, null, "#e16d6d");
        billTypeDao.create(billType);
        billType = new BillType("2034", "投资", 0, "1", "bt_touzi", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        return sort;
    }

    /**
     * Writes 25 rows with third argument 0 and then 56 rows with 1, all numbered consecutively
     * from startSort. Most rows carry "0" as the fourth argument. Some instead carry a
     * comma-separated list such as "0,2,3,4", which combines the single codes that the per-book
     * helpers use. The method returns startSort + 81.
     */
    private static int createDefaultBooksBillType(Dao<BillType, String> billTypeDao, int startSort) throws SQLException {
        int sort = startSort;
        // sort starts at startSort, which is 18 when called from addBillTypeData, and rises by one
        // per row.
        BillType billType = new BillType("2018", "赚钱", 0, "0", "bt_zhuanqian",
                1, sort++, 0, null, "#f25c5c");
        billTypeDao.create(billType);

        billType = new BillType("2001", "工资", 0, "0", "bt_wages", 1,
                sort++, 0, null, "#e1861b");
        billTypeDao.create(billType);
        billType = new BillType("2002", "奖金", 0, "0", "bt_bouns", 1,
                sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);
        billType = new BillType("2003", "福利", 0, "0", "bt_fuli", 1,
                sort++, 0, null, "#2bbeb2");
        billTypeDao.create(billType);
        billType = new BillType("2004", "投资收益", 0, "0", "bt_invest", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);
        billType = new BillType("2005", "收红包", 0, "0,4", "bt_hongbao", 1,
                sort++, 0, null, "#e15534");
        billTypeDao.create(billType);
        billType = new BillType("2006", "兼职", 0, "0", "bt_jianzhi", 1,
                sort++, 0, null, "#78a543");
        billTypeDao.create(billType);
        billType = new BillType("2007", "生活费", 0, "0", "bt_shenghuofei", 1,
                sort++, 0, null, "#be7330");
        billTypeDao.create(billType);
        billType = new BillType("2008", "报销", 0, "0,1,4", "bt_baoxiao", 1,
                sort++, 0, null, "#6691e9");
        billTypeDao.create(billType);
        billType = new BillType("2009", "退款", 0, "0,2,3,4", "bt_tuikuan", 1,
                sort++, 0, null, "#68b58a");
        billTypeDao.create(billType);
        billType = new BillType("2012", "礼金", 0, "0,2", "bt_gift", 1,
                sort++, 0, null, "#c62f2f");
        billTypeDao.create(billType);
        billType = new BillType("2020", "借入款", 0, "0", "bt_jiechu", 1,
                sort++, 0, null, "#b84848");
        billTypeDao.create(billType);
        billType = new BillType("2010", "公积金", 0, "0", "bt_gongjijin", 1,
                sort++, 0, null, "#eb4a64");
        billTypeDao.create(billType);
        billType = new BillType("2011", "社保金", 0, "0", "bt_shebao", 1,
                sort++, 0, null, "#359dc8");
        billTypeDao.create(billType);
        // From "2013" onward, the sixth argument is 0 for the rest of the rows with third argument
        // 0. The rows before it pass 1.
        billType = new BillType("2013", "收款", 0, "0,3,4", "bt_shouzhai", 0,
                sort++, 0, null, "#63671a");
        billTypeDao.create(billType);
        billType = new BillType("2014", "贷款", 0, "0,1", "bt_daikuan", 0,
                sort++, 0, null, "#B47100");
        billTypeDao.create(billType);
        billType = new BillType("2015", "营业", 0, "0,1", "bt_yingye", 0,
                sort++, 0, null, "#00A2F2");
        billTypeDao.create(billType);
        billType = new BillType("2016", "意外收入", 0, "0,2,3,4", "bt_yiwai", 0,
                sort++, 0, null, "#004cb6");
        billTypeDao.create(billType);
        billType = new BillType("2021", "零花钱", 0, "0", "bt_lingyong", 0,
                sort++, 0, null, "#9f5c1b");
        billTypeDao.create(billType);
        billType = new BillType("2022", "租金", 0, "0", "bt_zujin", 0,
                sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);
        billType = new BillType("2023", "中奖", 0, "0", "bt_zhongjiang", 0,
                sort++, 0, null, "#de4266");
        billTypeDao.create(billType);

        billType = new BillType("2024", "佣金提成", 0, "0", "bt_yongjin", 0,
                sort++, 0, null, "#68B58A");
        billTypeDao.create(billType);

        billType = new BillType("2025", "利息", 0, "0", "bt_interest", 0,
                sort++, 0, null, "#408637");
        billTypeDao.create(billType);
        billType = new BillType("2026", "分红", 0, "0", "bt_fenhong", 0,
                sort++, 0, null, "#ad492b");
        billTypeDao.create(billType);


        // "2017" is written last among the rows with third argument 0, and "1033" last among the
        // rows with 1. Both carry every code from "0" to "4", and they take the highest sort value
        // in their half.
        billType = new BillType("2017", "其他", 0, "0,1,2,3,4", "bt_others", 0,
                sort++, 0, null, "#626262");
        billTypeDao.create(billType);



        //支出
        billType = new BillType("1042", "花钱", 1, "0", "bt_huaqian", 1,
                sort++, 0, null, "#f26d49");
        // The first row with third argument 1, just constructed, gets sort value 43 when startSort
        // is 18, because the 25 rows before it used 18 to 42.
        billTypeDao.create(billType);

        billType = new BillType("1000", "餐饮", 1, "0,3,4", "bt_food", 1,
                sort++, 0, null, "#ee9d29");
        billTypeDao.create(billType);

        billType = new BillType("1002", "交通", 1, "0,3,4", "bt_car", 1,
                sort++, 0, null, "#83AA3F");
        billTypeDao.create(billType);

        billType = new BillType("1003", "购物", 1, "0", "bt_shopping", 1,
                sort++, 0, null, "#d56335");
        billTypeDao.create(billType);

        billType = new BillType("1034", "发红包", 1, "0", "bt_hongbao", 1,
                sort++, 0, null, "#d44f4f");
        billTypeDao.create(billType);

        billType = new BillType("1035", "日用品", 1, "0", "bt_riyong", 1,
                sort++, 0, null, "#11a4d4");
        billTypeDao.create(billType);

        billType = new BillType("1036", "买菜", 1, "0", "bt_maicai", 1,
                sort++, 0, null, "#27a26f");
        billTypeDao.create(billType);

        billType = new BillType("1012", "水果", 1, "0", "bt_fruit", 1,
                sort++, 0, null, "#66b34a");
        billTypeDao.create(billType);

        billType = new BillType("1013", "零食", 1, "0", "bt_snack", 1,
                sort++, 0, null, "#d969ba");
        billTypeDao.create(billType);

        billType = new BillType("1037", "护肤美妆", 1, "0", "bt_meizhuang", 1,
                sort++, 0, null, "#de4266");
        billTypeDao.create(billType);

        billType = new BillType("1016", "服饰", 1, "0", "bt_clothes", 1,
                sort++, 0, null, "#ff8b4c");
        billTypeDao.create(billType);

        billType = new BillType("1001", "烟酒茶", 1, "0,2", "bt_tobacco", 1,
                sort++, 0, null, "#4f8ed5");
        billTypeDao.create(billType);

        billType = new BillType("1021", "育婴", 1, "0", "bt_baby", 1,
                sort++, 0, null, "#d96c4b");
        billTypeDao.create(billType);


        billType = new BillType("1038", "奶粉", 1, "0", "bt_naifen", 1,
                sort++, 0, null, "#b4a81e");
        billTypeDao.create(billType);

        billType = new BillType("1039", "尿布", 1, "0", "bt_niaobu", 1,
                sort++, 0, null, "#958a3c");
        billTypeDao.create(billType);

        billType = new BillType("1004", "娱乐", 1, "0,4", "bt_entertainment", 1,
                sort++, 0, null, "#647ede");
        billTypeDao.create(billType);

        billType = new BillType("1040", "电影", 1, "0", "bt_dianying", 1,
                sort++, 0, null, "#5f6cb9");
        billTypeDao.create(billType);

        billType = new BillType("1009", "住房", 1, "0", "bt_house", 1,
                sort++, 0, null, "#b05c5c");
        billTypeDao.create(billType);
        billType = new BillType("1010", "水电煤", 1, "0", "bt_water", 1,
                sort++, 0, null, "#a66e16");
        billTypeDao.create(billType);

        billType = new BillType("1007", "话费", 1, "0", "bt_recharge", 1,
                sort++, 0, null, "#465a9b");
        billTypeDao.create(billType);

        billType = new BillType("1020", "家用", 1, "0", "bt_jiayong", 1,
                sort++, 0, null, "#be7330");
        billTypeDao.create(billType);

        billType = new BillType("1005", "投资亏损", 1, "0", "bt_deficit", 1,
                sort++, 0, null, "#408637");
        billTypeDao.create(billType);

        billType = new BillType("1019", "礼金", 1, "0,3", "bt_gift", 1,
                sort++, 0, null, "#c62f2f");
        billTypeDao.create(billType);

        // From "1006" onward, the sixth argument is 0 for the rest of this half, and the 23 rows
        // before it pass 1.
        billType = new BillType("1006", "生活服务", 1, "0", "bt_service", 0,
                sort++, 0, null, "#d13e3e");
        billTypeDao.create(billType);

        billType = new BillType("1011", "食材", 1, "0", "bt_shicai", 0,
                sort++, 0, null, "#f86e3c");
        billTypeDao.create(billType);

        billType = new BillType("1018", "旅行", 1, "0", "bt_tourism", 0,
                sort++, 0, null, "#78a354");
        billTypeDao.create(billType);

        billType = new BillType("1041", "出差", 1, "0,1", "bt_chuchai", 0,
                sort++, 0, null, "#426ab2");
        billTypeDao.create(billType);

        billType = new BillType("1043", "酒店", 1, "0,2,4", "bt_jiudian", 0,
                sort++, 0, null, "#766bc8");
        billTypeDao.create(billType);

        billType = new BillType("1044", "机票", 1, "0,4", "bt_jipiao", 0,
                sort++, 0, null, "#3c81ce");
        billTypeDao.create(billType);

        billType = new BillType("1045", "生意", 1, "0", "bt_shengyi", 0,
                sort++, 0, null, "#ad492b");
        billTypeDao.create(billType);

        billType = new BillType("1032", "交税", 1, "0", "bt_jiaoshui", 0,
                sort++, 0, null, "#e16b6b");
        billTypeDao.create(billType);

        billType = new BillType("1029", "邮费", 1, "0", "bt_youfei", 0,
                sort++, 0, null, "#6b883c");
        billTypeDao.create(billType);

        billType = new BillType("1015", "家居", 1, "0", "bt_furniture", 0,
                sort++, 0, null, "#2793cb");
        billTypeDao.create(billType);

        billType = new BillType("1028", "数码", 1, "0", "bt_digital", 0,
                sort++, 0, null, "#2c53ab");
        billTypeDao.create(billType);

        billType = new BillType("1046", "电器", 1, "0", "bt_dianqi", 0,
                sort++, 0, null, "#2bbeb2");
        billTypeDao.create(billType);

        billType = new BillType("1014", "汽车", 1, "0", "bt_car", 0,
                sort++, 0, null, "#83aa3f");
        billTypeDao.create(billType);

        billType = new BillType("1047", "小孩零用", 1, "0", "bt_lingyong", 0,
                sort++, 0, null, "#9f5c1b");
        billTypeDao.create(billType);

        billType = new BillType("1026", "养宠", 1, "0", "bt_pet", 0,
                sort++, 0, null, "#ab9444");
        billTypeDao.create(billType);

        billType = new BillType("1023", "健身", 1, "0", "bt_sport", 0,
                sort++, 0, null, "#07a1c2");
        billTypeDao.create(billType);

        billType = new BillType("1048", "KTV", 1, "0", "bt_ktv", 0,
                sort++, 0, null, "#9c4141");
        billTypeDao.create(billType);

        billType = new BillType("1049", "游园", 1, "0,4", "bt_youyuan", 0,
                sort++, 0, null, "#6691e9");
        billTypeDao.create(billType);

        billType = new BillType("1008", "医药", 1, "0", "bt_medicine", 0,
                sort++, 0, null, "#f25c5c");
        billTypeDao.create(billType);

        billType = new BillType("1017", "美容美发", 1, "0", "bt_meirong", 0,
                sort++, 0, null, "#fc7f58");
        billTypeDao.create(billType);

        billType = new BillType("1050", "装修", 1, "0", "bt_zhuangxiu", 0,
                sort++, 0, null, "#E1861B");
        billTypeDao.create(billType);

        billType = new BillType("1022", "教育", 1, "0", "bt_education", 0,
                sort++, 0, null, "#278f38");
        billTypeDao.create(billType);

        billType = new BillType("1024", "结婚", 1, "0", "bt_marry", 0,
                sort++, 0, null, "#e15534");
        billTypeDao.create(billType);

        billType = new BillType("1025", "维修", 1, "0,1,", "bt_repair", 0,
                sort++, 0, null, "#478E98");
        billTypeDao.create(billType);

        billType = new BillType("1027", "清洁", 1, "0", "bt_clean", 0,
                sort++, 0, null, "#359dc8");
        billTypeDao.create(billType);

        billType = new BillType("1057", "保姆", 1, "0", "bt_baomu", 0,
                sort++, 0, null, "#b3852b");
        billTypeDao.create(billType);

        billType = new BillType("1051", "平账差额", 1, "0", "bt_chae", 0,
                sort++, 0, null, "#917636");
        billTypeDao.create(billType);

        billType = new BillType("1052", "手续费", 1, "0,1", "bt_shouxufei", 0,
                sort++, 0, null, "#d4ba28");
        billTypeDao.create(billType);

        billType = new BillType("1053", "佣金", 1, "0", "bt_yongjin", 0,
                sort++, 0, null, "#68b58a");
        billTypeDao.create(billType);

        billType = new BillType("1030", "利息", 1, "0", "bt_interest", 0,
                sort++, 0, null, "#408637");
        billTypeDao.create(billType);

        billType = new BillType("1031", "还钱", 1, "0", "bt_huankuan", 0,
                sort++, 0, null, "#7b529b");
        billTypeDao.create(billType);

        billType = new BillType("1056", "借出款", 1, "0", "bt_jiechu", 0,
                sort++, 0, null, "#b84848");
        billTypeDao.create(billType);

        billType = new BillType("1033", "其他", 1, "0,1,2,3,4", "bt_others", 0,
                sort++, 0, null, "#626262");
        billTypeDao.create(billType);
        // With startSort 18, "1033" received 98, so this returns 99, the value after the last row.
        return sort;
    }

    /**
     * Writes 64 rows "3001" to "3064" with third argument 1 and 27 rows "4001" to "4027" with 0,
     * all with an empty name. These rows use the nine-argument constructor, which takes no color.
     * Each row passes 0 as the sixth argument, 1 as the eighth and "root" as the ninth. The sort
     * values continue from startSort, and the method returns startSort + 91.
     */
    private static int createCustomBillType(Dao<BillType, String> billTypeDao, int startSort) throws SQLException {
        int sort = startSort;
        //支出
        BillType billType = new BillType("3001", "", 1, "0", "bt_chi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3002", "", 1, "0", "bt_car", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3003", "", 1, "0", "bt_house", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3004", "", 1, "0", "bt_child", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3005", "", 1, "0", "bt_ren", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3006", "", 1, "0", "bt_xie", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3007", "", 1, "0", "bt_gouwu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3008", "", 1, "0", "bt_qiu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3009", "", 1, "0", "bt_chong", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3010", "", 1, "0", "bt_qian", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3011", "", 1, "0", "bt_feiji", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3012", "", 1, "0", "bt_shu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3013", "", 1, "0", "bt_zhaungxiu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3014", "", 1, "0", "bt_money", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3015", "", 1, "0", "bt_dian", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3016", "", 1, "0", "bt_caizhi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3017", "", 1, "0", "bt_hezi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3018", "", 1, "0", "bt_baozhuang", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3019", "", 1, "0", "bt_qianbao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3020", "", 1, "0", "bt_taobao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3021", "", 1, "0", "bt_youxi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3022", "", 1, "0", "bt_wenju", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3023", "", 1, "0", "bt_wanju", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3024", "", 1, "0", "bt_menpiao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3025", "", 1, "0", "bt_dangao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3026", "", 1, "0", "bt_food", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3027", "", 1, "0", "bt_traffic", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3028", "", 1, "0", "bt_shopping", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3029", "", 1, "0", "bt_snack", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3030", "", 1, "0", "bt_meizhuang", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3031", "", 1, "0", "bt_riyong", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3032", "", 1, "0", "bt_maicai", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3033", "", 1, "0", "bt_fruit", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3034", "", 1, "0", "bt_luobo", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3035", "", 1, "0", "bt_shui", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3036", "", 1, "0", "bt_clothes", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3037", "", 1, "0", "bt_entertainment", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3038", "", 1, "0", "bt_deficit", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3039", "", 1, "0", "bt_recharge", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3040", "", 1, "0", "bt_service", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3041", "", 1, "0", "bt_shicai", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3042", "", 1, "0", "bt_tourism", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3043", "", 1, "0", "bt_chuchai", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3044", "", 1, "0", "bt_jiudian", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3045", "", 1, "0", "bt_meirong", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3046", "", 1, "0", "bt_shengyi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3047", "", 1, "0", "bt_jiaoshui", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3048", "", 1, "0", "bt_youfei", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3049", "", 1, "0", "bt_furniture", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3050", "", 1, "0", "bt_clean", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3051", "", 1, "0", "bt_sport", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3052", "", 1, "0", "bt_ktv", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3053", "", 1, "0", "bt_youyuan", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3054", "", 1, "0", "bt_medicine", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3055", "", 1, "0", "bt_repair", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3056", "", 1, "0", "bt_education", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3057", "", 1, "0", "bt_marry", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3058", "", 1, "0", "bt_baomu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3059", "", 1, "0", "bt_chae", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3060", "", 1, "0", "bt_interest", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3061", "", 1, "0", "bt_shouxufei", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3062", "", 1, "0", "bt_yongjin", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3063", "", 1, "0", "bt_huankuan", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("3064", "", 1, "0", "bt_jiechu", 0, sort++, 1, "root");
        billTypeDao.create(billType);


        //收入
        billType = new BillType("4001", "", 0, "0", "bt_yingye", 0, sort++, 1, "root");
        // Nothing resets sort between the two halves, so with startSort 117 "4001" gets 181 and
        // "4027" gets 207.
        billTypeDao.create(billType);
        billType = new BillType("4002", "", 0, "0", "bt_wages", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4003", "", 0, "0", "bt_jianzhi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4004", "", 0, "0", "bt_gift", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4005", "", 0, "0", "bt_fuli", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4006", "", 0, "0", "bt_zujin", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4007", "", 0, "0", "bt_daikuan", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4008", "", 0, "0", "bt_chaopiao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4009", "", 0, "0", "bt_lixi", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4010", "", 0, "0", "bt_fenhong", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4011", "", 0, "0", "bt_bouns", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4012", "", 0, "0", "bt_invest", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4013", "", 0, "0", "bt_shenghuofei", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4014", "", 0, "0", "bt_baoxiao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4015", "", 0, "0", "bt_tuikuan", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4016", "", 0, "0", "bt_gift", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4017", "", 0, "0", "bt_jiechu", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4018", "", 0, "0", "bt_shebao", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4019", "", 0, "0", "bt_gongjijin", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4020", "", 0, "0", "bt_lingyong", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4021", "", 0, "0", "bt_daikuan", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4022", "", 0, "0", "bt_shouzhai", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4023", "", 0, "0", "bt_yiwai", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4024", "", 0, "0", "bt_zhongjiang", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4025", "", 0, "0", "bt_interest", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4026", "", 0, "0", "bt_yongjin", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        billType = new BillType("4027", "", 0, "0", "bt_huaqian", 0, sort++, 1, "root");
        billTypeDao.create(billType);
        // Returns startSort + 91, which is 208 when startSort is 117.
        return sort;
    }

    /**
     * Replaces the whole bill type table: a delete builder with no where clause removes every row,
     * and addBillTypeData then inserts the built-in set again. Rows for bill types not created in
     * this file are removed as well. The result adds the number of deleted rows to the value
     * returned by addBillTypeData. An exception from either step propagates to the caller.
     */
    public static int upgradeV3(Dao<BillType, String> billTypeDao) throws SQLException {
        int sum = 0;
        // Clearing the table first lets the plain create calls in addBillTypeData run against an
        // empty table instead of meeting rows written earlier.
        sum += billTypeDao.deleteBuilder().delete();
        sum += addBillTypeData(billTypeDao);
        return sum;
    }

    private static int createChildRearingBillType(Dao<BillType, String> billTypeDao) throws SQLException {
        return 0;
    }
}
