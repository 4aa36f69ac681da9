/*
 * Checks request parameters against patterns: dotted IPv4, IPv6 text and the certificate type;
 * checkIpV6 reuses checkIp for a trailing embedded IPv4 part.
 */
package com.hikvision.ca.util;

import com.hikvision.ca.common.BicBasicConstant;

import java.util.regex.Pattern;

/**
 * 参数校验工具
 */
public class VerifyUtil
{
    /**
     * One octet from 0 to 255 with no leading zero: "255" and "0" match, "256" and "01" do not.
     */
    private static final String IPV4_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4 = Pattern.compile("(" + IPV4_PART + "\\.){3}" + IPV4_PART);

    private static final Pattern IPV6_GROUP = Pattern.compile("[0-9a-fA-F]{1,4}");

    public static boolean checkIp(String ip)
    {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * IPv6 text: eight groups, or fewer around a single "::"; the last two groups may be
     * written as dotted IPv4.
     */
    public static boolean checkIpV6(String ip)
    {
        if (ip == null)
        {
            return false;
        }
        // Limit -1 keeps trailing empty pieces, so "1::" splits into "1" and an empty half instead
        // of losing the gap.
        String[] halves = ip.split("::", -1);
        // A second "::" gives a third half, as in "1::2::3", which is rejected at once.
        if (halves.length > 2)
        {
            return false;
        }
        int count = 0;
        for (int h = 0; h < halves.length; h++)
        {
            if (halves[h].isEmpty())
            {
                continue;
            }
            // "1:::2" passes the step above as "1" and ":2", but ":2" splits into an empty group
            // and "2", and the empty group fails the group pattern.
            String[] groups = halves[h].split(":", -1);
            for (int i = 0; i < groups.length; i++)
            {
                boolean last = h == halves.length - 1 && i == groups.length - 1;
                if (last && checkIp(groups[i]))
                {
                    count += 2;
                }
                else if (IPV6_GROUP.matcher(groups[i]).matches())
                {
                    count++;
                }
                else
                {
                    return false;
                }
            }
        }
        // With "::" the gap must stand for at least one group, so fewer than eight are needed:
        // "fe80::1:2" counts 3 and passes, and "::" counts 0 and passes. Without "::", exactly
        // eight groups are needed.
        return halves.length == 2 ? count < 8 : count == 8;
    }

    public static boolean checkCertType(String certType)
    {
        return BicBasicConstant.PEM.equals(certType) || BicBasicConstant.JKS.equals(certType);
    }
}
