package app.gateway.route;

import com.bellerex.gateway.redis.domain.RedisRouteDefinition;
import com.bellerex.gateway.redis.RedisRouteDefinitionRepository;
import com.bellerex.util.view.Page;

import java.util.ArrayList;
import java.util.Collection;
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

/**
 * 动态路由服务
 */
@Service("GatewayDynamicRouteService")
public class GatewayDynamicRouteService implements ApplicationEventPublisherAware {
    @Resource
    private RedisRouteDefinitionRepository routeStore;
    /**
     * Set by Spring via setApplicationEventPublisher and null until then.
     */
    private ApplicationEventPublisher publisher;//事件发布

    public Page pageRoutes(Page pageBean) {
        // 对全部路由在内存中分页
        List<? extends RouteDefinition> routeDefinitionList = routeStore.findAll();
        // Pages are 1-based. For example, page 2 with pageSize 10 gives index 10 and endIndex 20;
        // with 15 routes, endIndex is clamped to 15, so items 10 to 14 are returned.
        int index = (pageBean.page - 1) * pageBean.pageSize;
        int endIndex = pageBean.pageSize * pageBean.page;
        if (endIndex > routeDefinitionList.size()) {
            endIndex = routeDefinitionList.size();
        }
        List<RouteDefinition> routesOnPage = new ArrayList<>();
        for (int i = index; i < endIndex; i++) {
            routesOnPage.add(routeDefinitionList.get(i));
        }
        pageBean.data = routesOnPage;
        // Total is the count of all routes, not of this page.
        pageBean.total = routeDefinitionList.size();
        return pageBean;
    }


    public RouteDefinition addRoute(RedisRouteDefinition r) {
        r = this.addDefaults(r);
        // save returns a Mono, and subscribe starts the write without waiting for it.
        routeStore.save(Mono.just(r)).subscribe();
        // The refresh event makes the gateway reload route definitions so the change takes effect.
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
        return r;
    }

    /**
     * 更新路由：先将原来的删除，再写入新的路由
     */

    public RouteDefinition updateRoute(RedisRouteDefinition r) {
        r = this.addDefaults(r);
        // Removing the old entry by id before saving the new one replaces the stored route under
        // the same id.
        routeStore.delete(Mono.just(r.getId()));
        routeStore.save(Mono.just(r)).subscribe();
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
        return r;
    }


    public Mono<ResponseEntity<Object>> deleteRoute(String id) {
        // Successful deletion maps to 200 and NotFoundException maps to 404; other errors pass
        // through to the caller.
        return routeStore.delete(Mono.just(id))
                .then(Mono.defer(() -> Mono.just(ResponseEntity.ok().build())))
                .onErrorResume(t -> t instanceof NotFoundException, t -> Mono.just(ResponseEntity.notFound().build()));
    }

    public RedisRouteDefinition getRoute(String id) {
        return routeStore.findById(id);
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * 为路由补充默认配置：Path 断言（/id/**）和 StripPrefix 过滤器（1）
     */
    public RedisRouteDefinition addDefaults(RedisRouteDefinition r) {
        // A null route is returned unchanged.
        if (r != null) {
            List<PredicateDefinition> predicates = r.getPredicates();
            List<String> existNames = new ArrayList<>();
            for (PredicateDefinition predicateDefinition : predicates) {
                existNames.add(predicateDefinition.getName());
            }
            if (!existNames.contains("Path")) {
                PredicateDefinition pathPredicate = new PredicateDefinition();
                pathPredicate.setName("Path");
                pathPredicate.addArg("_genkey_11111", "/" + r.getId() + "/**");
                predicates.add(pathPredicate);
            } else {
                // Each existing Path predicate whose arg values lack that pattern gets it added
                // under key "_genkey_11111".
                for (PredicateDefinition predicateDefinition : predicates) {
                    if (predicateDefinition.getName().equals("Path")) {
                        Collection<String> values = predicateDefinition.getArgs().values();
                        if (!values.contains("/" + r.getId() + "/**")) {
                            System.out.println(values.contains("/" + r.getId() + "/**"));
                            predicateDefinition.addArg("_genkey_11111", "/" + r.getId() + "/**");
                        }
                    }

                }

            }
            r.setPredicates(predicates);


            List<FilterDefinition> filters = r.getFilters();
            List<String> existFilters = new ArrayList<>();
            for (FilterDefinition filterDefinition : filters) {
                existFilters.add(filterDefinition.getName());
            }
            //查询是否有StripPrefix
            if (!existFilters.contains("StripPrefix")) {
                FilterDefinition stripPrefix = new FilterDefinition();
                stripPrefix.addArg("_genkey_11111", "1");
                stripPrefix.setName("StripPrefix");
                filters.add(stripPrefix);
            } else {
                // Existing StripPrefix filters get their "_genkey_11111" arg set to "1".
                for (FilterDefinition filterDefinition : filters) {
                    if (filterDefinition.getName().equals("StripPrefix")) {
                        filterDefinition.addArg("_genkey_11111", "1");
                    }
                }
            }
            r.setFilters(filters);
        }
        return r;
    }
}
