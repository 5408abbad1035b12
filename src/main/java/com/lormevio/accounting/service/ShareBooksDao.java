package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;

import io.reactivex.Single;

import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data access for shared books, including their members, charges and friend remarks.
 */
public interface ShareBooksDao {

    /**
     * Lists the shared books for a user name.
     */
    Single<List<ShareBooks>> listShareBooks(Context context, String username);

    /**
     * Saves a shared book together with its member updates, charges and friend remarks, and emits
     * an affected row count.
     */
    Single<Integer> saveShareBookBundle(Context context, String data, ShareBooks sb, List<ShareBooksMember> forUpdate,
                                               List<UserCharge> forCharge, List<ShareBooksFriendsMark> mark);

    /**
     * Saves the charges of one shared-book member and emits an affected row count.
     */
    Single<Integer> saveShareMemberCharges(
            Context context, String data, ShareBooksMember sbm,
            List<UserCharge> forCharge);

    /**
     * Lists shared books for a user, with the current book ID as a further argument.
     */
    Single<List<ShareBooks>> listShareBooksByUser(Context context, String data, String currentBookId);

    /**
     * Saves a list of shared books under the given ID.
     */
    Single<Integer> saveShareBooks(Context context, String id, List<ShareBooks> shbList);

    /**
     * Updates the owner of the given local shared books to the given ID.
     */
    Single<Integer> updateShareBooksOwner(Context context, List<ShareBooks> joinLocalShlist, String id);

    /**
     * 查询某账本下所有共享账本(导出专用)
     * @param bookId 账本 ID
     * @return 该账本下的共享账本
     */
    List<ShareBooks.Raw> loadRawShareBooks(Context context, String bookId, long timestamp) throws SQLException;

    /**
     * 查询共享账本
     * @param serverId 共享账本 ID
     * @return 共享账本
     */
    Single<ShareBooks> findShareBook(Context context, String serverId);

    /**
     * 导入共享账本信息(导入专用)
     * @param importALl 需要导入的共享账本信息
     * @param members 需要导入的共享账本中的成员信息
     * @param appBookId 待导入的账本 ID
     * @param timestamp 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importShareBooks(Context context, User userId, Iterator<ShareBooks.Raw> importALl, Iterator<ShareBooksMember.Raw> members, long appBookId, long timestamp);

    /**
     * Loads the details of one shared book. Optional is empty when the book is missing.
     */
    Single<Optional<ShareBooks>> getShareBookDetail(Context c, String bookId);

    /**
     * 获得当前操作者创建的共享账本总数
     * @param bookId 查询的共享账本创建者
     * @return 创建的共享账本总数
     */
    int countShareBooks(Context context, String bookId) throws SQLException;

    /**
     * Creates a shared book together with its first member and friend remark, and emits an
     * affected row count.
     */
    Single<Integer> createShareBook(Context c, User user, ShareBooks newShareBook, ShareBooksMember member, ShareBooksFriendsMark mark);

    /**
     * Loads two integer counts for each string key. The pair order is defined only by the
     * implementation.
     */
    Single<Map<String, Pair<Integer, Integer>>> loadBookCounts();
}
