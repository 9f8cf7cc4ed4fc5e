/*
 * Pairs an authenticated user token with a collection of permission strings and keeps no
 * credentials.
 */
package club.evrolix.cloud.starter.resources.service;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/***
 * @Description: 带有权限码的用户认证信息
 */
public class MyUsernamePasswordAuthenticationToken extends UsernamePasswordAuthenticationToken {

    /**
     * 权限码集合
     */
    private final Collection<String> permissions;

    public MyUsernamePasswordAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities, Collection<String> permissions) {
        // The three-argument parent constructor marks the token authenticated; credentials are
        // always null here.
        super(principal, null, authorities);
        // Stored as given, without copying; null is kept if the caller passes null.
        this.permissions = permissions;
    }

    public Collection<String> getPermissions() {
        return permissions;
    }
}
