package com.bellerex.gateway.redis.service;

import com.bellerex.gateway.redis.RedisRouteDefinitionRepository;
import com.bellerex.gateway.redis.domain.RedisRouteDefinition;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service("GatewayDynamicRouteService")
public class GatewayDynamicRouteService implements ApplicationEventPublisherAware {
    @Resource
    private RedisRouteDefinitionRepository routeRepository;
    private ApplicationEventPublisher eventPublisher;


    /**
     * Page numbers are 1-based and the end index is clamped to the list size; for example, 25
     * routes with page 3 and pageSize 10 give begin 20 and end 25, so 5 routes are returned. A
     * page past the end gives an empty list, and total is always the full route count.
     */
    public Page pageRoutes(Page page) {
        List<RedisRouteDefinition> routes = routeRepository.findAll();
        List<RedisRouteDefinition> resultPage = new ArrayList<>();
        int begin = (page.page - 1) * page.pageSize;
        int end = page.page * page.pageSize;
        if (end > routes.size()) {
            end = routes.size();
        }
        for (int i = begin; i < end; i++) {
            resultPage.add(routes.get(i));
        }
        page.data = resultPage;
        page.total = routes.size();
        return page;

    }

    public RouteDefinition saveRoute(RedisRouteDefinition entity) {
        entity = applyDefaults(entity);
        // subscribe() starts the reactive save but does not wait for it, so the refresh event
        // below can be published before the write has finished.
        routeRepository.save(Mono.just(entity)).subscribe();
        eventPublisher.publishEvent(new RefreshRoutesEvent(this));
        return entity;
    }

    public RouteDefinition updateRoute(RedisRouteDefinition entity) {
        entity = applyDefaults(entity);
        routeRepository.delete(Mono.just(entity.getId()));
        routeRepository.save(Mono.just(entity)).subscribe();
        eventPublisher.publishEvent(new RefreshRoutesEvent(this));
        return entity;

    }

    /**
     * The refresh event fires only when the delete completes without error; the caller then gets
     * 200 with an empty body. A NotFoundException becomes 404, and any other error passes through
     * to the caller.
     */
    public Mono<ResponseEntity<Object>> deleteRoute(String id) {
        return this.routeRepository.delete(Mono.just(id))
                .doOnSuccess(done -> eventPublisher.publishEvent(new RefreshRoutesEvent(this)))
                .then(Mono.defer(() -> Mono.just(ResponseEntity.ok().build())))
                .onErrorResume(t -> t instanceof NotFoundException,
                        t -> Mono.just(ResponseEntity.notFound().build()));
    }

    public RedisRouteDefinition getRoute(String id) {
        return routeRepository.findById(id);
    }


    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Ensures the route has a Path predicate for "/{id}/**" and a StripPrefix filter.
     */
    public RedisRouteDefinition applyDefaults(RedisRouteDefinition routeDefinition) {
        // A null entity is returned unchanged, so callers get null back.
        if(routeDefinition==null)
            return routeDefinition;
        // The entity's own predicate list is changed in place, so it must be a mutable list.
        List<PredicateDefinition> predicateDefinitionList = routeDefinition.getPredicates();
        List<String> predicateNames = new ArrayList<>();
        for (PredicateDefinition predicateDefinition : predicateDefinitionList) {
            predicateNames.add(predicateDefinition.getName());
        }
        if (!predicateNames.contains("Path")) {
            PredicateDefinition predicateDefinition = new PredicateDefinition();
            predicateDefinition.setName("Path");
            predicateDefinition.addArg("_genkey_11111", "/" + routeDefinition.getId() + "/**");
            predicateDefinitionList.add(predicateDefinition);
        } else {
            for (PredicateDefinition predicateDefinition : predicateDefinitionList) {
                if (predicateDefinition.getName().equals("Path")) {
                    // An existing Path predicate without the id pattern gets it under the fixed
                    // key, which replaces any value already stored under that key.
                    if (!predicateDefinition.getArgs().values().contains("/" + routeDefinition.getId() + "/**")) {
                        predicateDefinition.addArg("_genkey_11111", "/" + routeDefinition.getId() + "/**");
                    }
                }
            }

        }
        routeDefinition.setPredicates(predicateDefinitionList);

        List<FilterDefinition> filterDefinitionList = routeDefinition.getFilters();
        List<String> filterNames = new ArrayList<>();
        for (FilterDefinition filterDefinition : filterDefinitionList) {
            filterNames.add(filterDefinition.getName());
        }
        if (!filterNames.contains("StripPrefix")) {
            FilterDefinition filterDefinition = new FilterDefinition();
            filterDefinition.addArg("_genkey_11111", "1");
            filterDefinition.setName("StripPrefix");
            filterDefinitionList.add(filterDefinition);
        } else {
            for (FilterDefinition filterDefinition : filterDefinitionList) {
                if (filterDefinition.getName().equals("StripPrefix")) {
                    // Every existing StripPrefix filter is forced to 1 under the fixed key, so
                    // only the leading id segment is removed; "/orders/items" is forwarded as
                    // "/items".
                    filterDefinition.addArg("_genkey_11111", "1");
                }
            }

        }
        routeDefinition.setFilters(filterDefinitionList);

        return routeDefinition;
    }

}
