/*
 * Signals that creating another team or class requires VIP. Its message is user-facing text.
 */
package com.elberia.tiduan.feature.teams

internal class TeamCreationVipRequiredException : IllegalStateException("创建多个小队/班级需开通 VIP")
