/*
 * Holds the FF_ORGN table name and literal keys with the orgn prefix written out, since there is
 * no KEY constant.
 */
package cn.ps1.soar.entity;

/**
 * 部门信息类
 */
public class Orgn {

    public static final String TABLE      = "FF_ORGN";

    public static final String COMP     = "orgnComp";
    public static final String DEPT     = "orgnDept";
    public static final String EMPID    = "orgnEmpId";
    public static final String ROLES    = "orgnRoles";
    public static final String OPUID    = "orgnOpUid";
    public static final String CREATE   = "orgnCreate";
    public static final String UPDATE   = "orgnUpdate";

    public static final String ROLE    = "orgnRole";
}
