/*
 * Tests HttpRequestPlugin's ajax and ajaxWSDL actions against a local HTTP server that echoes each
 * request back. Each test can then check the method, URL, headers and body the plugin sent and how
 * the plugin reports the answer.
 */
package bingo.touch.core.refect.plugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bingo.touch.core.Bridge;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestPluginTest {
	private Bridge bridge;
	private HttpServer server;
	private String base;

	/** Answers /CODE with that code and a SOAP envelope of what it got; a fault for 500; 200 for /401 with a bearer. */
	@Before
	public void start() throws Exception {
		bridge = new Bridge();
		// Port 0 lets the system pick a free port; base uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// The echo is the method, path with query, Authorization, Content-Type and body; a
			// missing header prints as null.
			String got = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + auth + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1, 4));
			// String.valueOf turns a missing header into "null" instead of throwing. Only a Bearer
			// token turns 401 into 200.
			code = code == 401 && String.valueOf(auth).startsWith("Bearer ") ? 200 : code;
			String[] tags = code == 500 ? new String[] {"s:Fault", "faultstring"} : new String[] {"R", "V"};
			// CDATA keeps the echoed text, which may hold a SOAP request's XML, as plain text
			// inside the answer.
			byte[] answer = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><" + tags[0] + "><" + tags[1] + "><![CDATA[" + got
					+ "]]></" + tags[1] + "></" + tags[0] + "></s:Body></s:Envelope>").getBytes(UTF_8);
			exchange.sendResponseHeaders(code, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String call(String action, String args) throws Exception {
		// URL in args becomes the server base. In the answer \/ becomes / and \" becomes ', so
		// patterns need less escaping.
		return bridge.call("HttpRequestPlugin", action, args.replace("URL", base)).replace("\\/", "/").replace("\\\"", "'");
	}

	private String ajax(String path, String data, String method, boolean async, String type, String headers) throws Exception {
		// Arguments go in the order url, data, method, async, type, headers and a 5000 timeout;
		// ajax("/200", "{}", "GET", false, "", "{}") sends ['URL/200',{},'GET',false,'',{},5000].
		return call("ajax", "['URL" + path + "'," + data + ",'" + method + "'," + async + ",'" + type + "'," + headers + ",5000]");
	}

	@Test
	public void ajaxSendsTheDataAsTheMethodAndTypeAsk() throws Exception {
		// GET puts the data in the query, with the space as %20, and sends no body, so
		// Content-Type prints null.
		assertTrue(ajax("/200", "{q:'a b'}", "GET", true, "", "{}").matches("success \\{\"code\":200,\"returnValue\":\".*GET /200\\?q=a%20b null null .*"));
		String form = "application/x-www-form-urlencoded";
		// A form post encodes the space as + and adds charset=UTF-8 to the Content-Type.
		assertTrue(ajax("/200", "{q:'a b'}", "POST", false, form, "{}").contains("POST /200 null " + form + "; charset=UTF-8 q=a+b]]"));
		String json = "POST /200 null application/json; charset=UTF-8 {'q':'a b'";
		assertTrue(ajax("/200", "{q:'a b'}", "post", false, "application/json", "{}").contains(json + "}]]"));
		// orgin:'stream' makes even a form post send JSON, with orgin kept in the data.
		assertTrue(ajax("/200", "{q:'a b',orgin:'stream'}", "POST", false, form, "{}").contains(json + ",'orgin':'stream'}]]"));
		assertTrue(ajax("/200", "{q:'a b'}", "POST", true, "text/plain", "{}").contains(json + "}]]"));
	}

	@Test
	public void ajaxRetriesA401WithANewTokenAndKeepsAGivenAuthorization() throws Exception {
		// With no Authorization given, the 401 is retried with a new token, which must equal the
		// stored SSO_ACCESSTOKEN.
		String answer = ajax("/401", "{}", "GET", false, "", "{}");
		Object token = bridge.activity.getRuntimeVariable("SSO_ACCESSTOKEN", null);
		assertTrue(answer.startsWith("success {\"code\":200") && answer.contains("GET /401 Bearer " + token + " "));
		// A given Authorization is sent unchanged, and the 401 comes back as an error.
		assertTrue(ajax("/401", "{}", "GET", false, "", "{Authorization:'Basic x'}").matches("error \\{\"code\":401,.*GET /401 Basic x .*"));
	}

	@Test
	public void ajaxFailuresEndInError() throws Exception {
		assertTrue(ajax("/404", "{}", "GET", false, "", "{}").matches("error \\{\"code\":404,\"returnValue\":\".*GET /404 .*"));
		// A failure with no HTTP answer reports code 0 and the exception text.
		assertTrue(ajax("/200", "{}", "PUT", false, "", "{}").matches("(?s)error \\{\"code\":0,.*Unsupported method: PUT.*"));
		// Port 1 is expected to refuse the connection, so the error wraps a ConnectException in an
		// HttpRequestException.
		base = "http://127.0.0.1:1";
		assertTrue(ajax("/", "{}", "GET", true, "", "{}").matches("(?s)error \\{\"code\":0,\"returnValue\":\".*HttpRequestException.*ConnectException.*"));
	}

	@Test
	public void ajaxWSDLCallsTheSoapService() throws Exception {
		// With the fifth argument false, the operation element takes a default namespace. The
		// success value is the echoed request as a string.
		assertTrue(call("ajaxWSDL", "['Add',{a:1},'http://t/','URL/200.asmx',false,5000]").matches("success \"POST /200.asmx .*<Add xmlns='http://t/'><a>1</a></Add>.*"));
		// With true it gets the n0 prefix, and the value < is escaped as &lt;.
		assertTrue(call("ajaxWSDL", "['Add',{a:'<'},'http://t/','URL/200',true,5000]").contains("<n0:Add xmlns:n0='http://t/'><a>&lt;</a></n0:Add>"));
		// The fault from /500 becomes an error whose text is the fault string, here the echo.
		assertTrue(call("ajaxWSDL", "['Add',{},'http://t/','URL/500',false,5000]").startsWith("error \"POST /500 "));
	}

	@Test
	public void assetsAreReadAndOtherActionsAreUnknown() throws Exception {
		assertEquals("(execute returned false)", call("unknown", "[]"));
		HttpRequestPlugin plugin = (HttpRequestPlugin) bridge.plugins.get("HttpRequestPlugin");
		assertNotNull(plugin.getFromAssets("www/index.html"));
		assertNull(plugin.getFromAssets("www/missing.html"));
	}
}
