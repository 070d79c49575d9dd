/*
 * Entity base for fastjson that stores keys with no matching property in an ordered map and writes
 * them back flat.
 */
package com.bravivio.android.base.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务器返回的数据实体。没有对应属性的键都保存在 map 中，可用 getString 读取。
 * map 为 transient，子类作为 Gson 实体时不受影响。
 */
public class BaseEntity implements ExtraProcessable {

    private transient Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public void processExtra(String key, Object value) {
        // Example: {"id":1,"note":"x"} into a subclass with only id leaves note here;
        // getString("note") gives "x", a number 5 gives "5", a missing key null.
        map.put(key, value);
    }

    /**
     * 序列化时把保存的键平铺输出
     */
    @JSONField(unwrapped = true)
    public Map<String, Object> getValues() {
        return map;
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }
}
