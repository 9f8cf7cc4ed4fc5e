/*
 * Pairs an authorization code with its client id and the authentication as serialized bytes. The
 * class is Serializable so the whole object can be cached.
 */
package club.evrolix.cloud.starter.oauth2.server.model;

import java.io.Serializable;

/***
 * @Description: 保存在 Redis 中的授权码
 */
public class OauthCode implements Serializable {
    /**
     * A fixed version id lets instances cached earlier still be read back after recompiling, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String clientId;
    private String code;
    /**
     * 序列化后的 OAuth2Authentication
     */
    private byte[] authentication;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public byte[] getAuthentication() {
        return authentication;
    }

    public void setAuthentication(byte[] authentication) {
        this.authentication = authentication;
    }
}
