/*
 * Answers an access denial with status 403 and a JSON body carrying the exception message. It
 * reuses the entry point's writer, so denied and unauthenticated responses share the same code and
 * msg shape.
 */
package club.evrolix.cloud.starter.resources.handler;

import club.evrolix.cloud.starter.resources.web.CustomizeAuthenticationEntryPoint;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/***
 * @Description: 没有权限时返回 403 的 JSON
 */
public class CustomizeAccessDeniedHandler implements AccessDeniedHandler {

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
        CustomizeAuthenticationEntryPoint.write(response, HttpServletResponse.SC_FORBIDDEN, accessDeniedException.getMessage());
    }
}
