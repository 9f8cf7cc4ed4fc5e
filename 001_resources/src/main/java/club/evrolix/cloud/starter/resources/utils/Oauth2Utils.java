/*
 * Reads the authentication bound to the current thread's security context; it is null when nothing
 * has authenticated the request.
 */
package club.evrolix.cloud.starter.resources.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/***
 * @Description: OAuth2 工具类
 */
public class Oauth2Utils {

    /**
     * 当前请求的认证信息
     */
    public static Authentication getOAuth2Authentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
