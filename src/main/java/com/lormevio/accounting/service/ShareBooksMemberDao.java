package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.data.BannerInfo;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for members of shared books, keyed by book ID and member ID.
 */
public interface ShareBooksMemberDao {

    /**
     * 查询共享账本中是否该用户
     * @param memberId 共享账本 ID
     * @param booksId 成员 ID
     * @return 成员信息
     */
    Single<Optional<ShareBooksMember>> findShareMember(Context context, String memberId, String booksId);

    /**
     * 查询共享账本下的所有成员信息
     * @param userId 查询的共享账本
     * @return 共享账本下的所有成员
     */
    Single<List<BannerInfo>> listShareMemberSummaries(Context context, String userId, String booksId);

    /**
     * 查询成员在账本中的状态 (istate)
     * @param booksId 共享账本 ID
     * @param memberId 用户 ID
     * @return 成员的 istate
     */
    Single<Integer> getShareMemberState(Context context, String booksId, String memberId);

    /**
     * 移交创建者
     * @param userId 服务器 ID
     * @return 行数
     */
    Single<Integer> updateShareMember(Context context, ShareBooksMember member, String userId);

    /**
     * 要退出的共享账本,如果是该共享账本中创建者需要移交创建者
     */
    Single<Integer> countShareMembers(Context context, String booksId);

    /**
     * Inserts a shared-book member and emits the affected row count.
     */
    Single<Integer> insertShareMember(Context context, ShareBooksMember member);

    /**
     * 删除该用户所在的每个共享账本的全部成员记录
     * @return 删除的行数
     */
    int deleteShareMembers(Context context, String userId) throws SQLException;
}
