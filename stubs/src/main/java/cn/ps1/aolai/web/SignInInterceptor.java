package cn.ps1.aolai.web;

import cn.ps1.aolai.service.UtilsService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Stand-in for the sign-in service: takes the signed-in user from the request headers userId
 * and userComp and sets them as request attributes; a request without userId is denied.
 * It checks no password.
 */
@Configuration
public class SignInInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Autowired
    private UtilsService utils;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse res, Object handler) throws Exception {
        String userId = req.getHeader("userId");
        if (utils.isEmpty(userId)) {
            res.setContentType("application/json;charset=UTF-8");
            res.getWriter().write(utils.obj2Str(utils.failed("denyAccess")));
            return false;
        }
        req.setAttribute("userId", userId);
        req.setAttribute("userComp", req.getHeader("userComp"));
        return true;
    }

}
