/*
 * Serializes objects to UTF-8 JSON bytes with fastjson and reads them back through a private
 * parser config. Reading an OAuth2Authentication goes through a registered deserializer. It parses
 * the JSON object and rebuilds the request, the optional user token and every authority from their
 * fields by constructor. The constructor's class argument is ignored; the target type comes with
 * each deserialize call.
 */
package club.evrolix.cloud.starter.oauth2.server.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

/***
 * @Description: 使用 fastjson 序列化认证信息
 * OAuth2Authentication, OAuth2Request, 用户和 SimpleGrantedAuthority 都没有默认构造方法, 由自定义的反序列化器按字段重新构建
 */
public class FastJsonRedisTokenStoreSerializationStrategy {

    /**
     * A private instance, so the registration below changes only parsing done through this class,
     * not fastjson's global config.
     */
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        // Registered once when the class loads, before any deserialize call can use CONFIG.
        CONFIG.putDeserializer(OAuth2Authentication.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                JSONObject json = parser.parseObject();
                JSONObject request = json.getJSONObject("oAuth2Request");
                // Reads back the request fields by the names fastjson wrote from the getters;
                // authorities go through the shared helper below.
                OAuth2Request oAuth2Request = new OAuth2Request(request.getObject("requestParameters", new TypeReference<Map<String, String>>() {}),
                        request.getString("clientId"), authorities(request.getJSONArray("authorities")), request.getBooleanValue("approved"),
                        request.getObject("scope", new TypeReference<Set<String>>() {}), request.getObject("resourceIds", new TypeReference<Set<String>>() {}),
                        request.getString("redirectUri"), request.getObject("responseTypes", new TypeReference<Set<String>>() {}),
                        request.getObject("extensions", new TypeReference<Map<String, Serializable>>() {}));
                //只有客户端的认证没有用户, 用户以用户名作为 principal
                JSONObject user = json.getJSONObject("userAuthentication");
                // Only the name and authorities are kept: the rebuilt principal is the user name
                // string, not the original principal object, and credentials are null. E.g. user
                // admin with *:*:* comes back as principal admin holding *:*:*.
                UsernamePasswordAuthenticationToken userAuthentication = user == null ? null
                        : new UsernamePasswordAuthenticationToken(user.getString("name"), null, authorities(user.getJSONArray("authorities")));
                // The cast is unchecked because the deserializer's interface is generic in T.
                return (T) new OAuth2Authentication(oAuth2Request, userAuthentication);
            }

            @Override
            public int getFastMatchToken() {
                // LBRACE tells fastjson that this deserializer expects a value that starts with {.
                return JSONToken.LBRACE;
            }
        });
    }

    /**
     * 反序列化的类型由 deserialize 的参数给出
     */
    public FastJsonRedisTokenStoreSerializationStrategy(Class<?> clazz) {
    }

    public byte[] serialize(Object object) {
        // Without circular-reference detection, repeated objects are written in full instead of as
        // $ref markers, so the deserializer finds plain values wherever it reads a field.
        return JSON.toJSONBytes(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    public <T> T deserialize(byte[] bytes, Class<T> clazz) {
        // Decodes as UTF-8, the charset toJSONBytes writes by default.
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), clazz, CONFIG);
    }

    /**
     * A null array, as when the field is absent, gives an empty list. Each element must be an
     * object with an authority field, e.g. [{"authority":"read"}] gives one SimpleGrantedAuthority
     * read.
     */
    private static List<GrantedAuthority> authorities(JSONArray array) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            authorities.add(new SimpleGrantedAuthority(array.getJSONObject(i).getString("authority")));
        }
        return authorities;
    }
}
