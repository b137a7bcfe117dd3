package com.almetix.iapppdf.signature;

/**
 * 国密签章的验证信息：阅读界面的签章结果列表以它为元素类型，程序中没有生成它的地方
 */
public class GMSignSealInfo {
}
