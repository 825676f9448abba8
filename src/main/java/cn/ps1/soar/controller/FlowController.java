/*
 * Serves node reading and saving for flows through FlowService, each POST handler forwarding the
 * servlet request unchanged and returning the service's result as JSON. Paths need one leading
 * segment, for example "/x/saveNodes".
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.FlowService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.FlowController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class FlowController {

    @Autowired
    private FlowService flowSvc;

    @RequestMapping(value = {"*/getNodeList"}, method = {RequestMethod.POST})
    public Object getNodeList(HttpServletRequest request) {
        return flowSvc.getNodeList(request);
    }

    // What nodes are saved, and whether it replaces or adds, is decided by the service from the
    // request.
    @RequestMapping(value = {"*/saveNodes"}, method = {RequestMethod.POST})
    public Object saveNodes(HttpServletRequest request) {
        return flowSvc.saveNodes(request);
    }

}
