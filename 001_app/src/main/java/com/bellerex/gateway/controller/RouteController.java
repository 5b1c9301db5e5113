/*
 * REST endpoints under /routes for paging, fetching, creating, updating and deleting gateway
 * routes. Each handler only reshapes its input and passes it to GatewayDynamicRouteService. The
 * security chain covers every exchange, so these endpoints need a token that AuthorizationManager
 * grants; the route tests use the admin token.
 */
package com.bellerex.gateway.controller;

import com.bellerex.gateway.redis.domain.RedisRouteDefinition;
import com.bellerex.gateway.redis.service.GatewayDynamicRouteService;
import com.bellerex.util.view.Page;

import javax.annotation.Resource;

import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * 路由管理接口
 */
@RestController
@RequestMapping("/routes")
public class RouteController {
  @Resource
  private GatewayDynamicRouteService routeService;

  /**
   * page counts from 1, as Page documents. Both parameters are required ints, so a missing or
   * non-numeric value fails binding before the service is called.
   */
  @GetMapping
  public Page page(@RequestParam int page, @RequestParam int pageSize) {
    Page pageBean = new Page();
    pageBean.page = page;
    pageBean.pageSize = pageSize;
    return routeService.pageRoutes(pageBean);
  }

  @GetMapping("/{id}")
  public RedisRouteDefinition get(@PathVariable String id) {
    return routeService.getRoute(id);
  }

  @PostMapping
  public RouteDefinition add(@RequestBody RedisRouteDefinition route) {
    return routeService.saveRoute(route);
  }

  @PutMapping
  public RouteDefinition update(@RequestBody RedisRouteDefinition route) {
    return routeService.updateRoute(route);
  }

  /**
   * Stays reactive so a missing id can end as 404, as the route test expects on a second delete of
   * the same id.
   */
  @DeleteMapping("/{id}")
  public Mono<ResponseEntity<Object>> delete(@PathVariable String id) {
    return routeService.deleteRoute(id);
  }
}
