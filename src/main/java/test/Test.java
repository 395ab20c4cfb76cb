/*
 * Logs in to a web service desk over HTTP, keeps the session cookie it gets back, and uses it to
 * fetch a second page. Each response body is saved to a numbered file. main runs the login call
 * first and passes the returned cookie to the second call. The class also has a small Swing frame
 * that copies keystrokes from one text area into another, plus a few reflection and connection
 * helpers.
 */
package test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class Test extends JFrame {
    private static final long serialVersionUID = 1L;

    public static void main(String[] args) {
        String s = testProxy(null, 0);
        if (s != null) {
            System.out.println(s);
            testProxy(s, 1);
        }
    }

    /**
     * With a null session this sends the login request. Otherwise it sends the session string as
     * the Cookie header. It returns the last JSESSIONID cookie found in the response, or the
     * session passed in if none was found.
     */
    public static String testProxy(String session, int index) {
        URL u = null;
        try {
            if (session == null) {
                // The password comes from the setting servicedesk.password, not from the source.
                u = new URL("http://servicedesk.example:8080/fx/sd/fx/sd/$sd/ru.naumen.sd.ui.login_jsp?login=system&password="
                        + URLEncoder.encode(System.getProperty("servicedesk.password", ""), StandardCharsets.UTF_8) + "&form=");
            } else {
                u = new URL(
                        "http://servicedesk.example:8080/fx/sd/ru.naumen.sd.published_jsp?uuid=corebofs000080000hfauqc0lp2n3ge0");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)u.openConnection();
            if (session != null) {
                con.setRequestMethod("GET");
                con.setRequestProperty("Cookie", session);
            } else {
                con.setRequestMethod("GET");

                con.setRequestProperty("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
                con.setRequestProperty("Accept-Charset", "windows-1251,utf-8;q=0.7,*;q=0.3");
                con.setRequestProperty("Accept-Encoding", "identity");
                con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4");
                con.setRequestProperty("Connection", "keep-alive");
                con.setRequestProperty("Host", "servicedesk.example:8080");
                con.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.10 (KHTML, like Gecko) Chrome/8.0.552.215 Safari/534.10");
                // Redirects are not followed on login, so the headers read below belong to the
                // login response, which carries the Set-Cookie, and not to the page it redirects
                // to.
                con.setInstanceFollowRedirects(false);
            }
            con.setDoInput(true);
            con.connect();
            System.out.println(con.getResponseCode());

            Map<String, List<String>> hs = con.getHeaderFields();
            System.out.println(hs);

            // The cookie is taken before the body is read. If getInputStream then throws, the
            // catch below still lets the method return the new session.
            List<String> s = hs.get("Set-Cookie");
            if (s != null) {
                for (String v : s) {
                    if (v.contains("JSESSIONID")) {
                        session = v;
                        // For "JSESSIONID=abc; Path=/fx" this leaves "JSESSIONID=abc", ready to
                        // send back as a Cookie header. When several cookies contain JSESSIONID,
                        // the last one wins.
                        session = session.replaceAll("; Path=/fx", "");
                    }
                }
            }
            InputStream in = con.getInputStream();
            try {
                // index picks the file name, so the login page goes to naumen0.html and the second
                // page to naumen1.html.
                FileOutputStream fout = new FileOutputStream("d:/naumen" + index + ".html");
                try {
                    int c = 0;
                    byte[] b = new byte[1024];
                    // The body is copied one byte at a time until read returns -1 at end of
                    // stream.
                    while ((c = in.read()) != -1) {
                        fout.write(c);
                    }
                } finally {
                    fout.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return session;
    }

    private void tetClass() {
        try {
            // getB is public and returns boolean, so this prints "boolean".
            Method m = this.getClass().getMethod("getB");
            Class<?> t = m.getReturnType();
            System.out.println(t.getCanonicalName());

            // Class.forName cannot load primitive types by name, so this throws
            // ClassNotFoundException, which the catch prints.
            Class.forName("int");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getB() {
        return true;
    }

    /**
     * Returns the same fixed user name and password for every authentication request it is asked
     * to answer.
     */
    static class MyAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication("user@mail.example", "PASSWORD".toCharArray());
        }
    }

    private void init() {
        final JTextArea left = new JTextArea("");
        left.setPreferredSize(new Dimension(100, 400));
        final JTextArea right = new JTextArea("");
        right.setPreferredSize(new Dimension(100, 400));
        left.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Each released key in the left area appends its key character to the right area's
                // text. Typing "a" then "b" leaves "ab" on the right.
                String t = right.getText() + e.getKeyChar();
                right.setText(t);
                super.keyReleased(e);
            }
        });
        setLayout(new BorderLayout());
        this.add(left, BorderLayout.WEST);
        this.add(new JLabel("s"), BorderLayout.CENTER);
        this.add(right, BorderLayout.EAST);
        this.pack();
        this.validate();
    }

    public void startRead() {

    }

    public void startWrite() {
        URL u = null;
        try {
            u = new URL("http://socket-test.example:7080/TestSocket");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection con = null;
        try {
            // openConnection only creates the connection object. No request is sent until connect
            // or a stream is requested.
            con = (HttpURLConnection)u.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
