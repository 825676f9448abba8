/*
 * Holds the FF_ENUM table name and literal keys with no shared prefix constant; UPDATE maps to
 * enumTime rather than enumUpdate.
 */
package cn.ps1.soar.entity;

/**
 * 系统变量类
 */
public class Define {

    public static final String TABLE    = "FF_ENUM";

    public static final String COMP     = "enumComp";
    public static final String KEY      = "enumKey";
    public static final String VAL      = "enumVal";
    public static final String TAG      = "enumTag";
    public static final String NOTE     = "enumNote";
    public static final String OPUID    = "enumOpUid";
    public static final String UPDATE   = "enumTime";
}
