package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: Id
 * Role: 映射数据库表主键（一个实体中，必须且只能有一个）
 * Note：
 *       使用方法：放在实体类的想要成为主键的字段名前面即可，格式如下：
          @Id(column ="user_id")
		  private Integer userId;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Id {
	/**
	 * RUNTIME retention keeps this readable by reflection; the column name defaults to an empty
	 * string.
	 */
	String column() default "";
}
