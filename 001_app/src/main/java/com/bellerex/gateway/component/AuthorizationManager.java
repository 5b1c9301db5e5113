/*
 * Decides for each request through the reactive gateway whether it may go on, and records the
 * outcome. check turns the request into a key "[METHOD]/route/path" with getRealPath, which may
 * replace the path with a matching route rule cached in Redis under the route name. Keys in the
 * ignore list pass at once. Otherwise checkPermission decides for authenticated requests, using
 * client resource and IP lists from the database plus blacklists, resource owners and exclusions
 * held in Redis; without authentication only OPTIONS passes. Both paths end in recordAccess, which
 * builds a JSON summary header and may insert a log_access row.
 */
package com.bellerex.gateway.component;

import cn.hutool.core.convert.Convert;

import com.alibaba.fastjson.JSON;
import com.bellerex.gateway.ignore.service.IgnoreService;
import com.bellerex.mybatis.ty.service.BaseDao;
import com.bellerex.util.lang.StringUtil;

import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.time.DateFormatUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * <pre>
 *
 * 鉴权管理器, 用于判断是否有资源的访问权限
 * </pre>
 *
 */
@Component("com.bellerex.gateway.component.AuthorizationManager")
@RefreshScope
public class AuthorizationManager implements ReactiveAuthorizationManager<AuthorizationContext> {

  private static Logger LOGGER = LoggerFactory.getLogger("GatewayLogger");
  @Autowired
  private RedisTemplate<String, Object> redisTemplate;
  @Autowired
  private BaseDao baseService;
  @Autowired
  private IgnoreService ignoreService;
  /**
   * Defaults to false when the property is absent; only when true are refused requests written to
   * the log_access table.
   */
  @Value("${isAccess:false}")
  private boolean isAccess;

  /**
   * Keys in the same "[METHOD]/route/path" form that check builds; loaded once in init, so later
   * changes in the ignore source are seen only by a new bean instance.
   */
  private List<String> permitAll;

  @PostConstruct
  public void init() {
    // Must run before check, since permitAll(String) streams this list and a null list would
    // throw.
    permitAll = ignoreService.get();
  }

  /**
   * 返回最终url
   *
   * @param exchange
   * @return
   */
  public String getFinalPath(ServerWebExchange exchange) {
    // Builds the same key as check, e.g. a POST to /order/api/list with no cached rules gives
    // "[POST]/order/api/list".
    LinkedHashMap realPath = getRealPath(exchange.getRequest());
    String url = realPath.get("url").toString();
    String type = realPath.get("type").toString().toUpperCase();
    String servername = realPath.get("servername").toString();
    return "[" + type + "]" + "/" + servername + url;
  }

  @Override
  public Mono<AuthorizationDecision> check(Mono<Authentication> authenticationMono,
      AuthorizationContext context) {
    ServerWebExchange exchange = context.getExchange();
    //请求头 #getway_req_method 只由网关写入, 去掉客户端自带的
    exchange.getRequest().mutate().headers(headers -> headers.remove("#getway_req_method"));
    LinkedHashMap realPath = getRealPath(exchange.getRequest());
    String url = realPath.get("url").toString();
    String type = realPath.get("type").toString().toUpperCase();
    String servername = realPath.get("servername").toString();
    // When a cached rule matched, url, type and servername come from that rule, so ignore lists,
    // owner maps and exclusions are keyed by the rule's pattern rather than the literal request
    // path.
    String requestKey = "[" + type + "]" + "/" + servername + url;

    if (permitAll(requestKey)) {
      LOGGER.info("当前请求 : " + requestKey + " 属于【免接口权限验证的资源】");
      //记录访问日志
      recordAccess(exchange, "/" + servername + url, type, new AuthorizationDecision(true));
      return Mono.just(new AuthorizationDecision(true));
    }

    // checkPermission runs only if an authentication is emitted; the defaultIfEmpty argument is
    // computed right away but used only when the Mono is empty.
    Mono<AuthorizationDecision> decisionMono = authenticationMono
        .map(a -> new AuthorizationDecision(
            this.checkPermission(exchange, a, requestKey)))
        .defaultIfEmpty(preflightDecision(exchange));

    //调log打印无权访问
    return decisionMono.doOnNext(decision -> {
    // Both refusals and grants are passed on to recordAccess; only refusals are logged here.
    if (decision == null || !decision.isGranted()) {
      LOGGER.info("当前请求 : " + requestKey + " 【无权访问】");
    }
    recordAccess(exchange, "/" + servername + url, type, decision);
    });
  }

