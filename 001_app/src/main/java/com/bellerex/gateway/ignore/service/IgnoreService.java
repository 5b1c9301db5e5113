/*
 * Holds the two lists of request keys bound from the ignore section of the configuration; Spring
 * fills them through the setters. Callers read the token-free list through get() and the
 * any-logged-in-user list through getNoCheckPermissionUrl().
 */
package com.bellerex.gateway.ignore.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * 免验证的资源，取自 application.yml 的 ignore.permit-all 和 ignore.no-check-permission-url，
 * 每项形如 "[GET]/service/path"
 */
@Service
@ConfigurationProperties(prefix = "ignore")
public class IgnoreService {
  /**
   * Empty defaults mean a missing ignore section exempts no request and callers need no null
   * checks; a configured value replaces the whole list.
   */
  private List<String> permitAll = new ArrayList<>();
  private List<String> noCheckPermissionUrl = new ArrayList<>();

  /**
   * @return 免接口权限验证的资源（无需令牌）
   */
  public List<String> get() {
    return permitAll;
  }

  public void setPermitAll(List<String> permitAll) {
    this.permitAll = permitAll;
  }

  /**
   * @return 免用户权限验证的资源（任何登录用户可访问）
   */
  public List<String> getNoCheckPermissionUrl() {
    return noCheckPermissionUrl;
  }

  public void setNoCheckPermissionUrl(List<String> noCheckPermissionUrl) {
    this.noCheckPermissionUrl = noCheckPermissionUrl;
  }
}
