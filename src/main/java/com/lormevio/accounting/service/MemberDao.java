package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 成员的底层访问接口。
 */
public interface MemberDao {

    /**
     * 查询所有成员
     * @param userID 账本 ID
     * @return 成员列表
     */
    Single<List<Member>> listMembers(Context context, String userID);

    /**
     * 插入成员
     * @param member 需要插入的成员
     * @return 影响表的行数
     */
    Single<Integer> insertMember(Context context, Member member);

    /**
     * 批量修改成员的排序
     * @param members 按新顺序排列的成员列表
     * @return 影响表的行数
     */
    Single<Integer> updateMemberOrder(Context context, List<Member> members);

    /**
     * 根据成员 ID 查询成员
     * @param memberId 成员 ID
     * @return 查询到的成员信息
     */
    Single<Optional<Member>> findMember(Context context, String memberId);

    /**
     * Deletes every member of the user.
     * @param userID 账本 ID
     * @return 删除的成员个数
     */
    int deleteAllMembers(Context context, String userID) throws SQLException;

    /**
     * 更新成员信息
     * @param member 需要更新的成员
     * @return 影响表的行数
     */
    Single<Integer> updateMember(Context context, Member member);

    /**
     * 删除成员
     * @param member 需要删除的成员
     * @return 影响表的行数
     */
    Single<Integer> deleteMember(Context context, Member member);

    /**
     * 查询账本下所有成员信息(导出专用)
     * @param version 导出操作的时间戳
     * @return 账本下所有成员信息
     */
    List<Member.Raw> loadRawMembers(Context context, String userID, long version) throws SQLException;

    /**
     * 批量导入成员信息(导入专用)
     * @param iterator 需要导入的成员
     * @param oldVersion 待导入的账本 ID
     * @return 返回是否导入成功
     */
    boolean importMembers(Context context, Iterator<Member.Raw> iterator, long oldVersion, long newVersion);

    /**
     * 查询某个账本下的所有成员
     * @param userID 账本ID
     * @return 账本下所有成员
     */
    Single<List<Member>> listMembersByBook(Context context, String userID);
}
