/*
 * Tests SMSPacket against a local HTTP server from SmsGateway.start. The server has one account,
 * demo/secret, holding 100 credits, and a log that captures each request line and each delivered
 * message. Every test gets a fresh server and a packet set to use it as proxy and already opened
 * with start, so a test begins by adding requests and sends them with end. Results are read
 * afterwards through getMessageCount, getMessageID, getMessageResult or getCredit. Each further
 * round here begins with another start.
 */
package com.bridavan.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.SmsGateway;

public class SMSPacketTest
   {
    /**
     * Collects what the server prints, which is read by the tests that check what actually reached
     * it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private HttpServer gateway;
    private int port;
    private SMSPacket packet;

    @Before
    public void startGateway() throws Exception
    {
    // Port 0 makes the server take a free port, read back on the next line so the packet can be
    // aimed at it; credit 100 is the figure the credit tests count down from.
    gateway = SmsGateway.start(0, "demo", "secret", 100, new PrintStream(log, true));
    port = gateway.getAddress().getPort();
    packet = new SMSPacket();
    packet.setProxy("localhost", port, null, "Basic");
    // Opens the first round, so each test body can add requests at once.
    packet.start("demo", "secret");
    }

    @After
    public void stopGateway()
    {
    gateway.stop(0);
    }

    @Test
    public void sendsOneInsertPerTextAndOneInsertMsgPerSharedText() throws Exception
    {
    packet.insertSms("905551112233", "first", new Date());
    packet.insertSms("905554445566", "second", new Date());
    packet.end();
    assertEquals(2, packet.getMessageCount());
    assertNotEquals(packet.getMessageID(0), packet.getMessageID(1));
    assertEquals("OK", packet.getMessageResult(0));
    assertEquals("OK", packet.getMessageResult(1));

    // A second round sends one text to two numbers and still expects two messages, one per number.
    packet.start("demo", "secret");
    packet.insertSms("905551112233", "shared", new Date());
    packet.insertSms("905554445566", "shared", new Date());
    packet.end();
    assertEquals(2, packet.getMessageCount());
    assertEquals("OK", packet.getMessageResult(1));
    }

    @Test
    public void sendsTheSecondDate() throws Exception
    {
    // The dt2 attribute is logged just as the server received it. So the assertion below passes
    // only if the packet sent the second date in this same yyyy/MM/dd HH:mm form; the log doubles
    // as the failure message.
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    packet.insertSms2("905551112233", "later", new Date(), format.parse("2030/01/02 03:04"));
    packet.end();
    assertEquals("OK", packet.getMessageResult(0));
    assertTrue(log.toString(), log.toString().contains("dt2 2030/01/02 03:04: later"));
    }

    @Test
    public void queriesTheStatusOfSentMessages() throws Exception
    {
    packet.insertSms("905551112233", "now", new Date());
    // 86400000 ms is one day, so this message's dt is still ahead and the server answers Waiting,
    // while the first message's dt has passed and it is Sent.
    packet.insertSms("905554445566", "tomorrow", new Date(System.currentTimeMillis() + 86400000L));
    packet.end();
    String now = packet.getMessageID(0);
    String tomorrow = packet.getMessageID(1);

    packet.start("demo", "secret");
    packet.queryStatus(now);
    packet.queryStatus(tomorrow);
    // This fresh server gave out only ids 1 and 2, so 999 comes back Unknown; results are expected
    // in the order the ids were queried.
    packet.queryStatus("999");
    packet.end();
    assertEquals(3, packet.getMessageCount());
    assertEquals(tomorrow, packet.getMessageID(1));
    assertEquals("Sent", packet.getMessageResult(0));
    assertEquals("Waiting", packet.getMessageResult(1));
    assertEquals("Unknown", packet.getMessageResult(2));
    }

    @Test
    public void queriesTheCreditLeft() throws Exception
    {
    packet.insertSms("905551112233", "one", new Date());
    packet.insertSms("905554445566", "two", new Date());
    packet.end();
    packet.start("demo", "secret");
    packet.queryCredit();
    packet.end();
    // Each of the two messages sent costs one credit: 100 - 2 = 98.
    assertEquals(98, packet.getCredit());
    }

    @Test
    public void goesThroughTheProxyWithItsAuthorization() throws Exception
    {
    // Replaces the proxy settings with an authorization value and a scheme that carries its own
    // trailing space; the server logs the Proxy-Authorization header, expected to be the scheme
    // followed directly by the value.
    packet.setProxy("localhost", port, "ZGVtbzpzZWNyZXQ=", "Basic ");
    packet.queryCredit();
    packet.end();
    // Nothing was sent during this server's life, so the balance is still the starting 100.
    assertEquals(100, packet.getCredit());
    assertTrue(log.toString(), log.toString().contains("/api_xml/Cre_balreq.asp Proxy-Authorization: Basic ZGVtbzpzZWNyZXQ="));
    }

    @Test
    public void requestsCannotBeMixedUntilStart() throws Exception
    {
    // Once a round holds a send, status and credit queries are refused; after each start the first
    // request added fixes the round's kind again, as the lines below check for status and then
    // credit.
    packet.insertSms("905551112233", "text", new Date());
    assertThrows(SMSPacketException.class, () -> packet.queryStatus("1"));
    assertThrows(SMSPacketException.class, () -> packet.queryCredit());
    packet.start("demo", "secret");
    packet.queryStatus("1");
    assertThrows(SMSPacketException.class, () -> packet.insertSms("905551112233", "text", new Date()));
    assertThrows(SMSPacketException.class, () -> packet.queryCredit());
    packet.start("demo", "secret");
    packet.queryCredit();
    assertThrows(SMSPacketException.class, () -> packet.insertSms2("905551112233", "text", new Date(), new Date()));
    assertThrows(SMSPacketException.class, () -> packet.queryStatus("1"));
    }

    @Test
    public void textsHoldAtMost480Characters() throws Exception
    {
    // new char[480] is all NUL characters, each replaced by 'a', giving exactly 480 letters.
    String longest = new String(new char[480]).replace('\0', 'a');
    packet.insertSms("905551112233", longest, new Date());
    packet.insertSms2("905551112233", longest, new Date(), new Date());
    // One more character, 481, is refused by both insert methods.
    assertThrows(SMSPacketException.class, () -> packet.insertSms("905551112233", longest + "a", new Date()));
    assertThrows(SMSPacketException.class, () -> packet.insertSms2("905551112233", longest + "a", new Date(), new Date()));
    }

    @Test
    public void requestsHoldAtMost400MessagesOrIds() throws Exception
    {
    for (int i = 0; i < 400; i++)
     {
     packet.insertSms("905551112233", "text", new Date());
     }
    // The 401st message is refused by either insert method.
    assertThrows(SMSPacketException.class, () -> packet.insertSms("905551112233", "text", new Date()));
    assertThrows(SMSPacketException.class, () -> packet.insertSms2("905551112233", "text", new Date(), new Date()));
    packet.start("demo", "secret");
    for (int i = 0; i < 400; i++)
     {
     packet.queryStatus(String.valueOf(i));
     }
    // A 401st id is refused in a status round too; after a new start a single query is accepted
    // again.
    assertThrows(SMSPacketException.class, () -> packet.queryStatus("400"));
    packet.start("demo", "secret");
    packet.queryStatus("0");
    }

    @Test
    public void gettersCheckTheIndex() throws Exception
    {
    // Before any end there are no results, and both getters throw with the message No Messages.
    assertEquals("No Messages", assertThrows(SMSPacketException.class, () -> packet.getMessageID(0)).getMessage());
    assertEquals("No Messages", assertThrows(SMSPacketException.class, () -> packet.getMessageResult(0)).getMessage());
    packet.insertSms("905551112233", "text", new Date());
    packet.end();
    assertEquals("OK", packet.getMessageResult(0));
    // With one result, only index 0 is valid, so 1 and -1 are both rejected.
    assertThrows(SMSPacketException.class, () -> packet.getMessageID(1));
    assertThrows(SMSPacketException.class, () -> packet.getMessageID(-1));
    assertThrows(SMSPacketException.class, () -> packet.getMessageResult(1));
    assertThrows(SMSPacketException.class, () -> packet.getMessageResult(-1));
    }

    @Test
    public void endReportsGatewayAndNetworkErrorsAndLeavesNoResults() throws Exception
    {
    packet.insertSms("905551112233", "text", new Date());
    packet.end();
    assertEquals(1, packet.getMessageCount());

    // A wrong password makes the server answer with an ERROR element. end is expected to throw
    // with that text and leave zero results, not the previous round's one.
    packet.start("demo", "wrong");
    packet.insertSms("905551112233", "text", new Date());
    assertEquals("Invalid user or password", assertThrows(SMSPacketException.class, () -> packet.end()).getMessage());
    assertEquals(0, packet.getMessageCount());
    assertThrows(SMSPacketException.class, () -> packet.getMessageID(0));

    packet.start("demo", "secret");
    // A round with no requests also makes end throw.
    assertThrows(SMSPacketException.class, () -> packet.end());
    // With the server stopped the credit query cannot connect, so end throws an IOException rather
    // than an SMSPacketException.
    gateway.stop(0);
    packet.queryCredit();
    assertThrows(IOException.class, () -> packet.end());
    }
   }
