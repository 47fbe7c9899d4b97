/*
 * Supplies Room type converters that store each domain enum as its constant name and rebuild it
 * with valueOf; null passes through as null in both directions. Because names are stored, renaming
 * an enum constant changes what is written, and reading a stored name that no longer matches any
 * constant makes valueOf throw IllegalArgumentException.
 */
package com.fenleren.callgate.data

import androidx.room.TypeConverter
import com.fenleren.callgate.domain.ProfileAction
import com.fenleren.callgate.domain.ProfileId
import com.fenleren.callgate.domain.RuleType
import com.fenleren.callgate.domain.ScreeningAction
import com.fenleren.callgate.domain.SmsReplyStatus
import com.fenleren.callgate.domain.TemporaryBlockSource
import com.fenleren.callgate.domain.UnknownAction

class DatabaseConverters {
    @TypeConverter
    fun fromRuleType(value: RuleType?): String? = value?.name

    @TypeConverter
    fun toRuleType(value: String?): RuleType? = value?.let(RuleType::valueOf)

    @TypeConverter
    fun fromUnknownAction(value: UnknownAction?): String? = value?.name

    /**
     * Each to-converter is the inverse of its from-converter: for example, UnknownAction.ALLOW is
     * stored as the text ALLOW and read back as the same constant.
     */
    @TypeConverter
    fun toUnknownAction(value: String?): UnknownAction? = value?.let(UnknownAction::valueOf)

    @TypeConverter
    fun fromScreeningAction(value: ScreeningAction?): String? = value?.name

    @TypeConverter
    fun toScreeningAction(value: String?): ScreeningAction? = value?.let(ScreeningAction::valueOf)

    @TypeConverter
    fun fromSmsReplyStatus(value: SmsReplyStatus?): String? = value?.name

    @TypeConverter
    fun toSmsReplyStatus(value: String?): SmsReplyStatus? = value?.let(SmsReplyStatus::valueOf)

    @TypeConverter
    fun fromProfileId(value: ProfileId?): String? = value?.name

    @TypeConverter
    fun toProfileId(value: String?): ProfileId? = value?.let(ProfileId::valueOf)

    @TypeConverter
    fun fromProfileAction(value: ProfileAction?): String? = value?.name

    @TypeConverter
    fun toProfileAction(value: String?): ProfileAction? = value?.let(ProfileAction::valueOf)

    @TypeConverter
    fun fromTemporaryBlockSource(value: TemporaryBlockSource?): String? = value?.name

    @TypeConverter
    fun toTemporaryBlockSource(value: String?): TemporaryBlockSource? =
        value?.let(TemporaryBlockSource::valueOf)
}
