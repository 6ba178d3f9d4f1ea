package es.zensavia.transport;

import javax.servlet.http.Part;

import org.apache.commons.lang.StringUtils;

public final class PartFileNames {

    private static final String FILE_NAME = "filename=";

    private PartFileNames() {
    }

    /** The file name from the part's content-disposition header, null where there is none. */
    public static String getFileName(final Part part) {
        final String disposition = part.getHeader("content-disposition");
        if (disposition == null) {
            return null;
        }
        for (final String parameter : disposition.split(";")) {
            final String trimmed = parameter.trim();
            if (trimmed.startsWith(FILE_NAME)) {
                return StringUtils.strip(trimmed.substring(FILE_NAME.length()), "\"");
            }
        }
        return null;
    }
}
