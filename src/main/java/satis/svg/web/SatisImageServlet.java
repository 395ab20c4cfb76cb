/*
 * Streams a file named by the "img" query parameter from a fixed images directory to the response,
 * after a canonical-path check; a path resolving outside that directory gets a 404.
 */
package satis.svg.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SatisImageServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String file = req.getParameter("img");
		ServletOutputStream outputStream = resp.getOutputStream();
		// only serve files that resolve to a location inside the image directory
		String imagePath = "/home/admin/appserv/images/"+file;
		String baseDir = new File("/home/admin/appserv/images/").getCanonicalPath();
		String target = new File(imagePath).getCanonicalPath();
		// Appending the separator keeps a sibling such as "images2" from passing the prefix test.
		if (!target.startsWith(baseDir + File.separator)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		FileInputStream in = new FileInputStream(imagePath);
		try {
		byte[] buffer = new byte[1024];
		int count = -1;
		while ((count = in.read(buffer)) == 1024) {
			outputStream.write(buffer);
		}
		// The loop ends on a read shorter than 1024 bytes; that last chunk, say 300 bytes, is
		// written with its count so leftover buffer bytes aren't sent.
		if (count > 0) {
			outputStream.write(buffer, 0, count);
		}
		} finally {
			in.close();
		}
		outputStream.flush();
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	}

}
