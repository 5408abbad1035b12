package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.MemberCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 账单与成员关联信息的底层访问接口。
 */
public interface MemberChargeDao {

    /**
     * 导入账单和成员关联信息（导入专用）
     * @param newCharges 需要导入的账单和成员关联信息
     * @param fromVersion 待导入的账本 ID
     * @param nextVersion 导入操作的时间戳
     * @return 是否成功导入
     */
    boolean importMemberCharges(Context context, Iterator<MemberCharge.Raw> newCharges, long fromVersion, long nextVersion);

    /**
     * 查询账本下所有成员和账单关联信息(导出专用)
     * @param userId 账本 ID
     * @param lastVersion 导出操作的时间戳
     * @return 所有成员关联的账单记录
     */
    List<MemberCharge.Raw> loadRawMemberCharges(Context context, String userId, long lastVersion) throws SQLException;

    /**
     * Deletes every member charge of the user's members.
     * @param userId 账本 ID
     * @return 删除的记录数
     */
    int deleteAllMemberCharges(Context context, String userId) throws SQLException;
}
