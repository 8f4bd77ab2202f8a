/*
 * Turns exercise project and record views into display-ready values for the profile statistics
 * screens and the record detail and edit screens. Statistics keep only records with a full score
 * result, sort them into Asia/Shanghai calendar buckets, and reduce them to a best record, an
 * average and chart points according to the project's compareDirection. Record helpers combine one
 * record with a map of batch-resolved files to build media, score, time, target and download-bar
 * values, and split the file ids to resolve into those needed first and the rest. Edit helpers key
 * targets as "task:team:task" or "free:team" and gather candidate check-in targets. Every day,
 * week and month boundary and every formatted date uses the one shared Shanghai time zone.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.memberCount
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.FileMetadata
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCheckinTaskView
import com.elberia.tiduan.core.tiduan.isHiddenByModeration
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanProjectRules

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * ignoreUnknownKeys lets file metadata that carries extra fields still decode into FileMetadata
 * rather than failing, which would make decodedFileMetadata return null.
 */
private val ProfileFileMetadataJson = Json {
    ignoreUnknownKeys = true
}
/**
 * Shared zone for every bucket edge, day offset and formatted date below, so "today" and period
 * boundaries do not depend on the device zone.
 */
private val ShanghaiTimeZone = TimeZone.getTimeZone("Asia/Shanghai")
/**
 * Full date-and-time text used for detail timestamps older than 72 hours and for
 * profileStatsDateTimeText.
 */
