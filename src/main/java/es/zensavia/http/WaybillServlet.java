/*
 * Servlet over AbstractWaybillServlet that supplies a service key and a service id, each decrypted
 * through StringCipher.decrypt.
 */
package es.zensavia.http;

import javax.servlet.annotation.MultipartConfig;

import org.slf4j.LoggerFactory;

/**
 * Lets the container parse multipart/form-data requests for this servlet.
 */
@MultipartConfig
@Deprecated
public class WaybillServlet extends AbstractWaybillServlet {

    static {
        LoggerFactory.getLogger(WaybillServlet.class);
    }

    public WaybillServlet() {
        super();
    }

    @Override
    public final String getServiceKey() {
        return StringCipher.decrypt("");
    }

    @Override
    public final String getServiceId() {
        return StringCipher.decrypt("");
    }
}
