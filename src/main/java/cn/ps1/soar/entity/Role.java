/*
 * Holds the FF_ROLE table name and role record keys built from the role prefix, for example NO as
 * roleNo.
 */
package cn.ps1.soar.entity;

/**
 * 企业角色类
 */
public class Role {

    public static final String KEY      = "role";
    public static final String TABLE    = "FF_ROLE";

    public static final String COMP     = KEY + "Comp";
    public static final String NO       = KEY + "No";
    public static final String NAME     = KEY + "Name";
    public static final String STATE    = KEY + "State";
    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";

    /**
     * COUNT sits apart but follows the same rule, giving roleCount.
     */
    public static final String COUNT = KEY + "Count";
}
