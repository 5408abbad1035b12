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
    Single<List<ShareBooks>> listShareBooks(Context context, String userId);

    /**
     * Saves a shared book together with its member updates, charges and friend remarks, and emits
     * an affected row count.
     */
    Single<Integer> saveShareBookBundle(Context context, String userId, ShareBooks shareBooks, List<ShareBooksMember> members,
                                               List<UserCharge> charges, List<ShareBooksFriendsMark> friendsMarks);

    /**
     * Saves the charges of one shared-book member and emits an affected row count.
     */
    Single<Integer> saveShareMemberCharges(
            Context context, String userId, ShareBooksMember member,
            List<UserCharge> charges);

    /**
     * Lists shared books for a user, with the current book ID as a further argument.
     */
    Single<List<ShareBooks>> listShareBooksByUser(Context context, String userId, String excludeBookId);

    /**
     * Adds the default bills of each given shared book for the given user ID; the book rows
     * themselves are not saved.
     */
    Single<Integer> addShareBooksDefaultBills(Context context, String userId, List<ShareBooks> shareBooksList);

    /**
     * Rewrites the order of the given local shared books for the given user ID.
     */
    Single<Integer> updateShareBooksOrder(Context context, List<ShareBooks> shareBooksList, String userId);

    /**
     * 查询某账本下所有共享账本(导出专用)
     * @param userId 账本 ID
     * @return 该账本下的共享账本
     */
    List<ShareBooks.Raw> loadRawShareBooks(Context context, String userId, long fromVersion) throws SQLException;

    /**
     * 查询共享账本
     * @param chargeId 共享账本 ID
     * @return 共享账本
     */
    Single<ShareBooks> findShareBook(Context context, String chargeId);

    /**
     * 导入共享账本信息(导入专用)
     * @param booksRaws 需要导入的共享账本信息
     * @param memberRaws 需要导入的共享账本中的成员信息
     * @param fromVersion 待导入的账本 ID
     * @param toVersion 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importShareBooks(Context context, User user, Iterator<ShareBooks.Raw> booksRaws, Iterator<ShareBooksMember.Raw> memberRaws, long fromVersion, long toVersion);

    /**
     * Loads the details of one shared book. Optional is empty when the book is missing.
     */
    Single<Optional<ShareBooks>> getShareBookDetail(Context context, String bookId);

    /**
     * Deletes the share books the user is a member of.
     * @param userId 共享账本成员的用户 ID
     * @return 删除的共享账本数
     */
    int deleteAllShareBooks(Context context, String userId) throws SQLException;

    /**
     * Creates a shared book together with its first member and friend remark, and emits an
     * affected row count.
     */
    Single<Integer> createShareBook(Context context, User user, ShareBooks shareBooks, ShareBooksMember member, ShareBooksFriendsMark mark);

    /**
     * Loads two integer counts for each string key. The pair order is defined only by the
     * implementation.
     */
    Single<Map<String, Pair<Integer, Integer>>> loadBookCounts();
}
