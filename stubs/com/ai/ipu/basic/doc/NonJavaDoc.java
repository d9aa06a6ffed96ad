/*
 * 替身(stand-in)：代替IPU基础库的文档标记注解。
 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;

@Documented
public @interface NonJavaDoc {
}
