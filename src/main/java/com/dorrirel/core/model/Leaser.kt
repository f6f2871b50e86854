/*
 * Describes a user for list display: id, nickname, avatar, daily activities, distance, gender and
 * coordinates, plus two transient fields for an image-loading target and neighbouring entries.
 */
package com.dorrirel.core.model

import com.squareup.picasso.Target
import com.dorrirel.core.enums.Gender

/**
 * target and neighbors are transient, so Java serialization and serializers that honour the
 * modifier leave them out; longitude and latitude default to 0.0, not null.
 */
open class Leaser(
        var id: Long = 0L,
        var nickname: String = "",                       //昵称
        var avatar: String? = null,                      //头像
        var activities: List<ActivityItem>? = null,      //每日活动
        var kilometer: Float? = null,                    //距离
        var gender: Gender? = null,                      //性别
        var longitude: Double = 0.0,                     //经度
        var latitude: Double = 0.0,                      //纬度
        @Transient var target: Target? = null,
        @Transient var neighbors: MutableList<Leaser>? = null)
