/*
 * Holds the FF_NODE table name and node record keys formed from the node prefix.
 */
package cn.ps1.soar.entity;

/**
 * 审批节点类
 */
public class Node {

    public static final String KEY      = "node";
    public static final String TABLE    = "FF_NODE";

    public static final String COMP     = KEY + "Comp";
    public static final String NO       = KEY + "No";
    public static final String FLOWNO   = KEY + "FlowNo";

    public static final String NAME     = KEY + "Name";
    /**
     * FlowEngine links nodes by PARENT and NO and branches on STYLE: 0 approval, 1 serial, 2
     * exclusive, 3 parallel and 5 inclusive; a PARENT of 0 marks a top-level node.
     */
    public static final String PARENT   = KEY + "Parent";
    public static final String STYLE    = KEY + "Style";
    public static final String TIER     = KEY + "Tier";
    public static final String STEP     = KEY + "Step";
    public static final String TYPE     = KEY + "Type";
    public static final String RULES    = KEY + "Rules";

    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";

    public static final String SCOPE    = KEY + "Scope";
    public static final String ROLE     = KEY + "Role";
}
