/*
 * Wraps the injected RedisTemplate to store, read, expire and delete single values by string key.
 */
package club.evrolix.cloud.starter.redis.service;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/***
 * @Description: Redis 缓存操作
 */
@Component
public class RedisService {

    @Resource
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * Sets the value with no expiry; call expire afterwards when the value must lapse.
     */
    public <T> void setCacheObject(final String key, final T value) {
        redisTemplate.opsForValue().set(key, value);
    }

    public void expire(final String key, final long timeout, final TimeUnit unit) {
        redisTemplate.expire(key, timeout, unit);
    }

    /**
     * The cast is unchecked: a wrong T fails only where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getCacheObject(final String key) {
        return (T) redisTemplate.opsForValue().get(key);
    }

    public void deleteObject(final String key) {
        redisTemplate.delete(key);
    }
}
