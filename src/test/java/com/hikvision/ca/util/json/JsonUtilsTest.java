/*
 * Checks how getRestData reads one field of a JSON answer as the asked type, and what it gives for
 * a missing field, null text and non-JSON text.
 */
package com.hikvision.ca.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.ca.bean.UserDefinedCertDto;
import com.hikvision.ca.exception.BicRuntimeException;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void fieldsReadAsTheAskedType() {
        String answer = "{\"code\":0,\"data\":{\"crt\":\"c\",\"key\":\"k\",\"extra\":1}}";
        assertEquals("0", JsonUtils.getRestData(answer, String.class, "code"));
        // The unknown field extra inside data must not stop the mapping to UserDefinedCertDto.
        assertEquals("k", JsonUtils.getRestData(answer, UserDefinedCertDto.class, "data").getKey());
        assertNull(JsonUtils.getRestData(answer, String.class, "msg"));
        assertNull(JsonUtils.getRestData(null, String.class, "code"));
        // Text that isn't JSON throws BicRuntimeException with this code rather than giving null.
        assertEquals("0x00237014", assertThrows(BicRuntimeException.class,
                () -> JsonUtils.getRestData("<html>", String.class, "code")).getCode());
    }
}
