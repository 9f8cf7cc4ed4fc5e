/*
 * Makes method-security expressions, such as those in @PreAuthorize, evaluate against
 * MySecurityExpressionRoot instead of Spring's default root, so that root's own functions can be
 * called inside expressions. Each evaluation gets a fresh root that still carries the handler's
 * permission evaluator, role hierarchy and role prefix.
 */
package club.evrolix.cloud.starter.resources.configure;

import club.evrolix.cloud.starter.resources.service.MySecurityExpressionRoot;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

/***
 * @Description: 自定义的方法级别表达式处理器, 使用 MySecurityExpressionRoot
 */
public class MyDefaultMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

    /**
     * One resolver instance is shared by every root; it tells anonymous and remember-me
     * authentications apart from full ones.
     */
    private final AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication, MethodInvocation invocation) {
        MySecurityExpressionRoot root = new MySecurityExpressionRoot(authentication);
        // Exposes the invoked target object to expressions as this.
        root.setThis(invocation.getThis());
        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(trustResolver);
        root.setRoleHierarchy(getRoleHierarchy());
        root.setDefaultRolePrefix(getDefaultRolePrefix());
        return root;
    }
}
