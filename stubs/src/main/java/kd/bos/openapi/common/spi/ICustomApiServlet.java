// Stand-in: the platform's custom API servlet, served by the gateway (standin.gateway).
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {
	String getInputParameter();

	String getOutputParameter();

	void doAction(HttpServletRequest req, HttpServletResponse resp);
}
