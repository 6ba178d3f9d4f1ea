package es.zensavia.http;

import javax.servlet.http.HttpServletResponse;

final class ResponseInitializer {

    public static void prepareResponse(final HttpServletResponse response) {
        response.setContentType(AbstractWaybillServlet$WaybillTicketServlet.decrypt(""));
        response.setCharacterEncoding(AbstractWaybillServlet$WaybillTicketServlet.decrypt(""));
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
