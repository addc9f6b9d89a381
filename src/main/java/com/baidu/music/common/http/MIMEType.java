package com.baidu.music.common.http;

/**
 * MIME扩展类型 此类作为MIME类型的具体扩充使用，可以在此类中扩展自定义的MIME类型
 */
public class MIMEType {
    /** 文本 */
    public static final String TEXT = "text";

    /** 图片 */
    public static final String IMAGE = "image";
}
