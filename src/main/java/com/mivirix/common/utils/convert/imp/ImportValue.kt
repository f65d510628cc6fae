package com.mivirix.common.utils.convert.imp

/**
 * Names the source property that BeanConvert copies into the annotated one.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ImportValue(val name: String)
