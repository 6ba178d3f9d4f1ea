/*
 * Prepares a servlet response before its body is written: content type and encoding come from
 * StringCipher.decrypt, and the status is 200.
 */
package es.zensavia.http;

import javax.servlet.http.HttpServletResponse;

final class ResponseInitializer {

    public static void prepareResponse(final HttpServletResponse response) {
        response.setContentType(StringCipher.decrypt(""));
        // Runs after setContentType, so this encoding replaces any charset the content type
        // carried.
        response.setCharacterEncoding(StringCipher.decrypt(""));
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
