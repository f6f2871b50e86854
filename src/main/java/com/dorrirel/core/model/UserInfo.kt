/*
 * Holds one user's profile as a plain mutable record covering identity, location, physical stats,
 * verification data and an activity list. Every field has a default, so an empty instance can be
 * built and then filled in field by field.
 */
package com.dorrirel.core.model

import com.dorrirel.core.enums.Gender
import com.dorrirel.core.enums.Sexual
import com.dorrirel.core.enums.Zodiac

import java.util.Date

/**
 * The activity list is marked transient, so Java serialization and Gson's default settings skip
 * it. Only the profile fields travel with the object.
 */
class UserInfo(
        var id: Long = 0,               //ID
        var nickname: String? = null,   //昵称
        var avatar: String? = null,     //头像
        var career: String? = null,     //职业
        var province: String? = null,   //省
        var city: String? = null,       //市
        var district: String? = null,   //区
        var gender: Gender? = null,   //性别
        var birthday: Date? = null,     //出生日期
        var zodiac: Zodiac? = null,   //星座
        var intro: String? = null,      //简介
        var company: String? = null,    //所属公司
        var stature: Int? = null,       //身高
        var weight: Int? = null,        //体重
        var score: Float? = null,       //积分
        var safePassword: Boolean? = null,    //是否有安全密码
        var sexual: Sexual? = null,
        var enApprove : Boolean = false,
        var idCard: String? = null,     //身份证
        var idCardFront: String? = null,//身份证正面照
        var idCardOther: String? = null,//身份证反面照或手持照
        var realName: String?=null,
        @Transient var activityes : List<ActivityItem>? = null
)
