package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.db.RecycleBin;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Data access for the recycle bin. Items are scoped by book, and export, import and count run
 * synchronously.
 */
public interface RecycleBinDao {

    /**
     * 查询回收站中的条目
     * @param userId 账本 ID
     * @return  回收站条目
     */
    Single<List<BillRecord>> listRecycleBinItems(Context context, String userId);

    /**
     * 还原回收站中的一条记录
     * @param rid 回收站条目 ID
     * @return 行数
     */
    Single<Integer> restoreRecycleBinItem(Context context, String rid);

    /**
     * 用户还没有回收站条目时，把已删除的账本、账户和流水生成回收站条目
     * @param userId 用户 ID
     * @return 是否生成了条目
     */
    boolean buildRecycleBin(Context context, String userId);

    /**
     * 从回收站中彻底删除条目
     * @param userId 用户 ID
     * @param inbillIds 账单 ID 列表
     * @return 行数
     */
    Single<Integer> deleteRecycleBinRecords(Context context, String userId, String... inbillIds);

    /**
     * 查询全部的回收站的 item(导出专用)
     */
    List<RecycleBin.Raw> loadRawRecycleBin(Context context, String userId, long fromVersion) throws SQLException;

    /**
     * 导入回收站 item (导入专用)
     */
    boolean importRecycleBin(Context context, Iterator<RecycleBin.Raw> iterator, long fromVersion, long toVersion);

    /**
     * Deletes every recycle-bin row of the user and returns how many were removed.
     */
    int clearRecycleBin(Context context, String userId) throws SQLException;
}
