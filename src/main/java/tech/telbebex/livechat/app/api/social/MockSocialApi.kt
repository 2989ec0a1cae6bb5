/*
 * Implements SocialApi by delegating to socialApi, but overrides both gift calls with results
 * built locally. Neither override touches the wrapped instance or the network. queryGift hands
 * back a fixed catalogue of sixteen gifts. sendGift accepts any request and answers at once.
 * Callers can therefore exercise the gift flow with no server setup and in any order.
 */
package tech.telbebex.livechat.app.api.social

import tech.telbebex.livechat.app.api.Response

class MockSocialApi(val socialApi: SocialApi) : SocialApi by socialApi {
    /**
     * A fresh list and fresh Gift objects are built on every call. A caller can mutate them, for
     * example by setting selected, without affecting later calls. Every entry uses TYPE_DEFAULT,
     * and the ids run from 1 to 16. The prices are not sorted: id 5 costs 52000 while id 6 costs
     * 6000.
     */
    override suspend fun queryGift(): Response<List<Gift>> {
        val listGift = mutableListOf<Gift>()
        // Every argument after type is named, so svgaUrl keeps its empty default in all sixteen
        // entries.
        listGift.add(Gift(1, Gift.TYPE_DEFAULT, price = 100, name = "玫瑰花", imageUrl = "http://img.livegifts.example/staticResource/present/200001.png"))
        listGift.add(Gift(2, Gift.TYPE_DEFAULT, price = 200, name = "蓝色妖姬", imageUrl = "http://img.livegifts.example/staticResource/present/200002.png"))
        listGift.add(Gift(3, Gift.TYPE_DEFAULT, price = 520, name = "亲爱的", imageUrl = "http://img.livegifts.example/staticResource/present/200003.png"))
        listGift.add(Gift(4, Gift.TYPE_DEFAULT, price = 5210, name = "守护一生", imageUrl = "http://img.livegifts.example/staticResource/present/200004.png"))
        listGift.add(Gift(5, Gift.TYPE_DEFAULT, price = 52000, name = "微信红包", imageUrl = "http://img.livegifts.example/staticResource/present/wxhb.png"))
        listGift.add(Gift(6, Gift.TYPE_DEFAULT, price = 6000, name = "至尊VIP", imageUrl = "http://img.livegifts.example/staticResource/present/zzvip.png"))
        listGift.add(Gift(7, Gift.TYPE_DEFAULT, price = 8800, name = "海洋之心", imageUrl = "http://img.livegifts.example/staticResource/present/200010.png"))
        listGift.add(Gift(8, Gift.TYPE_DEFAULT, price = 12800, name = "戒指", imageUrl = "http://img.livegifts.example/staticResource/present/200011.png"))
        listGift.add(Gift(9, Gift.TYPE_DEFAULT, price = 18800, name = "保时捷", imageUrl = "http://img.livegifts.example/staticResource/present/300001.png"))
        listGift.add(Gift(10, Gift.TYPE_DEFAULT, price = 28800, name = "劳斯莱斯", imageUrl = "http://img.livegifts.example/staticResource/present/lsls.png"))
        listGift.add(Gift(11, Gift.TYPE_DEFAULT, price = 38800, name = "飞艇", imageUrl = "http://img.livegifts.example/staticResource/present/300003.png"))
        listGift.add(Gift(12, Gift.TYPE_DEFAULT, price = 58800, name = "游轮", imageUrl = "http://img.livegifts.example/staticResource/present/yl.png"))
        listGift.add(Gift(13, Gift.TYPE_DEFAULT, price = 68800, name = "火箭", imageUrl = "http://img.livegifts.example/staticResource/present/hj.png"))
        listGift.add(Gift(14, Gift.TYPE_DEFAULT, price = 88800, name = "别墅", imageUrl = "http://img.livegifts.example/staticResource/present/300006.png"))
        listGift.add(Gift(15, Gift.TYPE_DEFAULT, price = 98800, name = "豪华游轮", imageUrl = "http://img.livegifts.example/staticResource/present/hhyl.png"))
        listGift.add(Gift(16, Gift.TYPE_DEFAULT, price = 128800, name = "城堡", imageUrl = "http://img.livegifts.example/staticResource/present/cb.png"))
        // Wraps the list with Response.data, the same wrapper type the Retrofit interface
        // declares.
        return Response.data(listGift)
    }

    /**
     * The request is ignored, so no gift, count or user check is made. A default-constructed
     * Response comes back at once.
     */
    override suspend fun sendGift(request: SendGiftRequest): Response<Any> {
        return Response()
    }

}
