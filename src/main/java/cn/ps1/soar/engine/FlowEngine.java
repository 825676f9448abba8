/*
 * Walks a tree of flow nodes, held as a flat list of maps linked by node and parent numbers, to
 * decide which approval nodes are due. findFirstNode descends from the first list entry, while
 * findNextNode climbs from a finished node and then descends into the next branch. Both paths
 * append visited nodes to workNodes with a workState of 0 (awaiting approval), 1 (branch entered)
 * or 2 (passed), and write that state into the shared node maps as well. Approver choice and
 * branch selection are handed to the EventEmitter bean, and any dead end throws FailedException.
 * setWaitingNode then copies the outcome into the task parameters.
 */
package cn.ps1.soar.engine;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.entity.Emp;
import cn.ps1.soar.entity.Node;
import cn.ps1.soar.entity.Task;
import cn.ps1.soar.entity.Work;
import cn.ps1.soar.service.EventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flow核心执行引擎
 */
public class FlowEngine {

    /**
     * Flat node list given to the constructor; order matters, since entry 0 is taken as the root
     * and children come back in list order.
     */
    private List<Map<String, String>> flowNodes = new ArrayList<>();
    /**
     * Nodes touched in one run, in visit order; they are the same map objects as in flowNodes, so
     * edits show in both.
     */
    private List<Map<String, String>> workNodes = new ArrayList<>();
    /**
     * One entry per approval node with several possible approvers, left for the caller to resolve.
     */
    private List<Map<String, Object>> candidates = new ArrayList<>();
    private Map<String, Object> formData = new HashMap<>();
    /**
     * Looked up from the Spring context when the engine is built, so an application context must
     * already be running.
     */
    private EventEmitter event = (EventEmitter) SpringContext.getBean("eventEmitter");

    /**
     * Set when climbing completes a top-level branch.
     */
    private boolean isSucceed = false;
    /**
     * Number of the parallel branch still waiting on other children; null while none is blocked.
     */
    private String jointlyNode = null;
    /**
     * Inclusive branches passed through while climbing.
     */
    private Set<String> skipNodes = new HashSet<>();

    private Object userLang = "ZH";

    public void findFirstNode() {

        if(flowNodes.size() == 0)
            throw new FailedException("nodeNotExist");

        // The root is entered as if it sat under a serial parent.
        this.pickWorkNode(flowNodes.get(0), "1");
    }

    private void pickWorkNode(Map<String, String> theNode, String pStyle) {

        String style = theNode.get(Node.STYLE);

        // Style 0 is a leaf that needs an approver; every other style is a branch whose children
        // are walked.
        if("0".equals(style)) {

            //审批
            this.addApproveNode(theNode, "0");
            this.pickCandidates(theNode, pStyle);

        }else{

            this.addApproveNode(theNode, "1");
            List<Map<String, String>> childs = this.getChildNode(theNode);

            // isLostWay always throws, so an empty branch never reaches the childs.get calls
            // below.
            if(childs.size() == 0) {
                this.isLostWay();
            }

            // A branch of any style other than 1, 2, 3 or 5 is only recorded, and none of its
            // children are entered.
            if("1".equals(style)) {

                //串行
                this.pickWorkNode(childs.get(0), style);

            }else if("2".equals(style)) {

                //选择一路互斥，判断条件是否符合分支条件
                int actionIdx = this.event.getActionIdx(theNode, formData);

                //没有符合条件的分支时，流程无法继续
                if(actionIdx == -1 || actionIdx >= childs.size()) {
                    this.isLostWay();
                }

                // The index counts children in flowNodes order; with three children, an index of 1
                // enters the second child, while -1 or 3 has already thrown above.
                this.pickWorkNode(childs.get(actionIdx), style);

            }else if("3".equals(style) || "5".equals(style)) {

                //选择多路并行、包容
                for (Map<String, String> child : childs)
                    this.pickWorkNode(child, style);
            }
        }
    }

