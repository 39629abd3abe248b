/*
 * Builds XML requests for an SMS web service, posts them over HTTP and parses the XML reply. A
 * caller runs start with credentials and then queues one kind of request: messages with insertSms
 * or insertSms2, message ids with queryStatus, or a balance check with queryCredit. A call to end
 * sends it. Three flags record which kind is queued and block mixing kinds. end picks the matching
 * create method, writes the DOM to the connection, parses the reply into the shared document field
 * and fills either the per-message results or the credit count, which the getters then read.
 */
package com.bridavan.sms;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SMSPacket
   {
    /**
     * Holds the outgoing request while end sends it, then is replaced by the parsed reply, which
     * the private get methods read.
     */
    private Document document;
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;
    private TransformerFactory transformerFactory;
    private Transformer transformer;
    /**
     * Message ids as Strings, queued by queryStatus and cleared by start or by an end that
     * completes.
     */
    private ArrayList idList;
    /**
     * MessageResult entries from the last reply, in reply element order; start leaves it alone and
     * only end clears it.
     */
    private  ArrayList replySMSResponse;
    /**
     * Message objects queued by insertSms and insertSms2.
     */
    private  ArrayList messageList;
    /**
     * Both insert methods and queryStatus refuse a new entry once a list already holds this many,
     * so a batch carries at most 400.
     */
    private final int maxSmsCount=400;
    /**
     * Compared with String.length, so a 480-char text is accepted and a 481-char text is rejected.
     */
    private final int maxSmsLength=480;
    private String username;
    private String password;
    /**
     * Keeps its value across calls; only a parsed credit reply changes it.
     */
    private int creditNumber=0;
    /**
     * Each of these three flags is set only while the other two are false, so at most one is true
     * at a time.
     */
    private boolean insert=false;
    private boolean status=false;
    private boolean credit=false;

    private final String server="http://www.bridavan.com";
    private final String sendURL="/api_xml/Sms_insreq.asp";
    private final String statusURL="/api_xml/Sms_stareq.asp";
    private final String creditURL="/api_xml/Cre_balreq.asp";


    private URLConnection connection;
 
    private boolean proxy=false;
    private String encodedUserPwd = null;
    private String authorization =null;
    private String authorizationType ="Basic";
    
    
    public SMSPacket()
    {
    messageList= new ArrayList();
    idList = new ArrayList();  
    replySMSResponse = new ArrayList();
     // Failures while creating the parser or transformer are only printed, so the constructor
     // still returns normally.
     try
     {
     factory = DocumentBuilderFactory.newInstance();
     // server responses are parsed without resolving external entities
     factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
     factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
     factory.setExpandEntityReferences(false);
     builder = factory.newDocumentBuilder();
    
     transformerFactory = TransformerFactory.newInstance();
     // With no stylesheet this is an identity transform, which end uses to write the DOM unchanged
     // to the connection.
     transformer = transformerFactory.newTransformer();
     }
     catch (ParserConfigurationException e) {
     e.printStackTrace();
     } 
     catch (Exception  e) {
     e.printStackTrace();
    } 
    }
    
    
   /**
    * Resets the queues and request kind but not the last results or credit, which stay readable
    * until the next end.
    */
   public void start(String username,String password)
   {
    this.username=username;
    this.password=password;
    insert=false;
    status=false;
    credit=false;
    idList.clear();
    messageList.clear();
   }
   
   public void insertSms(String to,String text,Date date) throws SMSPacketException
   {
   // Once a status or credit request is queued, messages cannot join the same batch.
   if ((this.status) || (this.credit) )
   {
   throw new SMSPacketException("Cannot mix insertSms with queryStatus or queryCredit");
   }
   if (messageList.size()==maxSmsCount)
    {
    throw new SMSPacketException("Number of messages cannot be more than 400");
    }
    if (text.length()>maxSmsLength)
    {
    throw new SMSPacketException("Message length cannot be more than 480");
    }
    // Minute precision in the default time zone; seconds are dropped, so two dates within the same
    // minute send the same value.
    Format formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm"); 
    String dt = formatter.format(date);
    messageList.add(new Message(to,text,dt));
    insert=true;
   }
   
   /**
    * Same rules as insertSms, with a second date that is sent as a dt2 attribute.
    */
   public void insertSms2(String to,String text,Date date,Date date2) throws SMSPacketException
   {
   if ((this.status) || (this.credit) )
   {
   throw new SMSPacketException("Cannot mix insertSms with queryStatus or queryCredit");
   }
   if (messageList.size()==maxSmsCount)
    {
    throw new SMSPacketException("Number of messages cannot be more than 400");
    }
    if (text.length()>maxSmsLength)
    {
    throw new SMSPacketException("Message length cannot be more than 480");
    }
    Format formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm"); 
    String dt = formatter.format(date);
    String dt2 = formatter.format(date2);
    messageList.add(new Message(to,text,dt,dt2));
    insert=true;
   }
   
   /**
    * Counts replies parsed by the last end, not messages queued now.
    */
   public int getMessageCount()
   {
   return replySMSResponse.size();  
   }
  
   public void queryStatus(String id) throws SMSPacketException
   {
   if ((this.insert) || (this.credit) )
   {
   throw new SMSPacketException("Cannot mix queryStatus with insertSms or queryCredit ");
   } 
   if (idList.size()==maxSmsCount)
   {
   throw new SMSPacketException("SMS number must be less than 400");
   }
   idList.add(id);
   status=true;
   }
   
   
   /**
    * These are JVM-wide system properties, so they apply to every connection in the process that
    * reads them, not only to this object.
    */
   public void setProxy(String proxyServer,int port,String encodedUserPwd, String authorizationType)
   {
    Properties systemSettings = System.getProperties();
    systemSettings.put("proxySet", "true");
    systemSettings.put("proxyHost", proxyServer);
    systemSettings.put("proxyPort", String.valueOf(port));
    System.setProperties(systemSettings);
    this.encodedUserPwd=encodedUserPwd;
    this.authorizationType=authorizationType;
    proxy=true;
   }
   
   /**
    * Nothing is queued, so repeated calls only set the flag again.
    */
   public void queryCredit() throws SMSPacketException
   {
    if ((this.insert) || (this.status))
    {
    throw new SMSPacketException("Cannot mix queryCredit with queryStatus or insertSms ");
    }
    credit =true;
   }

   /**
    * Valid indexes run from 0 to getMessageCount() minus one, in the order the reply listed its
    * elements.
    */
   public String getMessageID(int index) throws SMSPacketException
   {
   if (replySMSResponse.size()<=0)
   {
    throw new SMSPacketException("No Messages");   
   }
   
   if ((index>=replySMSResponse.size()) || (index<0))
   {
    throw new SMSPacketException("Wrong index number");   
   }
   return ((MessageResult)replySMSResponse.get(index)).getID();
   
   }
   
   public String getMessageResult(int index) throws SMSPacketException
   {
   if (replySMSResponse.size()<=0)
   {
    throw new SMSPacketException("No Messages");   
   }
   
   if ((index>=replySMSResponse.size()) || (index<0))
   {
    throw new SMSPacketException("Wrong index number");   
   }
   return ((MessageResult)replySMSResponse.get(index)).getRes();
   
   }
   
   public int getCredit()
   {
   return creditNumber;
   }
   
   /**
    * Sends the queued request and stores the parsed results; it throws if nothing was queued since
    * start or the last end that completed.
    */
   public void end() throws  IOException, SMSPacketException
   {
   replySMSResponse.clear();
   document = builder.newDocument();
   URL url=null;
   String address="";
   try
    {
    // The flags are exclusive, so only one branch runs.
    if (insert)
     {
      document=createInsertXML();
      address=server+sendURL;
      url = new URL (address);
     }
    else if(status)
      {
       document=createStatusXML();
       address=server+statusURL;
       url = new URL (address);
      }
    else if (credit)
     { 
      document=createCreditXML();
      address=server+creditURL;
      url = new URL (address);
     }
    else throw new SMSPacketException("Use insertSMS,queryStatus or queryCredit before");
    
    connection = url.openConnection();
    if (proxy)
    {
     if (encodedUserPwd!=null)
     connection.setRequestProperty("Proxy-Authorization", authorizationType+encodedUserPwd);
    }
    // Request properties have to be set before connect; setting output on an HTTP connection makes
    // the request a POST.
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    connection.setRequestProperty("Content-type", "text/xml");
    connection.connect();
   
    DataOutputStream output = new DataOutputStream (connection.getOutputStream());
    try
    {
    Source xmlSource = new DOMSource(document);
    Result result = new StreamResult(output);
    transformer.transform(xmlSource,result);
    output.flush();
    }
    finally
    {
    // Closing the output ends the request body before the reply is read.
    output.close();
    }
    
    InputStream inputStream = connection.getInputStream();
    try
    {
    int x;
    String content="";
    // Reads single bytes until read returns -1 at the end of the reply.
    while ((x = inputStream.read()) != -1)
    {
     content+=(char)x;
    }
    
    // each char holds one raw byte, so ISO-8859-1 restores the original bytes
    document = builder.parse(new ByteArrayInputStream(content.getBytes("ISO-8859-1")));
    }
    finally
    {
    inputStream.close();
    }

    //hata alindi ise
    Element root = document.getDocumentElement();
    // An ERROR element anywhere in the reply takes precedence over results; its first child's text
    // becomes the exception message.
    NodeList listError = root.getElementsByTagName ("ERROR");
     if (listError.getLength()>0)
     {
       Node msg= listError.item(0).getFirstChild();
       String error = msg.getNodeValue();
       throw new SMSPacketException(error);   
     }
    
    if (insert)
    {
     getSMSResponse();
    }
    
    if (status)
    {
     getSMSStatus();
    }
    
    if (credit)
    {
     getCreditStatus();
    }
    
    // Reached only when every step succeeded; if an exception is thrown the flags and queues are
    // kept, so calling end again resends the same batch.
    insert=false;
    status=false;
    credit=false;
    messageList.clear();
    idList.clear();
    }
   catch (IOException e){throw e;}
   catch (SMSPacketException e){throw e;}
   catch (Exception e){throw new SMSPacketException(e.toString());}
  
   }
   
   
   /**
    * Reads the res attribute of the first BALANCE element as the credit count; a non-numeric value
    * throws NumberFormatException, which end wraps.
    */
   private void getCreditStatus() throws SMSPacketException
   {
   Element root = document.getDocumentElement();
   NodeList list = root.getElementsByTagName ("BALANCE");
   Element element= (Element)list.item(0);
   Attr replyRes=element.getAttributeNode ("res");
   String repRes=replyRes.getValue();
   creditNumber=Integer.parseInt(repRes);
   }
   
   
   /**
    * Root CREDIT-BalRequest with a CLIENT element carrying the credentials and a BALANCE element
    * with req set to 1.
    */
   private Document createCreditXML(){// Initialize the document  
   Document document = builder.newDocument();  
   Element credit = document.createElement("CREDIT-BalRequest");  
   document.appendChild(credit);  
   Element client = document.createElement("CLIENT");  
   Attr user=document.createAttribute("user");
   Attr pwd= document.createAttribute("pwd");
   user.setValue(this.username);
   pwd.setValue(this.password);
   client.setAttributeNode(user);
   client.setAttributeNode(pwd);
   credit.appendChild(client);
   Element balance=document.createElement("BALANCE");
   Attr req=document.createAttribute("req");
   req.setValue("1");
   balance.setAttributeNode(req);
   credit.appendChild(balance);
   return document;
   }  
   
   
   /**
    * Turns each INSERT element's id and res attributes into a MessageResult; with no INSERT
    * elements the list stays empty and getMessageID reports no messages.
    */
   private void getSMSResponse() throws SMSPacketException
   {
   Element root = document.getDocumentElement();
   NodeList list = root.getElementsByTagName ("INSERT");
   if (list.getLength()==0)return;
   for(int i=0;i<list.getLength();i++)
    {
    Element element= (Element)list.item(i);
   
    Attr replyId=element.getAttributeNode ("id");
    Attr replyRes=element.getAttributeNode ("res");
    
    String repId=replyId.getValue();
    String repRes=replyRes.getValue();
    MessageResult reply = new MessageResult(repId,repRes);
    replySMSResponse.add(reply);
    }
   }
   
   
   /**
    * Needs at least one queued message, which the insert flag guarantees. Example: three messages
    * with the same text become one INSERTMSG with three TO children; if any text differs, each
    * gets its own INSERT element.
    */
   private Document createInsertXML(){
   boolean multipleText=true;
   Document document = builder.newDocument();
   String text=((Message)messageList.get(0)).getText();
   // A single message always uses the per-message INSERT form.
   if (messageList.size()==1) multipleText=false;
   else
   {
   for(int i=1;i<messageList.size();i++)
    {
    // Only texts are compared, so messages that share text but have different dates still merge.
    if (!((Message)messageList.get(i)).getText().equals(text))
    {
    multipleText=false;
    break;
    }
    }
   }
   Element sms = document.createElement("SMS-InsRequest");  
   document.appendChild(sms);  
   Element client = document.createElement("CLIENT");  
   Attr user=document.createAttribute("user");
   Attr pwd= document.createAttribute("pwd");
   user.setValue(this.username);
   pwd.setValue(this.password);
   client.setAttributeNode(user);
   client.setAttributeNode(pwd);
   sms.appendChild(client);
   
   if (!multipleText)
   {
   for(int i=0;i<messageList.size();i++)
    {
   Element insert = document.createElement("INSERT"); 
   Attr to=document.createAttribute("to");
   to.setValue(((Message)messageList.get(i)).getTo());
   Attr message=document.createAttribute("text");
   message.setValue(((Message)messageList.get(i)).getText());
   Attr dt=document.createAttribute("dt");
   dt.setValue(((Message)messageList.get(i)).getDt());
   Attr dt2=null;
   String dt2Str=((Message)messageList.get(i)).getDt2();
   if (dt2Str!=null)
   {
   dt2=document.createAttribute("dt2");
   dt2.setValue(dt2Str);  
   }
   insert.setAttributeNode(to);
   insert.setAttributeNode(message);
   insert.setAttributeNode(dt);
   if (dt2!=null)
   {
   insert.setAttributeNode(dt2);
   }
   sms.appendChild(insert);
    }
   }
   
   else if (multipleText)
   {
   Element insertmsg = document.createElement("INSERTMSG");  
   Attr message=document.createAttribute("text");
   Attr dt=document.createAttribute("dt");
   message.setValue(((Message)messageList.get(0)).getText());
   dt.setValue(((Message)messageList.get(0)).getDt());
   Attr dt2=null;
   String dt2Str=((Message)messageList.get(0)).getDt2();
   if (dt2Str!=null)
    {
    dt2=document.createAttribute("dt2");
    dt2.setValue(dt2Str);  
    }
   insertmsg.setAttributeNode(message);
   insertmsg.setAttributeNode(dt);
   if (dt2!=null)
   {
   insertmsg.setAttributeNode(dt2);
   }
   sms.appendChild(insertmsg);
   // Each queued message adds one TO element whose text node holds its recipient.
   for(int i=0;i<messageList.size();i++)
    {
    Element to = document.createElement("TO");  
    to.appendChild(document.createTextNode(((Message)messageList.get(i)).getTo())); 
    insertmsg.appendChild(to);
   }
   } 
   return document;
   }  
  
    
   /**
    * Root SMS-StaRequest with the CLIENT credentials and one STATUS element per queued id, in
    * queue order.
    */
   private Document createStatusXML(){
   Document document = builder.newDocument();  
   Element status = document.createElement("SMS-StaRequest");  
   document.appendChild(status);  
   Element client = document.createElement("CLIENT");  
   Attr user=document.createAttribute("user");
   Attr pwd= document.createAttribute("pwd");
   user.setValue(this.username);
   pwd.setValue(this.password);
   client.setAttributeNode(user);
   client.setAttributeNode(pwd);
   status.appendChild(client);
   
   for(int i=0;i<idList.size();i++)
    {
   Element s = document.createElement("STATUS"); 
   Attr id=document.createAttribute("id");
   id.setValue((String)idList.get(i));
   s.setAttributeNode(id);
   status.appendChild(s);
    }
   return document;
   }  
   
   /**
    * Same parsing as getSMSResponse but over STATUS elements, pairing each id with its reported
    * res.
    */
   private void getSMSStatus() throws SMSPacketException
   {
   Element root = document.getDocumentElement();
   NodeList list = root.getElementsByTagName ("STATUS");
   if (list.getLength()==0)return;
   for(int i=0;i<list.getLength();i++)
    {
    Element element= (Element)list.item(i);
   
    Attr replyId=element.getAttributeNode ("id");
    Attr replyRes=element.getAttributeNode ("res");
    
    String repId=replyId.getValue();
    String repRes=replyRes.getValue();
    MessageResult reply = new MessageResult(repId,repRes);
    replySMSResponse.add(reply);
    }
   }
   
  /**
   * One queued SMS, with dates already formatted as strings.
   */
  private class Message
   {
   private String to;
   private String text;
   private String dt;
   private String dt2;
    
   public Message(String to, String text, String dt)
   {
   this.to=to;
   this.text=text;
   this.dt=dt;
   // A null dt2 makes createInsertXML omit the dt2 attribute.
   this.dt2=null;
   } 
   
  public Message(String to, String text, String dt, String dt2)
   {
   this.to=to;
   this.text=text;
   this.dt=dt;
   this.dt2=dt2;
   }    

   public String getTo(){return to;}
   public String getText(){return text;}
   public String getDt(){return dt;}
   public String getDt2(){return dt2;}
   }
   
   
   /**
    * One id and result pair read from the reply.
    */
   private class MessageResult
   {
   private String id;
   private String res;
    
    
   public MessageResult(String id, String res)
   {
   this.id=id;
   this.res=res;
   } 
   public String getID(){return id;}
   public String getRes(){return res;}
   }
   }
