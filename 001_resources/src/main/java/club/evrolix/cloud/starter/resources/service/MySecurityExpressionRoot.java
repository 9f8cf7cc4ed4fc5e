/*
 * Answers authority checks for one caller from two sources. The first is a permission collection
 * and user object taken from a MyUsernamePasswordAuthenticationToken inside an
 * OAuth2Authentication. The second is the scopes, client id and resource ids of that
 * authentication's OAuth2Request. The constructor captures these once, and each has/notHas method
 * then becomes a membership test through the private hasAny helpers. PreAuthorizeAspect uses it
 * directly, and it implements MethodSecurityExpressionOperations so it can serve as a
 * method-security expression root.
 */
package club.evrolix.cloud.starter.resources.service;

import java.util.Collection;

import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

/***
 * @Description: 自定义的权限控制器
 * 用于方法级别的权限注解 @PreAuthorize
 */
public class MySecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {
    private static final String ALL = "ALL";
    /**
     * Wildcard code: a caller whose permissions contain it passes every hasAnyPermission check and
     * fails every notHasAnyPermission check, whatever codes are asked for.
     */
    private static final String ALL_PERMISSION = "*:*:*";
    private Object filterObject;
    private Object returnObject;
    /**
     * filterObject, returnObject and target are set only through their setters. The constructor
     * leaves them null.
     */
    private Object target;

    /**
     * 权限集合
     */
    private Collection<?> permissions;
    /**
     * 用户对象
     */
    private Object user;
    private OAuth2Request oAuth2Request;

    public MySecurityExpressionRoot(Authentication authentication) {
        super(authentication);
        // For any other authentication type, oAuth2Request, permissions and user all stay null.
        if (authentication instanceof OAuth2Authentication) {
            OAuth2Authentication oAuth2Authentication = (OAuth2Authentication) authentication;
            Authentication userAuthentication = oAuth2Authentication.getUserAuthentication();
            this.oAuth2Request = oAuth2Authentication.getOAuth2Request();
            // Permissions and user are filled only when the user part is this token type.
            // Otherwise permissions stays null, and hasAny then returns false for every permission
            // asked.
            if (userAuthentication instanceof MyUsernamePasswordAuthenticationToken) {
                MyUsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = (MyUsernamePasswordAuthenticationToken) userAuthentication;
                this.permissions = usernamePasswordAuthenticationToken.getPermissions();
                this.user = usernamePasswordAuthenticationToken.getPrincipal();
            }
        }
    }

    public final boolean hasPermission(Object permission) {
        return this.hasAnyPermission(permission);
    }

    public final boolean notHasPermission(Object permission) {
        return !this.hasAnyPermission(permission);
    }

    /**
     * Java picks this overload over the varargs one when a String[] is passed, as the aspect does.
     * Example: with permissions {"user:add"} and values {"user:del","user:add"}, the wildcard test
     * fails, then hasAny matches the second code and returns true.
     */
    public final boolean hasAnyPermission(String[] values) {
        if (permissions != null && permissions.contains(ALL_PERMISSION)) {
            return true;
        }
        return hasAny(permissions, values);
    }

    public final boolean hasAnyPermission(Object... values) {
        if (permissions != null && permissions.contains(ALL_PERMISSION)) {
            return true;
        }
        return hasAny(permissions, values);
    }

    public final boolean notHasAnyPermission(String[] values) {
        if (permissions != null && permissions.contains(ALL_PERMISSION)) {
            return false;
        }
        return !hasAny(permissions, values);
    }

    public final boolean hasScope(Object scope) {
        return hasAny(this.oAuth2Request.getScope(), scope);
    }

    public final boolean notHasScope(Object scope) {
        return !hasAny(this.oAuth2Request.getScope(), scope);
    }

    public final boolean hasAnyScope(Object... values) {
        return hasAny(this.oAuth2Request.getScope(), values);
    }

    public final boolean hasAnyScope(String[] values) {
        return hasAny(this.oAuth2Request.getScope(), values);
    }

    public final boolean notHasAnyScope(Object... values) {
        return !hasAny(this.oAuth2Request.getScope(), values);
    }

    /**
     * Both ids must be non-null and equal. A null on either side counts as no match, so
     * notHasClient returns true in that case.
     */
    public final boolean hasClient(String clientId) {
        String client = this.oAuth2Request.getClientId();
        if (client == null || clientId == null) {
            return false;
        }
        return client.equals(clientId);
    }

    public final boolean notHasClient(String clientId) {
        String client = this.oAuth2Request.getClientId();
        if (client == null || clientId == null) {
            return true;
        }
        return !client.equals(clientId);
    }

    public final boolean hasResource(Object resource) {
        return this.hasAnyResource(resource);
    }

    public final boolean notHasResource(Object resource) {
        return !this.hasAnyResource(resource);
    }

    public final boolean hasAnyResource(Object... values) {
        return this.hasAny(this.oAuth2Request.getResourceIds(), values);
    }

    public final boolean hasAnyResource(String[] values) {
        return this.hasAny(this.oAuth2Request.getResourceIds(), values);
    }

    public final boolean notHasAnyResource(Object... values) {
        return !this.hasAny(this.oAuth2Request.getResourceIds(), values);
    }

    /**
     * 是否有任意匹配
     */
    private boolean hasAny(Collection<?> collection, Object... values) {
        if (collection != null) {
            for (int i = 0; i < values.length; i++) {
                if (collection.contains(values[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasAny(Collection<?> collection, String[] values) {
        //默认所有的权限都没有
        boolean hasAny = false;
        if (collection != null) {
            for (String code : values) {
                if (collection.contains(code)) {
                    hasAny = true;
                    break;
                }
            }
        }
        return hasAny;
    }

    /**
     * Each shortcut tests one fixed scope name. all() needs a scope literally named ALL and does
     * not stand for holding every other scope.
     */
    public final boolean read() {
        return this.hasScope("read");
    }

    public final boolean write() {
        return this.hasScope("write");
    }

    public final boolean create() {
        return this.hasScope("create");
    }

    public final boolean delete() {
        return this.hasScope("delete");
    }

    public final boolean all() {
        return this.hasScope(ALL);
    }

    @Override
    public Object getFilterObject() {
        return this.filterObject;
    }

    @Override
    public Object getReturnObject() {
        return this.returnObject;
    }

    @Override
    public void setFilterObject(Object obj) {
        this.filterObject = obj;
    }

    @Override
    public void setReturnObject(Object obj) {
        this.returnObject = obj;
    }

    @Override
    public Object getThis() {
        return target;
    }

    /**
     * Stores the object that getThis returns.
     */
    public void setThis(Object obj) {
        this.target = obj;
    }

    public Collection<?> getPermissions() {
        return permissions;
    }

    public void setPermissions(Collection<?> permissions) {
        this.permissions = permissions;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }
}