    private void pickCandidates(Map<String, String> node, String pStyle) {
        List<Map<String, String>> candidateList = this.event.pickCandidates(node, this.formData, this.flowNodes);
        // Exactly one candidate is assigned straight onto the node.
        if(candidateList.size() == 1) {
            this.setNodeApprover(node, candidateList.get(0));
        }else if(candidateList.size() > 1) {

            // With several candidates the node stays without an approver and is queued with its
            // parent style for the caller to choose.
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("normalNode", node);
            candidate.put("parentType", pStyle);
            candidate.put("candidates", candidateList);

            this.candidates.add(candidate);

        }else{
            // No candidate at all means the flow cannot continue.
            this.isLostWay();
        }
    }

    /**
     * Writes the employee's id, name and uid into the node's work fields, in place on the shared
     * node map.
     */
    public void setNodeApprover(Map<String, String> node, Map<String, String> emp) {
        node.put(Work.EMPID, emp.get(Emp.ID));
        node.put(Work.EMPNAME, emp.get(Emp.NAME));
        node.put(Work.OPUID, emp.get(Emp.UID));

        // Copies empAgent, empMobi, empMail and empWechat into workAgent, workMobi, workMail and
        // workWechat; keys missing from emp are written as null.
        String[] keys = new String[]{"Agent", "Mobi", "Mail", "Wechat"};
        for (String key: keys) {
            node.put("work" + key, emp.get("emp" + key));
        }
    }

    public void findNextNode(Map<String, Object> params) {

        Object workNodeNo = params.get("workNodeNo");
        String nodeNo;

        for (Map<String, String> node : flowNodes) {
            if(node.get(Node.NO) == null) continue;

            nodeNo = node.get(Node.NO);
            // Compared with Object.equals, so a workNodeNo that is not a String never matches.
            if(!nodeNo.equals(workNodeNo)) continue;

            Object curUser = params.get(Work.AGENT);
            // When the acting agent is the node's own approver, the agent field is blanked.
            if(curUser != null && curUser.equals(node.get(Work.OPUID))) {
                params.put(Work.AGENT, "");
            }

            this.pickNextNode(node);
        }

        // pickNextNode always records the matched node, so an empty list means that no node
        // matched workNodeNo.
        if(this.workNodes.size() == 0) {
            throw new FailedException();
        }
    }

    /**
     * Marks theNode as passed, then uses the parent's style to decide between moving to a sibling,
     * climbing higher or stopping.
     */
    private void pickNextNode(Map<String, String> theNode) {

        this.addApproveNode(theNode, "2");
        Map<String, String> parent = this.getParentNode(theNode);
        // A node with no parent in the list ends the climb.
        if(parent == null) return;

        String pStyle = parent.get(Node.STYLE);

        if("1".equals(pStyle)) {

            //串行
            List<Map<String, String>> nodes = this.getChildNode(parent);

            String nodeNo;
            String curNodeNo;
            // Stops before the last child, so only a node with a later sibling matches; with
            // children A, B, C, B moves on to C, while C falls through and completes the parent.
            for (int i = 0; i < nodes.size() - 1; i++) {

                nodeNo = nodes.get(i).get(Node.NO);
                if(nodeNo == null) continue;

                curNodeNo = theNode.get(Node.NO);
                if(nodeNo.equals(curNodeNo)) {
                    //选择下一个串行节点
                    this.pickWorkNode(nodes.get(i+1), pStyle);
                    return;
                }
            }

            // A parent value of 0 marks a top-level branch, so finishing it finishes the flow;
            // otherwise the branch counts as one finished child of its own parent.
            this.isSucceed = "0".equals(parent.get(Node.PARENT));//已经到根节点
            if(this.isSucceed) {
                this.addApproveNode(parent, "2");
            }else{
                this.pickNextNode(parent);
            }

        }else if("2".equals(pStyle)) {
            //选择一路互斥
            this.pickNextNode(parent);

        }else if("3".equals(pStyle)) {
            //并行
            if(this.jointlyApproved(parent, theNode))
                this.pickNextNode(parent);
            else this.jointlyNode = parent.get(Node.NO);

        }else if("5".equals(pStyle) && "1".equals(parent.get("workState"))) {
            // 包容
            this.addSkipNode(parent.get(Node.NO));
            // An inclusive parent still in state 1 is recorded as skipped and climbing continues;
            // in any other state, or with an unlisted style, the climb ends here.
            this.pickNextNode(parent);
        }
    }

