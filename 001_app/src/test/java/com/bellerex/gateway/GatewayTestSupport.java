/*
 * Shared base for the gateway integration tests. It boots the application on a random port and
 * points JWT verification at a public key file. Subclasses get a WebTestClient bound to that port,
 * JDBC and string-valued Redis access, and a way to sign RS256 tokens with the matching private
 * key. The tests need Redis and the database to be reachable, and the stubs directory must sit
 * beside the module because both key files are read by relative path.
 */
package com.bellerex.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Starts the Spring context behind the licence check, against the real Redis and MariaDB, with tokens
 * signed by the sign-in stand-in's key in stubs/.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"isAccess=true",
    "spring.security.oauth2.resourceserver.jwt.public-key-location=file:../stubs/sign-in-public.pem"})
abstract class GatewayTestSupport {
  // adminToken puts this value in the id claim; the tests expect that token to be granted
  // everything.
  static final String ADMIN_ID = "402881f7347e754501347e9d325c0003";

  @LocalServerPort
  int port;
  @Autowired
  JdbcTemplate jdbc;
  @Autowired
  StringRedisTemplate redis;

  // Appends the first 12 hex digits of a random UUID, so prefix svc gives svc followed by 12 hex
  // digits. This keeps rows and keys from separate runs apart.
  static String unique(String prefix) {
    return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }

  WebTestClient client() {
    return WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + port).build();
  }

  /** Status of a request; headers are name, value pairs. */
  int status(HttpMethod method, String uri, String token, String... headers) {
    return client().method(method).uri(uri).headers(h -> {
      if (token != null) {
        h.setBearerAuth(token);
      }
      // Headers must come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
      // on the last name.
      for (int i = 0; i < headers.length; i += 2) {
        h.add(headers[i], headers[i + 1]);
      }
    }).exchange().returnResult(String.class).getStatus().value();
  }

  static String token(String userName, String id, String clientId, String... authorities) throws Exception {
    // Strips the PEM header and footer lines and all whitespace, leaving the base64 PKCS#8 body.
    String pem = Files.readString(Path.of("../stubs/sign-in-private.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
    // iat and exp are epoch seconds, so the token is valid for one hour from signing.
    long now = System.currentTimeMillis() / 1000;
    // Map.of rejects null values, so every argument must be non-null. authorities becomes a JSON
    // array, which is empty when none are given.
    String claims = new ObjectMapper().writeValueAsString(Map.of("user_name", userName, "id", id,
        "client_id", clientId, "authorities", List.of(authorities), "iat", now, "exp", now + 3600));
    // The signing input is base64url(header).base64url(claims) without padding, as the JWS compact
    // form requires.
    String content = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + base64Url(claims);
    rsa.update(content.getBytes(StandardCharsets.UTF_8));
    return content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.sign());
  }

  static String adminToken() throws Exception {
    // The token carries no authorities at all, yet the tests expect it to pass every check.
    return token("admin", ADMIN_ID, "admin-client");
  }

  private static String base64Url(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
