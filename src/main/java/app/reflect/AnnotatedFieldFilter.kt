package app.reflect

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * 字段过滤
 */
class AnnotatedFieldFilter : ExclusionStrategy {

    /**
     * 实现 ExclusionStrategy 的 shouldSkipClass
     * 不跳过任何类
     */
    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }

    /**
     * 实现 ExclusionStrategy 的 shouldSkipField
     * 带有 FieldAnnotation 注解的字段返回 true
     */
    override fun shouldSkipField(f: FieldAttributes): Boolean {
        // This needs FieldAnnotation's RUNTIME retention; otherwise getAnnotation would always
        // return null.
        return f.getAnnotation(FieldAnnotation::class.java) != null
    }
}