  /**
   * Lets an unauthenticated CORS preflight (OPTIONS) through and refuses every other
   * unauthenticated method.
   */
  private AuthorizationDecision preflightDecision(ServerWebExchange exchange) {
    ServerHttpRequest request = exchange.getRequest();
    if (request.getMethod().name().equals("OPTIONS")) {
      return new AuthorizationDecision(true);
    } else {
      return new AuthorizationDecision(false);
    }
  }

  /**
   * 请求是否属于【免接口权限验证的资源】
   *
   * @param path
   * @return
   */
  public boolean permitAll(String path) {
    // Exact, case-sensitive string comparison; an empty list never matches.
    return permitAll.stream().filter(r -> r.equals(path)).findFirst().isPresent();
  }

  /**
   * 返回true表示能访问该资源: 管理员及免用户权限验证的资源直接通过, 其余依次校验客户端资源及IP黑白名单、
   * 客户端与用户黑名单、资源权限和用户资源黑名单
   *
   * @param authentication 当前认证信息
   * @return
   */
  private boolean checkPermission(ServerWebExchange exchange,
      Authentication authentication, String path) {

    ServerHttpRequest request = exchange.getRequest();
    Jwt principal = (Jwt) authentication.getPrincipal();
    String clientId = principal.getClaim("client_id").toString();
    // 获取客户端IP
    String clientIp = getHeadProperties(request, "ip");

    // When this header is present its JSON client_ip field replaces the IP found from forwarding
    // headers.
    List<String> reqMethodHeader = request.getHeaders().get("#getway_req_method");
    if (reqMethodHeader != null && reqMethodHeader.size() > 0)
      clientIp = JSON.parseObject(reqMethodHeader.get(0)).getString("client_ip");

    //  如果当前用户是管理员，则全部接口具有访问权限
    if (principal != null && principal.getClaim("user_name") != null
        && "402881f7347e754501347e9d325c0003".equals(
        principal.getClaim("id").toString())) {
      return true;
    }
    //  如果请求的接口属于【免用户权限验证的资源】中，则通过
    if (principal != null && principal.getClaim("user_name") != null && ignoreService
        .getNoCheckPermissionUrl().contains(path)) {
      return true;
    }
    // 对客户端访问资源白黑名单验证 {黑名单blacklist、白名单writelist}
    List<Map> clientExclist = (List) baseService.findBySql2Map(true,
        "select r.resourcekey resourcekey,  c.wrongnum wrongnum,c.writelist writelist,c.blacklist blacklist  from sys_oauth_client c left join sys_oauth_client_resource\n"
            +
            "    \t\t\t cr on c.id=cr.clientid left join sys_oauth_resource r on cr.resourceid=r.id "
            +
            "where c.clientname =? and c.deleted=0 ", new Object[]{clientId});
    // Ends as 1 only if some row's resourcekey occurs in the path and the last such row passes
    // both IP lists; each later matching row overwrites the earlier outcome.
    int result = 0;
    // 验证客户端资源及IP黑白名单
    for (Map m : clientExclist) {
      // Substring test, so a resourcekey "/order" matches "[GET]/order/list" and also
      // "[GET]/preorder/x".
      if (m.get("resourcekey") != null && path.indexOf(m.get("resourcekey").toString()) != -1) {
        result = 1;
        // 验证黑名单
        if (m.get("blacklist") != null && StringUtil.isNotEmpty(m.get("blacklist").toString())
            && ipMatch(m.get("blacklist").toString(), clientIp)) {
          result = 0;
        }
        // 验证白名单
        if (m.get("writelist") != null && StringUtil.isNotEmpty(m.get("writelist").toString())
            && !ipMatch("127.0.0.1," + m.get("writelist").toString(), clientIp)) {
          result = 0;
        }
      }
    }

    if (result == 0)
    // 如果当前访问客户端无权访问该资源或IP不被允许则 不能访问
    {
      return false;
    }
    // 客户端及用户均不在黑名单中
    if (principal != null && redisTemplate.opsForValue().get("AUTH:BLACKLIST:client:" + clientId)
        == null
        && !(principal != null && principal.getClaim("user_name") != null
        && redisTemplate.opsForValue()
        .get("AUTH:BLACKLIST:staffid:" + principal.getClaim("id").toString()) != null)) {
      // 根据路径 获取路由的资源
      Object ownerobj = redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", path);
      //  如果资源属于授权验证则 进行资源权限验证
      List<String> ownerList = Convert
          .toList(String.class, ownerobj).stream()
          .map(item -> "OWNER_" + item).collect(Collectors.toList());
      //  获取当前用户所拥有资源权限
      List<String> authList = Convert.toList(String.class, authentication.getAuthorities());
      //  通过循环判断如果接口的权限和当前用户的权限有交集 则直接通过
      if (!ownerList.stream().anyMatch(item -> authList.contains(item)))
      //  如果当前用户的权限未被授权
      {
        return false;
      }

      if (principal != null
          && principal.getClaim("user_name") != null)
      //  如果当前用户具有权限 再判断当前用户的黑名单
      {
        // Per-user exclusion list, keyed by the user_name claim and holding request keys that user
        // may not reach even with a matching owner.
        Object obj = redisTemplate.opsForHash()
            .get("AUTH:RESOURCE_EXCLUDE_MAP", principal.getClaim("user_name").toString());
        List<String> excludeList = Convert.toList(String.class, obj);
        if (!excludeList.isEmpty() && excludeList.contains(path))
        //  如果是黑名单则无权访问
        {
          return false;
        }
      }
    } else {
      // Reached when the client, or the user behind the token, has a blacklist entry in Redis.
      return false;
    }
    return true;
  }

