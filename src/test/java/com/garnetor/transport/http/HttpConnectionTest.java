/*
 * Tests a client connection against an HTTP server booted in the JVM. A TCP relay between them
 * counts accepted sockets, so the test can check that the connection is reused. Echo is installed
 * as the repository's handler and records each request's path and framing headers in requests.
 * call posts a body through an Endpoint and copies the status and headers into the caller's map.
 * The second test fills a server's accept queue to force a connect timeout, and then checks that
 * the client closed the socket it gave up on.
 */
package com.garnetor.transport.http;

import static org.junit.Assert.*;

import com.garnetor.transport.RuntimeFixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.junit.After;
import org.junit.Test;

/**
 * A client connection to a running HTTP server, over a counting TCP relay.
 */
public class HttpConnectionTest
{
    /**
     * Echo fills this on the server side and the test thread reads it, hence the synchronized
     * list.
     */
    private List requests = Collections.synchronizedList(new ArrayList());
    /**
     * Counted by the relay's accept thread. The first test expects 1 after two calls.
     */
    private int accepted;
    private ServerSocket relay;

    @After
    public void tearDown() throws Exception
    {
        // Null when the test never created the server socket.
        if (relay != null)
        {
            relay.close();
        }
        RuntimeFixture.shutdown();
    }

    /**
     * Reads to -1 in 1000-byte steps. ChunkableInputStreamTest uses it too.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n; (n = in.read(buf)) != -1;)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers 201 with the request body behind "echo:". */
    class Echo implements ConnectionHandler
    {
        public void handle(Connection c) throws IOException
        {
            InputMessage in = c.getInputMessage();
            // Entry format is "path Transfer-Encoding Content-Length", with "null" for an absent
            // header, for example "/echo/x/ null 5".
            requests.add(c.getURI().getPath() + " " + in.getStringHeader("Transfer-Encoding") + " " +
                in.getStringHeader("Content-Length"));
            // The whole request body is read before the reply is written.
            byte[] body = readAll(in);
            OutputMessage out = c.getOutputMessage();
            out.setStatusCode(201);
            out.setStringHeader("X-Echo", c.getMethod().toString());
            out.write("echo:".getBytes("US-ASCII"));
            out.write(body);
            out.close();
        }
    }

    /** Forwards connections to port and counts them. */
    void startRelay(final int port) throws IOException
    {
        // Port 0 picks a free port. The accept loop ends when tearDown closes relay and accept
        // throws.
        relay = new ServerSocket(0);
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (;;)
                    {
                        Socket client = relay.accept();
                        accepted++;
                        // Each client socket gets its own upstream socket and two pumps, one per
                        // direction. So accepted counts client sockets, not requests.
                        Socket server = new Socket("127.0.0.1", port);
                        pump(client.getInputStream(), server.getOutputStream());
                        pump(server.getInputStream(), client.getOutputStream());
                    }
                }
                catch (IOException e)
                {
                }
            }
        }.start();
    }

    static void pump(final InputStream in, final OutputStream out)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1;)
                    {
                        out.write(buf, 0, n);
                    }
                }
                catch (IOException e)
                {
                }
            }
        };
        // Daemon, so that a pump blocked in read does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static String call(String url, boolean chunking, byte[] body, Map headers) throws IOException
    {
        Map props = new HashMap();
        // true sends the body chunked and false sends it with Content-Length, as the first test's
        // recorded headers show.
        props.put("http.request.chunking", Boolean.valueOf(chunking));
        Connection c = new Endpoint(url).newConnection(TransportMethod.POST, props);
        c.getOutputMessage().write(body);
        InputMessage in = c.getInputMessage();
        headers.put("status", String.valueOf(in.getStatusCode()));
        headers.put("X-Echo", in.getStringHeader("X-Echo"));
        headers.put("Transfer-Encoding", in.getStringHeader("Transfer-Encoding"));
        String reply = new String(readAll(in), "ISO-8859-1");
        // Closing the input ends the exchange, and the next call then reuses the socket, as
        // accepted == 1 shows.
        in.close();
        return reply;
    }

    @Test
    public void postsChunkedAndWithLengthOverOnePooledSocket() throws Exception
    {
        int port = RuntimeFixture.freePort();
        TransportRepository repository = RuntimeFixture.boot(RuntimeFixture.http("server", port, "preload='true'") +
            "<transport name='client' scheme='http' className='com.garnetor.transport.http.HttpTransport'/>");
        repository.setHandler(new Echo());
        startRelay(port);
        // The "/./" in the URL lets the recorded path show the server's normalization to
        // "/echo/x/".
        String url = "http://127.0.0.1:" + relay.getLocalPort() + "/echo/./x";

        StringBuffer big = new StringBuffer();
        // 2500 appends of 16 chars give exactly 40000 chars.
        while (big.length() < 40000)
        {
            big.append("0123456789abcdef");
        }
        Map headers = new HashMap();
        assertEquals("echo:" + big, call(url, true, big.toString().getBytes("ISO-8859-1"), headers));
        assertEquals("201", headers.get("status"));
        assertEquals("POST", headers.get("X-Echo"));
        assertEquals("chunked", headers.get("Transfer-Encoding"));

        assertEquals("echo:small", call(url, false, "small".getBytes("ISO-8859-1"), headers));
        assertNull(headers.get("Transfer-Encoding"));

        // Both requests came through one relay socket, so the second call reused the client's
        // connection.
        assertEquals("/echo/x/ chunked null", requests.get(0));
        assertEquals("/echo/x/ null 5", requests.get(1));
        assertEquals(1, accepted);

        // A port that was just freed and is not bound. The IOException message must name host and
        // port.
        int closed = RuntimeFixture.freePort();
        try
        {
            new Endpoint("http://127.0.0.1:" + closed + "/x").newConnection(TransportMethod.POST, new HashMap());
            fail("nobody listens on " + closed);
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("127.0.0.1:" + closed) != -1);
        }
    }

    @Test
    public void aConnectThatOutlastsTheTimeoutIsClosed() throws Exception
    {
        RuntimeFixture.boot("<transport name='client' scheme='http' className='com.garnetor.transport.http.HttpTransport'/>");
        // a server with a full accept queue takes a new connection only after it accepts again
        relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        List queued = new ArrayList();
        try
        {
            for (;;)
            {
                Socket s = new Socket();
                s.connect(relay.getLocalSocketAddress(), 300);
                queued.add(s);
            }
        }
        catch (SocketTimeoutException e)
        {
        }
        Map props = new HashMap();
        // A 300 ms connect timeout, which the client reports as NoRouteToHostException.
        props.put("wasp.transport.connection.timeout", Integer.valueOf(300));
        try
        {
            new Endpoint("http://127.0.0.1:" + relay.getLocalPort() + "/x").newConnection(TransportMethod.POST, props);
            fail("the connect must time out");
        }
        catch (NoRouteToHostException e)
        {
        }
        // Accepting the queued sockets frees the queue, so the client's timed-out attempt is
        // accepted next. Reading -1 from it shows the client closed it.
        relay.setSoTimeout(10000);
        for (int i = 0; i < queued.size(); i++)
        {
            relay.accept();
        }
        Socket late = relay.accept();
        late.setSoTimeout(5000);
        assertEquals(-1, late.getInputStream().read());
    }
}
