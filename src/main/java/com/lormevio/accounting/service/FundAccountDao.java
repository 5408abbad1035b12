package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Data access for fund accounts. Most reads and writes return ak streams, while the export, import
 * and count methods run synchronously and either throw SQLException or return a boolean.
 */
public interface FundAccountDao {

    /**
     * 查询所有资金账户
     * @return 资金账户
     */
    Single<List<FundAccount>> listAccounts(Context context, String type);

    /**
     * Lists the fund accounts of one book that are shown to the user. The archived ones come from
     * listArchivedAccounts, so a caller wanting every account needs both lists.
     */
    Single<List<FundAccount>> listVisibleAccounts(Context context, String userId);

    /**
     * Lists the archived fund accounts of one book, the counterpart of listVisibleAccounts.
     */
    Single<List<FundAccount>> listArchivedAccounts(Context context, String userId);

    /**
     * Saves an account, with the flag choosing between the archived and the visible state. The
     * stream emits the number of affected rows.
     */
    Single<Integer> saveAccount(Context context, FundAccount fundAccount, boolean fromRecycle);

    /**
     * 删除固定收益理财账户及其产品、提醒和流水，并放入回收站
     */
    Single<Integer> deleteFixedFinanceAccount(Context context, String userId, FundAccount account);

    /**
     * 转账
     * @param fromAccount
     * @param toAccount
     */
    Single<Integer> transferBetween(
            Context context,
            String userId,
            FundAccount fromAccount,
            FundAccount toAccount,
            boolean exchangeCredit);

    /**
     * 删除借出借入账户，deleteLoans 时连同其借出借入款项、提醒和流水一起删除，并放入回收站
     */
    Single<Integer> deleteLoanOwedAccount(Context context, String userId, FundAccount account, boolean deleteLoans);

    /**
     * 查询资金账户
     * @return 资金账户
     */
    Single<Optional<FundAccount>> findAccount(
            Context context,
            String userId,
            String fundId);

    /**
     * 更新账户服务器 ID
     * @param userId 新服务器 ID
     * @param targetFundId 旧服务器 ID
     * @return 影响表的行数
     */
    Single<Integer> updateAccountNames(Context context, String userId, String targetFundId, Set<String> chargeIds);

    /**
     * 查询某个账本下所有账户(导出专用)
     * @param userId 账本 ID
     * @return 该账本下的所有资金账户
     * @see #importAccounts(Context, Iterator, long, long)
     */
    List<FundAccount.Raw> loadRawAccounts(Context context, String userId, long since) throws SQLException;

    /**
     * 导入资金账户(导入专用)
     * @param rawAccounts 需要导入的账户
     * @param sinceVersion 待导入的账本 ID
     * @param version 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importAccounts(Context context, Iterator<FundAccount.Raw> rawAccounts, long sinceVersion, long version);

    /**
     * Deletes (hard delete) every account row of the user.
     * @param userId 用户 ID
     * @return 删除的资金账户记录数
     */
    int deleteAllAccounts(Context context, String userId) throws SQLException;

    /**
     * 批量保存资金账户
     * @param accounts 要批量插入的资金账户
     */
    Single<Integer> saveAccounts(Context context, List<FundAccount> accounts);

    /**
     * 某些表中是否存在该账户，如果有则不能删除
     * @return 是否存在该账号
     */
    Single<Boolean> isAccountUsed(Context context, FundAccount fundAccount);

    /**
     * Lists the accounts of a book, keyed by book rather than by user as listAccounts is.
     */
    Single<List<FundAccount>> listAccountsByType(Context context, String parentId);

    /**
     * Finds the user's first live account under the given parent id. Optional is empty when there
     * is none.
     */
    Single<Optional<FundAccount>> findAccountByParentId(Context context, String userId, String parentId);

    /**
     * 查询该 bookId 是否存在该 account
     * @param userId 查询的账本 ID
     * @param accountName 资产账户名称
     * @return 是否存在
     */
    Single<Boolean> existsAccountName(Context context, String userId, String accountName);

    /**
     * Marks one account deleted, with its charges and related rows, moves it to the recycle bin
     * and emits the affected row count.
     */
    Single<Integer> deleteFundAccount(Context context, FundAccount fundAccount);
}
