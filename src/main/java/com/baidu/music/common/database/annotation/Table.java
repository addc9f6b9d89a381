package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: Table
 * Role: 映射数据库表
 * Note：
 *       使用方法：放在实体类的类名前面即可，格式如下：
          @Table(name ="user")
		  public class User {
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Table {
	String name();
}
