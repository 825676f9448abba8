/*
 * Boots the Spring application, scanning components under cn.ps1 and registering MyBatis mappers
 * from cn.ps1.soar.dao.
 */
package cn.ps1.soar;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * cn.ps1.soar.SoarApplication
 */
@SpringBootApplication(scanBasePackages = "cn.ps1")
@MapperScan("cn.ps1.soar.dao")
public class SoarApplication {

    public static void main(String[] args) {
        SpringApplication.run(SoarApplication.class, args);
    }

}