  /**
   * 记录全部请求
   */
  private void recordAccess(ServerWebExchange exchange, String accessPath, String reqMethod,
      AuthorizationDecision decision) {

    // Only JSONException from building the object is caught; database or header errors propagate
    // into the reactive chain.
    try {
      //  记录请求的信息 请求方法 访问路径
      JSONObject object = new JSONObject()
          .put("#req_method", reqMethod)
          .put("#access_path", accessPath)
          .put("client_ip", getHeadProperties(exchange.getRequest(), "ip"))
          .put("#is_pass", true)
          .put("#req_start", System.currentTimeMillis());

      // Only refused requests are stored, and only with isAccess on; type "6" and requ_time 0 are
      // fixed for these rows.
      if (isAccess && (decision == null || !decision.isGranted())) {
        object.put("#is_pass", false);
        String type = "6";
        String referer = getHeadProperties(exchange.getRequest(), "referer");
        String actu_path = exchange.getRequest().getURI().toString();
        long requ_time = 0;
        // Status is read during authorization, before any downstream handler has set the response.
        int resp_stat = exchange.getResponse().getStatusCode().value();
        boolean is_pass = false;
        //当前时间
        String createTime = DateFormatUtils
            .format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        String userAgentHeader = getHeadProperties(exchange.getRequest(), "User-Agent");
        // Operating system, browser and version are derived from the raw User-Agent header; a
        // missing version leaves browsVer empty.
        UserAgent userAgent = UserAgent.parseUserAgentString(userAgentHeader);
        //操作系统
        String os_syst = userAgent.getOperatingSystem().getName();
        //获取浏览器名字
        String brows = userAgent.getBrowser().getName();
        //获取浏览器版本
        Version version = userAgent.getBrowser().getVersion(userAgentHeader);
        String browsVer = "";
        if (version != null) {
          browsVer = version.getVersion();
        }

        //客户端IP
        String client_ip = getHeadProperties(exchange.getRequest(), "ip");
        //用户操作名字
        String oper_staff = "";
        String id = UUID.randomUUID().toString().replace("-", "");
        // Order must match the column list of the insert below, one value per placeholder.
        Object[] params = new Object[]{id, type, createTime, userAgentHeader, os_syst,
            brows, browsVer, client_ip, oper_staff, referer, reqMethod, accessPath, actu_path,
            requ_time,
            resp_stat, is_pass};
        this.baseService.execNoResultSql(
            "insert into log_access (id,type,createTime,user_ggent,oper_system,browser,browser_ver,client_ip,"
                +
                "oper_staff,referer,requ_method,orgi_path,actu_path,requ_time,resp_stat,is_pass) values "
                +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params);
      }
      //将请求信息添加到请求头
      ServerHttpRequest request = exchange.getRequest().mutate()
          .header("#getway_req_method", object
              .toString()).build();

      exchange.mutate().request(request).build();
    } catch (JSONException e) {
      LOGGER.error("将请求相关信息添加到请求头中出现异常", e);
    }
  }

