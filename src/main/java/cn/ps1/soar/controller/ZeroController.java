/*
 * Routes enum-record operations, user and department sync, and a testBy call to ZeroService as
 * POST-only JSON endpoints. Each handler forwards the raw servlet request and returns the
 * service's result unchanged. Every path needs one leading segment, except delEnumInfo, which also
 * answers at the root as "/delEnumInfo".
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.ZeroService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.ZeroController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class ZeroController {

    // Single ZeroService instance shared by every handler here.
    @Autowired
    private ZeroService zeroSvc;

    @RequestMapping(value = {"*/addEnumInfo"}, method = {RequestMethod.POST})
    public Object addEnumInfo(HttpServletRequest request) {
        return zeroSvc.addEnumInfo(request);
    }

    // Listed with two patterns, so both "/delEnumInfo" and "/x/delEnumInfo" reach this method;
    // other handlers match only the second form.
    @RequestMapping(value = {"/delEnumInfo", "*/delEnumInfo"}, method = {RequestMethod.POST})
    public Object delEnumInfo(HttpServletRequest request) {
        return zeroSvc.delEnumInfo(request);
    }

    @RequestMapping(value = {"*/getEnumType"}, method = {RequestMethod.POST})
    public Object getEnumType(HttpServletRequest request) {
        return zeroSvc.getEnumType(request);
    }

    @RequestMapping(value = {"*/getEnumList"}, method = {RequestMethod.POST})
    public Object getEnumList(HttpServletRequest request) {
        return zeroSvc.getEnumList(request);
    }

    @RequestMapping(value = {"*/getEnumInfo"}, method = {RequestMethod.POST})
    public Object getEnumInfo(HttpServletRequest request) {
        return zeroSvc.getEnumInfo(request);
    }

    // Sync work runs inside the service call, so the HTTP response is sent only after the service
    // returns.
    @RequestMapping(value = {"*/syncUsers"}, method = {RequestMethod.POST})
    public Object syncUsers(HttpServletRequest request) {
        return zeroSvc.syncUsers(request);
    }

    @RequestMapping(value={ "*/syncDepts" }, method = {RequestMethod.POST})
    public Object syncDepts(HttpServletRequest request) {
        return zeroSvc.syncDepts(request);
    }

    // Reachable like any other endpoint here: POST with one leading segment, for example
    // "/x/testBy".
    @RequestMapping(value = {"*/testBy"}, method = {RequestMethod.POST})
    public Object testBy(HttpServletRequest request) {
        return zeroSvc.testBy(request);
    }

}
