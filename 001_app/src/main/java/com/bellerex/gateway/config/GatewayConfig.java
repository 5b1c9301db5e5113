/*
 * Builds the reactive security chain and the shared RedisTemplate. The resource-server filter
 * first turns a Bearer JWT into an authentication, and every exchange then goes to
 * AuthorizationManager for the access decision. The authorities on that authentication come
 * straight from the token, so role names the manager compares are exactly those written at
 * sign-in. Both the template and the security chain are singleton beans injected wherever the rest
 * of the gateway needs them.
 */
package com.bellerex.gateway.config;

import com.bellerex.gateway.component.AuthorizationManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.security.oauth2.server.resource.authentication.ReactiveJwtAuthenticationConverterAdapter;
import org.springframework.security.web.server.SecurityWebFilterChain;

/**
 * 安全与 Redis 配置
 */
@Configuration
public class GatewayConfig {

  /**
   * 每个请求都由 AuthorizationManager 鉴权；Bearer JWT 用
   * spring.security.oauth2.resourceserver.jwt.public-key-location 的公钥验签，
   * authorities 声明原样作为权限（不加前缀）
   */
  @Bean
  public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
      AuthorizationManager authorizationManager) {
    // A claim value such as OWNER_o becomes the authority OWNER_o, not SCOPE_OWNER_o as it would
    // with the default scope claim and prefix.
    JwtGrantedAuthoritiesConverter authorities = new JwtGrantedAuthoritiesConverter();
    authorities.setAuthoritiesClaimName("authorities");
    authorities.setAuthorityPrefix("");
    JwtAuthenticationConverter jwtConverter = new JwtAuthenticationConverter();
    jwtConverter.setJwtGrantedAuthoritiesConverter(authorities);
    // The JWT converter is wrapped in the reactive adapter because the WebFlux resource server
    // expects a reactive converter. Because the only rule is anyExchange, AuthorizationManager
    // decides for the /routes management API as well.
    http.csrf().disable()
        .authorizeExchange().anyExchange().access(authorizationManager)
        .and()
        .oauth2ResourceServer().jwt()
        .jwtAuthenticationConverter(new ReactiveJwtAuthenticationConverterAdapter(jwtConverter));
    return http.build();
  }

  /**
   * 键和 hash 键为字符串，值为普通 JSON（读出为 List、Map、String 等）
   */
  @Bean
  public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
    RedisTemplate<String, Object> template = new RedisTemplate<>();
    template.setConnectionFactory(connectionFactory);
    template.setKeySerializer(StringRedisSerializer.UTF_8);
    template.setHashKeySerializer(StringRedisSerializer.UTF_8);
    // One serializer instance serves both plain values and hash values, so both read back the same
    // way.
    Jackson2JsonRedisSerializer<Object> json = new Jackson2JsonRedisSerializer<>(Object.class);
    template.setValueSerializer(json);
    template.setHashValueSerializer(json);
    return template;
  }
}
