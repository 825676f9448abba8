package cn.ps1.soar.controller;

import cn.ps1.soar.service.OrgnService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * cn.ps1.soar.controller.OrgnController
 */
@Scope("singleton")
@RestController
@RequestMapping(path = {"/"}, produces = "application/json;charset=UTF-8")
public class OrgnController {

    // One shared OrgnService instance, injected by type, used by every handler in this controller.
    @Autowired
    private OrgnService orgnSvc;

    // getEmpOfDept and getEmpInDept below are separate endpoints calling separate service methods;
    // neither falls back to the other.
    @RequestMapping(value = {"*/getEmpOfDept"}, method = {RequestMethod.POST})
    public Object getEmpOfDept(HttpServletRequest request) {
        return orgnSvc.getEmpOfDept(request);
    }

    @RequestMapping(value = {"*/getEmpInDept"}, method = {RequestMethod.POST})
    public Object getEmpInDept(HttpServletRequest request) {
        return orgnSvc.getEmpInDept(request);
    }

    @RequestMapping(value = {"*/addOrgn"}, method = {RequestMethod.POST})
    public Object addOrgn(HttpServletRequest request) {
        return orgnSvc.addOrgn(request);
    }

    @RequestMapping(value = {"*/delOrgn"}, method = {RequestMethod.POST})
    public Object delOrgn(HttpServletRequest request) {
        return orgnSvc.delOrgn(request);
    }

    @RequestMapping(value = {"*/getSoarDeptList"}, method = {RequestMethod.POST})
    public Object getDeptList(HttpServletRequest request) {
        return orgnSvc.getDeptList(request);
    }

    @RequestMapping(value = {"*/addDept"}, method = {RequestMethod.POST})
    public Object addDept(HttpServletRequest request) {
        return orgnSvc.addDept(request);
    }

    @RequestMapping(value = {"*/setDept"}, method = {RequestMethod.POST})
    public Object setDept(HttpServletRequest request) {
        return orgnSvc.setDept(request);
    }

    @RequestMapping(value = {"*/delDept"}, method = {RequestMethod.POST})
    public Object delDept(HttpServletRequest request) {
        return orgnSvc.delDept(request);
    }

    // Like the department and role lists, any filter or paging for employees is read from the
    // request by the service.
    @RequestMapping(value = {"*/getEmpList"}, method = {RequestMethod.POST})
    public Object getEmpList(HttpServletRequest request) {
        return orgnSvc.getEmpList(request);
    }

    @RequestMapping(value = {"*/getEmpInfo"}, method = {RequestMethod.POST})
    public Object getEmpInfo(HttpServletRequest request) {
        return orgnSvc.getEmpInfo(request);
    }

    @RequestMapping(value = {"*/addEmployee"}, method = {RequestMethod.POST})
    public Object addEmployee(HttpServletRequest request) {
        return orgnSvc.addEmployee(request);
    }

    @RequestMapping(value = {"*/setEmployee"}, method = {RequestMethod.POST})
    public Object setEmployee(HttpServletRequest request) {
        return orgnSvc.setEmployee(request);
    }

    @RequestMapping(value = {"*/delEmployee"}, method = {RequestMethod.POST})
    public Object delEmployee(HttpServletRequest request) {
        return orgnSvc.delEmployee(request);
    }

    @RequestMapping(value = {"*/getSoarRoleList"}, method = {RequestMethod.POST})
    public Object getRoleList(HttpServletRequest request) {
        return orgnSvc.getRoleList(request);
    }

    @RequestMapping(value = {"*/addRole"}, method = {RequestMethod.POST})
    public Object addRole(HttpServletRequest request) {
        return orgnSvc.addRole(request);
    }

    @RequestMapping(value = {"*/setRole"}, method = {RequestMethod.POST})
    public Object setRole(HttpServletRequest request) {
        return orgnSvc.setRole(request);
    }

    @RequestMapping(value = {"*/delRole"}, method = {RequestMethod.POST})
    public Object delRole(HttpServletRequest request) {
        return orgnSvc.delRole(request);
    }

    // The rank endpoints follow the same list, add, set and delete pattern as departments and
    // roles.
    @RequestMapping(value = {"*/getRankList"}, method = {RequestMethod.POST})
    public Object getRankList(HttpServletRequest request) {
        return orgnSvc.getRankList(request);
    }

    @RequestMapping(value = {"*/addRank"}, method = {RequestMethod.POST})
    public Object addRank(HttpServletRequest request) {
        return orgnSvc.addRank(request);
    }

    @RequestMapping(value = {"*/setRank"}, method = {RequestMethod.POST})
    public Object setRank(HttpServletRequest request) {
        return orgnSvc.setRank(request);
    }

    @RequestMapping(value = {"*/delRank"}, method = {RequestMethod.POST})
    public Object delRank(HttpServletRequest request) {
        return orgnSvc.delRank(request);
    }

}
