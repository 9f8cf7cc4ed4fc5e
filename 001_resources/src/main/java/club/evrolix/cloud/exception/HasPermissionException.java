/*
 * Lets permission checks fail as a Spring AccessDeniedException with a fixed message, so callers
 * need not build one.
 */
package club.evrolix.cloud.exception;

import org.springframework.security.access.AccessDeniedException;

/***
 * @Description: 没有权限时抛出, 由 AccessDeniedHandler 返回 403
 */
public class HasPermissionException extends AccessDeniedException {

    public HasPermissionException() {
        super("没有权限");
    }
}
