/*
 * Carries a user's full profile, including birthday, career, region split into province, city and
 * district, zodiac, weight, stature, orientation, fan count, score, activities, distance, gender,
 * coordinates and intro.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.Sexual
import com.dorrirel.core.enums.Zodiac
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; optional
 * values start as null, while an unset location reads as 0.0, 0.0.
 */
open class LeaserDetail(
        var id: Long = 0L,
        var nickname: String = "",                       //昵称
        var avatar: String? = null,                      //头像
        var birthday: Date? = null,                      //生日
        var career: String? = null,                      //行业
        var province: String? = null,                    //省
        var city: String? = null,                        //市
        var district: String? = null,                    //区
        var zodiac: Zodiac? = null,                      //星座
        var weight: Int? = null,                         //体重
        var stature: Int? = null,                        //身高
        var sexual: Sexual? = null,                      //性取向
        var fans: Int? = null,                           //粉丝数
        var score: Float? = null,                        //评分
        var activities: List<ActivityItem>? = null,      //每日活动
        var kilometer: Float? = null,                    //距离
        var gender: Gender? = null,                      //性别
        var longitude: Double = 0.0,                     //经度
        var latitude: Double = 0.0,                      //纬度
        var intro: String? = null,
        var enEnshrine: Boolean = false
)
