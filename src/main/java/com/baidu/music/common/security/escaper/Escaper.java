/*
 * Contract for escaping text given as a String or an Appendable.
 */
package com.baidu.music.common.security.escaper;

public interface Escaper {
    public Appendable escape(Appendable dest);

    public String escape(String value);

}
