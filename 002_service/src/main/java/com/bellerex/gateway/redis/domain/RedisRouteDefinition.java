package com.bellerex.gateway.redis.domain;

import org.springframework.cloud.gateway.route.RouteDefinition;

/**
 * 保存在 Redis 中的网关路由
 */
public class RedisRouteDefinition extends RouteDefinition {
}
