/*
 * Servlet over AbstractWaybillServlet that supplies its own service key and service id, each
 * decrypted through StringCipher.decrypt.
 */
package es.zensavia.http;

import javax.servlet.annotation.MultipartConfig;

import org.slf4j.LoggerFactory;

@MultipartConfig
@Deprecated
public class WaybillTicketServlet extends AbstractWaybillServlet {

    static {
        LoggerFactory.getLogger(WaybillTicketServlet.class);
    }

    public WaybillTicketServlet() {
        super();
    }

    /**
     * Declared final, so a subclass cannot change the key this servlet reports.
     */
    @Override
    public final String getServiceKey() {
        return StringCipher.decrypt("");
    }

    @Override
    public final String getServiceId() {
        return StringCipher.decrypt("");
    }
}
