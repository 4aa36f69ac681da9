/*
 * Reply envelope whose code is set once by the constructor, since it has no setter, while data
 * stays null until setData is called.
 */
package com.hikvision.ca.bean;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * 接口返回结构 {"code":…,"data":…}，token校验按此顺序序列化
 */
@JsonPropertyOrder({"code", "data"})
public class ResultData
{
    private String code;
    private Object data;

    public ResultData(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
    public Object getData()
    {
        return data;
    }
    public void setData(Object data)
    {
        this.data = data;
    }
}
