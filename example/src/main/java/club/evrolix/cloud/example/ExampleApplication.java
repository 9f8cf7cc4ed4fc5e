/*
 * Starts one application that is both authorization server and resource server. Two in-memory
 * users log in with HTTP basic, and only on the authorize endpoint. One client, whose id and
 * secret come from the OAuth2 client properties, may use authorization codes or client credentials
 * with scopes read and write. Codes are issued and consumed through the injected
 * AuthorizationCodeServices bean, not Spring's default store. Token validity is read from a
 * property.
 */
package club.evrolix.cloud.example;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2ClientProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/***
 * @Description: 示例应用: 同一个服务既是授权服务, 也是使用两个 starter 的资源服务
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 两个内存用户: admin 拥有全部权限, user 只有 sys:user:list
     */
    @Bean
    public UserDetailsService userDetailsService() {
        // The {noop} prefix makes the delegating password encoder compare passwords as plain text,
        // so admin logs in with admin. The authority strings are the permissions that later checks
        // compare.
        return new InMemoryUserDetailsManager(User.withUsername("admin").password("{noop}admin").authorities("*:*:*").build(),
                User.withUsername("user").password("{noop}user").authorities("sys:user:list").build());
    }

    /***
     * @Description: /oauth/authorize 使用 HTTP basic 登录
     */
    @Configuration
    public static class LoginConfiguration extends WebSecurityConfigurerAdapter {

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // antMatcher confines this chain to /oauth/authorize; requests to other paths are not
            // matched by it.
            http.antMatcher("/oauth/authorize").authorizeRequests().anyRequest().authenticated().and().httpBasic();
        }
    }

    /***
     * @Description: 授权服务, 授权码保存在 Redis
     */
    @Configuration
    @EnableAuthorizationServer
    public static class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

        @Resource
        OAuth2ClientProperties oAuth2ClientProperties;
        @Resource
        AuthorizationCodeServices myAuthorizationCodeServicesImpl;
        //token 有效期, 默认与 Spring 相同 (12 小时)
        @Value("${example.access-token-validity-seconds:43200}")
        int accessTokenValiditySeconds;

        @Override
        public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
            // The {noop} secret is compared as plain text, and the redirect URI must match the one
            // that requests send. autoApprove skips the consent page, so authorize redirects
            // straight to the callback with a code.
            clients.inMemory().withClient(oAuth2ClientProperties.getClientId()).secret("{noop}" + oAuth2ClientProperties.getClientSecret())
                    .authorizedGrantTypes("authorization_code", "client_credentials").scopes("read", "write")
                    .redirectUris("http://localhost:8080/callback").autoApprove(true).accessTokenValiditySeconds(accessTokenValiditySeconds);
        }

        @Override
        public void configure(AuthorizationServerSecurityConfigurer security) {
            //客户端可用请求参数认证, check_token 需要客户端认证
            security.allowFormAuthenticationForClients().checkTokenAccess("isAuthenticated()");
        }

        @Override
        public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
            // Code creation and consumption go through the injected bean instead of Spring's
            // in-memory default.
            endpoints.authorizationCodeServices(myAuthorizationCodeServicesImpl);
        }
    }
}
