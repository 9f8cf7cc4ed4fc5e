/*
 * Obtains OAuth2 client-credentials access tokens for outgoing requests. It posts the client id
 * and secret as a form to the configured token URI with a plain RestTemplate, then parses the JSON
 * reply into a token. The constructor tries this once and records the outcome in success, and a
 * failure is only logged. Later getAccessToken calls delegate to an inner OAuth2RestTemplate built
 * around the last token when one exists, and otherwise rebuild the token by hand. Either way the
 * token is copied into this template's own client context, which supplies the request header.
 */
package club.evrolix.cloud.starter.resources.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestOperations;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class CustomOAuth2RestTemplate extends OAuth2RestTemplate implements OAuth2RestOperations {
    Logger log = LoggerFactory.getLogger(CustomOAuth2RestTemplate.class);

    private OAuth2ProtectedResourceDetails resource;

    /**
     * Set true only after a token has been built; together with the inner template it decides
     * whether getAccessToken delegates or rebuilds.
     */
    private boolean success = false;

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Null until the first successful buildAccessToken, and replaced with a new instance on each
     * rebuild.
     */
    private OAuth2RestTemplate oAuth2RestTemplate;

    public CustomOAuth2RestTemplate(OAuth2ProtectedResourceDetails clientCredentialsResourceDetails) {
        super(clientCredentialsResourceDetails);
        resource = clientCredentialsResourceDetails;
        //构建时执行
        try {
            // Any exception here leaves success false, so the first getAccessToken call tries
            // again through buildAccessToken.
            this.buildAccessToken();
            success = true;
        } catch (Exception e) {
            success = false;
            log.error("初次初始化oAuth2RestTemplate 异常,如果access-token-uri地址为本服务可忽略，下次调用openFeign时将重新构建。");
        }


    }

    @Override
    public OAuth2AccessToken getAccessToken() throws UserRedirectRequiredException {
        if (success && oAuth2RestTemplate != null) {
            // The inner template hands back the token it holds or obtains one through its own
            // context and provider.
            OAuth2AccessToken accessToken = oAuth2RestTemplate.getAccessToken();
            //过期后换成新 token, 请求头取自本模板的上下文
            getOAuth2ClientContext().setAccessToken(accessToken);
            return accessToken;
        }
        return buildAccessToken();
    }

    /**
     * 如果获取失败,使用restTemplate 获取
     */
    public DefaultOAuth2AccessToken buildAccessToken() {
        String url = resource.getAccessTokenUri();

        String clientId = resource.getClientId();
        String secret = resource.getClientSecret();

        //客户端信息放在 POST 表单中, 由 RestTemplate 编码
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", clientId);
        form.add("client_secret", secret);
        form.add("grant_type", "client_credentials");
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, form, String.class);
        String responseEntityBody = responseEntity.getBody();
        JSONObject result = JSONObject.parseObject(responseEntityBody);

        String token = result.getString("access_token");
        String tokenType = result.getString("token_type");
        String scopeStr = result.getString("scope");

        // A comma-separated scope such as "read,write" becomes the set {"read","write"}, and
        // repeated entries collapse into one.
        Set<String> scope = new HashSet<>(Arrays.asList(scopeStr.split(",")));

        DefaultOAuth2AccessToken accessToken = new DefaultOAuth2AccessToken(token);
        accessToken.setTokenType(tokenType);
        accessToken.setScope(scope);
        //按 expires_in 设置过期时间, 过期后重新获取
        if (result.containsKey("expires_in")) {
            // expires_in is read as seconds, so 3600 gives an expiration 3,600,000 ms after now;
            // without the key the token has no expiration.
            accessToken.setExpiration(new Date(System.currentTimeMillis() + result.getLongValue("expires_in") * 1000L));
        }

        DefaultAccessTokenRequest defaultAccessTokenRequest = new DefaultAccessTokenRequest();
        defaultAccessTokenRequest.setCurrentUri(resource.getAccessTokenUri());
        defaultAccessTokenRequest.setExistingToken(accessToken);

        // The new inner template's context starts from a request that carries the token just
        // built, and later delegated getAccessToken calls go through it.
        oAuth2RestTemplate = new OAuth2RestTemplate(resource, new DefaultOAuth2ClientContext(defaultAccessTokenRequest));
        //请求头中的 token 取自本模板的上下文
        getOAuth2ClientContext().setAccessToken(accessToken);
        // Setting the flag here also lets a later successful rebuild recover from a failed
        // constructor attempt.
        success = true;
        return accessToken;
    }

}
