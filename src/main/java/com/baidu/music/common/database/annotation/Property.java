package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: Property
 * Role: 映射数据库表普通(非Id和外键指向等)字段
 * Note：
 *       使用方法：放在实体类的想要映射的字段名前面即可，格式如下：
          @Property(column ="userName", defaultValue = "guest")
		  private String userName;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Property {
	/**
	 * Column name for the field; per the note on defaultValue, a string default is written with
	 * its own single quotes.
	 */
	String column() default "";
	/** 默认值为字符串示例：'default' */
	String defaultValue() default "";
}
