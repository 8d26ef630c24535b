/*
 * Names ad sources as case-sensitive strings, to be passed as the ad_vertising argument of
 * BradedexAdEvents, which stores the value under costomize_ad_vertising. SDK360 and SDK4399 keep
 * mixed case; every other value is lowercase.
 */
package com.bradedex.events;

public class BradedexAdProvider {
    //vivo:vivo bradedex:bradedex xiaomi:xiaomi huawei:huawei oppo:oppo meizu:meizu
    //baidu:baidu Sdk360:Sdk360 Sdk4399:Sdk4399 uc:uc nubia:nubia topon:topon
    public static final String BRADEDEX = "bradedex";
    public static final String VIVO = "vivo";
    public static final String XIAOMI = "xiaomi";
    public static final String HUAWEI = "huawei";
    public static final String OPPO = "oppo";
    public static final String MEIZUI = "meizu";
    public static final String BAIDU = "baidu";
    public static final String SDK360 = "Sdk360";
    public static final String SDK4399 = "Sdk4399";
    public static final String UC = "uc";
    public static final String NUBIA = "nubia";
    public static final String TOPON = "topon";
}
