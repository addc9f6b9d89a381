package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: ManyToOne
 * Role: 映射数据库表字段(实体表OneToMany注解的从属id)，引用主键，一对多从表填写
 * Note：
 *       使用方法：放在某一实体类的字段名前面即可，格式如下：
          @ManyToOne(column ="city_id")
		  private City city;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface ManyToOne {
	/**
	 * Names the foreign-key column in this table; it should match the manyColumn given on the
	 * owning side's OneToMany.
	 */
	String column() default "";
}