private val ProfileRecordDetailDateFormatter = SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
private val ProfileRecordCompactDateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = ShanghaiTimeZone }
private val ProfileStatsBucketDayFormatter = SimpleDateFormat("d", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
private val ProfileStatsBucketMonthFormatter = SimpleDateFormat("M", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
/**
 * Week buckets use this month label, shown only on the first week of each month in the sequence.
 */
private val ProfileStatsBucketWeekMonthFormatter = SimpleDateFormat("M月", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
/**
 * Record cards omit the year when the record falls in the current year; otherwise the
 * year-qualified pattern on the next line is used.
 */
private val ProfileRecordCardSameYearDateFormatter = SimpleDateFormat("M月d日", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
private val ProfileRecordCardDifferentYearDateFormatter = SimpleDateFormat("yyyy年M月d日", Locale.SIMPLIFIED_CHINESE).apply { timeZone = ShanghaiTimeZone }
/**
 * Local calendar date used by the edit screen. Both sides of the "is this record from today" check
 * come from this formatter, so they compare as equal strings.
 */
private val ProfileRecordLocalDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = ShanghaiTimeZone }
/**
 * Prints up to eight fraction digits, drops trailing zeros and disables grouping, so "12.50"
 * becomes "12.5" and "1000" stays "1000" rather than "1,000".
 */
private val ProfileRecordNumericFormatter = DecimalFormat("0.########").apply { isGroupingUsed = false }
/**
 * Parsers are tried in order, first with milliseconds and then without. Input must go through
 * normalizedIsoOffset first so that its offset fits the "Z" pattern letter.
 */
private val IsoDateParsers = listOf(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
)
/**
 * Width over height used when no usable image size metadata is found; 9/16 is 0.5625, a portrait
 * frame.
 */
private const val ProfileRecordMediaFallbackAspectRatio = 9f / 16f
/**
 * Public so the download flow can report this exact text.
 * profileRecordDownloadErrorSettingsActionTitle matches it by string equality, so any other
 * wording gets no settings action.
 */
const val ProfileRecordPhotoLibraryPermissionDeniedMessage = "需要允许添加到相册后才能下载。"
/**
 * At most four member cells in a free check-in target's grid. Extra members are dropped, but the
 * accessibility label still states team.memberCount.
 */
private const val ProfileRecordTargetLeadingGridMaxMembers = 4
/**
 * Detail charts use all twenty buckets as the axis, while period statistics use only the last
 * bucket.
 */
private const val ProfileStatsDefaultBucketCount = 20

/**
 * Builds one card per project that has a result unit and at least one scored record, in the order
 * of the projects list. Each card pairs the all-variant best with a seven-day view of a single
 * trend variant.
 */
fun profileStatsProjectCards(
    projects: List<TiduanExerciseProjectView>,
    records: List<TiduanExerciseRecordView>,
    now: Date = Date(),
): List<ProfileStatsProjectCardPresentation> {
    // Only records with all four result fields count, so projects whose records lack a score never
    // produce a card.
    val scoredRecords = records.filter { it.hasScoreResult() }
    val recordedProjectIds = scoredRecords.map { it.project.id }.toSet()
    // Projects with a null resultUnitCode are dropped even when they have scored records.
    return projects.filter {
        it.resultUnitCode != null && it.id in recordedProjectIds
    }.mapNotNull { project ->
        val projectRecords = scoredRecords.filter { it.project.id == project.id }
        // Null when none of the recorded variant ids is among the project's variants, and the card
        // is then skipped.
        val displayProject = project.withRecordedStatsVariants(projectRecords) ?: return@mapNotNull null
        // Trend variant: the variant of the most recently recorded record, else the default
        // variant, else the first variant.
        val trendProject = preferredStatsVariant(displayProject, projectRecords)
        val trendProjectId = trendProject?.id
        val trendRecords = projectRecords.filter { it.projectVariant.id == trendProjectId }
        // Rolling window from midnight six days before now up to now inclusive. Records in the
        // future or with unparsable times are excluded.
        val weekRecords = trendRecords.filter { it.recordedAtDate()?.isWithinLastDays(7, now) == true }
        val periodBestRecord = bestTiduanRecord(projectRecords, project.compareDirection)
        // No average for win_draw_loss projects; the average may still be null when no week record
        // has a numeric value.
        val periodAverageText = if (profileStatsShouldShowAverage(project.resultUnitCode)) {
            profileStatsAverageScoreText(weekRecords)
        } else null
        // Arguments are positional, and the final argument is the number of week records, not the
        // number of all records.
        ProfileStatsProjectCardPresentation(periodBestRecord, displayProject, projectRecords, weekRecords, trendProject, periodAverageText, weekRecords.size)
    }
}

/**
 * Builds the detail view for one project: the chosen variant, the twenty buckets ending at the
 * current period, and best and average values for that variant.
 */
fun profileStatsDetailPresentation(
    project: TiduanExerciseProjectView,
    records: List<TiduanExerciseRecordView>,
    selectedVariantId: String?,
    period: ProfileStatsPeriod,
    hasPersonalVip: Boolean,
    now: Date = Date(),
): ProfileStatsDetailPresentation {
    val scoredRecords = records.filter { it.hasScoreResult() }
    // Restricts variants to those that have scored records. When none match, the project is kept
    // with no variants, so selectedVariant ends up null.
    val trendProject = project.withRecordedStatsVariants(scoredRecords) ?: project.copy(variants = emptyList())
    // A selected id is honoured only if it is among the recorded variants; otherwise the preferred
    // variant rule applies.
    val displayProject = selectedVariantId?.let { id -> trendProject.variants.firstOrNull { it.id == id } } ?: preferredStatsVariant(trendProject, scoredRecords)
    val displayProjectId = displayProject?.id
    // Every statistic below comes from this single-variant list.
    val projectRecords = scoredRecords.filter { it.projectVariant.id == displayProjectId }
    val allPeriods = profileStatsBuckets(period, now)
    // Only the last bucket, the current day, week or month through its end, feeds the period list,
    // period best and period average.
    val periodPoints = allPeriods.takeLast(1)
    val filteredRecords = profileStatsVisibleRecords(projectRecords, periodPoints)
    // bestRecord is the all-time best for the variant, while periodBestRecord covers only the
    // current bucket. The trend is locked for users without personal VIP.
    return ProfileStatsDetailPresentation(
        bestRecord = bestTiduanRecord(projectRecords, project.compareDirection),
        buckets = allPeriods,
        isTrendLocked = !hasPersonalVip,
        period = period,
        periodAverageText = if (profileStatsShouldShowAverage(project.resultUnitCode)) profileStatsAverageScoreText(filteredRecords) else null,
        periodBestRecord = bestTiduanRecord(filteredRecords, project.compareDirection),
        periodRecords = filteredRecords,
        project = trendProject,
        records = projectRecords,
        selectedVariant = displayProject,
    )
}

/**
 * Case-insensitive check; a null unit returns true, so the average is allowed.
 */
fun profileStatsShouldShowAverage(unitCode: String?): Boolean = unitCode?.lowercase(Locale.ROOT) != "win_draw_loss"

/**
 * Builds count consecutive calendar periods in Shanghai time, where the last one contains now.
 * Each bucket runs from the start of a period to the millisecond before the next period starts.
 */
fun profileStatsBuckets(
    period: ProfileStatsPeriod,
    now: Date = Date(),
    count: Int = ProfileStatsDefaultBucketCount,
): List<ProfileStatsBucket> {
    // A count of zero or less becomes one bucket.
    val safeCount = count.coerceAtLeast(1)
    val calendar = Calendar.getInstance(ShanghaiTimeZone, Locale.SIMPLIFIED_CHINESE)
    calendar.time = now
    // startOfDay, startOfWeek and startOfMonth mutate the calendar; only that side effect is used
    // here, not their returned Date.
    when (period) {
        ProfileStatsPeriod.Day -> calendar.startOfDay()
        ProfileStatsPeriod.Week -> calendar.startOfWeek()
        ProfileStatsPeriod.Month -> calendar.startOfMonth()
    }
    // Moves back count - 1 periods. For Month with count 20, the calendar goes from the start of
    // the current month to the start of the month 19 months earlier.
    calendar.add(
        when (period) {
            ProfileStatsPeriod.Day -> Calendar.DAY_OF_YEAR
            ProfileStatsPeriod.Week -> Calendar.WEEK_OF_YEAR
            ProfileStatsPeriod.Month -> Calendar.MONTH
        },
        -(safeCount - 1),
    )

    // Each step records the start, computes the inclusive end on a clone, then moves the calendar
    // to end + 1 ms, which is the start of the next period.
    return List(safeCount) {
        val startDate = calendar.time
        val endDate = when (period) {
            ProfileStatsPeriod.Day -> calendar.dateAfterAdding(Calendar.DAY_OF_YEAR, 1)
            ProfileStatsPeriod.Week -> calendar.dateAfterAdding(Calendar.WEEK_OF_YEAR, 1)
            ProfileStatsPeriod.Month -> calendar.dateAfterAdding(Calendar.MONTH, 1)
        }.let { Date(it.time - 1L) }
        calendar.time = endDate
        calendar.add(Calendar.MILLISECOND, 1)
        ProfileStatsBucket(startDate = startDate, endDate = endDate, period = period)
    }
}

/**
 * Keeps records whose parsed time lies in any bucket, in their original order; records with
 * unparsable times are dropped.
 */
fun profileStatsVisibleRecords(
    records: List<TiduanExerciseRecordView>,
    buckets: List<ProfileStatsBucket>,
): List<TiduanExerciseRecordView> = records.filter { record ->
    val recordedDate = record.recordedAtDate() ?: return@filter false
    buckets.any { it.contains(recordedDate) }
}

/**
 * Day and Month buckets always show a number. A Week bucket shows its start month only when the
 * previous bucket is not a Week starting in the same month, so index 0 is always labelled and
 * later weeks of that month get "".
 */
fun profileStatsBucketTitle(
    bucket: ProfileStatsBucket,
    bucketIndex: Int,
    buckets: List<ProfileStatsBucket>,
): String = when (bucket.period) {
    ProfileStatsPeriod.Day -> ProfileStatsBucketDayFormatter.format(bucket.startDate)
    ProfileStatsPeriod.Week -> {
        val month = ProfileStatsBucketWeekMonthFormatter.format(bucket.startDate)
        val previous = buckets.getOrNull(bucketIndex - 1)?.takeIf { it.period == ProfileStatsPeriod.Week }
        if (month == previous?.let { ProfileStatsBucketWeekMonthFormatter.format(it.startDate) }) "" else month
    }
    ProfileStatsPeriod.Month -> ProfileStatsBucketMonthFormatter.format(bucket.startDate)
}

/**
 * Both ends are inclusive, which matches the 1 ms-short endDate built by profileStatsBuckets.
 */
fun ProfileStatsBucket.contains(date: Date): Boolean = !date.before(startDate) && !date.after(endDate)

/**
 * Turns each record into a point at the first bucket containing its time, skipping records with an
 * unparsable time, a time outside every bucket or a non-numeric resultValueBase. Exactly one point
 * per bucket is then flagged as best, and the result is sorted by bucket index and then time.
 */
fun profileStatsChartPoints(
    records: List<TiduanExerciseRecordView>,
    buckets: List<ProfileStatsBucket>,
    compareDirection: TiduanCompareDirection,
): List<ProfileStatsChartPointPresentation> = records.mapNotNull { record ->
    val recordedAt = record.recordedAtDate() ?: return@mapNotNull null
    val bucketIndex = buckets.indexOfFirst { it.contains(recordedAt) }.takeIf { it >= 0 } ?: return@mapNotNull null
    val score = record.resultValueBase?.toDoubleOrNull() ?: return@mapNotNull null
    ProfileStatsChartPointPresentation(bucketIndex, false, record, recordedAt, score)
}.groupBy { it.bucketIndex }.values.flatMap { pointsInBucket ->
    val bestRecord = pointsInBucket.reduce { best, candidate ->
        if (candidate.isBetterChartPointThan(best, compareDirection)) candidate else best
    }
    // The best point is matched by record id, so points that share that id are all flagged.
    pointsInBucket.map { point -> point.copy(isBucketBest = point.record.id == bestRecord.record.id) }
}.sortedWith(
    compareBy<ProfileStatsChartPointPresentation>({ it.bucketIndex }, { it.recordedAt }),
)

fun profileStatsUnlockNotice(): String = "开通会员解锁统计图表"

fun profileStatsTrendSummaryPresentation(
    detail: ProfileStatsDetailPresentation,
): ProfileStatsTrendSummaryPresentation {
    // With no period best only the empty-state message is filled; otherwise the average line,
    // which may be null, and the best line are filled.
    val bestRecord = detail.periodBestRecord ?: return ProfileStatsTrendSummaryPresentation(
        null,
        null,
        "周期暂无成绩",
    )
    return ProfileStatsTrendSummaryPresentation(
        detail.periodAverageText?.let { "周期平均 $it" },
        "周期最佳 ${bestRecord.scoreText()}",
        null,
    )
}

fun profileStatsRecordsEmptyPresentation(): ProfileStatsRecordsEmptyPresentation =
    ProfileStatsRecordsEmptyPresentation(
        description = "完成一次记录后会显示在这里。",
        title = "暂无成绩",
    )

fun profileStatsLoadMorePresentation(
    canLoadMore: Boolean,
    isLoadingMore: Boolean,
): ProfileStatsLoadMorePresentation? {
    // No load-more row at all when nothing remains; while loading, the row stays visible but is
    // disabled with the loading title.
    if (!canLoadMore) return null
    return ProfileStatsLoadMorePresentation(
        enabled = !isLoadingMore,
        title = if (isLoadingMore) "加载中" else "加载更多",
    )
}

fun profileStatsLoadFailurePresentation(
    errorMessage: String?,
    hasContent: Boolean,
): ProfileStatsLoadFailurePresentation? {
    // A failure shows only for a non-blank message and only when nothing is on screen; errors
    // after content has loaded are hidden.
    val message = errorMessage?.takeIf { it.isNotBlank() } ?: return null
    if (hasContent) return null
    return ProfileStatsLoadFailurePresentation(
        message = message,
        reloadTitle = "重新加载",
        title = "加载失败",
    )
}

/**
 * All four fields must be non-null, but their values may still be non-numeric strings, which later
 * steps skip.
 */
fun TiduanExerciseRecordView.hasScoreResult(): Boolean =
    resultBaseUnitCode != null && resultDisplayUnitCode != null && resultValueBase != null && resultValueDisplay != null

fun TiduanExerciseRecordView.scoreText(): String = profileRecordScoreText(resultValueDisplay, resultDisplayUnitCode)

/**
 * Both timestamp texts fall back to the raw recordedAt string when it cannot be parsed.
 */
fun profileStatsDateTimeText(recordedAt: String): String = recordedAt.recordedAtDate()?.let(ProfileRecordDetailDateFormatter::format) ?: recordedAt

fun profileStatsCompactDateTimeText(recordedAt: String): String = recordedAt.recordedAtDate()?.let(ProfileRecordCompactDateTimeFormatter::format) ?: recordedAt

/**
 * Within 10 seconds either way it shows the "just now" label, within 72 hours either way a
 * relative text that keeps past or future, and beyond that the full date.
 */
fun profileRecordDetailDisplayTimeText(recordedAt: String, now: Date = Date()): String {
    val recordedDate = recordedAt.recordedAtDate() ?: return recordedAt
    val intervalMillis = now.time - recordedDate.time
    val absoluteIntervalMillis = abs(intervalMillis)
    return when {
        absoluteIntervalMillis <= 10_000L -> "刚刚"
        absoluteIntervalMillis <= 72 * 60 * 60_000L -> profileRecordDetailRelativeTimeText(intervalMillis)
        else -> ProfileRecordDetailDateFormatter.format(recordedDate)
    }
}

/**
 * Picks the largest unit that fits. For example, 5,400 s gives 5400 / 3600 = 1 hour and 150 s
 * gives 2 minutes. Exactly 72 hours is 259,200 s, which gives 3 days. Amounts never drop below 1.
 */
private fun profileRecordDetailRelativeTimeText(intervalMillis: Long): String {
    val isPast = intervalMillis >= 0L
    val absoluteSeconds = abs(intervalMillis) / 1_000L
    val amount = when {
        absoluteSeconds < 60L -> absoluteSeconds.coerceAtLeast(1L)
        absoluteSeconds < 60L * 60L -> absoluteSeconds / 60L
        absoluteSeconds < 24L * 60L * 60L -> absoluteSeconds / 3_600L
        else -> absoluteSeconds / (24L * 60L * 60L)
    }.coerceAtLeast(1L)
    // These thresholds must match the amount thresholds above so that the number and the unit
    // agree.
    val unit = when {
        absoluteSeconds < 60L -> "秒"
        absoluteSeconds < 60L * 60L -> "分钟"
        absoluteSeconds < 24L * 60L * 60L -> "小时"
        else -> "天"
    }
    return if (isPast) "${amount}${unit}前" else "${amount}${unit}后"
}

fun TiduanExerciseRecordView.recordedAtDate(): Date? = recordedAt.recordedAtDate()

/**
 * Normalizes the offset, then tries each parser and swallows parse exceptions; null if none
 * succeeds.
 */
private fun String.recordedAtDate(): Date? {
    val normalized = normalizedIsoOffset()
    return IsoDateParsers.firstNotNullOfOrNull { parser -> runCatching { parser.parse(normalized) }.getOrNull() }
}

// SimpleDateFormat's "Z" expects "+0000"/"+0800" rather than "Z"/"+08:00".
private fun String.normalizedIsoOffset(): String =
    replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")

/**
 * Blank or missing value or unit yields the generic recorded label. Otherwise it tries, in order,
 * the win/draw/loss label, the formatted time for time units, and finally the trimmed number
 * followed by the unit's display name.
 */
fun profileRecordScoreText(value: String?, unitCode: String?): String {
    val displayValue = value?.trim()?.takeIf { it.isNotEmpty() }
    val code = unitCode?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        displayValue != null && code != null -> {
            val winDrawLossLabel = profileRecordWinDrawLossLabel(displayValue, code)
            if (winDrawLossLabel != null) {
                winDrawLossLabel
            } else {
                val formattedTimeScore = profileRecordFormattedTimeScoreText(displayValue, code)
                if (formattedTimeScore != null) {
                    formattedTimeScore
                } else {
                    "${formatProfileRecordNumericDisplay(displayValue)} ${TiduanProjectRules.displayNameForUnitCode(code, emptyList())}"
                }
            }
        }
        else -> "已记录"
    }
}

/**
 * Cover media appears only when the cover file is resolved with a URL; the date falls back to the
 * raw recordedAt when parsing fails.
 */
fun profileRecordRowPresentation(
    record: TiduanExerciseRecordView,
    resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
    now: Date = Date(),
): ProfileRecordRowPresentation = ProfileRecordRowPresentation(
    coverMedia = record.coverFileId?.resolvedMedia(resolvedFilesById),
    iconPreset = record.project.iconPreset,
    recordedAtText = record.recordedAtDate()?.let { formatProfileRecordCardDate(it, now) } ?: record.recordedAt,
    scoreText = record.scoreText(),
    title = "${record.project.name} · ${record.projectVariant.name}",
)

/**
 * Compares calendar days in Shanghai by snapping both dates to midnight. A record at 23:00 with
 * now at 00:30 the next day gives offset 1 and the yesterday label, even though only 1.5 hours
 * passed. Future dates give negative offsets and fall through to the date formats.
 */
fun formatProfileRecordCardDate(date: Date, now: Date = Date()): String {
    val calendar = Calendar.getInstance(ShanghaiTimeZone)
    calendar.time = date
    val startOfDate = calendar.startOfDay()
    calendar.time = now
    // Integer division of the midnight difference by the number of milliseconds in a day.
    val dayOffset = ((calendar.startOfDay().time - startOfDate.time) / (24L * 60L * 60L * 1000L)).toInt()
    return when (dayOffset) {
        0 -> "今天"
        1 -> "昨天"
        2 -> "前天"
        else -> {
            calendar.time = date
            val recordYear = calendar.get(Calendar.YEAR)
            calendar.time = now
            val formatter = if (recordYear == calendar.get(Calendar.YEAR)) {
                ProfileRecordCardSameYearDateFormatter
            } else {
                ProfileRecordCardDifferentYearDateFormatter
            }
            formatter.format(date)
        }
    }
}

/**
 * The avatar URL comes from the resolved avatar file entry when one exists, and otherwise from
 * user.avatarUrl. The fallback initial is the first character of the trimmed name, uppercased, or
 * the team placeholder character when the name is blank.
 */
fun profileRecordTopTitlePresentation(
    record: TiduanExerciseRecordView,
    preferredUserDisplayName: String? = null,
    resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
): ProfileRecordTopTitlePresentation {
    val displayName = tiduanDetailUserDisplayName(preferredUserDisplayName, record.user.name)
    return ProfileRecordTopTitlePresentation(
        avatarUrl = record.user.avatarFileId?.let { resolvedFilesById[it]?.url } ?: record.user.avatarUrl,
        name = displayName,
        fallbackInitial = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "队",
    )
}

/**
 * Photos take priority over video. The photo cover is the first image that resolves, else the
 * cover file. A video entry needs a cloud id or a local reference, and its title depends on
 * whether the local original exists. Null when the record has neither.
 */
fun profileRecordEditMediaPresentation(
    record: TiduanExerciseRecordView,
    resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
): ProfileRecordEditMediaPresentation? = when {
    record.imageFileIds.isNotEmpty() -> ProfileRecordEditMediaPresentation(
        coverMedia = record.imageFileIds.firstNotNullOfOrNull { it.resolvedMedia(resolvedFilesById) } ?: record.coverFileId?.resolvedMedia(resolvedFilesById),
        kind = ProfileRecordEditMediaKind.Photos,
        title = "${record.imageFileIds.size} 张照片",
        subtitle = "照片",
        videoMedia = null,
    )
    record.videoFileId != null || record.rawVideoLocalRef != null -> ProfileRecordEditMediaPresentation(
        coverMedia = record.coverFileId?.resolvedMedia(resolvedFilesById),
        kind = ProfileRecordEditMediaKind.Video,
        title = if (record.rawVideoLocalRef != null) "原始视频" else "云端视频",
        subtitle = "视频",
        videoMedia = record.videoFileId?.resolvedMedia(resolvedFilesById),
    )
    else -> null
}

fun profileRecordDetailPresentation(
    record: TiduanExerciseRecordView,
    currentBestRecord: TiduanExerciseRecordView? = null,
    hasPersonalVip: Boolean = false,
    resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
): ProfileRecordDetailPresentation {
    // The comparison line appears only when a different record is the current best; the badge
    // prefers the current-best label over the personal-best-at-the-time label.
    val currentBestScoreText = currentBestRecord?.scoreText()
    val unavailableCopy = record.videoUnavailableCopy(resolvedFilesById, hasPersonalVip)
    val imageMedia = record.imageFileIds.mapNotNull { it.resolvedMedia(resolvedFilesById) }
    // Labels include the raw file ids and local reference, one row per asset kind; images are
    // summarised as a count.
    val assetFileLabels = buildList {
        record.coverFileId?.let { add("封面 $it") }
        if (record.imageFileIds.isNotEmpty()) add("图片 ${record.imageFileIds.size} 张")
        record.videoFileId?.let { add("视频 $it") }
        record.rawVideoLocalRef?.let { add("本机原始视频 $it") }
    }
    // A note that is null, empty or only whitespace becomes the placeholder text.
    val noteText = record.note?.trim().takeUnless { it.isNullOrEmpty() } ?: "未填写附言"
    val badgeText = when {
        currentBestRecord?.id == record.id -> "当前最高记录"
        record.isPersonalBest -> "当时新记录"
        else -> null
    }
    return ProfileRecordDetailPresentation(
        currentRecordText = if (currentBestRecord?.id == record.id || currentBestScoreText == null) null else "当前记录 $currentBestScoreText",
        coverMedia = record.coverFileId?.resolvedMedia(resolvedFilesById),
        imageMedia = imageMedia,
        mediaRows = assetFileLabels,
        noteText = noteText,
        recordLabelText = badgeText,
        recordedAtText = profileRecordDetailDisplayTimeText(record.recordedAt),
        scoreText = record.scoreText(),
        sourceText = when (record.source) {
            // Unknown sources are shown the same way as manual records.
            TiduanExerciseRecordSource.ai_recognition -> "AI 识别"
            TiduanExerciseRecordSource.manual, TiduanExerciseRecordSource.unknown -> "手动记录"
        },
        title = "${record.project.name} · ${record.projectVariant.name}",
        videoMedia = record.videoFileId?.resolvedMedia(resolvedFilesById),
        videoUnavailableSubtitle = unavailableCopy?.subtitle,
        videoUnavailableTitle = unavailableCopy?.title,
    )
}

fun profileRecordDownloadButtonTitle(
    action: ProfileRecordDownloadAction,
    activeAction: ProfileRecordDownloadAction?,
    completedAction: ProfileRecordDownloadAction?,
    defaultTitle: String,
): String = when {
    // An active download outranks a completed one, so a button that is running again shows the
    // in-progress title.
    activeAction == action -> "下载中"
    completedAction == action -> "已保存到相册"
    else -> defaultTitle
}

fun profileRecordDownloadButtonIcon(
    action: ProfileRecordDownloadAction,
    activeAction: ProfileRecordDownloadAction?,
    completedAction: ProfileRecordDownloadAction?,
    defaultSystemName: String,
): ProfileRecordDownloadButtonIconPresentation = when {
    activeAction == action -> ProfileRecordDownloadButtonIconPresentation.Progress
    // The checkmark shows only while no download runs. When another action is active, a completed
    // button keeps its saved title but shows its default icon.
    activeAction == null && completedAction == action -> ProfileRecordDownloadButtonIconPresentation.System("checkmark")
    else -> ProfileRecordDownloadButtonIconPresentation.System(defaultSystemName)
}

fun profileRecordDownloadErrorSettingsActionTitle(downloadErrorMessage: String?): String? = when (downloadErrorMessage) {
    // Only the exact permission-denied text offers a settings shortcut.
    ProfileRecordPhotoLibraryPermissionDeniedMessage -> "开启相册权限"
    else -> null
}

/**
 * Reuses the strings already computed in detail, so detail must have been built from the same
 * record.
 */
fun profileRecordScoreSectionPresentation(
    record: TiduanExerciseRecordView,
    detail: ProfileRecordDetailPresentation,
): ProfileRecordScoreSectionPresentation = ProfileRecordScoreSectionPresentation(
    currentRecordText = detail.currentRecordText,
    displayTimeText = profileStatsCompactDateTimeText(record.recordedAt),
    iconAsset = record.project.iconPreset?.iconAsset,
    matchScoreText = tiduanMatchScoreText(record.matchScoreFor, record.matchScoreAgainst),
    recordLabelText = detail.recordLabelText,
    scoreText = detail.scoreText,
    title = detail.title,
)

/**
 * A target without a check-in task is a free check-in: it shows the team's member grid when the
 * team is in teamsById, plus the team initial. Task targets show the project icon and title
 * instead.
 */
fun profileRecordTargetRowsPresentation(
    record: TiduanExerciseRecordView,
    targets: List<TiduanExerciseRecordTargetView> = record.targets,
    teamsById: Map<String, TeamView> = emptyMap(),
): List<ProfileRecordTargetRowPresentation> = targets.map { target ->
    val team = teamsById[target.team.id]
    val isFreeTarget = target.checkinTaskId == null
    ProfileRecordTargetRowPresentation(
        iconAsset = if (isFreeTarget) null else record.project.iconPreset?.iconAsset,
        leadingKind = if (isFreeTarget) ProfileRecordTargetLeadingKind.FreeCheckIn else ProfileRecordTargetLeadingKind.Task,
        leadingGrid = if (isFreeTarget && team != null) profileRecordTargetLeadingGrid(team) else null,
        leadingText = if (isFreeTarget) profileRecordTargetTeamPlaceholderInitial(target.team.name) else null,
        subtitle = profileRecordTargetSubtitle(target, team),
        title = if (isFreeTarget) "自由打卡" else "${record.project.name} · ${record.projectVariant.name}",
    )
}

/**
 * Team ids to fetch for the rows above: blank ids are dropped and duplicates removed, keeping
 * first-seen order.
 */
fun profileRecordTargetTeamIds(targets: List<TiduanExerciseRecordTargetView>): List<String> = targets
    .map { it.team.id }
    .filter { it.isNotBlank() }
    .distinct()

/**
 * Null when the team has no display members, so callers fall back to the text initial.
 */
fun profileRecordTargetLeadingGrid(team: TeamView): ProfileRecordTargetLeadingGridPresentation? {
    val members = team.displayMembers().take(ProfileRecordTargetLeadingGridMaxMembers)
    if (members.isEmpty()) return null
    return ProfileRecordTargetLeadingGridPresentation(
        accessibilityLabel = "${team.memberCount} 名成员头像",
        cells = members.map { member ->
            ProfileRecordTargetLeadingGridCellPresentation(
                avatarUrl = member.user.avatarUrl?.takeIf { it.isNotBlank() },
                glyph = member.profileRecordTargetGridGlyph(),
                memberId = member.id,
            )
        },
    )
}

fun profileRecordTargetTeamPlaceholderInitial(name: String): String {
    // A blank name falls back to the placeholder character before the first character is taken and
    // uppercased.
    val sourceText = name.trim().ifEmpty { "队" }
    return sourceText.take(1).uppercase(Locale.SIMPLIFIED_CHINESE)
}

fun profileRecordTargetSubtitle(
    target: TiduanExerciseRecordTargetView,
    team: TeamView?,
): String = when {
    team == null -> target.team.name
    team.teamType == TeamType.class_ -> {
        listOf(team.educationGrade?.name, team.name)
            .mapNotNull { token -> token?.takeIf { it.isNotEmpty() } }
            .joinToString(" ")
            .ifEmpty { target.team.name }
    }
    else -> team.name
}

private fun TeamMemberView.profileRecordTargetGridGlyph(): String {
    val sourceText = teamDisplayName.trim().takeIf { it.isNotEmpty() }
    // Glyph source order: team display name, then email, then the placeholder character, each
    // trimmed.
    val label = sourceText ?: user.email.trim().takeIf { it.isNotEmpty() } ?: "队"
    return label.take(1).uppercase(Locale.SIMPLIFIED_CHINESE)
}

/**
 * Key shared by the default selection and by filtering in profileRecordTargetsSelectedForEdit, so
 * both must build ids the same way.
 */
fun profileRecordEditTargetId(target: TiduanExerciseRecordTargetView): String =
    target.checkinTaskId?.let { checkinTaskId -> "task:${target.team.id}:$checkinTaskId" } ?: "free:${target.team.id}"

fun profileRecordTargetsSelectedForEdit(
    record: TiduanExerciseRecordView,
    selectedTargetIds: Set<String>?,
    candidateTargets: List<TiduanExerciseRecordTargetView> = record.targets,
): List<TiduanExerciseRecordTargetView> {
    // Moderated records offer no editable targets. A null selection means nothing has been chosen
    // yet, so every candidate is kept.
    if (record.isHiddenByModeration()) return emptyList()
    val targetIds = selectedTargetIds ?: return candidateTargets
    return candidateTargets.filter { profileRecordEditTargetId(it) in targetIds }
}

fun profileRecordEditLocalDateString(record: TiduanExerciseRecordView): String =
    record.recordedAtDate()?.let(ProfileRecordLocalDateFormatter::format) ?: record.recordedAt.take(10)

fun profileRecordEditCurrentLocalDateString(now: Date = Date()): String = ProfileRecordLocalDateFormatter.format(now)

/**
 * Lists edit targets in four groups: the record's task targets, today's matching tasks, the
 * record's free targets, and then one free target per team. New candidates are added only when the
 * record's local date is today. The default selection is the record's existing targets.
 */
fun profileRecordEditCheckinCandidateTargets(
    record: TiduanExerciseRecordView,
    teams: List<TeamView>,
    tasksByTeamId: Map<String, List<TiduanCurrentCheckInTaskView>>,
    dateString: String = profileRecordEditLocalDateString(record),
    currentDateString: String = profileRecordEditCurrentLocalDateString(),
): ProfileRecordEditCheckinCandidateTargetsResult {
    if (record.isHiddenByModeration()) {
        return ProfileRecordEditCheckinCandidateTargetsResult(
            defaultSelectedTargetIds = emptySet(),
            targetTeamsById = emptyMap(),
            targets = emptyList(),
        )
    }
    val knownTeamsById = teams.associateBy { it.id }
    val teamById = knownTeamsById.toMutableMap()
    // Derived from every record target, so it stays the same even when duplicate ids collapse into
    // one listed target.
    val selectedTargetIds = record.targets.map(::profileRecordEditTargetId).toSet()
    val seenTargetIds = mutableSetOf<String>()
    val selectedTargets = mutableListOf<TiduanExerciseRecordTargetView>()
    val currentTaskTargets = mutableListOf<TiduanExerciseRecordTargetView>()
    val otherTargets = mutableListOf<TiduanExerciseRecordTargetView>()
    val teamOnlyTargets = mutableListOf<TiduanExerciseRecordTargetView>()

    // Each target id is listed once, in the first bucket that receives it.
    fun appendTarget(target: TiduanExerciseRecordTargetView, bucket: MutableList<TiduanExerciseRecordTargetView>) {
        val targetId = profileRecordEditTargetId(target)
        if (seenTargetIds.add(targetId)) bucket += target
    }

    record.targets.forEach { target ->
        if (!teamById.containsKey(target.team.id)) {
            knownTeamsById[target.team.id]?.let { teamById[target.team.id] = it }
        }
        if (target.checkinTaskId == null) {
            appendTarget(target, otherTargets)
        } else {
            appendTarget(target, selectedTargets)
        }
    }

    // Plain string equality of two yyyy-MM-dd values from the same formatter.
    if (dateString == currentDateString) {
        teams.flatMap { team ->
            tasksByTeamId[team.id].orEmpty()
                .filter { task -> profileRecordEditTaskMatchesRecord(record, task, dateString) }
                .map { task -> task.toRecordTarget(team) }
        }.forEach { target -> appendTarget(target, currentTaskTargets) }

        // Adds a free target for every team. A team the record already targets freely is skipped,
        // because its "free:team" id was seen in the first loop.
        teams.forEach { team ->
            appendTarget(
                TiduanExerciseRecordTargetView(
                    team = team.toRecordTeam(),
                ),
                teamOnlyTargets,
            )
        }
    }

    // The concatenation order fixes the display order; each id appears once, in the first group
    // that received it.
    return ProfileRecordEditCheckinCandidateTargetsResult(
        defaultSelectedTargetIds = selectedTargetIds,
        targetTeamsById = teamById,
        targets = selectedTargets + currentTaskTargets + otherTargets + teamOnlyTargets,
    )
}

/**
 * A task matches only when it is active, has the same project and variant, lists the current user
 * as a participant, and covers the date inclusively. Dates are compared as strings, which follows
 * date order only for zero-padded yyyy-MM-dd values.
 */
private fun profileRecordEditTaskMatchesRecord(
    record: TiduanExerciseRecordView,
    task: TiduanCurrentCheckInTaskView,
    dateString: String,
): Boolean = task.status == TiduanCheckInTaskStatus.active &&
        task.project.id == record.project.id &&
        task.projectVariant.id == record.projectVariant.id &&
        task.currentUserParticipant != null &&
        task.startDate <= dateString && task.endDate >= dateString

/**
 * Positional arguments: the task's id, a check-in task summary built from the task, and the team
 * as a record team.
 */
private fun TiduanCurrentCheckInTaskView.toRecordTarget(team: TeamView): TiduanExerciseRecordTargetView =
    TiduanExerciseRecordTargetView(
        id,
        TiduanExerciseRecordCheckinTaskView(
            endDate = endDate,
            id = id,
            startDate = startDate,
            status = status,
            title = title,
        ),
        team.toRecordTeam(),
    )

private fun TeamView.toRecordTeam(): TiduanExerciseRecordTeamView = TiduanExerciseRecordTeamView(id = id, name = name)

fun profileRecordDownloadBarPresentation(
    activeAction: ProfileRecordDownloadAction?,
    completedAction: ProfileRecordDownloadAction?,
    currentImageAvailable: Boolean,
    downloadErrorMessage: String?,
    hasDownloadableVideo: Boolean,
    isPhotoRecord: Boolean,
    localVideoAvailable: Boolean,
    allImagesAvailable: Boolean,
): ProfileRecordDownloadBarPresentation {
    // Any running download disables every button. Photo records get a secondary all-images button
    // and a primary current-image button; other records get one primary video button.
    val disabled = profileRecordDownloadButtonsAreDisabled(activeAction)
    return ProfileRecordDownloadBarPresentation(
        buttons = if (isPhotoRecord) {
            listOf(
                ProfileRecordDownloadBarButtonPresentation(
                    action = ProfileRecordDownloadAction.AllImages,
                    enabled = !disabled && allImagesAvailable,
                    primary = false,
                    icon = profileRecordDownloadButtonIcon(
                        ProfileRecordDownloadAction.AllImages,
                        activeAction,
                        completedAction,
                        "square.and.arrow.down.on.square",
                    ),
                    title = profileRecordDownloadButtonTitle(
                        ProfileRecordDownloadAction.AllImages,
                        activeAction,
                        completedAction,
                        "下载全部图片",
                    ),
                ),
                ProfileRecordDownloadBarButtonPresentation(
                    action = ProfileRecordDownloadAction.CurrentImage,
                    enabled = !disabled && currentImageAvailable,
                    primary = true,
                    icon = profileRecordDownloadButtonIcon(
                        ProfileRecordDownloadAction.CurrentImage,
                        activeAction,
                        completedAction,
                        "square.and.arrow.down",
                    ),
                    title = profileRecordDownloadButtonTitle(
                        ProfileRecordDownloadAction.CurrentImage,
                        activeAction,
                        completedAction,
                        "下载当前图片",
                    ),
                ),
            )
        } else {
            listOf(
                ProfileRecordDownloadBarButtonPresentation(
                    action = ProfileRecordDownloadAction.Video,
                    enabled = !disabled && hasDownloadableVideo,
                    primary = true,
                    icon = profileRecordDownloadButtonIcon(
                        ProfileRecordDownloadAction.Video,
                        activeAction,
                        completedAction,
                        "square.and.arrow.down",
                    ),
                    title = profileRecordDownloadButtonTitle(
                        ProfileRecordDownloadAction.Video,
                        activeAction,
                        completedAction,
                        if (localVideoAvailable) "下载原始视频" else "下载视频",
                    ),
                ),
            )
        },
        errorMessage = downloadErrorMessage,
        errorSettingsActionTitle = profileRecordDownloadErrorSettingsActionTitle(downloadErrorMessage),
    )
}

/**
 * While preparing, it shows progress and a loading title. Otherwise it shows the unavailable copy,
 * with a generic title when none is given.
 */
fun profileRecordVideoOverlayPresentation(
    isPreparingVideo: Boolean,
    unavailableSubtitle: String?,
    unavailableTitle: String?,
): ProfileRecordVideoOverlayPresentation = if (isPreparingVideo) {
    ProfileRecordVideoOverlayPresentation(showsProgress = true, subtitle = null, title = "正在加载视频")
} else {
    ProfileRecordVideoOverlayPresentation(
        showsProgress = false,
        subtitle = unavailableSubtitle,
        title = unavailableTitle ?: "视频暂不可播放",
    )
}
fun profileRecordVideoPlaybackPresentation(
    currentPositionMs: Int,
    durationMs: Int,
    isPlaying: Boolean,
    isScrubbing: Boolean = false,
    scrubPositionMs: Int = currentPositionMs,
): ProfileRecordVideoPlaybackPresentation {
    // While scrubbing, the bar follows the scrub position. For example, 30,000 of 120,000 ms gives
    // 0.25. A zero or negative duration gives 0, and results are clamped to 0..1.
    val displayedPositionMillis = if (isScrubbing) scrubPositionMs else currentPositionMs
    val progress = if (durationMs > 0) {
        (displayedPositionMillis.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // The bar thickens and the time bubble appears only while scrubbing; the play button hides
    // while playing or scrubbing.
    return ProfileRecordVideoPlaybackPresentation(
        progressBarHeightDp = if (isScrubbing) 5 else 2,
        progress = progress,
        showPlayButton = !isPlaying && !isScrubbing,
        timeBubbleText = if (isScrubbing) {
            "${profileRecordVideoPlaybackTimeText(displayedPositionMillis)}/${profileRecordVideoPlaybackTimeText(durationMs)}"
        } else {
            null
        },
    )
}

/**
 * Truncates to whole seconds and never rolls into hours: 75,500 ms gives "1:15" and 3,725,000 ms
 * gives "62:05". Zero or negative values give "0:00".
 */
fun profileRecordVideoPlaybackTimeText(milliseconds: Int): String {
    if (milliseconds <= 0) return "0:00"
    val totalSeconds = milliseconds / 1_000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "$minutes:${seconds.toString().padStart(2, '0')}"
}
fun profileRecordMediaLayoutPresentation(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
    resolvedFilesById: Map<String, BatchResolvedFileView>,
): ProfileRecordMediaLayoutPresentation {
    // For image records the index is clamped and the selected image's metadata ratio is used. The
    // cover is consulted only if its id equals the selected image id. Records without images use
    // the cover's ratio. Anything missing falls back to 9/16.
    val ratio = (if (record.imageFileIds.isNotEmpty()) {
        val selectedFileId = record.imageFileIds.getOrNull(selectedImageIndex.coerceIn(0, record.imageFileIds.lastIndex))
        selectedFileId?.let { profileRecordFileAspectRatio(resolvedFilesById[it]) }
            ?: if (record.coverFileId == selectedFileId) profileRecordFileAspectRatio(record.coverFileId?.let { resolvedFilesById[it] }) else null
    } else {
        profileRecordFileAspectRatio(record.coverFileId?.let { resolvedFilesById[it] })
    }) ?: ProfileRecordMediaFallbackAspectRatio
    return ProfileRecordMediaLayoutPresentation(ratio)
}

/**
 * Selected image first, then its previous and next neighbours when in range, deduplicated. With
 * five images and index 0, this returns the ids at 0 and 1.
 */
fun profileRecordPriorityImageFileIds(imageFileIds: List<String>, selectedIndex: Int): List<String> {
    if (imageFileIds.isEmpty()) return emptyList()
    val clampedIndex = selectedIndex.coerceIn(0, imageFileIds.lastIndex)
    return profileRecordUniqueFileIds(
        listOf(clampedIndex, clampedIndex - 1, clampedIndex + 1)
            .filter { it in imageFileIds.indices }
            .map { imageFileIds[it] },
    )
}

/**
 * Every other unique, non-empty id in the original order; together with the priority list it
 * covers each image once.
 */
fun profileRecordRemainingImageFileIds(imageFileIds: List<String>, selectedIndex: Int): List<String> {
    val prioritySet = profileRecordPriorityImageFileIds(imageFileIds, selectedIndex).toSet()
    return profileRecordUniqueFileIds(imageFileIds).filter { it !in prioritySet }
}

fun profileRecordImagePageDotsPresentation(
    imageCount: Int,
    selectedImageIndex: Int,
): List<ProfileRecordImagePageDotPresentation> {
    // No dots for zero or one image; the selected index is clamped into range.
    if (imageCount <= 1) return emptyList()
    val selectedIndex = selectedImageIndex.coerceIn(0, imageCount - 1)
    return List(imageCount) { index ->
        ProfileRecordImagePageDotPresentation(isSelected = index == selectedIndex)
    }
}

/**
 * Reads exerciseCoverFocus.imageSize width and height from the metadata. 1080 by 1920 gives
 * 0.5625. Missing, non-numeric, non-finite or non-positive sizes give null.
 */
private fun profileRecordFileAspectRatio(resolvedFile: BatchResolvedFileView?): Float? {
    val metadata = resolvedFile?.file?.metadata ?: return null
    val focus = metadata["exerciseCoverFocus"]?.jsonObject ?: return null
    val imageSize = focus["imageSize"]?.jsonObject ?: return null
    val width = imageSize["width"]?.jsonPrimitive?.doubleOrNull ?: return null
    val height = imageSize["height"]?.jsonPrimitive?.doubleOrNull ?: return null
    if (!width.isFinite() || !height.isFinite() || width <= 0 || height <= 0) return null
    return (width / height).toFloat()
}

private fun profileRecordUniqueFileIds(fileIds: List<String>): List<String> = fileIds.filter { it.isNotEmpty() }.distinct()

private fun tiduanMatchScoreText(scoreFor: Int?, scoreAgainst: Int?): String? =
    if (scoreFor != null && scoreAgainst != null) "$scoreFor:$scoreAgainst" else null

/**
 * Media exists only when the file is resolved with a non-blank URL. Metadata that is missing or
 * fails to decode becomes an empty FileMetadata, so callers always receive a metadata object.
 */
private fun String.resolvedMedia(resolvedFilesById: Map<String, BatchResolvedFileView>): ProfileRecordResolvedMedia? {
    val url = resolvedMediaUrl(resolvedFilesById) ?: return null
    val metadata = resolvedFilesById[this]?.file?.metadata?.decodedFileMetadata() ?: FileMetadata()
    return ProfileRecordResolvedMedia(fileId = this, metadata = metadata, url = url)
}

/**
 * Any decoding exception yields null instead of propagating.
 */
private fun JsonObject.decodedFileMetadata(): FileMetadata? = try {
    ProfileFileMetadataJson.decodeFromJsonElement<FileMetadata>(this)
} catch (e: Exception) {
    null
}

private fun String.resolvedMediaUrl(resolvedFilesById: Map<String, BatchResolvedFileView>): String? {
    // The status check ignores case, and the URL is trimmed before the blank check.
    val resolvedFile = resolvedFilesById[this]?.takeIf { it.status.equals("resolved", ignoreCase = true) }
    return resolvedFile?.url?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Explains why a video record cannot play; returns null for image records and for a resolved video
 * with a URL.
 */
private fun TiduanExerciseRecordView.videoUnavailableCopy(
    resolvedFilesById: Map<String, BatchResolvedFileView>,
    hasPersonalVip: Boolean = false,
): ProfileRecordVideoUnavailableCopy? {
    if (imageFileIds.isNotEmpty()) return null
    // A record with no cover, video id or local reference never had a video.
    if (coverFileId == null && rawVideoLocalRef == null && videoFileId == null) {
        return ProfileRecordVideoUnavailableCopy(title = "当前记录未拍摄视频")
    }
    val resolvedFile = videoFileId?.let { resolvedFilesById[it] }
    if (resolvedFile?.status.equals("resolved", ignoreCase = true) && !resolvedFile?.url.isNullOrBlank()) return null
    val resolveStatus = resolvedFile?.status?.takeIf { it.isNotBlank() }
    return when {
        // Deleted files read as expired, with a membership hint only for users without VIP. Any
        // other non-blank status gets a status-specific subtitle.
        resolvedFile?.status.equals("deleted", ignoreCase = true) -> ProfileRecordVideoUnavailableCopy(
            title = "视频已过期",
            subtitle = if (hasPersonalVip) null else "开通会员可延长过期时间。",
        )
        resolveStatus != null -> ProfileRecordVideoUnavailableCopy(
            title = "视频暂不可播放",
            subtitle = tiduanVideoResolveStatusMessage(resolveStatus),
        )
        // A video id with no resolved entry reads as cloud video unavailable. With no video id and
        // no local reference, only a cover exists, so media is missing. Only a local original left
        // means it cannot be recovered after reinstalling.
        videoFileId != null -> ProfileRecordVideoUnavailableCopy(title = "视频暂不可播放", subtitle = "云端视频暂不可用。")
        rawVideoLocalRef == null -> ProfileRecordVideoUnavailableCopy(title = "视频暂不可播放", subtitle = "当前记录缺少媒体文件。")
        else -> ProfileRecordVideoUnavailableCopy(
            title = "视频暂不可播放",
            subtitle = "这条记录没有云端视频，重新安装后本地原始视频不可恢复。",
        )
    }
}

/**
 * Status matching ignores case; unlisted statuses get the generic cloud-unavailable text.
 */
private fun tiduanVideoResolveStatusMessage(status: String): String = when (status.lowercase(Locale.US)) {
    "missing", "not_found" -> "当前记录缺少媒体文件。"
    "forbidden", "unauthorized" -> "当前账号无权访问这条云端视频。"
    else -> "云端视频暂不可用。"
}

/**
 * Preferred name if non-blank, else the trimmed fallback, else the fallback unchanged even when
 * blank.
 */
private fun tiduanDetailUserDisplayName(
    preferredUserDisplayName: String?,
    fallbackName: String,
): String = preferredUserDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackName.trim().takeIf { it.isNotEmpty() } ?: fallbackName

/**
 * Appends only records whose ids are new. Because add returns false for repeats, duplicates inside
 * nextRecords are also dropped, while the existing list is kept as is.
 */
fun profileStatsMergedExerciseRecords(
    records: List<TiduanExerciseRecordView>,
    nextRecords: List<TiduanExerciseRecordView>,
): List<TiduanExerciseRecordView> {
    val seenRecordIds = records.map { it.id }.toMutableSet()
    return records + nextRecords.filter { seenRecordIds.add(it.id) }
}

/**
 * Trimmed, non-empty cover ids in first-seen order for batch resolution.
 */
fun profileRecordCoverFileIds(records: List<TiduanExerciseRecordView>): List<String> = records
    .mapNotNull { it.coverFileId?.trim()?.takeIf(String::isNotEmpty) }
    .distinct()

/**
 * Order is cover, images, avatar, video; ids are trimmed, blanks dropped and duplicates removed.
 */
fun profileRecordDetailFileIds(record: TiduanExerciseRecordView): List<String> = buildList {
    record.coverFileId?.let(::add)
    addAll(record.imageFileIds)
    record.user.avatarFileId?.let(::add)
    record.videoFileId?.let(::add)
}.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

fun profileRecordDetailPriorityFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = if (record.imageFileIds.isNotEmpty()) {
    profileRecordUniqueFileIds(
        profileRecordPriorityImageFileIds(record.imageFileIds, selectedImageIndex)
            .plus(listOfNotNull(record.coverFileId, record.user.avatarFileId)),
    )
} else {
    profileRecordDetailFileIds(record)
}

fun profileRecordDetailRemainingFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = if (record.imageFileIds.isNotEmpty()) {
    profileRecordRemainingImageFileIds(record.imageFileIds, selectedImageIndex)
} else {
    emptyList()
}

/**
 * Removes every record with that id; an unknown id leaves the list unchanged.
 */
fun profileStatsRecordsAfterDeleting(
    records: List<TiduanExerciseRecordView>,
    deletedRecordId: String,
): List<TiduanExerciseRecordView> = records.filterNot { it.id == deletedRecordId }

/**
 * Replaces every record with a matching id; an updated record not already in the list is not
 * added.
 */
fun profileStatsRecordsAfterUpdating(
    records: List<TiduanExerciseRecordView>,
    updatedRecord: TiduanExerciseRecordView,
): List<TiduanExerciseRecordView> = records.map { record ->
    if (record.id == updatedRecord.id) updatedRecord else record
}

/**
 * Uses the variant of the latest record; records with unparsable times rank lowest and ties keep
 * the first. If that variant is not on the project, it falls back to the default variant, then the
 * first variant.
 */
private fun preferredStatsVariant(
    project: TiduanExerciseProjectView,
    records: List<TiduanExerciseRecordView>,
): TiduanExerciseProjectVariantView? = records.maxByOrNull { it.recordedAtDate()?.time ?: Long.MIN_VALUE }
    ?.projectVariant?.id
    ?.let { id -> project.variants.firstOrNull { it.id == id } }
    ?: project.variants.firstOrNull { it.isDefault }
    ?: project.variants.firstOrNull()

/**
 * Keeps the project's own variant order but only variants that have records; null when none
 * remain.
 */
private fun TiduanExerciseProjectView.withRecordedStatsVariants(
    records: List<TiduanExerciseRecordView>,
): TiduanExerciseProjectView? {
    val recordedVariantIds = records.map { it.projectVariant.id }.toSet()
    val recordedVariants = variants.filter { it.id in recordedVariantIds }
    if (recordedVariants.isEmpty()) return null
    return copy(variants = recordedVariants)
}

/**
 * Averages the numeric resultValueDisplay values and labels them with the first scored record's
 * unit. For example, 12.3 and 12.5 give 12.4. Null when no value is numeric, the unit is blank or
 * the unit is win_draw_loss.
 */
fun profileStatsAverageScoreText(records: List<TiduanExerciseRecordView>): String? {
    val scoredRecords = records.filter { it.hasScoreResult() }
    val values = scoredRecords.mapNotNull { it.resultValueDisplay?.toDoubleOrNull() }
    val unitCode = scoredRecords.firstOrNull()?.resultDisplayUnitCode
    return values.takeIf { it.isNotEmpty() }?.average()?.takeIf {
        !unitCode.isNullOrBlank() && profileStatsShouldShowAverage(unitCode)
    }?.let {
        profileRecordScoreText(value = profileStatsAverageDisplayValue(it), unitCode = unitCode)
    }
}

/**
 * Rounds to two decimals, then trims trailing zeros and a bare point: 12.50 becomes "12.5" and
 * 12.00 becomes "12".
 */
private fun profileStatsAverageDisplayValue(value: Double): String =
    String.format(Locale.SIMPLIFIED_CHINESE, "%.2f", value)
        .trimEnd('0')
        .trimEnd('.')

/**
 * Records without a score are dropped; an empty list gives null, and the reduction keeps the
 * current best unless isBetterThan picks the candidate.
 */
private fun bestTiduanRecord(
    records: List<TiduanExerciseRecordView>,
    compareDirection: TiduanCompareDirection,
): TiduanExerciseRecordView? =
    records.filter { it.hasScoreResult() }.reduceOrNull { best, record ->
        if (record.isBetterThan(best, compareDirection)) record else best
    }

/**
 * Compares resultValueBase numerically in the project's direction: with higher_better, 12 beats
 * 10. If either value is non-numeric or both are equal, the later recordedAt wins. Differing
 * values under the unknown direction never count as better.
 */
private fun TiduanExerciseRecordView.isBetterThan(other: TiduanExerciseRecordView, compareDirection: TiduanCompareDirection): Boolean {
    val currentValue = resultValueBase?.toDoubleOrNull()
    val otherValue = other.resultValueBase?.toDoubleOrNull()
    if (currentValue != null && otherValue != null) {
        if (currentValue != otherValue) {
            return when (compareDirection) {
                TiduanCompareDirection.higher_better -> currentValue > otherValue
                TiduanCompareDirection.lower_better -> currentValue < otherValue
                TiduanCompareDirection.unknown -> false
            }
        }
    }
    return (recordedAtDate()?.time ?: Long.MIN_VALUE) > (other.recordedAtDate()?.time ?: Long.MIN_VALUE)
}

private fun ProfileStatsChartPointPresentation.isBetterChartPointThan(
    other: ProfileStatsChartPointPresentation,
    compareDirection: TiduanCompareDirection,
): Boolean {
    // Same rule as isBetterThan, applied to the already-parsed chart score and time.
    if (score != other.score) {
        return when (compareDirection) {
            TiduanCompareDirection.higher_better -> score > other.score
            TiduanCompareDirection.lower_better -> score < other.score
            TiduanCompareDirection.unknown -> false
        }
    }
    return recordedAt.after(other.recordedAt)
}

/**
 * With days = 7 the window runs from midnight six days ago through now inclusive, so later times
 * are excluded.
 */
private fun Date.isWithinLastDays(days: Int, now: Date): Boolean {
    val calendar = Calendar.getInstance(ShanghaiTimeZone)
    calendar.time = now
    calendar.add(Calendar.DAY_OF_YEAR, -days + 1)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val startDate = calendar.time
    return !before(startDate) && !after(now)
}

/**
 * True from the start of the current day, week or month up to now inclusive.
 */
private fun Date.isInStatsPeriod(period: ProfileStatsPeriod, now: Date): Boolean {
    val calendar = Calendar.getInstance(ShanghaiTimeZone)
    calendar.time = now
    val startDate = when (period) {
        ProfileStatsPeriod.Day -> calendar.startOfDay()
        ProfileStatsPeriod.Week -> calendar.startOfWeek()
        ProfileStatsPeriod.Month -> calendar.startOfMonth()
    }
    return !before(startDate) && !after(now)
}

/**
 * Mutates the receiver to midnight and returns the resulting time.
 */
private fun Calendar.startOfDay(): Date {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return time
}

private fun Calendar.startOfWeek(): Date {
    // Setting Monday as the first day before picking Monday makes a Sunday resolve to the
    // preceding Monday rather than the next one.
    firstDayOfWeek = Calendar.MONDAY
    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    return startOfDay()
}

/**
 * Mutates the receiver to the first day of its month at midnight.
 */
private fun Calendar.startOfMonth(): Date {
    set(Calendar.DAY_OF_MONTH, 1)
    return startOfDay()
}

/**
 * Works on a clone, so the receiver is left unchanged; profileStatsBuckets relies on this to
 * compute bucket ends.
 */
private fun Calendar.dateAfterAdding(field: Int, amount: Int): Date = (clone() as Calendar).apply {
    add(field, amount)
}.time

/**
 * Exact, case-sensitive unit check. Values 3, 2 and 1 map to win, draw and loss labels; any other
 * value returns null, and the caller falls back to the time or numeric text.
 */
private fun profileRecordWinDrawLossLabel(value: String, unitCode: String): String? {
    if (unitCode != "win_draw_loss") return null
    return when (value.toDoubleOrNull()) {
        3.0 -> "胜"
        2.0 -> "平"
        1.0 -> "负"
        else -> null
    }
}

/**
 * Formats time units as hours, minutes, seconds and hundredths. Example: 83.456 seconds is 83,456
 * ms, or 8,345.6 cs rounded to 8,346, which gives 1 minute, 23 seconds and 46. Negative,
 * non-finite or non-numeric values and other units return null.
 */
private fun profileRecordFormattedTimeScoreText(value: String, unitCode: String): String? {
    val numericValue = value.toDoubleOrNull() ?: return null
    if (!numericValue.isFinite() || numericValue < 0) return null
    val milliseconds = when (unitCode.lowercase(Locale.ROOT)) {
        "ms", "millisecond", "milliseconds" -> numericValue
        "second", "seconds", "sec", "secs", "s" -> numericValue * 1_000.0
        "minute", "minutes", "min" -> numericValue * 60_000.0
        else -> return null
    }
    // Work in centiseconds so the trailing two digits show hundredths of a second.
    val centiseconds = (milliseconds / 10.0).roundToInt().coerceAtLeast(0)
    // 360,000 centiseconds make an hour, and 6,000 make a minute.
    val hours = centiseconds / 360_000
    val minutes = (centiseconds / 6_000) % 60
    val seconds = (centiseconds / 100) % 60
    val remainingCentiseconds = centiseconds % 100
    val decimalText = "%02d".format(Locale.US, remainingCentiseconds)
    return when {
        hours > 0 -> "%d小时%02d分%02d秒%s".format(Locale.US, hours, minutes, seconds, decimalText)
        minutes > 0 -> "%d分%d秒%s".format(Locale.US, minutes, seconds, decimalText)
        else -> "%d秒%s".format(Locale.US, seconds, decimalText)
    }
}

/**
 * Non-numeric values are shown as given.
 */
private fun formatProfileRecordNumericDisplay(value: String): String = value.toDoubleOrNull()?.let(ProfileRecordNumericFormatter::format) ?: value

/**
 * Any running action disables all download buttons, whichever action it is.
 */
fun profileRecordDownloadButtonsAreDisabled(activeAction: ProfileRecordDownloadAction?): Boolean = activeAction != null
