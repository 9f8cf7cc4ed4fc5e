/*
 * Turns the user part of a token-check response into MyUsernamePasswordAuthenticationToken and
 * copies each granted authority's string into the permission set.
 */
package club.evrolix.cloud.starter.resources.service;

import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;

/***
 * @Description: 自定义的用户认证转换器, 把 check_token 返回的 authorities 作为用户的权限码
 */
public class MyDefaultUserAuthenticationConverter extends DefaultUserAuthenticationConverter {

    @Override
    public Authentication extractAuthentication(Map<String, ?> map) {
        Authentication authentication = super.extractAuthentication(map);
        //只有客户端的 token 没有用户
        if (authentication == null) {
            return null;
        }
        // Authorities are kept as they are, and their strings also become the permissions, e.g.
        // authority sys:user:list gives the set {sys:user:list}; credentials are dropped.
        return new MyUsernamePasswordAuthenticationToken(authentication.getPrincipal(), authentication.getAuthorities(), AuthorityUtils.authorityListToSet(authentication.getAuthorities()));
    }
}
