/*
 * Holds the notice shown when project creation is refused for lacking VIP.
 */
@file:JvmName("TiduanProjectCreationAccessViewModelKt")

package com.elberia.tiduan.feature.teams

const val tiduanProjectCreationVipNotice: String = "创建体锻项目需开通 VIP"
