/*
 * Integration tests for the gateway's access decisions, run against the live context that
 * GatewayTestSupport starts. Each test prepares database rows (clients, resources and their links)
 * and Redis entries (owner maps, blacklists, exclude lists, per-service rule lists), then reads
 * only the HTTP status. Some tests delete the Redis keys they set before the next check, so later
 * assertions in the same test see the earlier state again.
 */
package com.bellerex.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.OPTIONS;
import static org.springframework.http.HttpMethod.POST;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Requests to a service that has no route: a granted request gets 404 from the gateway, a denied one 401 or 403.
 */
class AuthorizationManagerTest extends GatewayTestSupport {
  /**
   * Stands for "granted": with no route for the service, a request the manager lets through ends
   * at the gateway's own not-found.
   */
  private static final int PASSED = 404;

  /**
   * JUnit creates a new instance for each test method, so every test gets its own service name and
   * its resources and owner entries never meet another test's.
   */
  private final String svc = unique("svc");

  /** A client that holds the resource whose key is this test's service name. */
  private String client(String writelist, String blacklist) {
    // Inserts three rows: the client with its allow list (writelist) and deny list (blacklist), a
    // resource whose key is svc, and the link between them. A null list leaves that list unset.
    String client = unique("c");
    String resource = unique("res");
    jdbc.update("insert into sys_oauth_client (id, clientname, writelist, blacklist) values (?, ?, ?, ?)",
        client, client, writelist, blacklist);
    jdbc.update("insert into sys_oauth_resource (id, resourcekey) values (?, ?)", resource, svc);
    jdbc.update("insert into sys_oauth_client_resource (clientid, resourceid) values (?, ?)", client, resource);
    return client;
  }

  /**
   * Owner roles for one request key, stored as a JSON array in the shared hash; the key has the
   * form [METHOD]/service/path.
   */
  private void owners(String requestKey, String json) {
    redis.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", requestKey, json);
  }

  @Test
  void permitAllKeysPassWithoutTokenOtherwiseNoTokenIs401ButOptionsPasses() {
    // /public/ping is expected to be a permit-all key. A service path without a token is refused
    // with 401, while OPTIONS to the same path passes without a token.
    assertEquals(PASSED, status(GET, "/public/ping", null));
    assertEquals(401, status(GET, "/" + svc + "/a", null));
    assertEquals(PASSED, status(OPTIONS, "/" + svc + "/a", null));
  }

  @Test
  void adminPassesEverythingAndNoCheckUrlPassesForAnyUser() throws Exception {
    // The admin token passes for a service that has no client, resource or owner entry.
    // /common/info passes for a token whose client is not in the database.
    assertEquals(PASSED, status(GET, "/" + svc + "/a", adminToken()));
    assertEquals(PASSED, status(GET, "/common/info", token("bob", unique("u"), unique("c"))));
  }

  @Test
  void clientNeedsResourceAndItsIpListsAllowTheCaller() throws Exception {
    owners("[GET]/" + svc + "/a", "[\"o\"]");
    String path = "/" + svc + "/a";
    // Same owner role both times: a client id that is not in the database is refused, and a
    // registered, linked client with no IP lists passes.
    assertEquals(403, status(GET, path, token("bob", "u1", unique("c"), "OWNER_o")));
    assertEquals(PASSED, status(GET, path, token("bob", "u1", client(null, null), "OWNER_o")));

    String listed = token("bob", "u1", client(null, "10.0.0.7"), "OWNER_o");
    // With a deny list, a matching X-Forwarded-For address is refused and any other address
    // passes.
    assertEquals(403, status(GET, path, listed, "X-Forwarded-For", "10.0.0.7"));
    assertEquals(PASSED, status(GET, path, listed, "X-Forwarded-For", "10.0.0.8"));

    String whitelisted = token("bob", "u1", client("10.0.1.1", null), "OWNER_o");
    assertEquals(PASSED, status(GET, path, whitelisted, "X-Forwarded-For", "10.0.1.1"));
    // With an allow list, a request without X-Forwarded-For still passes, while a different
    // forwarded address is refused.
    assertEquals(PASSED, status(GET, path, whitelisted));
    assertEquals(403, status(GET, path, whitelisted, "X-Forwarded-For", "10.0.1.2"));
    // A client-supplied #getway_req_method header naming the allowed IP does not change the
    // result; the forwarded address still decides.
    assertEquals(403, status(GET, path, whitelisted, "X-Forwarded-For", "10.0.1.2",
        "#getway_req_method", "{\"client_ip\": \"10.0.1.1\"}"));

    String range = token("bob", "u1", client(null, "10.0.2.5/9"), "OWNER_o");
    assertEquals(403, status(GET, path, range, "X-Forwarded-For", "10.0.2.5"));
    assertEquals(403, status(GET, path, range, "X-Forwarded-For", "10.0.2.9"));
    assertEquals(PASSED, status(GET, path, range, "X-Forwarded-For", "10.0.2.10"));
  }

