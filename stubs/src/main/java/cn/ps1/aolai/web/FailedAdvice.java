package cn.ps1.aolai.web;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Stand-in for the aolai framework's handler of FailedException: answers it with its failure map.
 */
@RestControllerAdvice
public class FailedAdvice {

    @Autowired
    private UtilsService utils;

    @ExceptionHandler(FailedException.class)
    public Map<String, String> failed(FailedException e) {
        return utils.failed(e.getMessage());
    }

}
