/*
 * Exposes task listing, detail, deletion and work-node lookup through TaskService as POST-only
 * JSON endpoints, each forwarding the servlet request untouched and returning the service's
 * result. Paths require one leading segment, for example "/x/getTaskInfo".
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.TaskService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.TaskController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class TaskController {

    // Shared TaskService, injected by type and used by all four handlers.
    @Autowired
    private TaskService taskSvc;

    @RequestMapping(value = {"*/getTaskList"}, method = {RequestMethod.POST})
    public Object getTaskList(HttpServletRequest request) {
        return taskSvc.getTaskList(request);
    }

    @RequestMapping(value = {"*/getTaskInfo"}, method = {RequestMethod.POST})
    public Object getTaskInfo(HttpServletRequest request) {
        return taskSvc.getTaskInfo(request);
    }

    // Deletion goes straight to the service; any rule on which tasks may be removed lives there,
    // not in this controller.
    @RequestMapping(value = {"*/delTask"}, method = {RequestMethod.POST})
    public Object delTask(HttpServletRequest request) {
        return taskSvc.delTask(request);
    }

    // Work nodes are fetched by their own endpoint rather than as part of getTaskInfo, so clients
    // call both to get a task and its nodes.
    @RequestMapping(value = {"*/getWorkNodes"}, method = {RequestMethod.POST})
    public Object getWorkNodes(HttpServletRequest request) {
        return taskSvc.getWorkNodes(request);
    }

}
