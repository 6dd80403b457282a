package com.cylalix.word;

import cn.waps.OffersWebView;

/**
 * 万普插屏广告使用的自定义视图类。
 */
public class MyView extends OffersWebView {

}
