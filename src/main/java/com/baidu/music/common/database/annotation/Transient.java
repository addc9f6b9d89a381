package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: Transient
 * Role: 映射数据库表字段，并且表明此字段不作为映射表的一个字段
 * Note：
 *       使用方法：放在某一实体类的字段名前面即可，格式如下：
          @Transient
		  private States states;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Transient {

}
