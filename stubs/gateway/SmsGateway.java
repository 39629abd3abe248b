/*
 * A stand-in for the real SMS gateway, for running and testing the library here, where the
 * real one can't be reached. It keeps one account and the messages sent from it in memory,
 * "delivers" a message by printing it, and answers the library's XML requests from that state.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway
   {
    private static final String SEND = "/api_xml/Sms_insreq.asp";
    private static final String STATUS = "/api_xml/Sms_stareq.asp";
    private static final String CREDIT = "/api_xml/Cre_balreq.asp";

    private final String user;
    private final String password;
    private int credit;
    private int lastId = 0;
    private final Map<String, String> dates = new HashMap<String, String>();
    private final PrintStream out;

    private SmsGateway(String user, String password, int credit, PrintStream out)
    {
    this.user = user;
    this.password = password;
    this.credit = credit;
    this.out = out;
    }

    public static void main(String[] args) throws IOException
    {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]), System.out);
    System.out.println("SMS gateway stand-in listening on localhost:" + server.getAddress().getPort()
            + " for user " + args[1] + " with credit " + args[3]);
    }

    /** Starts the stand-in on localhost:port (0 picks a free port) with one account. */
    public static HttpServer start(int port, String user, String password, int credit, PrintStream out) throws IOException
    {
    final SmsGateway gateway = new SmsGateway(user, password, credit, out);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    for (String path : new String[] {SEND, STATUS, CREDIT})
     {
     server.createContext(path, exchange -> gateway.handle(exchange));
     }
    server.start();
    return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
    String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
    out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
            + (authorization == null ? "" : " Proxy-Authorization: " + authorization));
    byte[] body;
    try
     {
     DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
     Element request = builder.parse(exchange.getRequestBody()).getDocumentElement();
     Document answer = builder.newDocument();
     Element root = answer.createElement(request.getTagName().replace("Request", "Response"));
     answer.appendChild(root);
     Element client = (Element) request.getElementsByTagName("CLIENT").item(0);
     if (client == null || !user.equals(client.getAttribute("user")) || !password.equals(client.getAttribute("pwd")))
      {
      child(root, "ERROR").setTextContent("Invalid user or password");
      }
     else
      {
      String path = exchange.getHttpContext().getPath();
      if (path.equals(SEND)) send(request, root);
      else if (path.equals(STATUS)) status(request, root);
      else child(root, "BALANCE").setAttribute("res", String.valueOf(credit));
      }
     ByteArrayOutputStream bytes = new ByteArrayOutputStream();
     TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(bytes));
     body = bytes.toByteArray();
     }
    catch (Exception e)
     {
     throw new IOException(e);
     }
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream stream = exchange.getResponseBody();
    stream.write(body);
    stream.close();
    }

    /** Each INSERT, and each TO of an INSERTMSG, is one message: to, text, dt, dt2. */
    private void send(Element request, Element root)
    {
    List<String[]> messages = new ArrayList<String[]>();
    NodeList inserts = request.getElementsByTagName("INSERT");
    for (int i = 0; i < inserts.getLength(); i++)
     {
     Element insert = (Element) inserts.item(i);
     messages.add(new String[] {insert.getAttribute("to"), insert.getAttribute("text"),
             insert.getAttribute("dt"), insert.getAttribute("dt2")});
     }
    NodeList groups = request.getElementsByTagName("INSERTMSG");
    for (int i = 0; i < groups.getLength(); i++)
     {
     Element group = (Element) groups.item(i);
     NodeList numbers = group.getElementsByTagName("TO");
     for (int j = 0; j < numbers.getLength(); j++)
      {
      messages.add(new String[] {numbers.item(j).getTextContent(), group.getAttribute("text"),
              group.getAttribute("dt"), group.getAttribute("dt2")});
      }
     }
    if (messages.size() > credit)
     {
     child(root, "ERROR").setTextContent("Not enough credit");
     return;
     }
    for (String[] message : messages)
     {
     String id = String.valueOf(++lastId);
     credit--;
     dates.put(id, message[2]);
     Element insert = child(root, "INSERT");
     insert.setAttribute("id", id);
     insert.setAttribute("res", "OK");
     out.println("delivered id " + id + " to " + message[0] + " at " + message[2]
             + (message[3].isEmpty() ? "" : " dt2 " + message[3]) + ": " + message[1]);
     }
    }

    /** Waiting while a message's dt is ahead, Sent once it has come, Unknown for an id never given. */
    private void status(Element request, Element root) throws Exception
    {
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    Date now = new Date();
    NodeList queries = request.getElementsByTagName("STATUS");
    for (int i = 0; i < queries.getLength(); i++)
     {
     String id = ((Element) queries.item(i)).getAttribute("id");
     String dt = dates.get(id);
     Element status = child(root, "STATUS");
     status.setAttribute("id", id);
     status.setAttribute("res", dt == null ? "Unknown" : format.parse(dt).after(now) ? "Waiting" : "Sent");
     }
    }

    private static Element child(Element parent, String name)
    {
    Element child = parent.getOwnerDocument().createElement(name);
    parent.appendChild(child);
    return child;
    }
   }
