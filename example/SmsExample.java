/*
 * Sends the text in args[4] to every number from args[5] on, through the proxy at args[0]:args[1],
 * and prints each message's id and result. It then queries those ids' status, then the credit
 * left. Each of these three steps is its own start/end round with user args[2] and password
 * args[3].
 */
import java.util.Date;

import com.bridavan.sms.SMSPacket;

/** Sends a text to some numbers through a proxy, then asks their status and the credit left. */
public class SmsExample
   {
    public static void main(String[] args) throws Exception
    {
    SMSPacket packet = new SMSPacket();
    packet.setProxy(args[0], Integer.parseInt(args[1]), null, "Basic");

    packet.start(args[2], args[3]);
    for (int i = 5; i < args.length; i++)
     {
     packet.insertSms(args[i], args[4], new Date());
     }
    packet.end();
    // The ids are kept here so the status round below can name them, one query per message sent.
    String[] ids = new String[packet.getMessageCount()];
    for (int i = 0; i < ids.length; i++)
     {
     ids[i] = packet.getMessageID(i);
     System.out.println("sent " + ids[i] + ": " + packet.getMessageResult(i));
     }

    packet.start(args[2], args[3]);
    for (String id : ids)
     {
     packet.queryStatus(id);
     }
    packet.end();
    for (int i = 0; i < packet.getMessageCount(); i++)
     {
     System.out.println("status " + packet.getMessageID(i) + ": " + packet.getMessageResult(i));
     }

    packet.start(args[2], args[3]);
    packet.queryCredit();
    packet.end();
    System.out.println("credit left: " + packet.getCredit());
    }
   }
