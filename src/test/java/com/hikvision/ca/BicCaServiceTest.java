/*
 * Feeds BicCaService.getCertificate requests that are valid except for one field, and checks the
 * error code each bad field produces.
 */
package com.hikvision.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.ca.bean.CertServerDto;
import com.hikvision.ca.exception.BicRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BicCaServiceTest {

    @TempDir
    Path dir;

    /**
     * Writes an empty config file, fills a request whose fields pass, applies the given change and
     * returns the code of the exception the call must throw.
     */
    private String codeOf(Consumer<CertServerDto> change) throws Exception {
        Path config = Files.createDirectories(dir.resolve("conf")).resolve("config.properties");
        Files.write(config, new byte[0]);
        CertServerDto dto = new CertServerDto();
        dto.setPath(config.toString());
        dto.setComponentId("comp");
        dto.setServiceNodeCode("node");
        dto.setServiceType("web");
        dto.setIp("127.0.0.1");
        change.accept(dto);
        return assertThrows(BicRuntimeException.class, () -> BicCaService.getCertificate(dto)).getCode();
    }

    @Test
    void wrongInputGivesItsCode() throws Exception {
        // A config path that does not exist gives the same code FileUtil uses for a missing file.
        assertEquals("0x00237001", codeOf(d -> d.setPath(dir.resolve("none.properties").toString())));
        // A single space counts as blank for the component ID.
        assertEquals("0x00237002", codeOf(d -> d.setComponentId(" ")));
        assertEquals("0x0023700b", codeOf(d -> d.setServiceNodeCode("")));
        assertEquals("0x00237003", codeOf(d -> d.setServiceType(null)));
        assertEquals("0x00237004", codeOf(d -> d.setIp("256.1.1.1")));
        // "1:::2" fails both IP checks, so it gets the same code as the bad IPv4 value.
        assertEquals("0x00237004", codeOf(d -> d.setIp("1:::2")));
        // The IPv6 address is valid here, so the code comes from the uppercase cert type; the
        // other tests pass "pem".
        assertEquals("0x00237005", codeOf(d -> {
            d.setIp("fe80::1:2");
            d.setCertType("PEM");
        }));
    }
}
