/*
 * Maps task and node workflow actions to EventEmitter as POST-only JSON endpoints, each handing
 * over the whole servlet request and returning the service's result as is. Two pairs of paths
 * share one service call: submitTask runs the same method as newWorkTask, and submitNode the same
 * as approveNode, so changing either service method changes both endpoints of its pair. Every path
 * needs one leading segment before the action name, for example "/x/cancelTask".
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.EventEmitter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.EventController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class EventController {

    // Single shared EventEmitter, injected by type; all event handlers below go through it.
    @Autowired
    private EventEmitter emitSvc;

    @RequestMapping(value = {"*/saveTask"}, method = {RequestMethod.POST})
    public Object saveTask(HttpServletRequest request) {
        return emitSvc.saveTask(request);
    }

    @RequestMapping(value = {"*/newWorkTask"}, method = {RequestMethod.POST})
    public Object newWorkTask(HttpServletRequest request) {
        return emitSvc.newWorkTask(request);
    }

    @RequestMapping(value = {"*/submitTask"}, method = {RequestMethod.POST})
    public Object submitTask(HttpServletRequest request) {
        return emitSvc.newWorkTask(request);
    }

    @RequestMapping(value = {"*/approveNode"}, method = {RequestMethod.POST})
    public Object approveNode(HttpServletRequest request) {
        return emitSvc.approveNode(request);
    }

    @RequestMapping(value = {"*/submitNode"}, method = {RequestMethod.POST})
    public Object submitNode(HttpServletRequest request) {
        return emitSvc.approveNode(request);
    }

    @RequestMapping(value = {"*/rejectNode"}, method = {RequestMethod.POST})
    public Object rejectNode(HttpServletRequest request) {
        return emitSvc.rejectNode(request);
    }

    @RequestMapping(value = {"*/cancelTask"}, method = {RequestMethod.POST})
    public Object cancelTask(HttpServletRequest request) {
        return emitSvc.cancelTask(request);
    }

    // Read-style calls also use POST only; any query values travel in the request body or
    // parameters read by the service.
    @RequestMapping(value = {"*/getBizFlows"}, method = {RequestMethod.POST})
    public Object getBizFlows(HttpServletRequest request) {
        return emitSvc.getBizFlows(request);
    }

    @RequestMapping(value = {"*/getBizModes"}, method = {RequestMethod.POST})
    public Object getBizModes(HttpServletRequest request) {
        return emitSvc.getBizModes(request);
    }
}
