/*
 * Two levels of update prompt: recommended or required.
 */
package com.elberia.tiduan.core.config

enum class MobileUpdateKind {
  Recommended,
  Required,
}
