/*
 * Issues and redeems one-time OAuth2 authorization codes kept in Redis under two keys per client:
 * the client prefix plus client id maps to the current code, and the code prefix plus the code
 * maps to an OauthCode record holding client id, code and serialized authentication. Creating a
 * code first checks whether the client's current code belongs to the same user name and, if so,
 * returns it with renewed expiry. Otherwise it writes a fresh code under both keys with a
 * five-minute expiry. Consuming a code looks up the record, deletes both keys, then deserializes
 * the authentication. The serializer flag is read at both write and read time, so it must not
 * change while codes are outstanding.
 */
package club.evrolix.cloud.starter.resources.service;

import club.evrolix.cloud.starter.oauth2.server.model.OauthCode;
import club.evrolix.cloud.starter.oauth2.server.properties.Oauth2ServerProperties;
import club.evrolix.cloud.starter.oauth2.server.serializer.FastJsonRedisTokenStoreSerializationStrategy;
import club.evrolix.cloud.starter.redis.service.RedisService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.common.util.RandomValueStringGenerator;
import org.springframework.security.oauth2.common.util.SerializationUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;

@Configuration
@EnableConfigurationProperties(Oauth2ServerProperties.class)
public class MyAuthorizationCodeServicesImpl implements AuthorizationCodeServices {
    @Resource
    Oauth2ServerProperties oAuth2Properties;

    /**
     * Produces random codes of 12 characters.
     */
    private RandomValueStringGenerator randomValueStringGenerator = new RandomValueStringGenerator(12);
    /**
     * Used only when isEnableFastJsonSerializer is true; otherwise Java serialization via
     * SerializationUtils applies.
     */
    private FastJsonRedisTokenStoreSerializationStrategy serializations = new FastJsonRedisTokenStoreSerializationStrategy(Object.class);
    @Resource
    RedisService redisService;

    @Override
    public String createAuthorizationCode(OAuth2Authentication oAuth2Authentication) {
        // The client id keys the per-client entry, so only one current code is tracked per client.
        String clientId = oAuth2Authentication.getOAuth2Request().getClientId();
        return saveCode(clientId, oAuth2Authentication);
    }

    @Override
    public OAuth2Authentication consumeAuthorizationCode(String code) {
        String oauthCodePrefix = oAuth2Properties.getOauthCodePrefix();
        // With code prefix P and code "abc", the record is read from key "Pabc".
        OauthCode oauthCode = redisService.getCacheObject(oauthCodePrefix + code);
        if (oauthCode != null) {
            // Both keys are deleted before deserializing, so a second call with the same code
            // finds no record and throws.
            remove(code, oauthCode.getClientId());
            if (oAuth2Properties.isEnableFastJsonSerializer()) {
                return serializations.deserialize(oauthCode.getAuthentication(), OAuth2Authentication.class);
            } else {
                return SerializationUtils.deserialize(oauthCode.getAuthentication());
            }
        }

        // Reached for unknown codes and for codes whose five-minute expiry has passed.
        throw new InvalidGrantException("授权码无效: " + code);

    }

    private String saveCode(String clientId, OAuth2Authentication oAuth2Authentication) {
        String codeClientPrefix = oAuth2Properties.getCodeClientPrefix();
        String oauthCodePrefix = oAuth2Properties.getOauthCodePrefix();
        // An existing code is reused only when its stored authentication has the same user name as
        // the new request.
        if (isCachedForSameUser(clientId, codeClientPrefix, oauthCodePrefix, oAuth2Authentication)) {
            // Both keys are read again here; if either expired since the check, null comes back
            // and a new code is generated below.
            String cacheCode = getCachedCode(clientId,codeClientPrefix,oauthCodePrefix);
            if(cacheCode != null){
                return cacheCode;
            }
        }
        String code = randomValueStringGenerator.generate();
        OauthCode oauthCode = new OauthCode();
        oauthCode.setClientId(clientId);
        oauthCode.setCode(code);
        if (oAuth2Properties.isEnableFastJsonSerializer()) {
            oauthCode.setAuthentication(serializations.serialize(oAuth2Authentication));
        } else {
            oauthCode.setAuthentication(SerializationUtils.serialize(oAuth2Authentication));
        }
        // Overwriting the client key unlinks any earlier code, whose record stays until its own
        // expiry.
        redisService.setCacheObject(codeClientPrefix + clientId, code);
        redisService.expire(codeClientPrefix + clientId, 5, TimeUnit.MINUTES);
        redisService.setCacheObject(oauthCodePrefix + code, oauthCode);
        redisService.expire(oauthCodePrefix + code, 5, TimeUnit.MINUTES);
        return code;
    }

    private boolean isCachedForSameUser(String clientId, String codeClientPrefix, String oauthCodePrefix,
                                        OAuth2Authentication oAuth2Authentication) {
        String cacheCode = redisService.getCacheObject(codeClientPrefix + clientId);
        if (cacheCode == null) {
            return false;
        }
        OauthCode oauthCode = redisService.getCacheObject(oauthCodePrefix + cacheCode);
        // A client key pointing to a missing record, or to one without authentication, counts as
        // no cached code.
        if (oauthCode == null || oauthCode.getAuthentication() == null) {
            return false;
        }
        OAuth2Authentication cached;
        if (oAuth2Properties.isEnableFastJsonSerializer()) {
            cached = serializations.deserialize(oauthCode.getAuthentication(), OAuth2Authentication.class);
        } else {
            cached = SerializationUtils.deserialize(oauthCode.getAuthentication());
        }
        // Only principal names are compared, via Objects.equals, so two null names also count as a
        // match.
        return cached != null && Objects.equals(cached.getName(), oAuth2Authentication.getName());
    }

    private void remove(String code, String clientId) {
        // The client key is deleted whatever code it currently points to.
        redisService.deleteObject(oAuth2Properties.getOauthCodePrefix() + code);
        redisService.deleteObject(oAuth2Properties.getCodeClientPrefix() + clientId);
    }

    // Returns the still-cached code for the client and renews its expiry, or null if none is cached
    private String getCachedCode(String clientId,String codeClientPrefix, String oauthCodePrefix) {
        String cacheCode = redisService.getCacheObject(codeClientPrefix + clientId);
        if(cacheCode != null ){
            OauthCode oauthCode = redisService.getCacheObject(oauthCodePrefix + cacheCode);
            if(oauthCode != null){
                // Both keys get a fresh five-minute expiry, counted from this reuse.
                redisService.expire(codeClientPrefix + clientId, 5, TimeUnit.MINUTES);
                redisService.expire(oauthCodePrefix + cacheCode, 5, TimeUnit.MINUTES);
                return oauthCode.getCode();
            }
        }
        return null;
    }
}
