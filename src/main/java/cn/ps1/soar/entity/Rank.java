/*
 * Holds the FF_RANK table name and rank record keys built from the rank prefix, for example ID as
 * rankId.
 */
package cn.ps1.soar.entity;

/**
 * 职级信息类
 */
public class Rank {

    public static final String KEY      = "rank";
    public static final String TABLE    = "FF_RANK";

    public static final String COMP     = KEY + "Comp";
    public static final String ID       = KEY + "Id";
    public static final String NAME     = KEY + "Name";
    public static final String MARK     = KEY + "Mark";
    public static final String STATE    = KEY + "State";
    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";

    /**
     * COUNT sits apart from the other keys but follows the same rule, giving rankCount.
     */
    public static final String COUNT    = KEY + "Count";
}