  /**
   * 根据请求头名称获取头信息
   */
  public static String getHeadProperties(ServerHttpRequest request, String name) {
    // For "ip", forwarding headers are tried in a fixed order, moving on whenever a value is null,
    // empty or "unknown".
    HttpHeaders headers = request.getHeaders();
    String result = "";
    if ("ip".equals(name)) {
      result = headers.getFirst("x-forwarded-for");
      if (result != null && result.length() != 0 && !"unknown".equalsIgnoreCase(result)) {
        if (result.indexOf(",") != -1) {
          result = result.split(",")[0];
        }
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        result = headers.getFirst("Proxy-Client-IP");
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        result = headers.getFirst("WL-Proxy-Client-IP");
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        result = headers.getFirst("HTTP_CLIENT_IP");
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        result = headers.getFirst("HTTP_X_FORWARDED_FOR");
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        result = headers.getFirst("X-Real-IP");
      }
      if (result == null || result.length() == 0 || "unknown".equalsIgnoreCase(result)) {
        // Last resort is the socket peer address of the connection.
        result = request.getRemoteAddress().getAddress().getHostAddress();
      }

    } else {
      // Any other name returns the header's first value, or null if it is absent.
      result = headers.getFirst(name);
    }
    return result;
  }

  /**
   * 根据map中的 参数 找到Api规则信息
   *
   * @param request
   * @return
   */
  public LinkedHashMap<String, Object> getRealPath(ServerHttpRequest request) {
    String path = request.getURI().getPath();
    String type = request.getMethodValue();
    // A POST whose _method query parameter is PUT, DELETE or PATCH (any case) is treated as that
    // method; e.g. ?_method=delete gives type "delete", upper-cased later.
    if (request.getQueryParams() != null && "POST".equals(type)) {
      if (!CollectionUtils.isEmpty(request.getQueryParams().get("_method")) && StringUtil
          .isNotEmpty(request.getQueryParams().get("_method").get(0)) && List.of("PUT", "DELETE", "PATCH")
          .contains(request.getQueryParams().get("_method").get(0).toUpperCase())) {
        type = request.getQueryParams().get("_method").get(0);
      }
    }
    //路由名字
    String servername = path.split("/", -1)[1];
    String url = path.substring(1 + servername.length(), path.length());
    // The Redis value under the route name is a list of rule maps, each holding url, type and
    // servername entries.
    List<LinkedHashMap<String, Object>> routeRules = (List<LinkedHashMap<String, Object>>) redisTemplate
        .opsForValue().get(servername);
    LinkedHashMap<String, Object> rule = new LinkedHashMap<>();
    // With no cached rules the map is built from the request itself, so the key reflects the
    // literal path.
    if (CollectionUtils.isEmpty(routeRules)) {
      rule.put("url", url);
      rule.put("type", type.toUpperCase());
      rule.put("servername", servername);
      return rule;
    }
    // An exact url match returns at once; otherwise the last rule whose Ant pattern matches wins,
    // and the rule's type is not compared with the request method.
    for (int i = 0; i < routeRules.size(); i++) {
      AntPathMatcher pathMatcher = new AntPathMatcher();
      String ruleUrl = routeRules.get(i).get("url").toString();
      if (StringUtil.isNotEmpty(ruleUrl)) {
        if (url.equals(ruleUrl)) {
          return routeRules.get(i);
        }
        if (pathMatcher.match(ruleUrl, url)) {
          rule = routeRules.get(i);
        }
      }
    }

    return rule;
  }

  // ip地址段匹配
  public static boolean ipMatch(String ipList, String clientIp) {
    String[] ipArr = ipList.split(",");
    for (String ip : ipArr) {
      if (clientIp.equals(ip)) {
        return true;
      } else if (ip.indexOf("/") > 0) {
        int sip = Integer.parseInt(ip.substring(ip.lastIndexOf(".") + 1, ip.lastIndexOf("/")));
        int eip = Integer.parseInt(ip.substring(ip.lastIndexOf("/") + 1));
        for (int eipx = sip; eipx <= eip; eipx++) {
          if (clientIp.equals(ip.substring(0, ip.lastIndexOf(".")) + "." + eipx)) {
            return true;
          }
        }
      }

    }
    return false;
  }
}
