/*
 * Enforces LyPreAuthorize by wrapping each call to an annotated method. It reads the annotation
 * from the invoked method and builds a MySecurityExpressionRoot from the authentication returned
 * by Oauth2Utils. It then runs the permission, scope, client, resource and shortcut-flag tests in
 * that order. Every enabled test must pass: the first failure throws HasPermissionException and
 * the target method never runs. When all pass, or the method carries no annotation, the call
 * proceeds unchanged.
 */
package club.evrolix.cloud.starter.resources.aspect;

import club.evrolix.cloud.exception.HasPermissionException;
import club.evrolix.cloud.starter.resources.anotation.LyPreAuthorize;
import club.evrolix.cloud.starter.resources.service.MySecurityExpressionRoot;
import club.evrolix.cloud.starter.resources.utils.Oauth2Utils;

import cn.hutool.core.lang.Validator;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.Authentication;

/***
 * @Description:
 * 自定义的权限控制, 是方法级别的, 借助了Spring Security的权限判断实现
 * 没有权限时抛出 HasPermissionException
 */
@Aspect
@Configuration
public class PreAuthorizeAspect {

    /**
     * Compared against array lengths, so a test is enabled only when its array has at least one
     * entry.
     */
    private static final Integer ARRAY_EMPTY = 0;
    //若注解使用在类上, 将不会检查

    @Around(value = "@annotation(club.evrolix.cloud.starter.resources.anotation.LyPreAuthorize)")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        Signature signature = point.getSignature();
        MethodSignature methodSignature = (MethodSignature)signature;
        Method method = methodSignature.getMethod();//获取方法上的注解
        LyPreAuthorize annotation = method.getAnnotation(LyPreAuthorize.class);
        // A null here means the annotation is not visible on this Method object, and the call runs
        // unchecked instead of failing.
        if (annotation == null) {
            return point.proceed();
        }
        Authentication authentication = Oauth2Utils.getOAuth2Authentication();
        // A single root serves every test below, so all of them judge the same authentication.
        MySecurityExpressionRoot expressionRoot = new MySecurityExpressionRoot(authentication);
        if (ARRAY_EMPTY < annotation.hasPermission().length) {
            //has permission
            boolean hasPermission = expressionRoot.hasAnyPermission(annotation.hasPermission());
            if (!hasPermission) {
                throw new HasPermissionException();
            }
        }
        // This reuses hasAnyPermission, so the call is refused if the caller holds any listed
        // code. A holder of the wildcard permission is always refused once this list is non-empty,
        // because the wildcard makes hasAnyPermission return true.
        if (ARRAY_EMPTY < annotation.notHasPermission().length) {
            //not has permission
            boolean notHasPermission = expressionRoot.hasAnyPermission(annotation.notHasPermission());
            if (notHasPermission) {
                throw new HasPermissionException();
            }
        }
        if (ARRAY_EMPTY < annotation.hasScope().length) {
            //has scope
            boolean hasScope = expressionRoot.hasAnyScope(annotation.hasScope());
            if (!hasScope) {
                throw new HasPermissionException();
            }
        }
        if (ARRAY_EMPTY < annotation.notHasScope().length) {
            //not has scope
            boolean notHasScope = expressionRoot.hasAnyScope(annotation.notHasScope());
            if (notHasScope) {
                throw new HasPermissionException();
            }
        }
        // Validator.isNotEmpty skips the empty-string default. The client test is exact string
        // equality with the request's client id.
        if (Validator.isNotEmpty(annotation.hasClient())) {
            //has client
            boolean hasClient = expressionRoot.hasClient(annotation.hasClient());
            if (!hasClient) {
                throw new HasPermissionException();
            }
        }
        // Rejects a token issued to the named client and admits any other. For example,
        // notHasClient "web" refuses client web but lets client app through.
        if (Validator.isNotEmpty(annotation.notHasClient())) {
            //not has client
            boolean notHasClient = expressionRoot.hasClient(annotation.notHasClient());
            if (notHasClient) {
                throw new HasPermissionException();
            }
        }
        // Passes if any listed id is among the resource ids carried by the OAuth2 request.
        if (ARRAY_EMPTY < annotation.hasResource().length) {
            //has resource
            boolean hasResource = expressionRoot.hasAnyResource(annotation.hasResource());
            if (!hasResource) {
                throw new HasPermissionException();
            }
        }
        if (ARRAY_EMPTY < annotation.notHasResource().length) {
            //not has resource
            boolean notHasResource = expressionRoot.hasAnyResource(annotation.notHasResource());
            if (notHasResource) {
                throw new HasPermissionException();
            }
        }
        // The read, write, create and delete flags each demand the scope of that name, and all
        // demands the scope ALL. Flags set together must all be granted.
        if (annotation.read()) {
            //read
            boolean read = expressionRoot.read();
            if (!read) {
                throw new HasPermissionException();
            }
        }
        if (annotation.write()) {
            //write
            boolean write = expressionRoot.write();
            if (!write) {
                throw new HasPermissionException();
            }
        }
        if (annotation.create()) {
            //create
            boolean create = expressionRoot.create();
            if (!create) {
                throw new HasPermissionException();
            }
        }
        if (annotation.delete()) {
            //delete
            boolean delete = expressionRoot.delete();
            if (!delete) {
                throw new HasPermissionException();
            }
        }
        if (annotation.all()) {
            //admin
            boolean admin = expressionRoot.all();
            if (!admin) {
                throw new HasPermissionException();
            }
        }
        // Reached only when every enabled test passed, so the target's result or exception goes
        // back to the caller unchanged.
        return point.proceed();
    }
}
