/*
 * Holds the FF_MODE table name and record keys, each made of the mode prefix plus a suffix, for
 * example PID as modePid.
 */
package cn.ps1.soar.entity;

/**
 * 业务模块类
 */
public class Mode {

    public static final String KEY      = "mode";
    public static final String TABLE    = "FF_MODE";

    public static final String ID       = KEY + "Id";
    public static final String PID      = KEY + "Pid";
    public static final String COMP     = KEY + "Comp";
    public static final String NAME     = KEY + "Name";
    public static final String TYPE     = KEY + "Type";
    public static final String TIER     = KEY + "Tier";
    public static final String TAG      = KEY + "Tag";
    public static final String IDX      = KEY + "Idx";
    public static final String ICON     = KEY + "Icon";
    public static final String INFORM   = KEY + "InForm";
    public static final String INTMPL   = KEY + "InTmpl";
    public static final String INFLOW   = KEY + "InFlow";
    /**
     * These follow the same prefix rule and give modeFormNo, modeTmplNo and modeBizNo, which
     * differ from the formNo, tmplNo and bizNo keys defined in the Form, Tmpl and Biz classes.
     */
    public static final String FORMNO   = KEY + "FormNo";
    public static final String TMPLNO   = KEY + "TmplNo";
    public static final String BIZNO    = KEY + "BizNo";
    public static final String STATE    = KEY + "State";
    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";
}
