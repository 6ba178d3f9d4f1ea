package es.zensavia.transport.model;

import org.apache.commons.lang.StringUtils;

public final class InputChecker {

    private InputChecker() {
    }

    public static boolean isValid(final String value) {
        return StringUtils.isNotBlank(value);
    }
}
