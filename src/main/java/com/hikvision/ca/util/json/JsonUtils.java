/*
 * Reads fields out of JSON replies and turns objects into JSON through one shared Jackson mapper.
 * getRestData parses through json2Node, so malformed text becomes a BicRuntimeException with the
 * JSON parse code, while object2Json reports failure by returning null.
 */
package com.hikvision.ca.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.exception.ErrorCode;

import log.HikLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json工具类
 */
public class JsonUtils
{
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Ignoring unknown properties lets reply fields that the target class lacks pass without a
     * binding failure; this single configured mapper serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 读取接口返回json中的一个字段
     * String gives the field's text, so a numeric code 0 reads "0"; JsonNode gives the node;
     * any other type is bound from the node. A missing answer or field gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getRestData(String json, Class<T> type, String field)
    {
        if (json == null)
        {
            return null;
        }
        JsonNode node = json2Node(json).get(field);
        // An explicit JSON null counts the same as an absent field.
        if (node == null || node.isNull())
        {
            return null;
        }
        if (type == String.class)
        {
            // For an object or array node asText gives an empty string, so String suits only
            // scalar fields.
            return (T) node.asText();
        }
        if (type == JsonNode.class)
        {
            return (T) node;
        }
        try
        {
            // A binding failure is logged and thrown with the JSON parse code rather than returned
            // as null.
            return MAPPER.treeToValue(node, type);
        }
        catch (JsonProcessingException e)
        {
            log.warn(HikLog.toLog(ErrorCode.JSON_PARSE_FAIL, "json bind failed."), e);
            throw new BicRuntimeException("json bind failed.", ErrorCode.JSON_PARSE_FAIL);
        }
    }

    /**
     * 对象转json，失败返回null
     */
    public static String object2Json(Object object)
    {
        try
        {
            return MAPPER.writeValueAsString(object);
        }
        catch (JsonProcessingException e)
        {
            log.warn(HikLog.toLog(ErrorCode.JSON_PARSE_FAIL, "object to json failed."), e);
            // A serialization failure yields null instead of an exception, so callers must check
            // the result.
            return null;
        }
    }

    /**
     * json字符串转JsonNode
     */
    public static JsonNode json2Node(String json)
    {
        try
        {
            return MAPPER.readTree(json);
        }
        catch (JsonProcessingException e)
        {
            log.warn(HikLog.toLog(ErrorCode.JSON_PARSE_FAIL, "json parse failed."), e);
            throw new BicRuntimeException("json parse failed.", ErrorCode.JSON_PARSE_FAIL);
        }
    }
}
