/*
 * Immutable pairing of a member and a position; the position-only constructor leaves member null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * 成员参数
 */

public class MemberParam {
    /**
     * Type codes 3 and 4 are exposed as constants for callers; the class stores no type of its
     * own.
     */
    public static final int TYPE_OTHER = 4;
    public static final int TYPE_MEMBER = 3;

    public final Member member;
    public final int position;

    public MemberParam(Member member, int position) {
        this.member = member;
        this.position = position;
    }

    public MemberParam(int position) {
        this.member = null;
        this.position = position;
    }
}
