/*
 * Holds the FF_TMPL table name and template record keys built from the tmpl prefix, for example
 * MODELID as tmplModelId.
 */
package cn.ps1.soar.entity;

/**
 * 审批模板类
 */
public class Tmpl {

    public static final String KEY      = "tmpl";
    public static final String TABLE    = "FF_TMPL";

    public static final String COMP     = KEY + "Comp";
    public static final String NO       = KEY + "No";
    public static final String MODELID  = KEY + "ModelId";
    public static final String OPUID    = KEY + "OpUid";
    public static final String STATE    = KEY + "State";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";
}
