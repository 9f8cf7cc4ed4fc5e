/*
 * Collects the URL patterns that skip authentication. Patterns bound from the auth prefix come
 * first. The patterns of each handler method that carries IgnoreThePermissions, on the method or
 * on its bean type, are appended once after injection.
 */
package club.evrolix.cloud.starter.resources.configure;

import club.evrolix.cloud.starter.resources.anotation.IgnoreThePermissions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/***
 * @Description: 不需要认证的地址: 配置的 auth.ignore-urls 和 @IgnoreThePermissions 标注的接口
 */
@Configuration
@ConfigurationProperties(prefix = "auth")
public class AuthIgnoreConfig {

    private List<String> ignoreUrls = new ArrayList<>();

    @Resource
    private RequestMappingHandlerMapping requestMappingHandlerMapping;

    /**
     * Appends to the current list instead of replacing it, so URLs already bound stay in it. A
     * pattern that is both configured and annotated appears twice.
     */
    @PostConstruct
    public void initIgnoreUrls() {
        //方法或类上有 @IgnoreThePermissions 的接口
        requestMappingHandlerMapping.getHandlerMethods().forEach((info, method) -> {
            // A class-level annotation exempts every mapping of that controller, not only the
            // annotated methods.
            if (method.hasMethodAnnotation(IgnoreThePermissions.class) || method.getBeanType().isAnnotationPresent(IgnoreThePermissions.class)) {
                // getPatternValues gives all paths of one mapping, so a method mapped to two paths
                // adds two entries.
                ignoreUrls.addAll(info.getPatternValues());
            }
        });
    }

    public List<String> getIgnoreUrls() {
        return ignoreUrls;
    }

    public void setIgnoreUrls(List<String> ignoreUrls) {
        this.ignoreUrls = ignoreUrls;
    }
}
