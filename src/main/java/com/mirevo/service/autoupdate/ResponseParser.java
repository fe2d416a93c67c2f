package com.mirevo.service.autoupdate;

/**
 * 把版本信息地址返回的文本解析为版本
 */
public interface ResponseParser {

	Version parse(String response) throws Exception;
}
