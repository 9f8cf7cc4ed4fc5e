/*
 * Answers requests that fail authentication with status 401 and a JSON body. It also offers the
 * static writer that the access-denied handler reuses for 403.
 */
package club.evrolix.cloud.starter.resources.web;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/***
 * @Description: 未认证(没有 token 或 token 无效)时返回 401 的 JSON
 */
public class CustomizeAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        write(response, HttpServletResponse.SC_UNAUTHORIZED, authException.getMessage());
    }

    /**
     * 写出 {"code": 状态码, "msg": 原因}
     */
    public static void write(HttpServletResponse response, int code, String msg) throws IOException {
        JSONObject body = new JSONObject();
        // E.g. code 401 with message m gives the body {"code":401,"msg":"m"}.
        body.put("code", code);
        body.put("msg", msg);
        // Status and content type are set before getWriter is called, so the UTF-8 charset named
        // in the content type applies to the body.
        response.setStatus(code);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(body.toJSONString());
    }
}
