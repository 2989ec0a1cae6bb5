package app.pay

/**
 * 支付结果通知: 通话页面收到后刷新余额
 */
class PayNotificationEvent
