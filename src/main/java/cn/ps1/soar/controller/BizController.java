package cn.ps1.soar.controller;

import cn.ps1.soar.service.BizService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.BizController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class BizController {

    // Filled in by Spring by type; @Autowired is required by default, so the controller is not
    // created without a BizService bean.
    @Autowired
    private BizService bizSvc;

    // No parameters are bound here; whatever filters or paging the list uses must come from the
    // request inside the service.
    @RequestMapping(value = {"*/getBizList"}, method = {RequestMethod.POST})
    public Object getBizList(HttpServletRequest request) {
        return bizSvc.getBizList(request);
    }

    @RequestMapping(value = {"*/addBiz"}, method = {RequestMethod.POST})
    public Object addBiz(HttpServletRequest request) {
        return bizSvc.addBiz(request);
    }

    // Same pass-through as addBiz; which record is changed is read from the request by the
    // service, not by this method.
    @RequestMapping(value = {"*/setBiz"}, method = {RequestMethod.POST})
    public Object setBiz(HttpServletRequest request) {
        return bizSvc.setBiz(request);
    }

    @RequestMapping(value = {"*/delBiz"}, method = {RequestMethod.POST})
    public Object delBiz(HttpServletRequest request) {
        return bizSvc.delBiz(request);
    }

    @RequestMapping(value = {"*/getModeList"}, method = {RequestMethod.POST})
    public Object getModeList(HttpServletRequest request) {
        return bizSvc.getModeList(request);
    }
    @RequestMapping(value = {"*/addMode"}, method = {RequestMethod.POST})
    public Object addMode(HttpServletRequest request) {
        return bizSvc.addMode(request);
    }

    // The target mode and its new position are taken from the request inside the service; this
    // method adds no checks of its own.
    @RequestMapping(value = {"*/moveMode"}, method = {RequestMethod.POST})
    public Object moveMode(HttpServletRequest request) {
        return bizSvc.moveMode(request);
    }

    @RequestMapping(value = {"*/delMode"}, method = {RequestMethod.POST})
    public Object delMode(HttpServletRequest request) {
        return bizSvc.delMode(request);
    }

    @RequestMapping(value = {"*/setMode"}, method = {RequestMethod.POST})
    public Object setMode(HttpServletRequest request) {
        return bizSvc.setMode(request);
    }

    // A separate endpoint from setMode, so a state change goes through its own service method
    // rather than the general update.
    @RequestMapping(value = {"*/setModeState"}, method = {RequestMethod.POST})
    public Object setModeState(HttpServletRequest request) {
        return bizSvc.setModeState(request);
    }

    @RequestMapping(value = {"*/setInheritMode"}, method = {RequestMethod.POST})
    public Object setInheritMode(HttpServletRequest request) {
        // Last mode endpoint; like the others it accepts only POST, so a GET to this path is
        // refused by Spring before reaching the service.
        return bizSvc.setInheritMode(request);
    }

}
