/*
 * Runs the product check before anything else and starts the Spring gateway only when the check
 * reports success. Any other result is logged and becomes the process exit code, so the web
 * context never starts. Component scanning covers every package under com.bellerex.
 */
package com.bellerex.gateway;

import com.bellerex.strongbox.serial.CheckProduct;
import com.bellerex.strongbox.serial.CheckResult;
import com.bellerex.strongbox.serial.CheckResultType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 网关启动类：先检查序列号，注册成功才启动网关
 */
@SpringBootApplication(scanBasePackages = "com.bellerex")
public class GatewayApplication {
  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayApplication.class);

  public static void main(String[] args) {
    Integer result = new CheckProduct().checkResult();
    // Integer values are compared with equals rather than ==, so the match does not depend on
    // boxed identity.
    if (!CheckResultType.SUCCESS.getOrdinal().equals(result)) {
      LOGGER.error(CheckResult.resultType().get(result));
      // Exits with the check's own result code, so the shell sees which result stopped the start.
      System.exit(result);
    }
    SpringApplication.run(GatewayApplication.class, args);
  }
}
