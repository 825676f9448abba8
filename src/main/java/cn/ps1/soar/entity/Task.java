/*
 * Holds the FF_TASK table name and task record keys built from the task prefix, for example
 * FORMDATA as taskFormData.
 */
package cn.ps1.soar.entity;

/**
 * 审批单据类
 */
public class Task {

    public static final String KEY      = "task";
    public static final String TABLE    = "FF_TASK";

    public static final String ID       = KEY + "Id";
    public static final String COMP     = KEY + "Comp";
    public static final String MODE     = KEY + "Mode";
    /**
     * FlowEngine.setWaitingNode writes the waiting node number into NODENO and sets STATE to 2
     * once the flow has finished.
     */
    public static final String NODENO   = KEY + "NodeNo";
    public static final String FLOWNO   = KEY + "FlowNo";
    public static final String EMPID    = KEY + "EmpId";
    public static final String EMPNAME  = KEY + "EmpName";
    public static final String DEPT     = KEY + "Dept";
    public static final String TITLE    = KEY + "Title";
    public static final String SECTY    = KEY + "Secty";
    public static final String STATE    = KEY + "State";
    public static final String OPUID    = KEY + "OpUid";
    public static final String CREATE   = KEY + "Create";
    public static final String UPDATE   = KEY + "Update";
    public static final String FORMDATA = KEY + "FormData";
}
