/*
 * Keeps the context that Spring hands over in a static field, so getBean can look beans up by
 * name.
 */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the aolai framework's SpringContext, written from this project's calls.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

}
