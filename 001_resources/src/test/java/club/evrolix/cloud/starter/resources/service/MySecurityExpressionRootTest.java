/*
 * Checks MySecurityExpressionRoot's permission, scope, client and resource functions against
 * OAuth2 authentications from one helper, in which only the permission set varies. The expected
 * results show that *:*:* grants any permission and that scope functions read the request's scope.
 * They also show that client and resource functions compare against the request's client id and
 * resource ids.
 */
package club.evrolix.cloud.starter.resources.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

/***
 * @Description: 权限码, scope, 客户端和资源的判断规则
 */
class MySecurityExpressionRootTest {

    /**
     * 客户端 app, scope read, 资源 res 的用户认证
     */
    static OAuth2Authentication authentication(String... permissions) {
        // Fixed request: client app, scope read, resource res, approved true.
        OAuth2Request request = new OAuth2Request(null, "app", null, true, Collections.singleton("read"), Collections.singleton("res"), null, null, null);
        // With no arguments the permission set is empty, as in the scope test.
        return new OAuth2Authentication(request, new MyUsernamePasswordAuthenticationToken("admin", null, new HashSet<>(Arrays.asList(permissions))));
    }

    @Test
    void allPermissionGrantsEveryPermissionAndIsNeverNotHas() {
        // The set holds only *:*:*, yet sys:user:add counts as granted and is never reported
        // missing.
        MySecurityExpressionRoot all = new MySecurityExpressionRoot(authentication("*:*:*"));
        assertTrue(all.hasPermission("sys:user:add"));
        assertTrue(all.hasAnyPermission(new String[]{"sys:user:add"}));
        assertFalse(all.notHasAnyPermission(new String[]{"sys:user:add"}));
        MySecurityExpressionRoot user = new MySecurityExpressionRoot(authentication("sys:user:list"));
        assertTrue(user.hasPermission("sys:user:list"));
        assertFalse(user.hasPermission("sys:user:add"));
        // A user holding only sys:user:list lacks sys:user:add, so notHasAnyPermission is true.
        assertTrue(user.notHasAnyPermission(new String[]{"sys:user:add"}));
    }

    @Test
    void scopeClientAndResourceComeFromTheOAuth2Request() {
        MySecurityExpressionRoot root = new MySecurityExpressionRoot(authentication());
        assertTrue(root.read());
        // Only read was granted, so write and all are expected false.
        assertFalse(root.write());
        assertFalse(root.all());
        // True because one of the listed scopes, read, is present.
        assertTrue(root.hasAnyScope(new String[]{"write", "read"}));
        assertFalse(root.notHasScope("read"));
        assertTrue(root.hasClient("app"));
        assertFalse(root.hasClient("other"));
        assertTrue(root.notHasClient("other"));
        assertTrue(root.hasResource("res"));
        assertFalse(root.hasAnyResource(new String[]{"other"}));
    }
}
