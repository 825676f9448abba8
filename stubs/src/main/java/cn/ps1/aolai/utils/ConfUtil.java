package cn.ps1.aolai.utils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the aolai framework's ConfUtil, written from this project's calls:
 * settings read from application.properties.
 */
@Component
public class ConfUtil implements EnvironmentAware {

    /** The lower-case operator words that a branch rule may use. */
    public static final String[] SQL_EXPR = {"=", "!=", "<>", "<", "<=", ">", ">=", "and", "or", "not", "like",
        "between", "in", "is", "null"};
    public static final int LIMIT_ROWS = 20;
    public static final String RLIKE = "RLIKE";

    private static Environment env;

    @Override
    public void setEnvironment(Environment environment) {
        env = environment;
    }

    /** The comma list set under the key in application.properties. */
    public static String getValid(String key) {
        return env.getProperty(key, "");
    }

}
