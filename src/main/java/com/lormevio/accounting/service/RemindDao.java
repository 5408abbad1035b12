package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 提醒的底层访问接口。
 */
public interface RemindDao {

    /**
     * 列出某账本下的所有提醒
     * @param userId 账本 ID
     * @return  账本下的所有提醒，可能为空表
     */
    Single<List<Remind>> listReminds(Context context, String userId);

    /**
     * 查询某个提醒
     * @param remindId 提醒 ID
     * @return 查询到的提醒
     */
    Single<Optional<Remind>> findRemind(Context context, String remindId);

    /**
     * 删除提醒
     * @param remind 需要删除的提醒
     * @return 影响表的行数
     */
    Single<Integer> deleteRemind(Context context, String userId, Remind remind);

    /**
     * 查询所有的提醒(导出专用)
     * @return 所有的提醒数据
     */
    List<Remind.Raw> loadRawReminds(Context context, String userId, long version) throws SQLException;

    /**
     * 导入提醒(导入专用)
     * @param iterator 需要导入的提醒
     * @param previousVersion 待导入的账本 ID
     * @return 返回导入是否成功
     */
    boolean importReminds(Context context, Iterator<Remind.Raw> iterator, long previousVersion, long version);

    /**
     * 根据 ID 修改对应提醒是否启用
     * @param remindId 对应的消息提醒 ID
     * @return 影响表的行数
     */
    Single<Integer> setRemindEnabled(Context context, String userId, String remindId, boolean enable);

    /**
     * Sets the remind's last remind date to the given date.
     * @param date 时间点
     * @return 实际影响的行数量
     */
    Single<Integer> updateLastRemindDate(Context context, String remindId, Date date);

    /**
     * Deletes every remind of the user.
     * @param userId 账本 ID
     * @return 删除的消息提醒数量
     */
    int deleteAllReminds(Context context, String userId);

    /**
     * Inserts a reminder and emits the affected row count.
     */
    Single<Integer> insertRemind(Context context, Remind remind);
}
