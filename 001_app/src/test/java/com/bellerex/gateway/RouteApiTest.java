/*
 * Exercises the route management API and live routing through it while signed in as admin. The
 * CRUD test compares totals with the count taken at its start, so it holds even when other routes
 * already exist in Redis. The routing test starts a throwaway HTTP server on a free port, adds a
 * route to it and checks what reaches that backend. Each test deletes the routes it creates before
 * it ends.
 */
package com.bellerex.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

class RouteApiTest extends GatewayTestSupport {

  /**
   * Rebuilt before each test with the admin token as a default Authorization header.
   */
  private WebTestClient admin;

  @BeforeEach
  void signInAsAdmin() throws Exception {
    String token = adminToken();
    admin = client().mutate().defaultHeaders(h -> h.setBearerAuth(token)).build();
  }

  /**
   * Reads total from page 1 with size 1; the total counts every route regardless of page size.
   */
  private Number total() {
    return (Number) admin.get().uri("/routes?page=1&pageSize=1")
        .exchange().expectBody(Map.class).returnResult().getResponseBody().get("total");
  }

  private void add(String id, String uri) {
    // Only id and uri are sent; the predicate and filter seen later are added on the server side.
    admin.post().uri("/routes")
        .bodyValue(Map.of("id", id, "uri", uri)).exchange().expectStatus().isOk();
  }

  @Test
  void addPageGetUpdateDelete() {
    int before = total().intValue();
    String first = unique("r");
    add(first, "http://127.0.0.1:1");
    String second = unique("r");
    add(second, "http://127.0.0.1:2");

    // With pageSize 1, the first page holds exactly one route, and the total has grown by two.
    admin.get().uri("/routes?page=1&pageSize=1").exchange()
        .expectBody().jsonPath("$.data.length()").isEqualTo(1).jsonPath("$.total").isEqualTo(before + 2);
    // Page before+3 lies past the last route. For example, with before 4 there are 6 routes and
    // page 7 is empty, yet total is still reported as 6.
    admin.get().uri("/routes?page=" + (before + 3) + "&pageSize=1")
        .exchange().expectBody().jsonPath("$.data.length()").isEqualTo(0).jsonPath("$.total").isEqualTo(before + 2);
    admin.get().uri("/routes/" + first).exchange().expectBody()
        .jsonPath("$.predicates[0].name").isEqualTo("Path")
        .jsonPath("$.predicates[0].args._genkey_11111").isEqualTo("/" + first + "/**")
        .jsonPath("$.filters[0].name").isEqualTo("StripPrefix")
        .jsonPath("$.filters[0].args._genkey_11111").isEqualTo("1");

    // An update that sends only id and uri changes the uri and still leaves exactly one predicate.
    admin.put().uri("/routes")
        .bodyValue(Map.of("id", first, "uri", "http://127.0.0.1:3")).exchange().expectStatus().isOk();
    admin.get().uri("/routes/" + first).exchange().expectBody()
        .jsonPath("$.uri").isEqualTo("http://127.0.0.1:3").jsonPath("$.predicates.length()").isEqualTo(1);

    admin.delete().uri("/routes/" + first).exchange().expectStatus().isOk();
    // A second delete of the same id gives 404.
    admin.delete().uri("/routes/" + first).exchange().expectStatus().isNotFound();
    assertEquals(before + 1, total().intValue());
    admin.delete().uri("/routes/" + second).exchange();
  }

  @Test
  void routedRequestReachesBackendWithPrefixStrippedAndRequestInfo() throws Exception {
    AtomicReference<String> path = new AtomicReference<>();
    AtomicReference<String> info = new AtomicReference<>();
    // Port 0 lets the OS pick a free port. The handler records the request path and the
    // #getway_req_method header, then answers 204 with no body.
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      path.set(exchange.getRequestURI().getPath());
      info.set(exchange.getRequestHeaders().getFirst("#getway_req_method"));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    backend.start();
    String id = unique("r");
    try {
      add(id, "http://127.0.0.1:" + backend.getAddress().getPort());
      admin.get().uri("/" + id + "/x").exchange().expectStatus().isEqualTo(204);
      assertEquals("/x", path.get());
      // The gateway adds #getway_req_method as JSON whose client_ip is the caller address, here
      // 127.0.0.1.
      assertEquals("127.0.0.1", new JSONObject(info.get()).getString("client_ip"));
      admin.delete().uri("/routes/" + id).exchange().expectStatus().isOk();
      // Right after the delete, without any wait, the route no longer matches and the gateway
      // answers 404.
      admin.get().uri("/" + id + "/x").exchange().expectStatus().isNotFound();
    } finally {
      // stop(0) shuts the backend even when an assertion above fails.
      backend.stop(0);
    }
  }
}
