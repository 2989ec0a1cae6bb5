package app.reflect

import j.h.b.b
import j.h.b.c

/**
 * 字段过滤
 */
class AnnotatedFieldFilter : b {

    /**
     * 实现 b 接口中的 a 接口
     * 不跳过任何类
     */
    override fun a(clazz: Class<*>?): Boolean {
        return false
    }

    /**
     * 实现 b 中的 b 接口
     * 带有 FieldAnnotation 注解的字段返回 true
     */
    override fun b(f: c): Boolean {
        // This needs FieldAnnotation's RUNTIME retention; otherwise getAnnotation would always
        // return null.
        return f.a.getAnnotation(FieldAnnotation::class.java) != null
    }
}
