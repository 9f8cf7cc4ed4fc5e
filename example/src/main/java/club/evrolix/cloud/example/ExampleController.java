/*
 * Exposes one endpoint for each access-control style. These are exemption by annotation, and
 * LyPreAuthorize on a permission, a read scope or a client id. There is also Spring's PreAuthorize
 * with a project expression, and an endpoint that calls /client with a client token through
 * CustomOAuth2RestTemplate.
 */
package club.evrolix.cloud.example;

import club.evrolix.cloud.starter.resources.anotation.IgnoreThePermissions;
import club.evrolix.cloud.starter.resources.anotation.LyPreAuthorize;
import club.evrolix.cloud.starter.resources.service.CustomOAuth2RestTemplate;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/***
 * @Description: 示例接口, 每个方法展示一种权限控制
 */
@RestController
public class ExampleController {

    @Resource
    CustomOAuth2RestTemplate customOAuth2RestTemplate;

    /**
     * Resolved from server.port at startup, so /call reaches /client on this same instance.
     */
    @Value("http://localhost:${server.port}/client")
    String clientUrl;

    @IgnoreThePermissions
    @GetMapping("/open")
    public String open() {
        return "open";
    }

    @LyPreAuthorize(hasPermission = "sys:user:list")
    @GetMapping("/user/list")
    public String userList() {
        return "user list";
    }

    @LyPreAuthorize(read = true)
    @GetMapping("/read")
    public String read() {
        return "read";
    }

    @PreAuthorize("hasPermission('sys:user:add')")
    @GetMapping("/user/add")
    public String userAdd() {
        return "user add";
    }

    /**
     * Passes only for tokens issued to client example, such as the one /call sends.
     */
    @LyPreAuthorize(hasClient = "example")
    @GetMapping("/client")
    public String client() {
        return "client example";
    }

    /**
     * 以客户端的身份调用 /client, 本身在 auth.ignore-urls 中
     */
    @GetMapping("/call")
    public String call() {
        // Returns the body of /client, e.g. client example, when its token passes the client
        // check.
        return customOAuth2RestTemplate.getForObject(clientUrl, String.class);
    }
}
