/*
 * Parses tags like v1.2.3 or 1.2.3-t4 into four numbers and compares them part by part.
 */
package com.personal.claudeautopass;

final class Versioning {
    static int[] parts(String value) {
        if (!value.matches("v?\\d{1,6}\\.\\d{1,6}\\.\\d{1,6}(?:-t\\d{1,6})?"))
            throw new IllegalArgumentException("版本号格式不受支持");
        String[] split = value.replaceFirst("^v", "").replace("-t", ".").split("\\.");
        return new int[]{
                Integer.parseInt(split[0]),
                Integer.parseInt(split[1]),
                Integer.parseInt(split[2]),
                split.length == 4 ? Integer.parseInt(split[3]) : 0
        };
    }

    /**
     * Equal tags, including "1.2.3" and "1.2.3-t0", are not newer.
     */
    static boolean newer(String candidate, String current) {
        int[] next = parts(candidate);
        int[] existing = parts(current);
        for (int i = 0; i < next.length; i++) {
            if (next[i] == existing[i]) continue;
            return next[i] > existing[i];
        }
        return false;
    }
}
