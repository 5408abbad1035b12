package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 固定资产和持有资产附加信息的操作 Dao
 */
public interface FixedFinanceProductExtraDao {

    /**
     * 查询固定资产或者持有资产的附加信息
     * @param userId             固定资产或者持有资产的 ID
     * @param fundId 固定资产或者持有资产的净值
     * @return 附加信息
     */
    Single<Optional<FixedFinanceProductExtra>> queryExtra(
            Context context,
            String userId,
            String fundId);

    /**
     * Deletes every fixed or held product extra of the user.
     * @param userId 账本 ID
     * @return 删除的附加信息记录数
     */
    int deleteAllExtras(Context context, String userId) throws SQLException;

    /**
     * 保存固定资产或者持有资产的附加信息
     * @param extra 附加信息
     */
    Single<Integer> saveExtra(Context context, FixedFinanceProductExtra extra, int operatorType);

    /**
     * 查询某账本下所有固定资产或者持续资产的附加信息(导出专用)
     * @param userId 账本 ID
     * @return 当前账本下的固定资产或者持续资产附加信息
     */
    List<FixedFinanceProductExtra.Raw> loadRawExtras(Context context, String userId, long version) throws SQLException;

    /**
     * 导入固定资产或者持续资产附加信息(导入专用)
     * @param iterator 需要导入的固定资产或者持续资产附加信息
     * @param version 待导入的账本 ID
     * @param max 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importExtras(Context context, Iterator<FixedFinanceProductExtra.Raw> iterator, long version, long max);

    /**
     * 查询固定资产或者持有资产最后条 billDate
     * @param userId            账本 ID
     * @param fundId  固定资产/持有资产 ID
     * @return Date
     */
    Date findLastDate(
            Context context,
            String userId,
            String fundId);
}