  @Test
  void redisBlacklistsOwnersAndExcludeList() throws Exception {
    String path = "/" + svc + "/a";
    String client = client(null, null);
    String user = unique("u");
    String staffId = unique("s");
    String granted = token(user, staffId, client, "OWNER_o");
    // Before any owner entry exists for the request key, even a linked client holding OWNER_o is
    // refused.
    assertEquals(403, status(GET, path, granted));
    owners("[GET]" + path, "[\"x\", \"o\"]");
    // The owner array may list several owners; matching any one of them, here o, is enough.
    assertEquals(PASSED, status(GET, path, granted));
    // OWNER_x2 does not match owner x, and a bare o without the OWNER_ prefix does not match owner
    // o, so this token is refused.
    assertEquals(403, status(GET, path, token(user, staffId, client, "OWNER_x2", "o")));

    // A client id or a staff id (the token's id claim) under its blacklist key blocks an otherwise
    // granted token. Each key is deleted right after its check.
    redis.opsForValue().set("AUTH:BLACKLIST:client:" + client, "1");
    assertEquals(403, status(GET, path, granted));
    redis.delete("AUTH:BLACKLIST:client:" + client);
    redis.opsForValue().set("AUTH:BLACKLIST:staffid:" + staffId, "1");
    assertEquals(403, status(GET, path, granted));
    redis.delete("AUTH:BLACKLIST:staffid:" + staffId);

    // The exclude map is keyed by user name and holds a JSON array of request keys that this user
    // is refused even when the owner check passes.
    redis.opsForHash().put("AUTH:RESOURCE_EXCLUDE_MAP", user, "[\"[GET]" + path + "\"]");
    assertEquals(403, status(GET, path, granted));
    redis.opsForHash().delete("AUTH:RESOURCE_EXCLUDE_MAP", user);
  }

  @Test
  void routeRulesMapThePathAndMethodParameterOverridesThePostMethod() throws Exception {
    String granted = token("bob", "u1", client(null, null), "OWNER_o");
    owners("[GET]/" + svc + "/items/*", "[\"o\"]");
    owners("[DELETE]/" + svc + "/b", "[\"o\"]");
    assertEquals(403, status(GET, "/" + svc + "/items/7", granted));
    redis.opsForValue().set(svc, "[{\"url\": \"/items/*\", \"type\": \"GET\", \"servername\": \"" + svc + "\"}]");
    assertEquals(PASSED, status(GET, "/" + svc + "/items/7", granted));
    redis.delete(svc);

    assertEquals(403, status(GET, "/" + svc + "/b", granted));
    // A POST with _method=DELETE is checked as DELETE /b, which has an owner entry. The same
    // parameter on GET is ignored, and GET /b has none.
    assertEquals(PASSED, status(POST, "/" + svc + "/b?_method=DELETE", granted));
    assertEquals(403, status(GET, "/" + svc + "/b?_method=DELETE", granted));
  }

  @Test
  void deniedRequestIsLoggedWithItsUserAgentAndGrantedIsNot() throws Exception {
    String denied = "/" + svc + "/denied";
    // Only the denied request is written to log_access. Its User-Agent is split into system,
    // browser and version columns, and the Referer is stored as sent.
    assertEquals(403, status(GET, denied, token("bob", "u1", unique("c")), "User-Agent",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0",
        "Referer", "http://example.test/page"));
    Map<String, Object> row = jdbc.queryForMap("select * from log_access where orgi_path = ?", denied);
    assertEquals("Windows 10", row.get("oper_system"));
    assertEquals("Firefox 11", row.get("browser"));
    assertEquals("115.0", row.get("browser_ver"));
    assertEquals("127.0.0.1", row.get("client_ip"));
    assertEquals("http://example.test/page", row.get("referer"));
    assertEquals("GET", row.get("requ_method"));
    // actu_path holds the full URL including the random port, while orgi_path holds only the path.
    assertEquals("http://127.0.0.1:" + port + denied, row.get("actu_path"));
    assertEquals(false, row.get("is_pass"));

    String granted = "/" + svc + "/granted";
    assertEquals(PASSED, status(GET, granted, adminToken()));
    // A granted request leaves no log_access row.
    assertEquals(0, jdbc.queryForObject("select count(*) from log_access where orgi_path = ?", Integer.class, granted));
  }
}
