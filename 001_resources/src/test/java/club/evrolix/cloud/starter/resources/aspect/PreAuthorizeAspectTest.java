/*
 * Calls PreAuthorizeAspect.around directly with a mocked join point whose method is one of
 * Target's annotated methods. The security context holds an OAuth2 authentication for client app,
 * with scope read and permission sys:user:list. Each annotated method has a condition this
 * authentication fails, so every call is expected to throw HasPermissionException instead of
 * returning the proceed result. The context is cleared after each test so the thread-bound
 * authentication does not leak into other tests.
 */
package club.evrolix.cloud.starter.resources.aspect;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import club.evrolix.cloud.exception.HasPermissionException;
import club.evrolix.cloud.starter.resources.anotation.LyPreAuthorize;
import club.evrolix.cloud.starter.resources.service.MyUsernamePasswordAuthenticationToken;

import java.util.Collections;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

/***
 * @Description: @LyPreAuthorize 拒绝的分支
 */
class PreAuthorizeAspectTest {

    /**
     * The methods only carry annotations; their bodies never run because proceed is mocked.
     */
    static class Target {
        @LyPreAuthorize(notHasPermission = "sys:user:list")
        void notHasPermission() {
        }

        @LyPreAuthorize(hasClient = "other")
        void otherClient() {
        }

        @LyPreAuthorize(hasScope = "read", write = true)
        void everyAttribute() {
        }
    }

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    private Object around(String method) throws Throwable {
        // Client id app and scope read are the values the hasClient and hasScope checks compare
        // against.
        OAuth2Request request = new OAuth2Request(null, "app", null, true, Collections.singleton("read"), null, null, null, null);
        // Holding sys:user:list makes notHasPermission on that same code fail.
        MyUsernamePasswordAuthenticationToken user = new MyUsernamePasswordAuthenticationToken("user", null, Collections.singleton("sys:user:list"));
        SecurityContextHolder.getContext().setAuthentication(new OAuth2Authentication(request, user));
        ProceedingJoinPoint point = mock(ProceedingJoinPoint.class);
        MethodSignature signature = mock(MethodSignature.class);
        when(point.getSignature()).thenReturn(signature);
        when(signature.getMethod()).thenReturn(Target.class.getDeclaredMethod(method));
        // A wrongly allowed call would return ok instead of throwing, which fails the assertion.
        when(point.proceed()).thenReturn("ok");
        return new PreAuthorizeAspect().around(point);
    }

    @Test
    void deniesWhenNotHasIsMetOrClientDiffers() throws Throwable {
        assertThrows(HasPermissionException.class, () -> around("notHasPermission"));
        // The token's client app differs from other, so hasClient fails.
        assertThrows(HasPermissionException.class, () -> around("otherClient"));
        //每个设置的属性都检查: hasScope 满足, write 不满足
        assertThrows(HasPermissionException.class, () -> around("everyAttribute"));
    }
}
