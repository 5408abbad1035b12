package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.ShareBooksFriendsMark;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Data access for friend remarks in shared books, keyed by book ID, server ID and mark.
 */
public interface ShareBooksFriendsMarkDao {
    /**
     * 查询共享账本中朋友备注
     */
    Single<String> findFriendMarkValue(Context context, String userId, String friendId, String booksId);

    /**
     * 修改共享账本中朋友备注
     */
    Single<Integer> saveFriendMark(Context context, String userId, String friendId, String booksId, String mark);

    /**
     * Deletes every friend mark of the user.
     * @param userId 用户 ID
     * @return 删除的朋友备注记录数
     */
    int deleteAllFriendMarks(Context context, String userId) throws SQLException;

    /**
     * 查询某个共享账本下所有朋友备注(导出专用)
     * @param userId 账本 ID
     * @return 该共享账本下所有朋友备注
     */
    List<ShareBooksFriendsMark.Raw> loadRawFriendMarks(Context context, String userId, long version) throws SQLException;

    /**
     * 导入某个共享账本下所有朋友备注(导入专用)
     * @param iterator 需要导入的朋友备注列表
     * @param previousVersion 共享账本下的ID
     * @param version 导入时间点
     * @return 返回导入是否成功
     */
    boolean importFriendMarks(Context context, Iterator<ShareBooksFriendsMark.Raw> iterator, long previousVersion, long version);

}