    /**
     * True when every sibling except theNode already has workState 2. For example, children A (2),
     * B (current) and C (0) give false, so pickNextNode stores the parent as jointlyNode and stops
     * instead of climbing.
     */
    private boolean jointlyApproved(Map<String, String> parent, Map<String, String> theNode) {

        String nodeNo;
        String curNodeNo = theNode.get(Node.NO);
        List<Map<String, String>> nodes = this.getChildNode(parent);
        for (Map<String, String> node: nodes) {
            nodeNo = node.get(Node.NO);
            if(!"2".equals(node.get("workState")) && !nodeNo.equals(curNodeNo)) {
                return false;
            }
        }
        return  true;
    }

    /**
     * Scans the whole list on each call; the list order sets the serial sequence and the exclusive
     * branch index, and every node must carry a parent value because it is dereferenced directly.
     */
    private List<Map<String, String>> getChildNode(Map<String, String> theNode) {

        List<Map<String, String>> list = new ArrayList<>();
        String nodeNo = theNode.get(Node.NO);

        for (Map<String, String> node : flowNodes) {
            if(node.get(Node.PARENT).equals(nodeNo)) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Linear scan for the node whose number equals theNode's parent value; returns null when none
     * matches, which ends climbing in pickNextNode.
     */
    private Map<String, String> getParentNode(Map<String, String> theNode) {
        String nodeNo = theNode.get(Node.PARENT);
        for (Map<String, String> node : flowNodes)
            if(node.get(Node.NO).equals(nodeNo))
                return node;
        return null;
    }

    /**
     * Overwrites the state on the shared map and appends without any duplicate check.
     */
    public void addApproveNode(Map<String, String> theNode, String workState) {
        theNode.put("workState", workState);
        this.workNodes.add(theNode);
    }

    /**
     * Takes the last recorded node in state 0 or 1 and falls back to the first entry; states 2, 1,
     * 0 give the third node. workNodes must not be empty, or get(0) throws.
     */
    public void setWaitingNode(Map<String, Object> params) {

        Map<String, String> theNode = workNodes.get(0);

        String state;
        for (Map<String, String> node : workNodes) {
            state = node.get("workState");
            if("0".equals(state) || "1".equals(state)) theNode = node;
        }

        // The task state is set only on success and is otherwise left as it was.
        if (this.isSucceed) params.put(Task.STATE, "2");
        params.put(Task.NODENO, theNode.get(Node.NO));
    }

    /**
     * Keeps both arguments by reference, and the node maps are edited in place during a run.
     */
    public FlowEngine(Map<String, Object> formData, List<Map<String, String>> flowNodes) {
        this.formData = formData;
        this.flowNodes = flowNodes;
    }

    public void isLostWay() {
        throw new FailedException("isLostWay");
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    /**
     * Returns false when the number is already recorded.
     */
    public boolean addSkipNode(String nodeNo) {
        return this.skipNodes.add(nodeNo);
    }

    public Set<String> getSkipNodes() {
        return skipNodes;
    }

    public List<Map<String, String>> getFlowNodes() {
        return flowNodes;
    }

    public List<Map<String, String>> getWorkNodes() {
        return workNodes;
    }

    public List<Map<String, Object>> getCandidates() {
        return candidates;
    }

    public String getJointlyNode() {
        return jointlyNode;
    }

    public Object getUserLang() {
        return userLang;
    }

    public void setUserLang(Object userLang) {
        this.userLang = userLang;
    }
}
