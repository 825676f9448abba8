/*
 * Holds the FF_BIZ table name and the record keys, each built from the biz prefix, so NO is bizNo
 * and FLOWNO is bizFlowNo.
 */
package cn.ps1.soar.entity;

/**
 * 审批实例类
 */
public class Biz {

    public static final String KEY      = "biz";
    public static final String TABLE    = "FF_BIZ";

    public static final String NO       = KEY + "No";
    public static final String COMP     = KEY + "Comp";
    public static final String FLOWNO   = KEY + "FlowNo";
    public static final String MARK     = KEY + "Mark";
    public static final String LEVEL    = KEY + "Level";
    public static final String SCOPE    = KEY + "Scope";
    public static final String ROLES    = KEY + "Roles";

    /**
     * The keys after the blank line follow the same rule, giving for example bizOpUid.
     */
    public static final String CHECK    = KEY + "Check";
    public static final String STATE    = KEY + "State";
    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";
}
