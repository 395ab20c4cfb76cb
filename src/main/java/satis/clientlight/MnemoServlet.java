/*
 * Serves a controller's schema as XML over HTTP GET. The requesting controller is found by looking
 * up the client's IP address in ObjectTable inside a user transaction, falling back to the numeric
 * "id" request parameter. The schema text then comes from the XMLControllerConf bean. A missing
 * controller gets a plain HTML refusal page, and a missing schema gets an error page.
 */
package satis.clientlight;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

import satis.monitoringdata.ObjectTable;
import satis.server.ServerHelper;
import satis.xmlconf.XMLControllerConf;

/**
 * Servlet implementation class for Servlet: MnemoServlet
 * 
 */
public class MnemoServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public MnemoServlet()
	{
		super();
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException
	{
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request,
	 * HttpServletResponse response)
	 */

	EntityManager manager;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		String requestID = request.getParameter("name");
		String contraID = request.getParameter("id");
		String fromIP = request.getRemoteAddr();
		System.out.println(">>MnemoServlet<< Request from " + fromIP + "\tcontra=" + contraID + "\treqID=" + requestID);

		ServletOutputStream out = response.getOutputStream();

		XMLControllerConf xmlCon = null;

		Long contrID = null;
		UserTransaction ut = null;
		// determine request initiator by IP
		try
		{
			EntityManager manager = ServerHelper.getPersistanceManager();

			ut = ServerHelper.getUserTransaction();
			ut.begin();

			Query query = manager.createNamedQuery("ObjectTable.findContollerByAddr");
			query.setParameter("Address", fromIP);
			try
			{
				// getSingleResult throws when no row, or more than one row, matches the address,
				// so the catch below treats both cases as not found.
				ObjectTable contr = (ObjectTable) query.getSingleResult();
				if (contr != null)
				{
					contrID = contr.getNodeID();
				}
			}
			catch (Exception e)
			{
				System.out.println(">>MnemoServlet<< Controller with IP " + fromIP + " was not found");
			}

			// fall back to the controller id passed in the request
			if (contrID == null)
			{
				try
				{
					// A missing or non-numeric "id" throws NumberFormatException, which is caught
					// so that contrID stays null and the refusal page is sent.
					contrID = Long.parseLong(contraID);
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}

			try
			{
				// A failed commit is only logged; the lookup result is still used.
				ut.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			xmlCon = (XMLControllerConf) ServerHelper.getBean("XMLControllerConf");

		}
		catch (Exception ex)
		{
			// Any other failure rolls back the transaction and answers with status 500 and no
			// body.
			ex.printStackTrace();
			try
			{
				ut.rollback();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			response.setStatus(500);
			return;
		}

		if (contrID == null)
		{
			response.setContentType("text/html");
			// The page is pure ASCII, so its character count equals the byte count sent by print.
			response.setContentLength(REBUFF.length());
			out.print(REBUFF);
			return;
		}

		String xml = null;
		// Without a "name" parameter the controller's general schema is returned; with one, the
		// SVG schema of that name is returned.
		if (requestID == null)
		{
			xml = xmlCon.getControllerSchema(contrID, "xml", "controller-schemas");
		}
		else
		{
			xml = xmlCon.getControllerSchema(contrID, requestID, "ControllerSVGSchema");
		}

		if (xml != null)
		{
			// The content length is taken from the encoded bytes, not the string, because
			// non-ASCII characters take several bytes in UTF-8.
			byte[] buffer = xml.getBytes("UTF-8");
			response.setContentLength(buffer.length);
			response.setContentType("text/xml; charset=UTF-8");
			out.write(buffer);
			out.flush();
			out.close();
		}
		else
		{
			response.setContentType("text/html");
			response.setContentLength(PROBLEMS.length());
			out.print(PROBLEMS);
		}
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy()
	{
	}

	/**
	 * Fixed HTML pages: REBUFF is sent when no controller could be identified, and PROBLEMS when
	 * no schema was found.
	 */
	private static String REBUFF = "<html>\n" + "<body>\n"
			+ "<table width=\"98%\" height=\"98%\"><tr><td align=\"center\"><font size=+5>\n"
			+ "What do you need?\n" + "</font></td></tr></table>\n" + "</body>\n" + "</html>\n";
	private static String PROBLEMS = "<html>\n" + "<body>\n"
			+ "<table width=\"98%\" height=\"98%\"><tr><td align=\"center\"><font size=+5>\n"
			+ "We've got some problems!\n" + "</font></td></tr></table>\n" + "</body>\n" + "</html>\n";
}
