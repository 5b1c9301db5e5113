/*
 * Keeps gateway routes in one Redis hash, with one JSON field per route id, and serves as the
 * gateway's route repository. getRouteDefinitions reads the hash anew on each subscription. save
 * writes a route as JSON under its id, and delete removes that field. findAll and findById give
 * typed access to the same data for other callers.
 */
package com.bellerex.gateway.redis;

import com.bellerex.gateway.redis.domain.RedisRouteDefinition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 网关路由存储：Redis 中一个 hash，路由 id 对应路由的 JSON。网关在每次 RefreshRoutesEvent 时从这里加载路由。
 */
@Component
public class RedisRouteDefinitionRepository implements RouteDefinitionRepository {
    /**
     * Every route lives under this one key, stored as a hash field named by its id.
     */
    public static final String ROUTES_KEY = "GATEWAY:ROUTES";
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private ObjectMapper objectMapper;

    public List<RedisRouteDefinition> findAll() {
        List<RedisRouteDefinition> routes = new ArrayList<>();
        // Hash values come in Redis order, not sorted. One unreadable entry makes the whole read
        // fail with IllegalStateException.
        for (Object json : stringRedisTemplate.opsForHash().values(ROUTES_KEY)) {
            routes.add(read(json));
        }
        return routes;
    }

    public RedisRouteDefinition findById(String id) {
        Object json = stringRedisTemplate.opsForHash().get(ROUTES_KEY, id);
        return json == null ? null : read(json);
    }

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        // Flux.defer postpones findAll until subscription, so each subscriber sees the current
        // hash rather than a snapshot taken when the Flux was built.
        return Flux.defer(() -> Flux.fromIterable(findAll()));
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        return route.doOnNext(r -> {
            try {
                // put overwrites any route with the same id, so save also updates. A serialization
                // failure becomes IllegalArgumentException and ends the Mono with an error.
                stringRedisTemplate.opsForHash().put(ROUTES_KEY, r.getId(), objectMapper.writeValueAsString(r));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }).then();
    }

    /**
     * 删除路由，id 不存在时以 NotFoundException 结束
     */
    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        // HDEL returns the number of removed fields. Zero means the id was absent and yields
        // NotFoundException, which the route test sees as 404.
        return routeId.flatMap(id -> stringRedisTemplate.opsForHash().delete(ROUTES_KEY, id) > 0 ? Mono.<Void>empty()
                : Mono.error(new NotFoundException("RouteDefinition not found: " + id)));
    }

    private RedisRouteDefinition read(Object json) {
        try {
            // Values from StringRedisTemplate are Strings, so toString returns the stored JSON
            // unchanged.
            return objectMapper.readValue(json.toString(), RedisRouteDefinition.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
