package com.baidu.music.common.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * Type: Local Annotation
 * Name: OneToMany
 * Role: 映射数据库表字段(从表ManyToOne注解对应的从属值)，引用主键，一对多主表填写
 * Note：
 *       使用方法：放在某一实体类的字段名前面即可，格式如下：
          @OneToMany(manyColumn = "city_id")
		  private List<Obj> mCity;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface OneToMany {
	/** 从表：被归纳到的主表的主键字段名 */
	String manyColumn();
}
