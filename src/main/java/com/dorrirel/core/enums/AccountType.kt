/*
 * Account entry kinds, each carrying a Chinese display label in desc.
 */
package com.dorrirel.core.enums

enum class AccountType(val desc: String) {
    cash("提现"),
    refund("退款"),
    recharge("充值"),
    divide("推荐分成"),
    income("服务收入"),
    expense("消费"),
    punish("处罚"),
    compensate("补偿"),
    award("奖励")
}
