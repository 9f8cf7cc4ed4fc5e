/*
 * Marks a method with access rules that PreAuthorizeAspect checks before each call. Each non-empty
 * array or non-blank client string adds a must-have or must-not-have test, and each flag set to
 * true demands the scope of the same name. With the defaults every test is off, so a bare
 * annotation demands nothing.
 */
package club.evrolix.cloud.starter.resources.anotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * @Description: 自定义的权限控制, 是方法级别的
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface LyPreAuthorize {

    String[] hasPermission() default {};

    String[] notHasPermission() default {};

    String[] hasScope() default {};

    String[] notHasScope() default {};

    String hasClient() default "";

    String notHasClient() default "";

    String[] hasResource() default {};

    String[] notHasResource() default {};

    //---------------------------------------------------------
    // 定义快捷方式
    //---------------------------------------------------------

    boolean read() default false;

    boolean write() default false;

    boolean create() default false;

    boolean delete() default false;

    boolean all() default false;
}
