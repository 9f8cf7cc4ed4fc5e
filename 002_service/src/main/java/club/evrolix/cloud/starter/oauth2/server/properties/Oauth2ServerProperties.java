/*
 * Binds the oauth2.server settings: the Redis key prefix for codes, the prefix for each client's
 * current code, and a switch that picks fastjson over JDK serialization for stored
 * authentications.
 */
package club.evrolix.cloud.starter.oauth2.server.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/***
 * @Description: 授权服务配置
 */
@ConfigurationProperties(prefix = "oauth2.server")
public class Oauth2ServerProperties {

    /**
     * 授权码的 key 前缀
     */
    private String oauthCodePrefix = "oauth:code:";
    /**
     * 客户端当前授权码的 key 前缀
     */
    private String codeClientPrefix = "oauth:code:client:";
    /**
     * 是否使用 fastjson 序列化认证信息, 默认使用 JDK 序列化
     */
    private boolean enableFastJsonSerializer = false;

    public String getOauthCodePrefix() {
        return oauthCodePrefix;
    }

    public void setOauthCodePrefix(String oauthCodePrefix) {
        this.oauthCodePrefix = oauthCodePrefix;
    }

    /**
     * The client prefix begins with the code prefix, so a key pattern such as oauth:code:* also
     * matches client keys.
     */
    public String getCodeClientPrefix() {
        return codeClientPrefix;
    }

    public void setCodeClientPrefix(String codeClientPrefix) {
        this.codeClientPrefix = codeClientPrefix;
    }

    public boolean isEnableFastJsonSerializer() {
        return enableFastJsonSerializer;
    }

    /**
     * The application test turns this on at run time and resets it in finally.
     */
    public void setEnableFastJsonSerializer(boolean enableFastJsonSerializer) {
        this.enableFastJsonSerializer = enableFastJsonSerializer;
    }
}
