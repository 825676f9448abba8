/*
 * Holds the FF_EMPLOYEE table name and employee record keys, each made of the emp prefix plus a
 * suffix, such as ID as empId.
 */
package cn.ps1.soar.entity;

/**
 * 雇员信息类
 */
public class Emp {

    public static final String KEY      = "emp";
    public static final String TABLE    = "FF_EMPLOYEE";

    public static final String COMP     = KEY + "Comp";
    /**
     * ID, NAME and UID are read by FlowEngine.setNodeApprover to fill the work approver fields.
     */
    public static final String ID       = KEY + "Id";
    public static final String UID      = KEY + "Uid";
    public static final String NAME     = KEY + "Name";
    public static final String MOBI     = KEY + "Mobi";
    public static final String DEPT     = KEY + "Dept";
    public static final String CITY     = KEY + "City";
    public static final String GENDER   = KEY + "Gender";
    public static final String WORKID   = KEY + "WorkId";
    public static final String IDCARD   = KEY + "Idcard";
    public static final String RANK     = KEY + "Rank";

    /**
     * MAIL, WECHAT, AGENT and MOBI match the keys setNodeApprover builds as emp plus Mail, Wechat,
     * Agent and Mobi, so renaming them breaks that copy.
     */
    public static final String MAIL     = KEY + "Mail";
    public static final String WECHAT   = KEY + "Wechat";
    public static final String AGENT    = KEY + "Agent";
    public static final String SECTY    = KEY + "Secty";
    public static final String ACCNO    = KEY + "AccNo";
    public static final String DEPART   = KEY + "Depart";
    public static final String STATE    = KEY + "State";

    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";

    public static final String ROLES    = KEY + "Roles";
}
