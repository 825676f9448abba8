/*
 * Holds the FF_FORM table name and record keys built from the form prefix, giving formComp,
 * formNo, formIdx, formState, formCreate and formOpUid.
 */
package cn.ps1.soar.entity;

/**
 * 单据模板类
 */
public class Form {

    public static final String KEY      = "form";
    public static final String TABLE    = "FF_FORM";

    public static final String COMP     = KEY + "Comp";
    public static final String NO       = KEY + "No";
    public static final String IDX      = KEY + "Idx";

    public static final String STATE    = KEY + "State";
    public static final String CREATE   = KEY + "Create";
    public static final String OPUID    = KEY + "OpUid";
}
