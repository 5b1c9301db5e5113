package com.bellerex.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class RouteApiTest extends GatewayTestSupport {

  private Number total(String admin) {
    return (Number) client().get().uri("/routes?page=1&pageSize=1").headers(h -> h.setBearerAuth(admin))
        .exchange().expectBody(Map.class).returnResult().getResponseBody().get("total");
  }

  private void add(String admin, String id, String uri) {
    client().post().uri("/routes").headers(h -> h.setBearerAuth(admin))
        .bodyValue(Map.of("id", id, "uri", uri)).exchange().expectStatus().isOk();
  }

  @Test
  void addPageGetUpdateDelete() throws Exception {
    String admin = adminToken();
    int before = total(admin).intValue();
    String first = unique("r");
    add(admin, first, "http://127.0.0.1:1");
    String second = unique("r");
    add(admin, second, "http://127.0.0.1:2");

    client().get().uri("/routes?page=1&pageSize=1").headers(h -> h.setBearerAuth(admin)).exchange()
        .expectBody().jsonPath("$.data.length()").isEqualTo(1).jsonPath("$.total").isEqualTo(before + 2);
    client().get().uri("/routes?page=" + (before + 3) + "&pageSize=1").headers(h -> h.setBearerAuth(admin))
        .exchange().expectBody().jsonPath("$.data.length()").isEqualTo(0).jsonPath("$.total").isEqualTo(before + 2);
    client().get().uri("/routes/" + first).headers(h -> h.setBearerAuth(admin)).exchange().expectBody()
        .jsonPath("$.predicates[0].name").isEqualTo("Path")
        .jsonPath("$.predicates[0].args._genkey_11111").isEqualTo("/" + first + "/**")
        .jsonPath("$.filters[0].name").isEqualTo("StripPrefix")
        .jsonPath("$.filters[0].args._genkey_11111").isEqualTo("1");

    client().put().uri("/routes").headers(h -> h.setBearerAuth(admin))
        .bodyValue(Map.of("id", first, "uri", "http://127.0.0.1:3")).exchange().expectStatus().isOk();
    client().get().uri("/routes/" + first).headers(h -> h.setBearerAuth(admin)).exchange().expectBody()
        .jsonPath("$.uri").isEqualTo("http://127.0.0.1:3").jsonPath("$.predicates.length()").isEqualTo(1);

    client().delete().uri("/routes/" + first).headers(h -> h.setBearerAuth(admin)).exchange().expectStatus().isOk();
    client().delete().uri("/routes/" + first).headers(h -> h.setBearerAuth(admin)).exchange().expectStatus().isNotFound();
    assertEquals(before + 1, total(admin).intValue());
    client().delete().uri("/routes/" + second).headers(h -> h.setBearerAuth(admin)).exchange();
  }

  @Test
  void routedRequestReachesBackendWithPrefixStrippedAndRequestInfo() throws Exception {
    AtomicReference<String> path = new AtomicReference<>();
    AtomicReference<String> info = new AtomicReference<>();
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      path.set(exchange.getRequestURI().getPath());
      info.set(exchange.getRequestHeaders().getFirst("#getway_req_method"));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    backend.start();
    String admin = adminToken();
    String id = unique("r");
    try {
      add(admin, id, "http://127.0.0.1:" + backend.getAddress().getPort());
      assertEquals(204, status(HttpMethod.GET, "/" + id + "/x", admin));
      assertEquals("/x", path.get());
      assertEquals("127.0.0.1", new JSONObject(info.get()).getString("client_ip"));
      client().delete().uri("/routes/" + id).headers(h -> h.setBearerAuth(admin)).exchange().expectStatus().isOk();
      assertEquals(404, status(HttpMethod.GET, "/" + id + "/x", admin));
    } finally {
      backend.stop(0);
    }
  }
}
