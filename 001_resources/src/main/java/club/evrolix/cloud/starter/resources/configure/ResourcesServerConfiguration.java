/*
 * Sets this service up as an OAuth2 resource server that checks every bearer token remotely at the
 * check-token endpoint, using this service's own client credentials. A custom user converter turns
 * the endpoint's answer into an authentication. The class also imports the method-security
 * configuration and plugs in custom handlers for unauthenticated and denied requests. Actuator
 * paths and the configured ignore URLs need no token, while every other request must be
 * authenticated.
 */
package club.evrolix.cloud.starter.resources.configure;

import club.evrolix.cloud.starter.resources.handler.CustomizeAccessDeniedHandler;
import club.evrolix.cloud.starter.resources.service.MyDefaultUserAuthenticationConverter;
import club.evrolix.cloud.starter.resources.web.CustomizeAuthenticationEntryPoint;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.security.oauth2.OAuth2ClientProperties;
import org.springframework.boot.autoconfigure.security.oauth2.resource.ResourceServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.AccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;

/***
 * @Description: 资源服务配置
 */
@Configuration
@EnableResourceServer
@EnableConfigurationProperties({ResourceServerProperties.class, OAuth2ClientProperties.class})
@Import(MyGlobalMethodSecurityConfiguration.class)
public class ResourcesServerConfiguration extends ResourceServerConfigurerAdapter {

    @Resource
    ResourceServerProperties resourceServerProperties;
    @Resource
    OAuth2ClientProperties oAuth2ClientProperties;
    @Resource
    AuthIgnoreConfig authIgnoreConfig;
    // Holds the bean built by accessTokenConverter below, so remoteTokenServices uses the instance
    // the context manages.
    @Resource
    private AccessTokenConverter accessTokenConverter;

    @Bean
    public AccessTokenConverter accessTokenConverter() {
        // The default converter keeps its standard claim handling. Only rebuilding the user
        // authentication from the token map is handed to MyDefaultUserAuthenticationConverter.
        DefaultAccessTokenConverter defaultAccessTokenConverter = new DefaultAccessTokenConverter();
        MyDefaultUserAuthenticationConverter myDefaultUserAuthenticationConverter = new MyDefaultUserAuthenticationConverter();
        // 自定义UserAuthenticationConverter
        defaultAccessTokenConverter.setUserTokenConverter(myDefaultUserAuthenticationConverter);
        return defaultAccessTokenConverter;
    }

    @Bean
    public RemoteTokenServices remoteTokenServices() {
        final RemoteTokenServices tokenServices = new RemoteTokenServices();
        // The token info URI, client id and secret come from Spring Boot's OAuth2 properties. The
        // client credentials authenticate this service to the check-token endpoint.
        tokenServices.setCheckTokenEndpointUrl(resourceServerProperties.getTokenInfoUri());
        tokenServices.setClientId(oAuth2ClientProperties.getClientId());
        tokenServices.setClientSecret(oAuth2ClientProperties.getClientSecret());
        //注入自定义的用户认证转换器
        tokenServices.setAccessTokenConverter(accessTokenConverter);
        return tokenServices;
    }

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
        // Inside a @Configuration class, remoteTokenServices() goes through Spring's bean proxy,
        // so the existing singleton is reused and no second instance is created.
        resources.tokenServices(remoteTokenServices()).resourceId(resourceServerProperties.getResourceId()).authenticationEntryPoint(new CustomizeAuthenticationEntryPoint()).accessDeniedHandler(new CustomizeAccessDeniedHandler());

        super.configure(resources);

    }

    @Override
    public void configure(final HttpSecurity http) throws Exception {
        /*
         * "/actuator/**" 监控不需要登陆
         */
        http.csrf().disable().authorizeRequests().antMatchers("/actuator/**").permitAll().antMatchers(authIgnoreConfig.getIgnoreUrls().stream().distinct().toArray(String[]::new)).permitAll().anyRequest().authenticated();
    }
}
