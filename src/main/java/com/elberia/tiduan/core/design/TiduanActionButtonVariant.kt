/*
 * Names the three visual variants an action button can take.
 */
package com.elberia.tiduan.core.design

enum class TiduanActionButtonVariant { Primary, Secondary, Destructive }
