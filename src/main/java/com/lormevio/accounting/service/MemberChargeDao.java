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
     * @param memberCharges 需要导入的账单和成员关联信息
     * @param bookId 待导入的账本 ID
     * @param timestamp 导入操作的时间戳
     * @return 是否成功导入
     */
    boolean importMemberCharges(Context context, Iterator<MemberCharge.Raw> memberCharges, long bookId, long timestamp);

    /**
     * 查询账本下所有成员和账单关联信息(导出专用)
     * @param bookId 账本 ID
     * @param timestamp 导出操作的时间戳
     * @return 所有成员关联的账单记录
     */
    List<MemberCharge.Raw> loadRawMemberCharges(Context context, String bookId, long timestamp) throws SQLException;

    /**
     * 查询某个账本下所有账单与成员的关联关系记录数
     * @param bookId 账本 ID
     * @return 返回账本下所有账单与成员的关联关系记录数
     */
    int countMemberCharges(Context context, String bookId) throws SQLException;
}
