/*
 * Ad template kinds with fixed integer codes 0 to 15, matched against the "template_type" value.
 */
package com.lormevio.accounting.advert;

public enum AdType {
    LIST(0),
    GRID(1),
    BANNER(2),
    BLOCK(3),
    H_SCROLL(4),
    LINK(5),
    NOTICE(6),
    CHECK(7),
    SCRATCH(8),
    PUBLICITY(9),
    BCMS(10),
    XZB(11),
    YOUDAO(12),
    ACTIVITY(13),
    TOPIC(14),
    SHAREMONEY(15);

    private AdType(int code) {
        this.code = code;
    }
    private int code;

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over all constants; an unknown code such as 99 returns null rather than
     * throwing.
     */
    public static AdType fromCode(int code){
        for(AdType type : AdType.values()){
            if(type.code == code){
                return type;
            }
        }
        return null;
    }
}
