/*
 * Runs small shell scripts through CmdHelper.runShell in a temporary directory, checking how
 * arguments arrive, what a failing exit gives and what a missing script gives.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.ca.exception.BicRuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdHelperTest {

    @TempDir
    Path dir;

    @Test
    void argumentsReachTheScriptWhole() throws Exception {
        // The script prints each argument on its own line into out.txt, in the folder named by its
        // first argument.
        Files.write(dir.resolve("args.sh"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$1/out.txt\"\n".getBytes(StandardCharsets.UTF_8));

        assertTrue(CmdHelper.runShell(dir.toString(), "args.sh", new String[] {dir.toString(), "a b", "it's", "$HOME"}));

        // Each value arrives as a single argument, unsplit and unexpanded, so no shell re-parses
        // the array.
        assertEquals(dir + "\na b\nit's\n$HOME\n", new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8));
        // The script must end up without write permission for other users.
        assertFalse(Files.getPosixFilePermissions(dir.resolve("args.sh")).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    void failingScriptThrowsAndMissingScriptIsFalse() throws Exception {
        Files.write(dir.resolve("fail.sh"), "#!/bin/sh\nexit 3\n".getBytes(StandardCharsets.UTF_8));

        BicRuntimeException e = assertThrows(BicRuntimeException.class,
                () -> CmdHelper.runShell(dir.toString(), "fail.sh", new String[0]));
        // A nonzero exit status throws with 0x0023700c, while a missing script returns false and
        // accepts null arguments.
        assertEquals("0x0023700c", e.getCode());
        assertFalse(CmdHelper.runShell(dir.toString(), "none.sh", null));
    }
}
