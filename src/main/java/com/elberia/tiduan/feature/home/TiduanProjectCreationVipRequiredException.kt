package com.elberia.tiduan.feature.home

/** 创建体锻项目缺少 VIP 权限时抛出。 */
internal class TiduanProjectCreationVipRequiredException : IllegalStateException("创建体锻项目需开通 VIP")
