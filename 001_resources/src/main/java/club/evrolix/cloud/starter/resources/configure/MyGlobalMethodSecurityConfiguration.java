/*
 * Turns on Spring Security's pre/post method annotations such as @PreAuthorize and supplies
 * MyDefaultMethodSecurityExpressionHandler to evaluate their SpEL expressions.
 */
package club.evrolix.cloud.starter.resources.configure;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

/***
 * @Description: 配置全局的方法级别的安全控制(开启@PreAuthorize(SPEL)注解), 使用自定义的表达式处理器
 */
@Configuration
//开启@PreAuthorize注解
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class MyGlobalMethodSecurityConfiguration extends GlobalMethodSecurityConfiguration {

    /**
     * The parent configuration calls this when it builds method security, so the handler returned
     * here replaces the default one.
     */
    @Override
    protected MethodSecurityExpressionHandler createExpressionHandler() {
        return new MyDefaultMethodSecurityExpressionHandler();
    }
}
