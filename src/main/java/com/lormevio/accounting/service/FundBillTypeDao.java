package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * FundBillType 的底层操作接口。
 */
public interface FundBillTypeDao {

    /**
     * Lists the bill types under a parent ID for one user.
     */
    Single<List<FundBillType>> listBillTypes(Context context, String userId, String booksId);

    /**
     * Finds a single bill type by user, parent and key. Optional is empty when there is no match.
     */
    Single<Optional<FundBillType>> findBillTypeByKey(Context context, String userId, String booksId, String billId);

    /**
     * Finds a bill type by its own ID. Optional is empty when the ID is unknown.
     */
    Single<Optional<FundBillType>> findBillType(Context context, String fbtId);

    /**
     * Updates a bill type for the given user. The operator value is passed through to the
     * implementation, and the stream emits the affected row count.
     */
    Single<Integer> updateBillType(Context context, FundBillType billType, String newBillId, int newBillLevel);

    /**
     * Marks the user's rows of this fund bill type deleted and emits the affected row count.
     */
    Single<Integer> deleteBillType(Context context, FundBillType billType);

    /**
     * Deletes every fund bill type of the user.
     * @param userId 用户 userId
     * @return 删除的记录数
     */
    int deleteAllBillTypes(Context context, String userId) throws SQLException;

    /**
     * 查询符合条件的账本变量
     * @param userId 用户 userId
     * @return 返回符合条件的详细信息
     */
    Single<List<FundBillType>> listBillTypesByLevel(Context context, String userId, String booksId, int billLevel);

    /**
     * 获取用户账本变量列表(导出专用)
     * @param userId 用户 userId
     * @return 该账本下的所有现金流向类别
     */
    List<FundBillType.Raw> loadRawBillTypes(Context context, String userId, long lastVersion) throws SQLException;

    /**
     * 导入现金流向类别(导入专用)
     * @param entities 需要导入的现金流向类别
     * @param lastVersion 待导入的账本 ID
     * @param ledgerId 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importBillTypes(Context context, Iterator<FundBillType.Raw> entities, long lastVersion, long ledgerId);
}
