/*
 * Starts the application on port 18080 with 3-second tokens and exercises it over HTTP the way a
 * user would. A test gets a code at the authorize endpoint, trades it for a token and calls
 * protected endpoints with that token. The helpers chain in that order: authorize, trade, token,
 * get. The tests cover the 401 and 403 JSON bodies, ignored URLs, LyPreAuthorize and PreAuthorize
 * checks, and the client-credentials call. They also cover single use of codes and a fastjson
 * round trip through the code service.
 */
package club.evrolix.cloud.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.evrolix.cloud.starter.oauth2.server.properties.Oauth2ServerProperties;
import club.evrolix.cloud.starter.resources.service.MyAuthorizationCodeServicesImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

/***
 * @Description: 示例应用在自己的端口上运行, 带着自己的授权服务, 按用户的方式调用每个功能
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18080", "example.access-token-validity-seconds=3"})
class ExampleApplicationTests {

    private static final String REDIRECT_URI = "http://localhost:8080/callback";

    @Resource
    TestRestTemplate rest;
    @Resource
    MyAuthorizationCodeServicesImpl myAuthorizationCodeServicesImpl;
    @Resource
    Oauth2ServerProperties oauth2ServerProperties;

    /**
     * 用户登录后申请授权码 (HEAD 请求不跟随重定向)
     */
    private String authorize(String user, String scope) {
        String url = "/oauth/authorize?response_type=code&client_id=example&redirect_uri=" + REDIRECT_URI + "&scope=" + scope;
        // HEAD gets the redirect without following it. The Location query starts with code=, five
        // characters, so substring(5) leaves the code, e.g. code=abc12 gives abc12. The password
        // equals the user name, matching the in-memory users.
        return rest.withBasicAuth(user, user).exchange(url, HttpMethod.HEAD, null, Void.class).getHeaders().getLocation().getQuery().substring(5);
    }

    @SuppressWarnings("rawtypes")
    private ResponseEntity<Map> trade(String code) {
        String url = "/oauth/token?grant_type=authorization_code&code=" + code + "&redirect_uri=" + REDIRECT_URI;
        // The token endpoint needs the same redirect URI as the authorize request and the client's
        // basic credentials.
        return rest.withBasicAuth("example", "example-secret").postForEntity(url, null, Map.class);
    }

    private String token(String user, String scope) {
        // The value is null if the body has no access_token, as after a failed trade.
        return (String) trade(authorize(user, scope)).getBody().get("access_token");
    }

    private ResponseEntity<String> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        // Sends the token as Authorization: Bearer.
        headers.setBearerAuth(token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void resourceServerAcceptsOnlyTokensThatCheckTokenVouchesFor() {
        ResponseEntity<String> noToken = rest.getForEntity("/user/list", String.class);
        assertEquals(401, noToken.getStatusCodeValue());
        // The body is the entry point's JSON, so it repeats the status as code.
        assertTrue(noToken.getBody().contains("\"code\":401"));
        // A token the server never issued is rejected too, with 401 rather than 403.
        assertEquals(401, get("/user/list", "made-up").getStatusCodeValue());
        assertEquals(200, get("/user/list", token("admin", "read")).getStatusCodeValue());
    }

    @Test
    void ignoredUrlsAnswerWithoutToken() {
        assertEquals("open", rest.getForObject("/open", String.class));
        assertEquals(200, rest.getForEntity("/call", String.class).getStatusCodeValue());
    }

    @Test
    void lyPreAuthorizeChecksPermissionAndScope() {
        String readToken = token("user", "read");
        assertEquals("user list", get("/user/list", readToken).getBody());
        // A client-credentials token has no user, so the converter supplies no permissions and
        // /user/list answers 403.
        String clientToken = (String) rest.withBasicAuth("example", "example-secret").postForObject("/oauth/token?grant_type=client_credentials", null, Map.class).get("access_token");
        ResponseEntity<String> denied = get("/user/list", clientToken);
        assertEquals(403, denied.getStatusCodeValue());
        assertTrue(denied.getBody().contains("\"code\":403"));
        assertEquals(200, get("/read", readToken).getStatusCodeValue());
        // A token with only the write scope lacks read, so /read is denied.
        assertEquals(403, get("/read", token("user", "write")).getStatusCodeValue());
    }

    @Test
    void preAuthorizeUsesProjectExpressions() {
        // user lacks sys:user:add, while admin's *:*:* grants it.
        assertEquals(403, get("/user/add", token("user", "read")).getStatusCodeValue());
        assertEquals("user add", get("/user/add", token("admin", "read")).getBody());
    }

    @Test
    void clientCredentialsCallCarriesItsOwnToken() throws InterruptedException {
        //启动时取 token 失败, 第一次调用时再取
        assertEquals("client example", rest.getForObject("/call", String.class));
        //token 过期后重新获取
        Thread.sleep(4000);
        // The 4-second sleep outlasts the 3-second validity set in the properties, so the second
        // call needs a fresh client token.
        assertEquals("client example", rest.getForObject("/call", String.class));
    }

    @Test
    void authorizationCodeIsKeptOnceAndConsumedOnce() {
        String code = authorize("user", "read");
        // Authorizing again for the same user and scope returns the existing code instead of
        // creating another.
        assertEquals(code, authorize("user", "read"));
        assertEquals(200, trade(code).getStatusCodeValue());
        ResponseEntity<?> again = trade(code);
        // A consumed code cannot be traded again; the token endpoint answers 400 with
        // invalid_grant.
        assertEquals(400, again.getStatusCodeValue());
        assertEquals("invalid_grant", ((Map<?, ?>) again.getBody()).get("error"));
    }

    @Test
    void fastJsonSerializerRoundTripsTheAuthentication() {
        OAuth2Request request = new OAuth2Request(Collections.singletonMap("response_type", "code"), "fastjson-client", null, true,
                new HashSet<>(Collections.singletonList("read")), null, REDIRECT_URI, null, null);
        UsernamePasswordAuthenticationToken user = new UsernamePasswordAuthenticationToken("admin", null, AuthorityUtils.createAuthorityList("*:*:*"));
        // Switched on only for this test and restored in finally, so other tests keep JDK
        // serialization.
        oauth2ServerProperties.setEnableFastJsonSerializer(true);
        try {
            String code = myAuthorizationCodeServicesImpl.createAuthorizationCode(new OAuth2Authentication(request, user));
            OAuth2Authentication back = myAuthorizationCodeServicesImpl.consumeAuthorizationCode(code);
            assertEquals("fastjson-client", back.getOAuth2Request().getClientId());
            assertEquals(request.getScope(), back.getOAuth2Request().getScope());
            assertEquals(REDIRECT_URI, back.getOAuth2Request().getRedirectUri());
            // getName is admin because the rebuilt user token's principal is the user name string.
            assertEquals("admin", back.getName());
            // The authority lists must match element by element, here [*:*:*].
            assertEquals(user.getAuthorities(), back.getUserAuthentication().getAuthorities());
        } finally {
            oauth2ServerProperties.setEnableFastJsonSerializer(false);
        }
    }
}
